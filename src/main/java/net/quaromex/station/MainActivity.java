/*
 * Sends raw bytes to a paired Bluetooth device, such as a printer, over a socket. It also plays
 * one-shot or looping alert sounds and answers status queries about Bluetooth, notifications,
 * battery optimization and installed apps, all dispatched by method name from handleMethodCall.
 * Calls that touch the socket are handed to tasks on a single-thread executor, so connects and
 * writes run one after another off the main thread, while the other methods reply at once. One
 * socket and the address it belongs to are cached in fields and reused until a write fails or the
 * address changes, and closeSocket clears both together. A delayed task on the main-thread handler
 * is cancelled whenever a send or print begins, and is posted again 60 seconds after a print ends
 * or btDone is called.
 */
package net.quaromex.station;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BaseActivity;
import unnamed.EmptyIterable;
import unnamed.EmptyList;
import unnamed.Intrinsics;
import unnamed.Iterables;
import unnamed.KeyValue;
import unnamed.Lists;
import unnamed.Logger;
import unnamed.LoopCompletionListener;
import unnamed.Maps;
import unnamed.MathUtils;
import unnamed.MethodCall;
import unnamed.MethodResult;
import unnamed.PrintTask;
import unnamed.ActivityTask;
import unnamed.BluetoothReadTask;
import unnamed.SocketAttempt;
import unnamed.SocketOpener;
import unnamed.SortComparator;
import unnamed.Sorting;
import unnamed.StringUtils;
import unnamed.Strings;
import unnamed.WriteException;
import unnamed.WriteTask;

public final class MainActivity extends BaseActivity {

    /**
     * Standard Serial Port Profile service UUID.
     */
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Package names checked by whatsappApps; this order is the order of the list it returns.
     */
    public static final List whatsappPackages = Lists.listOf(new String[]{"com.whatsapp", "com.whatsapp.w4b"});

    /**
     * A single worker thread, so tasks submitted here never run at the same time as one another
     * and execute in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runs stopAlertTask on the main thread after a delay.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Current alert player; stopPlayback releases it and sets it to null, so at most one player is
     * held.
     */
    public MediaPlayer player;
    public BluetoothSocket socket;
    /**
     * Address the cached socket was opened for; the socket is reused only when this equals the
     * requested address and the socket still reports connected.
     */
    public String connectedAddress;

    /**
     * Posted 60 s after a print or btDone and cancelled whenever a new send or print begins, so it
     * fires only after a full minute without further Bluetooth output.
     */
    public final ActivityTask stopAlertTask = new ActivityTask(this, 1);

    // Tries each socket variant in turn, pausing briefly after a failed attempt.
    public static BluetoothSocket connectSocket(BluetoothDevice device) {
        try {
            Throwable lastError = null;
            // Each opener creates its socket only when invoked, so a variant that throws while
            // creating the socket simply moves on to the next one.
            for (SocketOpener opener : Lists.listOf(new SocketOpener[]{new SocketAttempt(device, 0), new SocketAttempt(device, 1), new SocketAttempt(device, 2)})) {
                BluetoothSocket bluetoothSocket = null;
                try {
                    bluetoothSocket = (BluetoothSocket) opener.invoke();
                    bluetoothSocket.connect();
                    return bluetoothSocket;
                } catch (Exception ex) {
                    lastError = ex;
                    // If creation succeeded but connect failed, the half-open socket is closed
                    // before the next variant, so no attempt leaves a socket open.
                    if (bluetoothSocket != null) {
                        try {
                            bluetoothSocket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // The pause also follows the last failure, so three failures cost about 900 ms
                    // of sleep before the error is thrown.
                    Thread.sleep(300);
                }
            }
            // The message carries only the last attempt's error, which is also set as the cause;
            // earlier failures are dropped.
            throw new IOException(StringUtils.concat("connect failed: ", lastError != null ? lastError.getMessage() : null), lastError);
        } catch (Throwable thrown) {
            // The catch also receives this IOException and any InterruptedException from sleep,
            // and rethrows them unchanged even though the method declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    // Paces the chunks along the schedule of (offset, millis) pairs, or along the byte rate when there is no schedule.
    public static void writePaced(BluetoothSocket bluetoothSocket, byte[] bytes, int bytesPerSecond, int[] schedule) throws IOException, InterruptedException {
        OutputStream out = bluetoothSocket.getOutputStream();
        long start = System.nanoTime();
        int offset = 0;
        // The schedule is flat pairs, so a length of 6 gives 3 points; handleMethodCall already
        // drops schedules of odd length.
        int points = (schedule != null ? schedule.length : 0) / 2;
        int schedIdx = 0;
        int prevOffset = 0;
        long prevTime = 0;
        while (offset < bytes.length) {
            // Data goes out in flushed chunks of at most 256 bytes, and the pacing check runs
            // after every chunk.
            int chunk = Math.min(256, bytes.length - offset);
            try {
                out.write(bytes, offset, chunk);
                out.flush();
            } catch (IOException ex) {
                // A failure on the very first chunk becomes a WriteException, which callers treat
                // as a stale socket worth reconnecting. Once any bytes have gone out, the original
                // IOException is rethrown instead, so the data is not sent again from the start.
                if (offset == 0) {
                    throw new WriteException(ex.getMessage(), ex);
                }
                throw ex;
            }
            offset += chunk;
            long targetMs;
            // Without a schedule the target time grows linearly with the bytes sent: at 14400
            // bytes per second, after the first 256 bytes it is 256*1000/14400 = 17 ms.
            if (schedule == null || points <= 0) {
                targetMs = ((long) offset) * 1000 / bytesPerSecond;
            } else {
                // Advances to the first point whose offset exceeds the bytes sent, remembering the
                // point before it as the segment start. The index never moves back and stops at
                // the last point. prevOffset and prevTime start at 0, so the first segment begins
                // at offset 0, time 0.
                while (schedIdx < points - 1) {
                    if (schedule[schedIdx * 2] > offset) {
                        break;
                    }
                    prevOffset = schedule[schedIdx * 2];
                    prevTime = schedule[(schedIdx * 2) + 1];
                    schedIdx++;
                }
                int nextOffset = schedule[schedIdx * 2];
                long nextTime = schedule[(schedIdx * 2) + 1];
                long baseTime = prevTime;
                // Interpolates between the two points: with schedule {0,0, 1000,500, 2000,800},
                // offset 256 gives 0+256*500/1000 = 128 ms, and offset 1024 gives 500+24*300/1000
                // = 507 ms. At or past the last point's offset the target stays at that point's
                // time, so the remaining bytes are sent without further delay.
                targetMs = offset < nextOffset ? baseTime + ((offset - prevOffset) * (nextTime - baseTime)) / Math.max(1, nextOffset - prevOffset) : nextTime;
            }
            // Time is measured from the start of this call, so a slow write is made up by a
            // shorter sleep rather than added on; a negative wait means the write is behind
            // schedule, and no sleep happens.
            long wait = targetMs - ((System.nanoTime() - start) / 1000000);
            if (wait > 0) {
                Thread.sleep(wait);
            }
        }
    }

    /**
     * Writes the whole array in flushed chunks of up to 256 bytes with no pacing. As in
     * writePaced, a failure before the first chunk becomes a WriteException.
     */
    public static void writeChunked(BluetoothSocket bluetoothSocket, byte[] bytes) throws IOException {
        OutputStream out = bluetoothSocket.getOutputStream();
        int offset = 0;
        while (offset < bytes.length) {
            int chunk = Math.min(256, bytes.length - offset);
            try {
                out.write(bytes, offset, chunk);
                out.flush();
                offset += chunk;
            } catch (IOException ex) {
                if (offset == 0) {
                    throw new WriteException(ex.getMessage(), ex);
                }
                throw ex;
            }
        }
    }

    /**
     * Returns null when the Bluetooth system service is missing; every caller here checks for that
     * before using the adapter.
     */
    public final BluetoothAdapter getBluetoothAdapter() {
        Object systemService = getSystemService(Context.BLUETOOTH_SERVICE);
        if (systemService instanceof BluetoothManager) {
            return ((BluetoothManager) systemService).getAdapter();
        }
        return null;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        // A launch with action SELECT_NOTIFICATION lets the activity show over the lock screen and
        // turn the screen on; onNewIntent does the same for an activity that is already running.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "SELECT_NOTIFICATION")) {
            setShowOverLock(true);
        }
    }

    @Override
    public final void onDestroy() {
        stopPlayback();
        // Cancels any pending stopAlertTask so it cannot run after destruction.
        handler.removeCallbacks(stopAlertTask);
        // This task is queued behind any Bluetooth work still pending. shutdown lets already
        // queued tasks finish but refuses new ones, so later calls to execute are rejected.
        executor.execute(new ActivityTask(this, 0));
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intrinsics.areEqual(intent.getAction(), "SELECT_NOTIFICATION")) {
            setShowOverLock(true);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Lock-screen display lasts only while the activity is visible; after a stop it returns
        // only with another SELECT_NOTIFICATION intent.
        setShowOverLock(false);
    }

    /**
     * Writes one piece of data to the device at address. The first flag marks the start of a job
     * and is the only case allowed to open a new connection; later pieces reuse the cached socket
     * or are dropped with a log line.
     */
    public final void sendBluetooth(String address, boolean first, byte[] data) throws IOException {
        handler.removeCallbacks(stopAlertTask);
        BluetoothSocket bluetoothSocket = socket;
        // The cached socket counts only if it belongs to this address and still reports connected;
        // otherwise it is treated as absent, but it is not closed here.
        if (bluetoothSocket == null || !Intrinsics.areEqual(connectedAddress, address) || !bluetoothSocket.isConnected()) {
            bluetoothSocket = null;
        }
        // Without first, a missing link is logged and the call returns normally, so the caller
        // gets no error for the dropped data; a write failure closes the socket and propagates.
        if (!first) {
            if (bluetoothSocket != null) {
                try {
                    writeChunked(bluetoothSocket, data);
                    return;
                } catch (IOException ex) {
                    closeSocket();
                    throw ex;
                }
            }
            Logger.log("link-lost");
            return;
        }
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Logger.log("bluetooth-off");
                return;
            }
            if (bluetoothSocket != null) {
                try {
                    writeChunked(bluetoothSocket, data);
                    return;
                } catch (WriteException ex) {
                    // A first-chunk failure on the cached socket means nothing was sent, so the
                    // socket is closed and the code falls through to a fresh connection;
                    // partial-write failures are rethrown instead.
                    closeSocket();
                } catch (IOException ex) {
                    closeSocket();
                    throw ex;
                }
            }
            // Releases any cached socket still held for another address, or one that has dropped
            // its connection, before a new one is stored.
            closeSocket();
            BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);
            try {
                // Discovery is cancelled before connecting; a SecurityException is ignored so the
                // connect still proceeds.
                bluetoothAdapter.cancelDiscovery();
            } catch (SecurityException ignored) {
            }
            // If every attempt fails, the exception leaves here before the fields are set, so
            // socket and connectedAddress stay null from the close above.
            BluetoothSocket connected = connectSocket(remoteDevice);
            socket = connected;
            connectedAddress = address;
            try {
                writeChunked(connected, data);
                return;
            } catch (IOException ex) {
                closeSocket();
                throw ex;
            }
        } else {
            Logger.log("bluetooth-unavailable");
        }
    }

    /**
     * Always clears both fields, even when close throws, so socket and connectedAddress are null
     * together.
     */
    public final void closeSocket() {
        try {
            BluetoothSocket current = socket;
            if (current != null) {
                current.close();
            }
        } catch (IOException ignored) {
        }
        this.socket = null;
        this.connectedAddress = null;
    }

    /**
     * Dispatches on the method name and answers through result once on each path. printBluetooth,
     * btRead and btWrite pass result to a task queued on the executor instead of answering here. A
     * missing required argument is answered with error code "args" and the argument's name.
     */
    public final void handleMethodCall(MethodCall methodCall, MethodResult result) {
        switch (methodCall.method) {
            case "bluetoothEnabled":
                BluetoothAdapter enabledAdapter = getBluetoothAdapter();
                result.success(enabledAdapter != null && enabledAdapter.isEnabled());
                return;
            case "bondedPrinters":
                BluetoothAdapter bondedAdapter = getBluetoothAdapter();
                List printers;
                if (bondedAdapter == null) {
                    printers = EmptyList.INSTANCE;
                } else {
                    Iterable bondedDevices = bondedAdapter.getBondedDevices();
                    if (bondedDevices == null) {
                        bondedDevices = EmptyIterable.INSTANCE;
                    }
                    ArrayList entries = new ArrayList<>(Iterables.sizeOrDefault(bondedDevices, 10));
                    for (BluetoothDevice device : (Iterable<BluetoothDevice>) bondedDevices) {
                        BluetoothClass bluetoothClass = device.getBluetoothClass();
                        // Devices without a class report 0, which is never counted as a likely
                        // printer.
                        int majorDeviceClass = bluetoothClass != null ? bluetoothClass.getMajorDeviceClass() : 0;
                        String name = device.getName();
                        if (name == null) {
                            // Unnamed devices fall back to their address, so every entry has a
                            // non-null name.
                            name = device.getAddress();
                        }
                        KeyValue[] pairs = new KeyValue[3];
                        pairs[0] = new KeyValue("name", name);
                        pairs[1] = new KeyValue("address", device.getAddress());
                        pairs[2] = new KeyValue("likelyPrinter", majorDeviceClass == BluetoothClass.Device.Major.IMAGING || majorDeviceClass == BluetoothClass.Device.Major.UNCATEGORIZED);
                        entries.add(Maps.mapOf(pairs));
                    }
                    // Entries are maps with name, address and likelyPrinter, ordered by
                    // SortComparator(1).
                    printers = Sorting.sortedBy(entries, new SortComparator(1));
                }
                result.success(printers);
                return;
            case "openWhatsApp":
                String targetPackage = (String) methodCall.argument("package");
                if (targetPackage == null) {
                    result.error("args", "package", null);
                    return;
                }
                String phone = (String) methodCall.argument("phone");
                if (phone == null) {
                    result.error("args", "phone", null);
                    return;
                }
                String text = (String) methodCall.argument("text");
                // The text is URI-encoded only when it is present; the phone is inserted as given,
                // without encoding.
                String encodedText = text != null && text.length() != 0 ? Uri.encode(text) : "";
                // Two URIs are tried in order, the app scheme first and then the https link, and
                // each carries text only when it is non-empty.
                Iterator it = (encodedText.length() == 0 ? Lists.listOf(new String[]{"whatsapp://send?phone=" + phone, "https://wa.me/" + phone}) : Lists.listOf(new String[]{"whatsapp://send?phone=" + phone + "&text=" + encodedText, "https://wa.me/" + phone + "?text=" + encodedText})).iterator();
                boolean opened;
                while (true) {
                    if (!it.hasNext()) {
                        opened = false;
                        break;
                    }
                    String uri = (String) it.next();
                    try {
                        // Setting the package keeps the intent from opening any other app. Any
                        // exception, such as no activity handling the URI, moves on to the next
                        // URI, and false is returned when both fail.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(targetPackage).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        opened = true;
                        break;
                    } catch (Exception ignored) {
                    }
                }
                result.success(opened);
                return;
            case "printBluetooth":
                String printAddress = (String) methodCall.argument("address");
                if (printAddress == null) {
                    result.error("args", "address", null);
                    return;
                }
                byte[] printData = (byte[]) methodCall.argument("data");
                if (printData == null) {
                    result.error("args", "data", null);
                    return;
                }
                Integer rateArg = (Integer) methodCall.argument("rate");
                // A missing, zero or negative rate becomes 14400 bytes per second.
                int rate = rateArg != null ? rateArg.intValue() : 0;
                if (rate <= 0) {
                    rate = 14400;
                }
                int[] schedule = (int[]) methodCall.argument("schedule");
                // A schedule must hold at least one pair and an even number of values; anything
                // else, such as a length of 3, is dropped and the print is paced by rate alone.
                executor.execute(new PrintTask(this, printAddress, printData, rate, (schedule == null || schedule.length < 2 || schedule.length % 2 != 0) ? null : schedule, result));
                return;
            case "btRead":
                Integer timeoutArg = (Integer) methodCall.argument("timeout");
                // A missing timeout becomes 0 before being limited by MathUtils.atMost against
                // 30000 ms.
                executor.execute(new BluetoothReadTask(this, MathUtils.atMost(timeoutArg != null ? timeoutArg.intValue() : 0, 30000), 4, result));
                return;
            case "btWrite":
                String writeAddress = (String) methodCall.argument("address");
                if (writeAddress == null) {
                    result.error("args", "address", null);
                    return;
                }
                byte[] writeData = (byte[]) methodCall.argument("data");
                if (writeData == null) {
                    result.error("args", "data", null);
                    return;
                }
                Boolean firstArg = (Boolean) methodCall.argument("first");
                // A missing first flag is taken as false.
                executor.execute(new WriteTask(this, writeAddress, writeData, firstArg != null ? firstArg.booleanValue() : false, result));
                return;
            case "btDone":
                handler.removeCallbacks(stopAlertTask);
                // Replaces any pending stopAlertTask, so it runs 60 s after the latest btDone.
                handler.postDelayed(stopAlertTask, 60000L);
                result.success(null);
                return;
            case "fullScreenAllowed":
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                boolean allowed;
                // canUseFullScreenIntent exists only from API 34; older versions always report
                // true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    allowed = notificationManager.canUseFullScreenIntent();
                } else {
                    allowed = true;
                }
                result.success(allowed);
                return;
            case "batteryUnrestricted":
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                result.success(powerManager.isIgnoringBatteryOptimizations(getPackageName()));
                return;
            case "requestBatteryUnrestricted":
                // Only opens the system prompt. Success is sent at once without waiting for the
                // user's choice, so batteryUnrestricted must be queried again afterwards.
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));
                result.success(null);
                return;
            case "playAlert":
                String tone = (String) methodCall.argument("tone");
                if (tone == null) {
                    tone = "chime";
                }
                Double volumeArg = (Double) methodCall.argument("volume");
                float volume = (float) (volumeArg != null ? volumeArg.doubleValue() : 1.0);
                Boolean loopArg = (Boolean) methodCall.argument("loop");
                boolean loop = loopArg != null ? loopArg.booleanValue() : false;
                // Any current alert is stopped and released first, so two sounds never play
                // together.
                stopPlayback();
                // getIdentifier returns 0 when no raw resource order_<tone> exists; that case
                // falls back to order_chime, so an unknown tone plays the chime.
                int identifier = getResources().getIdentifier("order_" + tone, "raw", getPackageName());
                MediaPlayer alertPlayer = MediaPlayer.create(this, identifier != 0 ? identifier : getResources().getIdentifier("order_chime", "raw", getPackageName()), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
                // MediaPlayer.create returns null on failure; the call still answers success, and
                // player stays null after the earlier stopPlayback.
                if (alertPlayer != null) {
                    alertPlayer.setLooping(loop);
                    // The same clamped value goes to both channels; a missing volume means 1.0.
                    alertPlayer.setVolume(MathUtils.clampVolume(volume), MathUtils.clampVolume(volume));
                    alertPlayer.setOnCompletionListener(new LoopCompletionListener(loop, this));
                    alertPlayer.start();
                    player = alertPlayer;
                }
                result.success(null);
                return;
            case "stopAlert":
                stopPlayback();
                result.success(null);
                return;
            case "openChannelSettings":
                String settingsChannel = (String) methodCall.argument("channel");
                // With a channel id the system opens that channel's settings, otherwise the
                // app-wide notification settings.
                Intent intent = settingsChannel != null ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, settingsChannel) : new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
                result.success(null);
                return;
            case "alertHealth":
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                NotificationManager healthNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String healthChannel = (String) methodCall.argument("channel");
                    if (healthChannel != null) {
                        channel = healthNotificationManager.getNotificationChannel(healthChannel);
                    }
                }
                KeyValue volumeEntry = new KeyValue("volume", audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
                KeyValue maxEntry = new KeyValue("max", audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
                KeyValue enabledEntry = new KeyValue("enabled", healthNotificationManager.areNotificationsEnabled());
                // Importance is -1 when no channel was asked for, the channel does not exist, or
                // the API level is below 26.
                int importance = channel != null ? channel.getImportance() : -1;
                result.success(Maps.mapOf(new KeyValue[]{volumeEntry, maxEntry, enabledEntry, new KeyValue("importance", importance)}));
                return;
            case "model":
                // Manufacturer and model are joined by a space and passed through Strings.truncate
                // with 80.
                result.success(Strings.truncate(80, Build.MANUFACTURER + " " + Build.MODEL));
                return;
            case "whatsappApps":
                ArrayList installed = new ArrayList();
                for (Object packageName : whatsappPackages) {
                    try {
                        // getPackageInfo throws when the package is not found, and the continue
                        // skips adding it, so the list holds only found packages, in
                        // whatsappPackages order.
                        getPackageManager().getPackageInfo((String) packageName, 0);
                    } catch (Exception ignored) {
                        continue;
                    }
                    installed.add(packageName);
                }
                result.success(installed);
                return;
            default:
                result.notImplemented();
                return;
        }
    }

    /**
     * Sends a paced print job and reports every failure as an exception, unlike sendBluetooth; a
     * missing or disabled adapter throws IOException with the message bluetooth-unavailable or
     * bluetooth-off.
     */
    public final void printScheduled(String address, byte[] data, int bytesPerSecond, int[] schedule) throws IOException, InterruptedException {
        handler.removeCallbacks(stopAlertTask);
        try {
            BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            if (bluetoothAdapter == null) {
                throw new IOException("bluetooth-unavailable");
            } else if (!bluetoothAdapter.isEnabled()) {
                throw new IOException("bluetooth-off");
            } else {
                BluetoothSocket bluetoothSocket = socket;
                if (bluetoothSocket != null) {
                    if (!Intrinsics.areEqual(connectedAddress, address) || !bluetoothSocket.isConnected()) {
                        bluetoothSocket = null;
                    }
                    // A usable cached socket for this address is tried first. A WriteException
                    // means nothing was sent, so it is closed and one fresh connection is made
                    // below.
                    if (bluetoothSocket != null) {
                        try {
                            writePaced(bluetoothSocket, data, bytesPerSecond, schedule);
                            return;
                        } catch (WriteException ex) {
                            closeSocket();
                        }
                    }
                }
                closeSocket();
                BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);
                try {
                    bluetoothAdapter.cancelDiscovery();
                } catch (SecurityException ignored) {
                }
                socket = connectSocket(remoteDevice);
                connectedAddress = address;
                // A failure on this fresh connection is not retried; it reaches the catch below.
                writePaced(socket, data, bytesPerSecond, schedule);
            }
        } catch (Exception e) {
            // Any failure, including a mid-job write error on the cached socket, closes the socket
            // so the next job reconnects, then rethrows the same exception.
            closeSocket();
            throw e;
        } finally {
            // Runs on success and failure alike, so stopAlertTask is always rescheduled 60 s after
            // a print attempt ends.
            handler.postDelayed(stopAlertTask, 60000L);
        }
    }

    public final void setShowOverLock(boolean show) {
        // From API 27 the activity methods are used; the window flags serve only older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(show);
            setTurnScreenOn(show);
            return;
        }
        Window window = getWindow();
        if (show) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    public final void stopPlayback() {
        MediaPlayer mediaPlayer = player;
        if (mediaPlayer != null) {
            try {
                // isPlaying can throw IllegalStateException in an error state; that is ignored so
                // release still runs.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException ignored) {
            }
            mediaPlayer.release();
        }
        player = null;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so the original throwable is thrown as is
        // and no RuntimeException is ever returned; callers write throw sneakyThrow(e) only to
        // satisfy the compiler.
        throw (T) thrown;
    }
}
