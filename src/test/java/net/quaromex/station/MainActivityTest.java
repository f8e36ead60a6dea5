/*
 * Drives MainActivity's method-call handler under Robolectric the way the front end would, with
 * shadowed Bluetooth adapter, devices, sockets, media player and system services. Each test goes
 * through call, which builds the argument map, waits for queued executor work and then idles the
 * main looper so the answer posted back lands in an Answer. pair adds to one growing bonded set,
 * so later pairs keep earlier ones, and received reads what a shadow socket was sent. setUp makes
 * every alert last ten minutes, so an alert ends by itself only in tests that shorten it.
 */
package net.quaromex.station;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.MethodCall;
import unnamed.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PRINTER = "00:11:22:33:44:55";
    private static final String OTHER = "66:77:88:99:AA:BB";

    /**
     * Kept so tests can drive the lifecycle later, as in pause, stop and destroy, or send a new
     * intent.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothAdapter adapter;
    /**
     * Shared by every pair call in one test; the adapter is handed this same set each time, so
     * devices pile up in pairing order.
     */
    private final Set<BluetoothDevice> bonded = new LinkedHashSet<>();

    @Before
    public void setUp() {
        // Set before the activity is built, so any player it creates takes the ten-minute
        // duration.
        alertLasts(600000);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        adapter = activity.getBluetoothAdapter();
        // Bluetooth starts on; tests that need it off switch it off themselves.
        shadowOf(adapter).setEnabled(true);
    }

    // Records the one answer a call gets, as the front end would.
    private static final class Answer implements MethodResult {
        /**
         * Set by all three callbacks, so call can check that exactly some answer came, whatever
         * its kind.
         */
        boolean answered;
        Object value;
        String code;
        String message;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object details) {
            answered = true;
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }
    }

    // Calls the method as the front end does, then lets queued Bluetooth work end and its answer arrive.
    private Answer call(String method, Object... keysAndValues) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as alternating key and value, so an odd count would index past the end.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Answer answer = new Answer();
        activity.handleMethodCall(new MethodCall(method, arguments), answer);
        // get returns only once this no-op has run, after the work the call queued ahead of it.
        activity.executor.submit(() -> { }).get();
        // Answers are posted to the main handler, so the looper must idle before answered is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(method + " answered", answer.answered);
        return answer;
    }

    private static void alertLasts(int millis) {
        // Every media source reports this duration; the second value passed is 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    private BluetoothDevice pair(String address, String name, int deviceClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        bonded.add(device);
        // The whole accumulated set is set again, so earlier pairs stay bonded.
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    private static byte[] received(BluetoothSocket socket) throws IOException {
        // Everything written to the socket so far, as available() reports it at this moment.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return bytes;
    }

    private static byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            // Byte i holds i cut to eight bits, so 300 bytes run 0 to 127, then -128 upward, and
            // any reordering shows in the comparison.
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    private void assertError(Answer answer, String code, String message) {
        assertEquals(code, answer.code);
        assertEquals(message, answer.message);
    }

    @Test
    public void bluetoothStateAndBondedPrintersLikelyFirstThenByName() throws Exception {
        // The answer is a boxed Boolean, so it is compared with true rather than asserted.
        assertEquals(true, call("bluetoothEnabled").value);
        pair("00:00:00:00:00:01", "Beta", 0x400);
        pair("00:00:00:00:00:02", "zebra", 0x600);
        // A device with no name is expected under its address and, with class 0x1F00, counted as a
        // likely printer.
        pair("00:00:00:00:00:03", null, 0x1F00);
        pair("00:00:00:00:00:04", "alpha", 0x400);
        List<Map<String, Object>> printers = (List<Map<String, Object>>) call("bondedPrinters").value;
        // Likely printers come first, then names compare ignoring case: "00:00:00:00:00:03" sorts
        // before "zebra" since '0' is below 'z', and "alpha" before "Beta".
        assertEquals("[{name=00:00:00:00:00:03, address=00:00:00:00:00:03, likelyPrinter=true}, "
                + "{name=zebra, address=00:00:00:00:00:02, likelyPrinter=true}, "
                + "{name=alpha, address=00:00:00:00:00:04, likelyPrinter=false}, "
                + "{name=Beta, address=00:00:00:00:00:01, likelyPrinter=false}]", printers.toString());
        shadowOf(adapter).setEnabled(false);
        assertEquals(false, call("bluetoothEnabled").value);
    }

    @Test
    public void printBluetoothWritesEveryByteInOrder() throws Exception {
        pair(PRINTER, "printer", 0x600);
        byte[] data = bytes(300);
        Answer answer = call("printBluetooth", "address", PRINTER, "data", data);
        assertNull(answer.code);
        assertNull(answer.value);
        // All 300 bytes must reach the cached socket in their order, and success carries a null
        // value.
        assertArrayEquals(data, received(activity.socket));
    }

    @Test
    public void printBluetoothMissingArgumentsAndBluetoothOff() throws Exception {
        // Each missing argument is reported by its own name under code "args".
        assertError(call("printBluetooth", "data", bytes(1)), "args", "address");
        assertError(call("printBluetooth", "address", PRINTER), "args", "data");
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, the call is expected to fail as "bt" "bluetooth-off" instead.
        assertError(call("printBluetooth", "address", PRINTER, "data", bytes(1)), "bt", "bluetooth-off");
    }

    @Test
    public void printFollowsScheduleAndDropsAnOddOneForTheRate() throws Exception {
        pair(PRINTER, "printer", 0x600);
        long start = System.nanoTime();
        call("printBluetooth", "address", PRINTER, "data", bytes(512), "rate", 512, "schedule", new int[]{0, 0, 512, 0});
        // The four-entry schedule is expected to finish within half a second.
        assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(500));
        start = System.nanoTime();
        call("printBluetooth", "address", PRINTER, "data", bytes(512), "rate", 512, "schedule", new int[]{0, 0, 512, 0, 1});
        // Adding a fifth entry is expected to make the same 512 bytes take at least 900 ms, about
        // what 512 bytes at 512 bytes per second would take.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(900));
    }

    @Test
    public void printReplacesTheCachedSocketOfAnotherAddress() throws Exception {
        pair(PRINTER, "printer", 0x600);
        pair(OTHER, "other", 0x600);
        call("printBluetooth", "address", PRINTER, "data", bytes(3));
        BluetoothSocket first = activity.socket;
        // The first socket variant hands back the closed socket, so the next variant connects.
        assertNull(call("printBluetooth", "address", OTHER, "data", bytes(5)).code);
        // Moving to another address must close the old socket and cache a new one under that
        // address.
        assertFalse(first.isConnected());
        assertNotSame(first, activity.socket);
        assertEquals(OTHER, activity.connectedAddress);
        assertArrayEquals(bytes(5), received(activity.socket));
    }

    @Test
    public void connectSocketReportsTheLastFailure() throws Exception {
        BluetoothDevice device = pair(PRINTER, "printer", 0x600);
        BluetoothSocket secure = device.createRfcommSocketToServiceRecord(MainActivity.sppUuid);
        secure.close();
        // The secure socket now fails to connect with "refused", and with the adapter off the
        // other variants fail too.
        shadowOf(secure).setConnectException(new IOException("refused"));
        // With the adapter off the other variants cannot even create their sockets.
        shadowOf(adapter).setEnabled(false);
        try {
            MainActivity.connectSocket(device);
        } catch (Exception ex) {
            // The expected message starts with "connect failed: " and keeps a cause, so the
            // underlying failure is not lost.
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("connect failed: "));
            assertNotNull(ex.getCause());
            return;
        }
        // Reached only when connectSocket returns, which this setup should never allow.
        throw new AssertionError("connected");
    }

    @Test
    public void btWriteStreamsPiecesAndBtDoneAnswers() throws Exception {
        pair(PRINTER, "printer", 0x600);
        // Only the first piece has first set; the second must go to the same socket, giving 0, 1,
        // 9 in order.
        assertNull(call("btWrite", "address", PRINTER, "data", bytes(2), "first", true).code);
        assertNull(call("btWrite", "address", PRINTER, "data", new byte[]{9}).code);
        assertArrayEquals(new byte[]{0, 1, 9}, received(activity.socket));
        Answer done = call("btDone");
        // btDone is expected to answer success with no error.
        assertTrue(done.answered && done.code == null);
    }

    @Test
    public void btWriteDropsWithoutLinkAndReconnectsOnlyBeforeBytesWentOut() throws Exception {
        pair(PRINTER, "printer", 0x600);
        // A piece without first and no open link is expected to be answered without error, opening
        // no socket.
        Answer dropped = call("btWrite", "address", PRINTER, "data", bytes(2));
        assertNull(dropped.code);
        assertNull(activity.socket);

        call("btWrite", "address", PRINTER, "data", bytes(1), "first", true);
        BluetoothSocket stale = activity.socket;
        // An unconnected PipedOutputStream throws on write, so this write fails before any byte
        // leaves.
        shadowOf(stale).setOutputStream(new PipedOutputStream());
        // Because nothing went out, the test expects a new socket and the whole piece resent on
        // it.
        assertNull(call("btWrite", "address", PRINTER, "data", bytes(2), "first", true).code);
        assertNotSame(stale, activity.socket);
        assertArrayEquals(bytes(2), received(activity.socket));

        // This stream takes one write call and throws "cut" on the next.
        shadowOf(activity.socket).setOutputStream(new PipedOutputStream() {
            private int written;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (written > 0) {
                    throw new IOException("cut");
                }
                written += len;
            }

            @Override
            public void flush() {
            }
        });
        // The error can only come from a second write call, so the 300 bytes are expected to go
        // out in pieces; once some bytes went out, the call fails with "cut" and clears the socket
        // instead of resending.
        assertError(call("btWrite", "address", PRINTER, "data", bytes(300), "first", true), "bt", "cut");
        assertNull(activity.socket);
    }

    @Test
    public void btReadAnswersThePrintersReplyUpToFourBytes() throws Exception {
        pair(PRINTER, "printer", 0x600);
        call("btWrite", "address", PRINTER, "data", bytes(1), "first", true);
        // Six bytes wait on the socket's input, but only the first four are expected back.
        shadowOf(activity.socket).getInputStreamFeeder().write(new byte[]{1, 2, 3, 4, 5, 6});
        assertArrayEquals(new byte[]{1, 2, 3, 4}, (byte[]) call("btRead", "timeout", 2000).value);
    }

    @Test
    public void btReadTimesOutEmptyAndNeedsALink() throws Exception {
        // Without any socket, btRead is expected to fail "link-lost" rather than wait out its
        // timeout.
        assertError(call("btRead", "timeout", 50), "bt", "link-lost");
        pair(PRINTER, "printer", 0x600);
        call("btWrite", "address", PRINTER, "data", bytes(1), "first", true);
        // With a socket open but nothing sent, the 50 ms timeout is expected to give an empty
        // array.
        assertArrayEquals(new byte[0], (byte[]) call("btRead", "timeout", 50).value);
    }

    @Test
    public void playAlertPlaysAndReleasesWhenDoneAndStopAlertStops() throws Exception {
        // A one-second alert, so idling two seconds below lets it complete and be released.
        alertLasts(1000);
        call("playAlert", "tone", "chime", "volume", 0.5);
        assertTrue(activity.player.isPlaying());
        // A volume of 0.5 is expected on the left channel unchanged.
        assertEquals(0.5f, shadowOf(activity.player).getLeftVolume(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(activity.player);
        // A looping alert never completes, so only stopAlert should release it.
        call("playAlert", "loop", true);
        assertTrue(activity.player.isPlaying());
        call("stopAlert");
        assertNull(activity.player);
    }

    @Test
    public void unknownTonePlaysChimeAndStopAlertTaskWaitsForAQuietMinute() throws Exception {
        int chime = activity.getResources().getIdentifier("order_chime", "raw", activity.getPackageName());
        call("playAlert", "tone", "nope", "loop", true);
        // An unknown tone name is expected to fall back to the raw resource order_chime.
        assertEquals(chime, shadowOf(activity.player).getSourceResId());
        call("btDone");
        // After btDone and 30 quiet seconds, a print comes; 31 seconds later, 61 after btDone, the
        // alert still plays, so the print restarted the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        pair(PRINTER, "printer", 0x600);
        call("printBluetooth", "address", PRINTER, "data", bytes(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNotNull(activity.player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Only after 61 quiet seconds since the print is the alert expected stopped.
        assertNull(activity.player);
    }

    @Test
    public void alertHealthSettingsAndFullScreen() throws Exception {
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // With no channel argument, importance is expected as -1.
        assertEquals(-1, ((Map<?, ?>) call("alertHealth").value).get("importance"));
        notifications.createNotificationChannel(new NotificationChannel("orders", "Orders", NotificationManager.IMPORTANCE_HIGH));
        Map<?, ?> health = (Map<?, ?>) call("alertHealth", "channel", "orders").value;
        // The health map is expected to keep this key order.
        assertEquals("[volume, max, enabled, importance]", health.keySet().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, health.get("importance"));

        call("openChannelSettings", "channel", "orders");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", intent.getAction());
        // With a channel, the channel settings screen opens for that channel id; without one, the
        // app's notification settings open.
        assertEquals("orders", intent.getStringExtra("android.provider.extra.CHANNEL_ID"));
        call("openChannelSettings");
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // The answer must match the platform's own full-screen intent permission.
        assertEquals(notifications.canUseFullScreenIntent(), call("fullScreenAllowed").value);
    }

    @Test
    public void batteryOptimisationStateAndPrompt() throws Exception {
        assertEquals(false, call("batteryUnrestricted").value);
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertEquals(true, call("batteryUnrestricted").value);
        call("requestBatteryUnrestricted");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", intent.getAction());
        // The request names this app's package as a package URI.
        assertEquals("package:net.quaromex.station", intent.getDataString());
    }

    @Test
    public void whatsappAppsAndOpenChat() throws Exception {
        shadowOf(activity.getPackageManager()).addPackage("com.whatsapp.w4b");
        assertEquals(Arrays.asList("com.whatsapp.w4b"), call("whatsappApps").value);
        shadowOf(activity.getPackageManager()).addPackage("com.whatsapp");
        // The list is expected in a fixed order, com.whatsapp first, whatever the install order.
        assertEquals(Arrays.asList("com.whatsapp", "com.whatsapp.w4b"), call("whatsappApps").value);

        assertEquals(true, call("openWhatsApp", "package", "com.whatsapp", "phone", "4915", "text", "Hi & bye").value);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The text is percent-encoded: each space becomes %20 and & becomes %26.
        assertEquals("whatsapp://send?phone=4915&text=Hi%20%26%20bye", intent.getDataString());
        assertEquals("com.whatsapp", intent.getPackage());
    }

    @Test
    public void openWhatsAppFallsBackToTheLinkAndFailsWithoutEither() throws Exception {
        // With activity checks on, starting an intent no activity resolves throws instead of being
        // recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With nothing to handle the chat intent, openWhatsApp is expected to answer false rather
        // than fail.
        assertEquals(false, call("openWhatsApp", "package", "com.whatsapp", "phone", "4915").value);
        ComponentName chat = new ComponentName("com.whatsapp", "com.whatsapp.Chat");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chat, links);
        // Once an activity takes https links, the fallback link to wa.me with the phone is
        // expected to open, answering true.
        assertEquals(true, call("openWhatsApp", "package", "com.whatsapp", "phone", "4915").value);
        assertEquals("https://wa.me/4915", shadowOf(activity).getNextStartedActivity().getDataString());
        assertError(call("openWhatsApp", "phone", "4915"), "args", "package");
        assertError(call("openWhatsApp", "package", "com.whatsapp"), "args", "phone");
    }

    @Test
    public void modelIsCutAtEightyChars() throws Exception {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("x".repeat(100));
        // Manufacturer, space and model make 105 characters; the answer keeps 80, the "Acme "
        // prefix plus 75 of the model.
        assertEquals("Acme " + "x".repeat(75), call("model").value);
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        assertTrue(call("reboot").notImplemented);
    }

    @Test
    public void selectNotificationShowsOverTheLockScreenUntilStop() {
        MainActivity launched = Robolectric.buildActivity(MainActivity.class, new Intent("SELECT_NOTIFICATION")).setup().get();
        // An activity launched with the SELECT_NOTIFICATION action must show over the lock screen
        // and turn the screen on; a plain launch must not.
        assertTrue(shadowOf(launched).getShowWhenLocked() && shadowOf(launched).getTurnScreenOn());
        assertFalse(shadowOf(activity).getShowWhenLocked());
        controller.newIntent(new Intent("SELECT_NOTIFICATION"));
        assertTrue(shadowOf(activity).getShowWhenLocked() && shadowOf(activity).getTurnScreenOn());
        controller.pause().stop();
        // Stopping is expected to clear both flags again.
        assertFalse(shadowOf(activity).getShowWhenLocked() || shadowOf(activity).getTurnScreenOn());
    }

    @Test
    public void destroyStopsAlertAndClosesSocketAfterQueuedWork() throws Exception {
        pair(PRINTER, "printer", 0x600);
        call("btWrite", "address", PRINTER, "data", bytes(1), "first", true);
        BluetoothSocket socket = activity.socket;
        call("playAlert", "loop", true);
        call("btDone");
        controller.pause().stop().destroy();
        // The player is expected gone as soon as destroy returns.
        assertNull(activity.player);
        // The socket checks wait for the executor to finish, as the close is expected to run after
        // queued work ends.
        assertTrue(activity.executor.awaitTermination(5, TimeUnit.SECONDS));
        assertNull(activity.socket);
        assertFalse(socket.isConnected());
        // The pending stopAlertTask must be removed so it cannot run after destroy.
        assertFalse(activity.handler.hasCallbacks(activity.stopAlertTask));
    }
}
