package unnamed;

import java.io.IOException;

/**
 * A write that failed before any byte went out, so the socket may be replaced and the data sent
 * again from the start.
 */
public final class WriteException extends IOException {

    public WriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
