/*
 * Runs as a foreground service that finds a detector over Bluetooth LE by its advertised name,
 * connects to it over GATT, and reconnects to the saved address after drops, errors or the adapter
 * being switched back on. Once services are discovered, it enables notifications on the notify
 * characteristic and starts a background loop that drains commandQueue, writing each packed
 * command as a five-byte packet and repeating it until an acknowledge packet arrives. Incoming
 * status packets update attenuation, offset and level, which drive the tone player and the
 * periodic spoken readout and are forwarded to the client as Messenger messages carrying a code
 * and a value. The GATT callbacks and the writer loop share the connected flag, the command queue
 * and commandAcked.
 */
package com.example.locator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
 * Locator_Bluetooth_Service
 *
 * Servizio in primo piano: cerca il rilevatore via BLE, si connette via GATT,
 * decodifica i pacchetti di notifica (livello, offset, attenuazione), pilota il
 * generatore di tono e la sintesi vocale, invia al dispositivo i comandi in coda
 * e notifica il client tramite Messenger.
 */
public class Locator_Bluetooth_Service extends Service implements TextToSpeech.OnInitListener {
    /**
     * Written with ENABLE_NOTIFICATION_VALUE once the notify characteristic is found, so this is
     * the standard client characteristic configuration descriptor that turns notifications on at
     * the device.
     */
    private final static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Only the scan callback reads this; any name beginning with RDF or DF8-100 matches there, and
     * both entries begin that way.
     */
    private static final String[] TARGET_NAMES = {"RDF-G24","DF8-100      "};

    public Context appContext;
    /**
     * Holds the same value as the private targetAddress, set when the scan finds the device;
     * getPayload reads it.
     */
    public String macAddress;
    /**
     * Decoded from the low nibble of byte 4 of a status packet: nibble 0 gives 15, nibble 1 gives
     * 0, and nibbles 2 to 11 give -10 down to -100 in steps of 10.
     */
    public int attenuation;
    public String targetName;
    /**
     * Ranges from 0 to 127 when the high bit of byte 3 is clear, and from 100 to 227 when it is
     * set.
     */
    public int offset;

    // Stato richiesto dal client: tono silenziato o no
    public boolean muted = true;
    public int mode = 1; // 0=Freq, 1=Vol, 2=Vocale

    /**
     * Shared by the notification callback and the client's setSpeakerMode; every level or volume
     * change is made while holding this object's lock.
     */
    ToneGenerator tonePlayer = new ToneGenerator(0.0F);
    /**
     * Each CommandWriter loop checks this flag; once it is false the loops exit, and setting it
     * back to true does not restart them.
     */
    public boolean running = true;


    // Interfaccie BT Low-Energy
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Taken from the MESSENGER extra of the start intent; while it is null, sendToClient drops
     * every message.
     */
    private Messenger replyMessenger; // Canale di comunicazione verso il client
    private TextToSpeech tts;

    /**
     * Holds packed decimal commands from setArfcn and setAttenuation. The writer only peeks at the
     * head and removes it after an acknowledge, so one command is in flight at a time and later
     * ones wait behind it. closeGatt empties it.
     */
    public final ConcurrentLinkedQueue<Integer> commandQueue = new ConcurrentLinkedQueue<>();
    /**
     * Stops startScan from starting a second scan with the same callback, and lets stopScan return
     * early when no scan is running.
     */
    private volatile boolean scanning = false;

    private final ScanCallback scanCallback = new ScanResultCallback();
    /**
     * Follows the adapter power state. When power goes off it drops the scanner and the GATT link.
     * When power returns it fetches a fresh scanner and reconnects to the saved address, but
     * starts no scan if no address is known yet.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        stopScan();
                        leScanner = null;
                        closeGatt();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (bluetoothAdapter != null) {
                            leScanner = bluetoothAdapter.getBluetoothLeScanner();

                            // Se c'è un indirizzo MAC salvato, riconnettiti direttamente senza scansione
                            if (targetAddress != null) {
                                connectToAddress(targetAddress);
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * The channel id ble_scan must match the one created in createNotificationChannel. That method
     * is called first so the channel exists on API 26 and later before the notification is built.
     */
    private Notification buildNotification() {
        createNotificationChannel();
        return new NotificationCompat.Builder(this, "ble_scan")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("Detector Connection")
                .setContentText("Scanning or auto-reconnecting to target device")
                .setOngoing(true)
                .build();
    }

    /**
     * Both the public setters and the writer loop use this gate; writeCharacteristic stays null
     * until service discovery finds a matching UUID.
     */
    private boolean isReady() {
        return connected && gatt != null && writeCharacteristic != null;
    }

    /**
     * Clears the queue and the acknowledge flag together, so a command half-sent on the old link
     * is neither counted as acknowledged nor resent on a new one. disconnect and close sit in
     * separate try blocks, so a failure in the first still lets close run and the field still
     * becomes null.
     */
    private void closeGatt() {
        connected = false;
        commandQueue.clear();
        if (gatt != null) {
            Log.i("LBS", "Closing GATT connection & cleaning resources");
            try { gatt.disconnect(); } catch (Throwable ignored) {}
            try { gatt.close(); } catch (Throwable ignored) {}
            gatt = null;
        }
        commandAcked = false;
        // Non resettiamo targetAddress qui, serve per riconnessioni automatiche
    }

    /**
     * Every connect goes through closeGatt first, so the field holds at most one BluetoothGatt.
     * With autoConnect true the system waits for the device to come into range rather than failing
     * at once. From API 23 the LE transport is requested explicitly.
     */
    private void connectToAddress(String address) {
        if (bluetoothAdapter == null || address == null) return;
        
        closeGatt();
        
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device != null) {
            Log.i("LBS", "Connecting directly to known MAC: " + address);
            // autoConnect = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = device.connectGatt(appContext, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(appContext, true, gattCallback);
            }
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel chan = new NotificationChannel("ble_scan",
                "BLE scanning",
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.createNotificationChannel(chan);
    }

    /**
     * Does nothing when Bluetooth is off, when no scanner can be obtained, or when a scan is
     * already running. The scanning flag is set only after startScan returns without throwing.
     */
    private void startScan() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return;

        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner == null) return;
        }

        if (scanning) return;

        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // Nessun filtro: il dispositivo viene riconosciuto per nome in onScanResult.
        ArrayList<ScanFilter> filters = new ArrayList<>();
        try {
            leScanner.startScan(filters, settings, scanCallback);
            scanning = true;
            Log.i("LBS", "BLE scan started");
        } catch (Throwable t) {
            Log.e("LBS", "startScan failed", t);
            scanning = false;
        }
    }

    /**
     * The finally block clears scanning even when stopScan throws, so a stale flag cannot block a
     * later startScan.
     */
    private void stopScan() {
        if (!scanning) return;
        if (leScanner == null) {
            scanning = false;
            return;
        }
        try {
            leScanner.stopScan(scanCallback);
        } catch (Throwable t) {
            Log.w("LBS", "stopScan exception (ignored): " + t);
        } finally {
            scanning = false;
            Log.i("LBS", "BLE scan stopped");
        }
    }

    /**
     * Results without a device name are ignored. On a result whose name matches, the address and
     * name are saved, the scan is stopped and a direct connection is started.
     */
    private class ScanResultCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = (device != null) ? device.getName() : null;
            if (name == null) return;

            boolean match = false;
            for (String t : TARGET_NAMES) {
                if (name.equals(t) || name.startsWith("RDF") || name.startsWith("DF8-100")) {
                    match = true;
                    break;
                }
            }
            if (!match) return;

            targetAddress = device.getAddress(); // SALVA IL MAC ADDRESS
            macAddress = targetAddress;          // Copia pubblica dell'indirizzo
            targetName = name;                   // SALVA IL NOME DEL DISPOSITIVO
            Log.i("LBS", "Target found! Name: " + name + " MAC saved: " + targetAddress);

            stopScan();
            connectToAddress(targetAddress);
        }
    }

    /**
     * Reads the first two bytes as a signed little-endian short: {0x34, 0x12} gives 4660 and
     * {0xFF, 0xFF} gives -1. An array shorter than two bytes throws BufferUnderflowException.
     */
    public static short readLeShort(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getShort();
    }

    private final LocalBinder binder = new LocalBinder();

    /**
     * Lets a client in the same process reach the service object directly after binding.
     */
    public class LocalBinder extends Binder {
        Locator_Bluetooth_Service getService() {
            return Locator_Bluetooth_Service.this;
        }
    }

    /**
     * A single callback instance is passed to every connectGatt call, and it reads and writes the
     * service's fields directly.
     */
    public final BluetoothGattCallback gattCallback = new GattCallback();

    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("LBS", "ConnectionStateChange: status=" + status + " newState=" + newState);

            // A failed status is handled before newState is looked at. The link is closed, and
            // after 1.5 s on the main thread a direct reconnect is tried if an address is saved,
            // otherwise a new scan.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Errore GATT: chiude la connessione e riprova dopo 1,5 s
                connected = false;
                Log.e("LBS", "GATT Error detected. Forcing reconnect.");
                closeGatt();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (targetAddress != null) connectToAddress(targetAddress);
                    else startScan();
                }, 1500);
                return;
            }

            // A normal drop reconnects at once to the saved address; without one, scanning
            // restarts on a background thread.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Caduta di connessione: riconnessione diretta se l'indirizzo MAC è noto
                connected = false;
                Log.i("LBS", "Device disconnected normally. Attempting to reconnect...");
                closeGatt();
                
                if (targetAddress != null) {
                    connectToAddress(targetAddress);
                } else {
                    // Torniamo a scansionare se non abbiamo il MAC
                    AsyncTask.execute(() -> startScan());
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                Log.i("LBS", "Device connected successfully!");
                // Code 4 with value 1 is the same message onStartCommand sends.
                sendToClient(4, 1);
                // Avvia la scoperta dei servizi dopo 600 ms
                new Handler(Looper.getMainLooper()).postDelayed(this::discoverServices, 600);
            }
        }

        /**
         * Uses the service's gatt field rather than a callback parameter, so it does nothing if
         * the link was closed during the 600 ms wait.
         */
        private void discoverServices() {
            if (gatt != null) {
                Log.i("LBS", "Starting service discovery...");
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("LBS", "Service discovery failed with status: " + status);
                closeGatt();
                return;
            }
            Log.i("LBS", "Services discovered");
            // Walks every characteristic of every service and checks each against one pair of
            // write UUIDs and one pair of notify UUIDs; if several match, the last one found is
            // kept.
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                    String uuid = ch.getUuid().toString();
                    if ("6e400002-b5a3-f393-e0a9-e50e24dcca9e".equals(uuid) ||
                            "d973f2e2-b19e-11e2-9e96-0800200c9a66".equals(uuid)) {
                        writeCharacteristic = ch;
                    }
                    if ("6e400003-b5a3-f393-e0a9-e50e24dcca9e".equals(uuid) ||
                            "d973f2e1-b19e-11e2-9e96-0800200c9a66".equals(uuid)) {
                        notifyCharacteristic = ch;
                        // Abilita le notifiche della caratteristica
                        gatt.setCharacteristicNotification(notifyCharacteristic, true);
                        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // Skipped when the descriptor is missing, in which case only local
                            // delivery of notifications is enabled.
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
            // Le interfaccie Bluetooth sono pronte; avvisa il client
            sendToClient(7, 7);

            // The writer loop sleeps while the queue is empty or the link is not ready, so it can
            // start before any command exists.
            AsyncTask.execute(new CommandWriter());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            String uuid = c.getUuid().toString();
            if ("6e400003-b5a3-f393-e0a9-e50e24dcca9e".equals(uuid) ||
                    "d973f2e1-b19e-11e2-9e96-0800200c9a66".equals(uuid)) {
                // Status packets and acknowledgements are told apart by their first two bytes. The
                // two readings are taken from any packet of five or more bytes, whatever its
                // header.
                byte[] packet = c.getValue();

                if (packet != null && packet.length >= 5) {
                    byte[] val1 = Arrays.copyOfRange(packet, 1, 3);
                    byte[] val2 = Arrays.copyOfRange(packet, 3, 5);
                    // Bytes 1–2 and 3–4 are read as little-endian signed shorts: the packet FF FD
                    // 14 05 03 gives 5373 and 773.
                    firstReading = readLeShort(val1);
                    secondReading = readLeShort(val2);
                }
                if (packet != null && packet.length >= 2
                        && (packet[0] & 0xff) == 0xfd && (packet[1] & 0xff) == 0xfb) {
                    // FD FB is the acknowledge the writer loop waits for; setting the volatile
                    // flag here ends its 100 ms polling.
                    commandAcked = true;
                    sendToClient(6, 1);
                }

                if (packet != null && packet.length >= 5
                        && (packet[0] & 0xff) == 0xff && (packet[1] & 0xff) == 0xfd) {
                    // Code 6 with value 1 is sent both for acknowledgements and for status
                    // packets.
                    sendToClient(6, 1);
                    // Decodifica dell'attenuazione (nibble basso del byte 4)
                    switch (packet[4] & 0xf) {
                        // Nibbles 12 to 15 match no case and leave the previous attenuation in
                        // place.
                        case 0:
                            attenuation = 15;
                            break;
                        case 1:
                            attenuation = 0;
                            break;
                        case 2:
                            attenuation = -10;
                            break;
                        case 3:
                            attenuation = -20;
                            break;
                        case 4:
                            attenuation = -30;
                            break;
                        case 5:
                            attenuation = -40;
                            break;
                        case 6:
                            attenuation = -50;
                            break;
                        case 7:
                            attenuation = -60;
                            break;
                        case 8:
                            attenuation = -70;
                            break;
                        case 9:
                            attenuation = -80;
                            break;
                        case 10:
                            attenuation = -90;
                            break;
                        case 11:
                            attenuation = -100;
                            break;
                    }

                    // When the high bit of byte 3 is set, 100 is added to the low seven bits: 0x85
                    // gives 105, and 0x05 gives 5.
                    if ((packet[3] & 0x80) > 0) {
                        offset = (packet[3] & 0x7F) + 100;
                    } else offset = packet[3] & 0x7F;

                    // A raw level above 40 skips the tone update and every client message,
                    // although the offset and attenuation fields have already been updated above.
                    if ((packet[2] & 0xff) <= 40) {
                        int rawLevel = packet[2] & 0xff;

                        // The tone and the level message are refreshed only when the raw level
                        // changes, while offset and attenuation go to the client for every packet
                        // that passes the range check.
                        if (rawLevel != lastLevel) {
                            // The division truncates: raw 25 gives level 20, and raw 23 gives
                            // 18.4, stored as 18.
                            lastLevel = rawLevel;
                            // Scala il livello 0-40 in 0-32
                            level = (int) (lastLevel / 1.25);

                            // Locked on tonePlayer, the same lock setSpeakerMode uses, because this
                            // callback and setSpeakerMode can run on different threads.
                            synchronized (tonePlayer) {
                                // In volume mode the level sets loudness through setVolume. In
                                // frequency and voice modes it goes through setLevel, and in voice
                                // mode setSpeakerMode has already set the volume to zero.
                                if (mode == 1) { // VOL
                                    if (muted) tonePlayer.setVolume(0);
                                    else tonePlayer.setVolume(level);
                                } else if (mode == 0 || mode == 2) { // FREQ o VOCALE
                                    if (muted) tonePlayer.setLevel(0);
                                    else tonePlayer.setLevel(level);
                                }
                            }

                            // The codes sent here are 2 for level, 0 for offset and 1 for
                            // attenuation.
                            sendToClient(2, level);
                        }
                        // Invia offset e attenuazione al client
                        sendToClient(0, offset);
                        sendToClient(1, attenuation);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) logCharacteristic(c);
        }

        /**
         * Handles one packed command per round. The head of the queue is written up to ten times,
         * with a wait of up to 300 ms for the acknowledge after each write. A command therefore
         * gets about three seconds before the loop pauses 200 ms and tries the same command again.
         */
        private class CommandWriter implements Runnable {
            @Override
            public void run() {
                while (running) {
                    if (!isReady() || commandQueue.isEmpty()) {
                        try { Thread.sleep(100); } catch (InterruptedException ignored) {}
                        continue;
                    }

                    Integer command = commandQueue.peek();
                    // peek can still return null if closeGatt clears the queue between the isEmpty
                    // check and this call.
                    if (command == null) continue;

                    byte[] data = new byte[5];
                    // Commands are packed as decimal digits: the millions digit is the kind (1
                    // ARFCN, 2 ATT), the hundred-thousands digit is the type, and the remaining
                    // digits are the value. Example: setArfcn(62, 3) gives 1300062, which is
                    // sent as FF FF 32 00 3E.
                    if (command / 1000000 == 1) { // COMANDO ARFCN
                        data[0] = -1;
                        data[1] = -1;
                        // Byte 2 carries the kind code in its low nibble and the type digit in its
                        // high nibble, and bytes 3 and 4 carry the value big-endian:
                        // setArfcn(1000, 0) gives 1001000, sent as FF FF 02 03 E8.
                        data[2] = (byte) (2 + ((command % 1000000 / 100000) << 4));
                        data[3] = (byte) ((command % 1000000 % 100000 >> 8) & 0xff);
                        data[4] = (byte) ((command % 1000000 % 100000) & 0xff);
                    } else if (command / 1000000 == 2) { // COMANDO ATT
                        data[0] = -1;
                        data[1] = -1;
                        data[2] = (byte) (1 + ((command % 1000000 / 100000) << 4));
                        // The attenuation index goes in byte 3 alone. Example: setAttenuation(-30, 1)
                        // gives 2100004, which is sent as FF FF 11 04 00.
                        data[3] = (byte) (command % 1000000 % 100000);
                        data[4] = 0;
                    }

                    // Cleared before the first write so an acknowledge left over from an earlier
                    // command does not count for this one.
                    commandAcked = false;
                    boolean success = false;
                    // The loop also stops as soon as the link is no longer ready. The command then
                    // stays at the head of the queue unless closeGatt has cleared it.
                    for (int attempt = 0; attempt < 10 && isReady(); attempt++) {
                        writeCharacteristic.setValue(data);
                        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        
                        try {
                            // The boolean returned by writeCharacteristic is not checked; only the
                            // wait for the acknowledge decides whether the write counts.
                            gatt.writeCharacteristic(writeCharacteristic);
                        } catch (Exception e) {
                            Log.e("LBS", "Write characteristic failed", e);
                            break;
                        }

                        // Stops waiting early on an acknowledge or a lost connection.
                        for (int i = 0; i < 3; i++) {
                            if (commandAcked || !connected) break;
                            try { Thread.sleep(100); } catch (InterruptedException ignored) {}
                        }

                        if (commandAcked) {
                            success = true;
                            break;
                        }
                    }

                    if (success) {
                        commandQueue.poll();
                    } else {
                        // In caso di timeout il comando resta in coda; breve pausa prima di riprovare
                        Log.w("LBS", "Command timeout, keeping in queue");
                        try { Thread.sleep(200); } catch (InterruptedException ignored) {}
                    }
                }
            }
        }
    }

    /**
     * Set true only when the GATT callback reports a connection, and false by closeGatt and by
     * both failure branches. It is volatile because the writer thread reads it.
     */
    public volatile boolean connected = false;
    /**
     * Ensures the speech task is scheduled at most once for the life of the service; nothing
     * resets it.
     */
    private boolean speakScheduled = false;
    public boolean ttsReady = false;
    /**
     * Runs every six seconds once voice mode has been chosen, but speaks only while unmuted and
     * still in voice mode, so leaving that mode silences it without cancelling the timer. It
     * speaks the level scaled back to the raw range: level 18 gives 22.5, rounded to 23.
     */
    class SpeechTask extends TimerTask {
        @Override
        public void run() {
            if (!muted && mode == 2 && tts != null) {
                String utteranceId = String.valueOf(hashCode());
                tts.speak(Integer.toString((int) Math.round(level * 1.25)), TextToSpeech.QUEUE_ADD, null, utteranceId);
            }
        }
    }
    /**
     * A single timer thread for the speech task; onDestroy cancels it.
     */
    private final Timer timer = new Timer();

    public int firstReading;
    public int secondReading;
    public boolean stopped = false;
    public int level;
    /**
     * Written by the notification callback, the writer loop and closeGatt; volatile so the
     * writer's polling loop sees the acknowledge.
     */
    public volatile boolean commandAcked = false;

    public int getAttenuation() { return attenuation; }
    /**
     * Saved by the scan callback and left alone by closeGatt, so every later reconnect path goes
     * straight to this address.
     */
    private String targetAddress = null;

    /**
     * Starts at -1 so the first valid packet, even one with level 0, counts as a change.
     */
    private int lastLevel = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Ends the CommandWriter loops and the speech timer with the service.
        running = false;
        timer.cancel();
        stopScan();
        closeGatt();
        // Unregistering a receiver that is not registered throws, which is why the call sits
        // inside try.
        try { unregisterReceiver(stateReceiver); } catch (Throwable ignored) {}
        
        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Throwable ignored) {}
            tts = null;
        }
        
        tonePlayer.release();
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // The system language, with no country, is used only when the engine reports exactly
        // LANG_AVAILABLE; any other result falls back to US English.
        ttsReady = (status == TextToSpeech.SUCCESS);
        if (ttsReady) {
            // Usiamo la lingua del sistema se disponibile, altrimenti Inglese
            if (tts.isLanguageAvailable(new Locale(Locale.getDefault().getLanguage())) == TextToSpeech.LANG_AVAILABLE)
                tts.setLanguage(new Locale(Locale.getDefault().getLanguage()));
            else
                tts.setLanguage(Locale.US);

            tts.setPitch(1.3f); // Voce più alta
            tts.setSpeechRate(0.7f); // Velocità ridotta
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Bluetooth handles are fetched again on every start command. On a restart under
        // START_STICKY the intent is null, so the previous messenger is kept.
        appContext = this;
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        leScanner = (bluetoothAdapter != null) ? bluetoothAdapter.getBluetoothLeScanner() : null;

        // The service is moved to the foreground before any scanning begins.
        startForeground(1, buildNotification());
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        if (intent != null && intent.getExtras() != null) {
            replyMessenger = (Messenger) intent.getExtras().get("MESSENGER");
        }


        AsyncTask.execute(this::startScan);
        // The tone player starts here, while its level and volume change only through status
        // packets and setSpeakerMode.
        tonePlayer.start();
        sendToClient(4, 1);
        // A second start command keeps the speech engine of the first.
        if (tts == null) {
            tts = new TextToSpeech(this, this);
        }
        return START_STICKY;
    }

    /**
     * Returns the device name saved by the scan, or null before any match.
     */
    public String getVersion(){
        return targetName;
    }

    /**
     * Parses colon-separated hex pairs into the first six of eight bytes, leaving the last two
     * zero: 01:23:45:67:89:AB gives 01 23 45 67 89 AB 00 00. Parsing stops at the first token that
     * is not hex. With no saved address, all eight bytes are zero.
     */
    public byte[] getPayload() {
        if (macAddress == null) {
            return new byte[8];
        }
        Scanner scanner = new Scanner(macAddress);
        scanner.useDelimiter(":");
        byte[] bytes = new byte[8];
        int j = 0;
        while(scanner.hasNextInt(16)&&j<6) {
            bytes[j] = (byte) scanner.nextInt(16);
            j++;
        }
        return bytes;
    }

    /**
     * arg1 carries the code and arg2 the value. A RemoteException, for example when the client
     * process has gone, is printed and the message is lost.
     */
    public void sendToClient(int command, int info) {
        if (replyMessenger == null) return;
        Message msg = Message.obtain();
        msg.arg1 = command;
        msg.arg2 = info;
        try {
            replyMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Affects only the writer loop; see the running field.
     */
    public void setActive(boolean running) {
        this.running = running;
    }

    // Imposta modalità e silenziamento del tono
    public void setSpeakerMode(int mode, boolean muted){
        this.muted = muted;
        this.mode = mode;
        
        // When muted, both volume and level go to zero whatever the mode. Otherwise only the
        // setter for the chosen mode receives the last level, and a mode outside 0 to 2 changes
        // nothing.
        synchronized (tonePlayer) {
            if (this.muted) {
                tonePlayer.setVolume(0);
                tonePlayer.setLevel(0);
            } else {
                switch (mode) {
                    case 0: // Frequenza
                        tonePlayer.setLevel(level);
                        break;
                    case 1: // Volume
                        tonePlayer.setVolume(level);
                        break;
                    case 2: // Vocale
                        tonePlayer.setVolume(0);
                        tonePlayer.setLevel(level);
                        if (!speakScheduled) {
                            // The first run is immediate, then one follows every 6000 ms.
                            timer.schedule(new SpeechTask(), 0, 6000);
                            speakScheduled = true;
                        }
                        break;
                }
            }
        }
    }

    public void setArfcn(int arfcn, int network) {
        // Commands are dropped, not held, while the device is not ready. arfcn must stay below
        // 100000 and network within 0..9, or the packed digits overlap.
        if (!isReady()) {
            Log.w("LBS", "Cannot send ARFCN, device not ready");
            return;
        }
        // Codifica: 1 = ARFCN (milioni), tipo (centinaia di migliaia), ARFCN nelle cifre restanti
        commandQueue.add(1000000 + (network * 100000) + arfcn);
    }

    public void setAttenuation(int att, int network) {
        if (!isReady()) {
            Log.w("LBS", "Cannot send ATT, device not ready");
            return;
        }
        // Codifica: 2 = ATT (milioni), tipo (centinaia di migliaia), indice di attenuazione (15 -> 0, altrimenti passi di -10 dB)
        int index = (att == 15) ? 0 : (att / -10) + 1;
        commandQueue.add(2000000 + (network * 100000) + index);
    }

    /**
     * Called only after a successful characteristic read.
     */
    public final void logCharacteristic(BluetoothGattCharacteristic c) {
        Log.i("LBS", "char " + c.getUuid());
    }

}
