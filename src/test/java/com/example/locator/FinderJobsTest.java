/*
 * Drives MainActivity and its Bluetooth service against the Phone harness's simulated finder,
 * which records every packet written to it and sends status packets on demand. The @Before opens
 * and connects, so each test starts with the connection's two packets already recorded, and
 * phone.run advances simulated time. Packets are compared as 5-byte commands. In these assertions
 * the third byte's high nibble follows the network type (0 by default, 3 after choosing item 3),
 * and its low nibble is 1 for attenuation and 2 for channel.
 */
package com.example.locator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.graphics.Color;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;

/** Jobs 2, 3, 5, 6, 7, 8, 10 and 15, with the stand-in finder. */
@RunWith(RobolectricTestRunner.class)
public class FinderJobsTest {
    private final Phone phone = new Phone();
    private MainActivity activity;

    @Before
    public void connect() {
        activity = phone.open();
        phone.connect();
    }

    @After
    public void close() {
        phone.close();
    }

    /**
     * The channel is split high byte first: 10562 gives 10562 >> 8 = 41 and 10562 & 0xff = 66, and
     * 41 * 256 + 66 = 10562.
     */
    private static byte[] command(int kindAndType, int b3, int b4) {
        return new byte[]{(byte) 0xff, (byte) 0xff, (byte) kindAndType, (byte) b3, (byte) b4};
    }

    private byte[] last() {
        // Throws IndexOutOfBoundsException if the finder has received nothing.
        return phone.finder.received.get(phone.finder.received.size() - 1);
    }

    @Test
    public void connectFindsTheFinderAndSendsTheStartingChannel() {
        assertNotNull(shadowOf(phone.service).getLastForegroundNotification());
        assertEquals("RDF-G24 C0-FF-EE-12-34-56", activity.versionText.getText().toString());
        // Exactly two packets are expected, attenuation first and then the channel.
        assertEquals(2, phone.finder.received.size());
        assertArrayEquals(command(0x01, 8, 0), phone.finder.received.get(0)); // ATT -70
        assertArrayEquals(command(0x02, 10562 >> 8, 10562 & 0xff), phone.finder.received.get(1));
        assertEquals(10562, phone.finder.arfcn);
        assertEquals("ic_online", phone.image("ConnectIB"));
        assertTrue(activity.connectButton.isClickable());
    }

    @Test
    public void secondPressAsksToDisconnectAndNoStaysOnline() {
        phone.press("ConnectIB");
        assertEquals("Disconnect?", phone.dialogTitle());
        phone.dialogButton("NO");
        assertTrue(activity.connectButton.isClickable());
        assertEquals("ic_online", phone.image("ConnectIB"));
        assertNotNull(phone.service);
    }

    @Test
    public void statusPacketsShowLevelBatteryAndAttenuation() {
        phone.finder.attIndex = 4;
        phone.finder.status(40, 45, true);
        phone.run(100);
        assertEquals("ic_level32", phone.image("LevelIV"));
        assertEquals("ic_battery_ch", phone.image("BatteryIV"));
        assertEquals("45%", activity.batteryText.getText().toString());
        int on = activity.getColor(R.color.color_Att_On);
        // attIndex 4 lights the -30 button and leaves -70 off. Later, attIndex 0 lights
        // att15Button.
        assertEquals(on, activity.att30Button.getBackgroundTintList().getDefaultColor());
        assertEquals(activity.getColor(R.color.color_Att_OFF), activity.att70Button.getBackgroundTintList().getDefaultColor());

        phone.finder.attIndex = 0;
        phone.finder.status(41, 10, false); // a level above 40 is not shown
        phone.run(100);
        assertEquals("ic_level32", phone.image("LevelIV"));
        phone.finder.status(10, 10, false);
        phone.run(100);
        assertEquals("ic_level8", phone.image("LevelIV"));
        // A 10% battery while not charging selects ic_battery1, whereas 45% while charging gave
        // ic_battery_ch.
        assertEquals("ic_battery1", phone.image("BatteryIV"));
        assertEquals("10%", activity.batteryText.getText().toString());
        assertEquals(on, activity.att15Button.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void attButtonIsSentAndRepeatedUntilAcknowledged() {
        // With acknowledging off, the app keeps resending, and at least three copies within 1 s
        // shows the repeat.
        phone.finder.acknowledging = false;
        int before = phone.finder.received.size();
        phone.press("button_att_30");
        phone.run(1000);
        assertTrue(phone.finder.received.size() - before >= 3);
        assertArrayEquals(command(0x01, 4, 0), last());
        phone.finder.acknowledging = true;
        phone.run(500);
        // Once the finder acknowledges, 500 ms is enough for the repeats to stop, so the count
        // must not grow over the next 500 ms.
        int acknowledged = phone.finder.received.size();
        phone.run(500);
        assertEquals(acknowledged, phone.finder.received.size());
        assertEquals(4, phone.finder.attIndex);
    }

    @Test
    public void channelIsCheckedAgainstTheBandsAndSent() {
        activity.arfcnEdit.setText("10600");
        activity.arfcnEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Pressing Enter disables the channel field and the attenuation buttons until the finder
        // has taken the channel.
        assertFalse(activity.arfcnEdit.isEnabled());
        assertFalse(activity.att0Button.isEnabled());
        phone.run(500);
        assertEquals(10600, phone.finder.arfcn);
        assertTrue(activity.arfcnEdit.isEnabled() && activity.att0Button.isEnabled());

        phone.enterArfcn("5000"); // outside the UMTS bands
        phone.run(500);
        assertEquals(Color.parseColor("#D32F2F"), activity.arfcnEdit.getCurrentTextColor());
        assertEquals("ERROR ", ShadowToast.getTextOfLatestToast());
        // After the rejected entry the finder is on 10562, not on the 10600 set just before.
        assertEquals(10562, phone.finder.arfcn);

        phone.enterArfcn("10600");
        phone.enterArfcn("");
        phone.run(500);
        // A blank entry right after 10600 also leaves the finder on 10562.
        assertEquals(10562, phone.finder.arfcn);

        activity.networkSpinner.setSelection(3);
        // Waits 2500 ms after the network change so that the packet checked next comes from the
        // typed channel.
        phone.run(2500);
        phone.enterArfcn("200");
        phone.run(500);
        // Network 3 accepts channel 200, and the type nibble is now 3.
        assertArrayEquals(command(0x32, 0, 200), last());
        phone.run(2000);
        assertArrayEquals(command(0x31, 6, 0), last()); // ATT -50 two seconds later
    }

    @Test
    public void choosingANetworkSendsItsChannel() {
        phone.press("NetworkTypeIB");
        activity.networkSpinner.setSelection(3);
        phone.run(500);
        // Choosing network 3 alone sends that network's default channel, 128.
        assertArrayEquals(command(0x32, 0, 128), last());
        assertEquals(128, phone.finder.arfcn);
        assertEquals(3, phone.finder.type);
    }

    @Test
    public void autoAttenuationStepsDownTenDecibelsToMinusEighty() {
        phone.press("AttModeIB");
        assertEquals("att_auto", phone.image("AttModeIB"));
        phone.finder.status(40, 50, false); // level 32 at ATT -70
        phone.run(100);
        phone.heading(0);
        // After a heading with level 32 at -70, auto mode steps once within 1.5 s, from index 8
        // (-70) to index 9 (-80).
        phone.run(1500);
        assertEquals(9, phone.finder.attIndex); // -80
        phone.finder.status(40, 50, false);
        phone.run(3000);
        int sent = phone.finder.received.size();
        phone.heading(0);
        phone.run(1500);
        // Once at -80, a second strong reading followed by a heading sends nothing further.
        assertEquals(sent, phone.finder.received.size());
        assertEquals(-80, phone.service.getAttenuation());
    }

    @Test
    public void droppedLinkReconnectsWithoutScanningAndDestroyStopsTheService() {
        phone.finder.drop();
        phone.run(1000);
        // The dropped link is reopened without a scan, as a second GATT connection within 1 s.
        assertEquals(2, phone.finder.connections.size());
        assertTrue(phone.finder.isConnected());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        // Drops the messages and callbacks still queued on the activity's handler before the
        // activity is torn down.
        phone.activity.handler.removeCallbacksAndMessages(null);

        BluetoothGatt gatt = phone.finder.connections.get(1);
        phone.controller.pause().stop().destroy();
        phone.serve();
        // After the activity is destroyed, the service must be gone and its GATT connection
        // closed.
        assertNull(phone.service);
        assertTrue(shadowOf(gatt).isClosed());

        // The destroyed service left nothing running: a new start scans and connects again
        phone.open();
        phone.connect();
        assertEquals(3, phone.finder.connections.size());
        assertEquals("ic_online", phone.image("ConnectIB"));
    }
}
