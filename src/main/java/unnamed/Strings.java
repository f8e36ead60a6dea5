package unnamed;

public final class Strings {

    private Strings() {
    }

    /**
     * The first n characters of text, or all of it when it is shorter.
     */
    public static String truncate(int n, String text) {
        return text.substring(0, Math.min(n, text.length()));
    }
}
