package unnamed;

public final class MathUtils {

    private MathUtils() {
    }

    /**
     * value, or limit when value is larger.
     */
    public static int atMost(int value, int limit) {
        return Math.min(value, limit);
    }

    /**
     * The volume limited to the range 0 to 1.
     */
    public static float clampVolume(float volume) {
        return Math.max(0f, Math.min(1f, volume));
    }
}
