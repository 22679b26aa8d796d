/*
 * Runs an HTTP server on the licence port and lets the connected activity ask it about the finder.
 * It checks the dialog DeviceInfoTask brings up in four cases: a finder that is not activated, an
 * expired licence, a reply that is not a time, and no network. Each test assigns server, which
 * close then stops.
 */
package com.example.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LicenceServer;
import standin.Phone;

/** Job 4: once connected, the licence server is asked about the finder. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {
    private final Phone phone = new Phone();
    private HttpServer server;

    @After
    public void close() {
        server.stop(0);
        phone.close();
    }

    private String dialogMessage() {
        return ((TextView) phone.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void connect() {
        phone.open();
        phone.connect();
        // Polls in 100 ms steps, at most 50 times (5 s), and stops as soon as a dialog is showing.
        // If none appears, it returns without failing.
        for (int i = 0; i < 50 && phone.dialog() == null; i++) phone.run(100);
    }

    @Test
    public void notActivatedFinderEndsTheAppAfterOk() throws Exception {
        server = LicenceServer.start(DeviceInfoTask.LICENCE_PORT);
        connect();
        assertEquals("License not activated", phone.dialogTitle());
        assertEquals("You mac:C0-FF-EE-12-34-56.", dialogMessage());
        phone.dialogButton("OK");
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void expiredOrUnreadableLicenceShowsTheDialog() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", DeviceInfoTask.LICENCE_PORT), 0);
        server.createContext("/licence", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // URLEncoder leaves letters, digits and hyphens unchanged, so the connected finder's
            // query arrives exactly as written here. Any other MAC gets "soon".
            String answer = query.equals("mac=C0-FF-EE-12-34-56") ? "2026-01-31T00:00:00Z" : "soon";
            byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        connect();
        // A parsable time that is not after now gives the expired title.
        assertEquals("License expired!", phone.dialogTitle());
        assertEquals("You license has expired 2026-01-31T00:00:00Z. You mac:C0-FF-EE-12-34-56.", dialogMessage());
        phone.dialog().dismiss();

        // "soon" fails Instant.parse, so notActivated stays true and the task shows the
        // not-activated title.
        new DeviceInfoTask(phone.activity, "BB-BB-BB-BB-BB-BB").run(); // an answer that is no time
        phone.run(100);
        assertEquals("License not activated", phone.dialogTitle());
        phone.dialog().dismiss();

        ConnectivityManager connectivity = phone.app.getSystemService(ConnectivityManager.class);
        // With no active network the task gets no expiry and reports not activated.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new DeviceInfoTask(phone.activity, "C0-FF-EE-12-34-56").run();
        phone.run(100);
        assertEquals("License not activated", phone.dialogTitle());
    }
}
