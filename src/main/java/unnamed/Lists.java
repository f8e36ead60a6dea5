package unnamed;

import java.util.Arrays;
import java.util.List;

public final class Lists {

    private Lists() {
    }

    /**
     * A fixed-size list over the given items, in their order.
     */
    public static <T> List<T> listOf(T[] items) {
        return Arrays.asList(items);
    }
}
