package unnamed;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.quaromex.station.MainActivity;

/**
 * Waits on the executor up to timeoutMs for the device to send something on the cached socket and
 * answers on the main thread with what came, at most maxBytes, or an empty array when nothing did.
 * Without a connected socket it answers error "bt" "link-lost".
 */
public final class BluetoothReadTask implements Runnable {

    private final MainActivity activity;
    private final int timeoutMs;
    private final int maxBytes;
    private final MethodResult result;

    public BluetoothReadTask(MainActivity activity, int timeoutMs, int maxBytes, MethodResult result) {
        this.activity = activity;
        this.timeoutMs = timeoutMs;
        this.maxBytes = maxBytes;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            byte[] bytes = read();
            activity.handler.post(() -> result.success(bytes));
        } catch (Exception ex) {
            activity.handler.post(() -> result.error("bt", ex.getMessage(), null));
        }
    }

    private byte[] read() throws Exception {
        BluetoothSocket bluetoothSocket = activity.socket;
        if (bluetoothSocket == null || !bluetoothSocket.isConnected()) {
            throw new IOException("link-lost");
        }
        InputStream in = bluetoothSocket.getInputStream();
        long deadline = System.nanoTime() + timeoutMs * 1000000L;
        // available() is polled, as a blocking read could not give up at the deadline.
        while (in.available() <= 0) {
            if (System.nanoTime() >= deadline) {
                return new byte[0];
            }
            Thread.sleep(10);
        }
        byte[] buffer = new byte[maxBytes];
        int count = in.read(buffer, 0, Math.min(maxBytes, in.available()));
        return Arrays.copyOf(buffer, Math.max(count, 0));
    }
}
