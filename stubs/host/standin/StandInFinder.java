/*
 * Stand-in for the hand-held direction finder (a Bluetooth LE device, not rebuilt here). It lives
 * on Robolectric's Bluetooth shadows: it advertises under a finder's name to every running LE scan,
 * connects when the app calls connectGatt, offers the UART service (write 6e400002, notify 6e400003
 * with its 0x2902 descriptor), applies and acknowledges (FD FB) each command written to it, and
 * notifies FF FD status packets with the level and battery that whoever runs it gives.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class StandInFinder implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String address;
    public final BluetoothDevice device;
    /** Every command written to the finder, in order, retries included. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    /** Each connection the app opened. */
    public final List<BluetoothGatt> connections = new CopyOnWriteArrayList<>();
    public volatile boolean acknowledging = true;
    public volatile int attIndex = 8;
    public volatile int arfcn = 0;
    public volatile int type = 0;

    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private volatile boolean advertising;

    public StandInFinder(String name, String address) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** Advertises every 100 ms to the LE scans the app runs, until close. */
    public StandInFinder advertise() {
        advertising = true;
        Thread t = new Thread(() -> {
            while (advertising) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    List<ScanCallback> callbacks;
                    try {
                        callbacks = new ArrayList<>(shadowOf(scanner).getScanCallbacks());
                    } catch (RuntimeException busy) {
                        callbacks = new ArrayList<>();
                    }
                    for (ScanCallback c : callbacks) {
                        c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, System.nanoTime()));
                    }
                }
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        }, "StandInFinder");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() {
        advertising = false;
        shadowOf(device).setGattConnectionInterceptor(null);
    }

    public boolean isConnected() {
        return gatt != null;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notify);
        final BluetoothGattCallback appCallback = shadowOf(newGatt).getGattCallback();
        // The shadow's own connection-state calls (from the app's disconnect) are not passed on:
        // after close a real stack tells the app nothing.
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (g == gatt) receive(c.getValue());
            }
        });
        connections.add(newGatt);
        // The link comes up a moment later, as a real one does
        new Handler(Looper.getMainLooper()).post(() -> {
            gatt = newGatt;
            app = appCallback;
            notifyCharacteristic = notify;
            shadowOf(newGatt).notifyConnection(address);
            appCallback.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** Applies a command FF FF (type << 4 | kind) b3 b4: kind 1 ATT index in b3, kind 2 ARFCN in b3 b4. */
    private void receive(byte[] command) {
        received.add(command.clone());
        if (command.length < 5 || (command[0] & 0xff) != 0xff || (command[1] & 0xff) != 0xff) return;
        type = (command[2] >> 4) & 0xf;
        if ((command[2] & 0xf) == 1) attIndex = command[3] & 0xf;
        if ((command[2] & 0xf) == 2) arfcn = ((command[3] & 0xff) << 8) | (command[4] & 0xff);
        if (acknowledging) notify(new byte[]{(byte) 0xfd, (byte) 0xfb, 0, 0, 0});
    }

    /** A status packet: level 0..40, battery 0..100, charging sets bit 7. */
    public void status(int level, int battery, boolean charging) {
        notify(new byte[]{(byte) 0xff, (byte) 0xfd, (byte) level, (byte) (battery | (charging ? 0x80 : 0)), (byte) attIndex});
    }

    private void notify(byte[] packet) {
        BluetoothGatt g = gatt;
        if (g == null) return;
        notifyCharacteristic.setValue(packet);
        app.onCharacteristicChanged(g, notifyCharacteristic);
    }

    /** The finder drops the link, as when it goes out of range. */
    public void drop() {
        BluetoothGatt g = gatt;
        if (g == null) return;
        gatt = null;
        shadowOf(g).notifyDisconnection(address);
        app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }
}
