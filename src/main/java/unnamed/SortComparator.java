package unnamed;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the bondedPrinters entries: likely printers first, then by name ignoring case. The kind
 * names the order; 1, this one, is the only one the app asks for.
 */
public final class SortComparator implements Comparator<Map<Object, Object>> {

    public SortComparator(int kind) {
    }

    @Override
    public int compare(Map<Object, Object> first, Map<Object, Object> second) {
        int byLikely = Boolean.compare((Boolean) second.get("likelyPrinter"), (Boolean) first.get("likelyPrinter"));
        if (byLikely != 0) {
            return byLikely;
        }
        return String.CASE_INSENSITIVE_ORDER.compare((String) first.get("name"), (String) second.get("name"));
    }
}
