package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class Sorting {

    private Sorting() {
    }

    /**
     * A new list of the items sorted by comparator; the sort is stable and the items are left as
     * they were.
     */
    public static <T> List<T> sortedBy(Iterable<T> items, Comparator<? super T> comparator) {
        List<T> sorted = new ArrayList<>();
        for (T item : items) {
            sorted.add(item);
        }
        sorted.sort(comparator);
        return sorted;
    }
}
