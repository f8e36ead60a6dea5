/*
 * Stand-in for the Android embedding of the cross-platform front end, which can't run here: one
 * call on the method channel, its method name and its map of arguments.
 */
package unnamed;

import java.util.Map;

public final class MethodCall {

    public final String method;
    private final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * Returns the argument stored under key, or null when there is none or no argument map.
     */
    public Object argument(String key) {
        return arguments != null ? arguments.get(key) : null;
    }
}
