package unnamed;

import java.util.Objects;

public final class Intrinsics {

    private Intrinsics() {
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a value.
     */
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
