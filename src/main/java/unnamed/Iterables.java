package unnamed;

import java.util.Collection;

public final class Iterables {

    private Iterables() {
    }

    /**
     * The size of a collection; any other iterable, whose size is unknown without walking it,
     * gives defaultSize.
     */
    public static int sizeOrDefault(Iterable iterable, int defaultSize) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : defaultSize;
    }
}
