package unnamed;

import net.quaromex.station.MainActivity;

/**
 * Runs one paced print job on the executor and answers on the main thread: null once every byte
 * is written, else error "bt" with the failure's message.
 */
public final class PrintTask implements Runnable {

    private final MainActivity activity;
    private final String address;
    private final byte[] data;
    private final int bytesPerSecond;
    private final int[] schedule;
    private final MethodResult result;

    public PrintTask(MainActivity activity, String address, byte[] data, int bytesPerSecond, int[] schedule, MethodResult result) {
        this.activity = activity;
        this.address = address;
        this.data = data;
        this.bytesPerSecond = bytesPerSecond;
        this.schedule = schedule;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            activity.printScheduled(address, data, bytesPerSecond, schedule);
            activity.handler.post(() -> result.success(null));
        } catch (Exception ex) {
            activity.handler.post(() -> result.error("bt", ex.getMessage(), null));
        }
    }
}
