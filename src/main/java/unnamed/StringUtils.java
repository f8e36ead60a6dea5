package unnamed;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * prefix followed by the value's text, "null" for null.
     */
    public static String concat(String prefix, Object value) {
        return prefix + value;
    }
}
