/*
 * Plays the front end's part, which can't run here: builds MainActivity under Robolectric, pairs
 * the devices that the calls file names and sends each of its calls to handleMethodCall, printing
 * the answers. Started by README's start command; surefire's default run leaves it out.
 */
package net.quaromex.station;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.MethodCall;
import unnamed.MethodResult;

/**
 * Runs as one Robolectric test, so each line's call sees the state earlier lines left behind.
 */
@RunWith(RobolectricTestRunner.class)
public class StationExample {

    /**
     * Every socket seen while current, in order; drain keeps reading each, so bytes sent on one
     * that is later replaced still count.
     */
    private final Set<BluetoothSocket> sockets = new LinkedHashSet<>();
    /**
     * Every byte the printer took, across all sockets, in the order drain read it.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Test
    public void run() throws Exception {
        // Every alert reports a 300 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        BluetoothAdapter adapter = activity.getBluetoothAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        // The file comes from the "calls" system property, by default example/calls.jsonl, one
        // JSON object per line; blank lines are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.jsonl")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONObject json = new JSONObject(line);
            // A "pair" line bonds a device with an optional name and a class (0 when absent) and
            // makes no call.
            if (json.has("pair")) {
                BluetoothDevice device = adapter.getRemoteDevice(json.getString("pair"));
                shadowOf(device).setName(json.optString("name", null));
                shadowOf(device).setBluetoothClass(new BluetoothClass(json.optInt("class")));
                paired.add(device);
                // A copy of the set is handed over each time, holding every device paired so far.
                shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(paired));
                System.out.println("paired " + json.getString("pair"));
                continue;
            }
            Map<String, Object> arguments = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every key but "method" becomes an argument, converted as the front end would
                // send it.
                if (!key.equals("method")) {
                    arguments.put(key, argument(key, json.get(key)));
                }
            }
            String method = json.getString("method");
            activity.handleMethodCall(new MethodCall(method, arguments), new PrintingResult(method));
            // Queued Bluetooth work ends before the next line; the printer takes what it is sent.
            Future<?> done = activity.executor.submit(() -> { });
            // Draining while waiting picks up any socket that becomes current before the work
            // ends, and reads what it has been sent so far.
            while (!done.isDone()) {
                drain(activity);
                Thread.sleep(5);
            }
            drain(activity);
            // Answers posted to the main handler are printed only once the looper idles.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("printer received: " + Arrays.toString(received.toByteArray()));
        controller.pause().stop().destroy();
    }

    // The front end sends data as bytes and schedules as int arrays.
    private static Object argument(String key, Object value) throws Exception {
        if (key.equals("data")) {
            String text = (String) value;
            byte[] bytes = new byte[text.length()];
            for (int i = 0; i < bytes.length; i++) {
                // Each character keeps only its low eight bits, so "AB" gives 65, 66 and
                // characters above 255 lose their high bits.
                bytes[i] = (byte) text.charAt(i);
            }
            return bytes;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            int[] ints = new int[array.length()];
            for (int i = 0; i < ints.length; i++) {
                // getInt throws on an element that is not a number, ending the run.
                ints[i] = array.getInt(i);
            }
            return ints;
        }
        // Other values pass through as org.json parsed them.
        return value;
    }

    private void drain(MainActivity activity) throws Exception {
        BluetoothSocket current = activity.socket;
        if (current != null) {
            sockets.add(current);
        }
        for (BluetoothSocket socket : sockets) {
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            byte[] buffer = new byte[sink.available()];
            // Takes what each sink holds now and appends it to received; a read of 0 bytes adds
            // nothing.
            received.write(buffer, 0, sink.read(buffer, 0, buffer.length));
        }
    }

    private static final class PrintingResult implements MethodResult {

        private final String method;

        PrintingResult(String method) {
            this.method = method;
        }

        @Override
        public void success(Object result) {
            // Byte arrays are printed as their values; any other result as its text, null
            // included.
            System.out.println(method + " -> " + (result instanceof byte[] ? Arrays.toString((byte[]) result) : result));
        }

        @Override
        public void error(String code, String message, Object details) {
            System.out.println(method + " -> error " + code + ": " + message);
        }

        @Override
        public void notImplemented() {
            System.out.println(method + " -> not implemented");
        }
    }
}
