/*
 * Checks the UDP exchange with the direction-finding server on port 30300. Either a DatagramSocket
 * bound on loopback or a DirectionServer listens there, the activity's timer sends samples about
 * every 5 s, and replies are read back as Polygon overlays on the map. Each test feeds a status
 * packet, a location and headings through the Phone harness and advances time with phone.run.
 */
package com.example.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.RobolectricTestRunner;

import standin.DirectionServer;
import standin.Phone;

/** Job 14: samples go to the direction-finding server every 5 s and come back on the map. */
@RunWith(RobolectricTestRunner.class)
public class ServerExchangeTest {
    private final Phone phone = new Phone();
    private DirectionServer server;

    @After
    public void close() {
        if (server != null) server.close();
        phone.close();
    }

    /** Lets the timed exchange come round with a level message and a location fix. */
    private void letTheExchangeComeRound(boolean stopFirst) {
        // Sends status 32 on the 0..40 scale with 50% battery, then a location fix, so the sample
        // has data to send.
        phone.finder.status(32, 50, false);
        phone.location(45.0, 9.0);
        // Pausing and stopping first leaves the activity without its service when the timer fires.
        if (stopFirst) phone.controller.pause().stop();
        // 5500 ms covers one 5 s exchange with some margin.
        phone.run(5500);
    }

    @Test
    public void exchangeWhileUnboundSendsNothingAndDoesNotCrash() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception that escapes a thread during the exchange is collected instead of ending
        // the run, and the old handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try (DatagramSocket silent = new DatagramSocket(30300, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(1000);
            phone.open();
            phone.connect();
            letTheExchangeComeRound(true);
            assertEquals(List.of(), crashes);
            // Nothing was sent, so receive waits out its 1 s timeout and throws.
            assertThrows(SocketTimeoutException.class, () -> silent.receive(new DatagramPacket(new byte[1000], 1000)));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void silentServerDoesNotHoldTheExchangeThread() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(30300, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(5000);
            phone.open();
            phone.connect();
            letTheExchangeComeRound(false);
            // Takes the sample and never answers, so the app's wait for a reply has to end on its
            // own.
            silent.receive(new DatagramPacket(new byte[1000], 1000));
            phone.activity.timer.cancel(); // no further exchange comes round
            phone.run(4500);
            // After 4.5 s, no thread may still be inside MainActivity or a nested class, since
            // their names share that prefix.
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : t.getValue()) {
                    assertFalse(t.getKey() + " still waits for the reply", frame.getClassName().startsWith(MainActivity.class.getName()));
                }
            }
        }
    }

    private List<Polygon> polygons(int atLeast) {
        List<Polygon> polygons = new ArrayList<>();
        // Polls in 100 ms steps, up to 80 times (8 s), and rebuilds the list on each pass. It may
        // return fewer polygons than asked for.
        for (int i = 0; i < 80 && polygons.size() < atLeast; i++) {
            phone.run(100);
            polygons.clear();
            for (Overlay o : phone.activity.mapView.getOverlays()) {
                if (o instanceof Polygon) polygons.add((Polygon) o);
            }
        }
        return polygons;
    }

    @Test
    public void samplesFromTwoPlacesGiveCirclesAndTheTarget() throws Exception {
        server = new DirectionServer(30300, 1e9);
        new Thread(server).start();
        phone.open();
        phone.connect();
        // At ATT -70 the power can't be estimated (NaN): the sample is highlighted
        phone.finder.status(40, 50, false);
        phone.location(45.0, 9.0);
        phone.heading(315);
        phone.heading(315);
        List<Polygon> first = polygons(1);
        assertEquals(1, first.size());
        // The first circle shows 0 m because no power estimate was possible.
        assertEquals("Distance:=0m", first.get(0).getTitle());

        // Switching to -50 attenuation lets the second sample's power be estimated, so its circle
        // gets a real distance.
        phone.press("button_att_50");
        phone.finder.status(39, 50, false);
        phone.location(45.0, 9.02);
        phone.press("ClearMaxIB");
        phone.heading(45);
        phone.heading(45);
        List<Polygon> second = polygons(3);
        assertEquals(3, second.size());
        assertEquals("Distance:=0m", second.get(0).getTitle()); // NaN keeps the slot's distance
        assertEquals(Color.RED, second.get(0).getOutlinePaint().getColor());
        assertTrue(second.get(1).getTitle().matches("Distance:=\\d+m"));
        assertNotEquals("Distance:=0m", second.get(1).getTitle());
        assertNotEquals(Color.RED, second.get(1).getOutlinePaint().getColor());
        assertEquals("Target", second.get(2).getTitle());
        // The bearings from (45, 9) to the north-east and from (45, 9.02) to the north-west cross
        assertEquals(45.007, second.get(2).getBounds().getCenterLatitude(), 0.001);
        assertEquals(9.01, second.get(2).getBounds().getCenterLongitude(), 0.001);
    }
}
