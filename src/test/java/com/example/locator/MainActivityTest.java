/*
 * Opens MainActivity through the Phone harness with no finder connected. It checks the layout, map
 * set-up, GPS, permission and Bluetooth prompts, the compass and polar chart, teardown, coordinate
 * formatting, band checks, TargetTracker's ranges and the service's MAC payload. Screen updates
 * that would come from the service are injected by posting Messages to the activity's handler.
 * Robolectric shadows control location, sensors and Bluetooth.
 */
package com.example.locator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Message;
import android.view.View;
import android.view.animation.RotateAnimation;

import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;

/** Jobs 1, 11, 12 and 13: the screen, without a finder; and the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Phone phone = new Phone();

    @After
    public void close() {
        phone.close();
    }

    /** The service's level message (kind 2), as the screen gets it from a finder. */
    private static void sendLevel(MainActivity activity, int level) {
        Message message = Message.obtain();
        // arg1 carries the message kind and arg2 the value, here a level on the 0..32 scale.
        message.arg1 = 2;
        message.arg2 = level;
        activity.handler.sendMessage(message);
    }

    @Test
    public void startOpensTheScreenWithTheMapSetUp() {
        MainActivity activity = phone.open();
        for (String id : new String[]{"NetworkTypeIB", "ClearMaxIB", "MapCompassSwIB", "ConnectIB", "SpeakerIB", "AttModeIB",
                "polar_chart", "compassPointIV", "compassIV", "LevelIV", "BatteryIV", "bluetooth_modeIB", "FinderVersionInfoTV",
                "SpeakerTypeTV", "GeographicDataTV", "MapCompassSwTV", "NetworkTypeS", "ARFCNET", "OSM_MV", "button_att_p15",
                "button_att_0", "button_att_10", "button_att_50", "button_att_100"}) {
            assertNotNull(id, phone.view(id));
        }
        assertTrue(activity.mapView.getOverlays().get(0) instanceof MyLocationNewOverlay);
        assertTrue(activity.mapView.getOverlays().get(1) instanceof CopyrightOverlay);
        assertEquals(14.0, activity.mapView.getZoomLevelDouble(), 0.01);
        assertEquals(4, activity.networkSpinner.getCount());
        assertEquals("GSM 850/1900", activity.networkSpinner.getItemAtPosition(3));
        assertTrue(!activity.isFinishing() && phone.dialog() == null);
    }

    @Test
    public void gpsOffAsksForSettingsAndCancelHidesTheMapButton() throws Exception {
        LocationManager locationManager = (LocationManager) phone.app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        phone.open();
        assertEquals("GPS settings", phone.dialogTitle());
        phone.dialogButton("Cancel");
        assertEquals(View.INVISIBLE, phone.view("MapCompassSwIB").getVisibility());
        // Destroys this activity so the next open starts fresh with GPS still off.
        phone.controller.destroy();

        // Settings leaves the screen free while GPS is off; the map is set up on the way back
        MainActivity activity = phone.open();
        // Simulates the user enabling GPS in Settings 1.5 s later, on another thread.
        Thread user = new Thread(() -> {
            try { Thread.sleep(1500); } catch (InterruptedException e) { return; }
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        });
        user.start();
        long before = System.nanoTime();
        phone.dialogButton("Settings");
        // The Settings button must return in under 1 s, so it does not wait for GPS to come on.
        assertTrue(System.nanoTime() - before < 1_000_000_000L);
        assertNull(activity.mapView);
        // join makes sure GPS is on before the result is delivered. The result code is
        // RESULT_CANCELED, yet the map is still set up on return.
        user.join();
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(activity.mapView.getOverlays().get(0) instanceof MyLocationNewOverlay);
    }

    @Test
    public void locationPermissionAskedAtFirstStartThenUpdatesFollow() {
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = phone.open();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        LocationManager locationManager = (LocationManager) phone.app.getSystemService(LocationManager.class);
        // Before permission is granted, the activity is not registered for location updates.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().contains(activity));
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Request code 1 with a granted result is what starts the updates.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        phone.location(45.5, 9.2505);
        // 9.2505° is 9° and 15.03'. The remaining 0.03' is 1.8", which is shown rounded as 2".
        assertEquals("45°30'0\"N 9°15'2\"E Accuracy: 5m", activity.geoText.getText().toString());
    }

    @Test
    public void noBluetoothOrBluetoothLeftOffEndsWithAnError() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = phone.open();
        assertEquals("Error - Device doesn't support Bluetooth", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        phone.controller.destroy();

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Clears the toast from the first part so the null check below sees only this run's
        // toasts.
        ShadowToast.reset();
        activity = phone.open();
        // With Bluetooth off, the activity asks for it to be enabled and waits for the answer.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(activity.isFinishing()); // the user answers first
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // Cancelling the request ends the activity with an error toast.
        assertEquals("Error - You have not turned on bluetooth", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationTurnsTheCompassAndFillsThePolarChart() {
        MainActivity activity = phone.open();
        sendLevel(activity, 32);
        phone.heading(90);
        phone.heading(90);
        // The section index is the heading divided by 15 degrees: 90 gives 6, and later 180 gives
        // 12.
        assertEquals(2f, activity.levels.get(6), 0f); // 32 over the 15 degrees of the section
        assertEquals(0f, activity.levels.get(12), 0f);
        assertEquals(-90f, activity.polarChart.getRotation(), 0.5f);
        assertTrue(activity.compassImage.getAnimation() instanceof RotateAnimation);

        // ClearMaxIB empties the sections. The next reading then fills only the new heading's
        // section, using the level 32 still held.
        phone.press("ClearMaxIB");
        phone.heading(180);
        assertEquals(0f, activity.levels.get(6), 0f);
        assertEquals(2f, activity.levels.get(12), 0f);
    }

    @Test
    public void destroyEndsTheSensorLocationAndTimer() {
        MainActivity activity = phone.open();
        sendLevel(activity, 32);
        phone.run(100);
        phone.controller.pause().stop().destroy();
        assertFalse(shadowOf((SensorManager) phone.app.getSystemService(SensorManager.class)).hasListener(activity));
        assertFalse(shadowOf((LocationManager) phone.app.getSystemService(LocationManager.class)).getLocationUpdateListeners().contains(activity));
        // Timer.schedule throws IllegalStateException on a cancelled timer, which shows that
        // destroy cancelled it.
        assertThrows(IllegalStateException.class, () -> activity.timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000));
    }

    @Test
    public void mapButtonShowsAndHidesTheMap() {
        MapView map = phone.open().mapView;
        phone.press("MapCompassSwIB");
        // The first press shows the map and the label offers the compass, and the second press
        // hides the map again.
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals("COMPASS", phone.activity.mapCompassText.getText().toString());
        phone.press("MapCompassSwIB");
        assertEquals(View.INVISIBLE, map.getVisibility());
        assertEquals("MAP   ", phone.activity.mapCompassText.getText().toString());
    }

    @Test
    public void locationFixShowsDegreesMinutesAndSeconds() {
        MainActivity activity = phone.open();
        phone.location(45.5, 9.2505);
        assertEquals("45°30'0\"N 9°15'2\"E Accuracy: 5m", activity.geoText.getText().toString());
        // A negative latitude and longitude give S and W, with the sign dropped from the degrees.
        assertEquals("33°30'0\"S 70°15'0\"W", activity.formatCoordinates(-33.5, -70.25));
    }

    @Test
    public void bandsDependOnTheNetworkAndTheFinderVariant() {
        MainActivity activity = phone.open();
        // false: the channel lies in one of the network's bands
        for (int network = 0; network < 4; network++) {
            assertFalse(activity.isFrequencyNotAllowed(Integer.parseInt(activity.defaultArfcn(network)), network));
        }
        // On network 0, 10838 is in and 10839 is out, so the band edge lies between them.
        assertFalse(activity.isFrequencyNotAllowed(10838, 0));
        assertTrue(activity.isFrequencyNotAllowed(10839, 0));
        assertTrue(activity.isFrequencyNotAllowed(18000, 1));
        assertFalse(activity.isFrequencyNotAllowed(1000, 2));
        assertTrue(activity.isFrequencyNotAllowed(300, 3));
        // The UL suffix in the version text switches the bands. 18000 becomes valid on network 1,
        // 10562 is no longer valid on network 0, and 9612 is valid there.
        activity.versionText.setText("RDF-G24UL C0-FF-EE-12-34-56");
        assertFalse(activity.isFrequencyNotAllowed(18000, 1));
        assertTrue(activity.isFrequencyNotAllowed(10562, 0));
        assertFalse(activity.isFrequencyNotAllowed(9612, 0));
    }

    @Test
    public void targetTrackerKeepsCountsAndDistancesInRange() {
        MainActivity.TargetTracker tracker = phone.open().targetTracker;
        tracker.setCount(9);
        // Counts are clamped to 0..6, so 9 becomes 6 and -3 becomes 0.
        assertEquals(6, tracker.getCount());
        tracker.setCount(-3);
        assertEquals(0, tracker.getCount());
        tracker.setTargetPower(1e9); // 90 dB at 1 km
        assertEquals(734, tracker.estimateDistance(-60), 15); // Hata, urban, 1800 MHz: 150 dB
        assertEquals(263, tracker.estimateDistance(-40), 15);
        // -80 and +50 must give exactly 5000 m and 10 m, with no tolerance.
        assertEquals(5000, tracker.estimateDistance(-80));
        assertEquals(10, tracker.estimateDistance(50));
        GeoPoint p = new GeoPoint(45.0, 9.0);
        // Two circles with the same centre give back that centre.
        assertEquals(p, tracker.intersect(p, 10, new GeoPoint(45.0, 9.0), 200));
    }

    @Test
    public void payloadIsTheFinderMacInEightBytes() {
        Locator_Bluetooth_Service service = Robolectric.buildService(Locator_Bluetooth_Service.class).get();
        // Before macAddress is set, the payload is eight zero bytes.
        assertArrayEquals(new byte[8], service.getPayload());
        service.macAddress = "C0:FF:EE:12:34:56";
        // Each colon-separated hex pair becomes one byte, and two zero bytes pad the six MAC bytes
        // to eight.
        assertArrayEquals(new byte[]{(byte) 0xc0, (byte) 0xff, (byte) 0xee, 0x12, 0x34, 0x56, 0, 0}, service.getPayload());
    }
}
