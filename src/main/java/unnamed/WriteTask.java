package unnamed;

import net.quaromex.station.MainActivity;

/**
 * Sends one piece of a job on the executor and answers on the main thread: null when sendBluetooth
 * returns, else error "bt" with the failure's message.
 */
public final class WriteTask implements Runnable {

    private final MainActivity activity;
    private final String address;
    private final byte[] data;
    private final boolean first;
    private final MethodResult result;

    public WriteTask(MainActivity activity, String address, byte[] data, boolean first, MethodResult result) {
        this.activity = activity;
        this.address = address;
        this.data = data;
        this.first = first;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            activity.sendBluetooth(address, first, data);
            activity.handler.post(() -> result.success(null));
        } catch (Exception ex) {
            activity.handler.post(() -> result.error("bt", ex.getMessage(), null));
        }
    }
}
