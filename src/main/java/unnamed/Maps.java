package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {

    private Maps() {
    }

    /**
     * A map of the given pairs that keeps their order; a later pair replaces an earlier one with
     * the same key.
     */
    public static Map<Object, Object> mapOf(KeyValue[] pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (KeyValue pair : pairs) {
            map.put(pair.getKey(), pair.getValue());
        }
        return map;
    }
}
