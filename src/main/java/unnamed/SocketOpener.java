package unnamed;

/**
 * Creates one socket when invoked, so connectSocket can move on to the next variant when creating
 * it throws.
 */
public interface SocketOpener {

    Object invoke() throws Exception;
}
