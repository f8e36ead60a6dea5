/*
 * Stand-in for the Android embedding of the cross-platform front end, which can't run here: the
 * answer to one method-channel call, given once and on the main thread.
 */
package unnamed;

public interface MethodResult {

    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
