package unnamed;

import android.bluetooth.BluetoothDevice;

import net.quaromex.station.MainActivity;

/**
 * One way to create an RFCOMM socket to the device: 0 a secure socket to the serial port service,
 * 1 an insecure one, 2 the hidden createRfcommSocket on channel 1, reached by reflection.
 */
public final class SocketAttempt implements SocketOpener {

    private final BluetoothDevice device;
    private final int variant;

    public SocketAttempt(BluetoothDevice device, int variant) {
        this.device = device;
        this.variant = variant;
    }

    @Override
    public Object invoke() throws Exception {
        switch (variant) {
            case 0:
                return device.createRfcommSocketToServiceRecord(MainActivity.sppUuid);
            case 1:
                return device.createInsecureRfcommSocketToServiceRecord(MainActivity.sppUuid);
            default:
                return device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, 1);
        }
    }
}
