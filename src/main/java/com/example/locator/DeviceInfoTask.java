package com.example.locator;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;

/*
 * DeviceInfoTask
 *
 * Chiede al server delle licenze la scadenza della licenza del rilevatore (per MAC).
 * Risposta 200: la scadenza in ISO-8601 (es. 2027-01-31T00:00:00Z); ogni altra risposta:
 * rilevatore non attivato. Senza licenza valida mostra il dialogo della licenza.
 */
public class DeviceInfoTask implements Runnable {
    static final int LICENCE_PORT = 30301;

    private final MainActivity activity;
    private final String address;

    public DeviceInfoTask(MainActivity activity, String address) {
        this.activity = activity;
        this.address = address;
    }

    @Override
    public void run() {
        String expiry = activity.isNetworkAvailable() ? fetchExpiry() : null;
        boolean notActivated = true;
        if (expiry != null) {
            try {
                if (Instant.parse(expiry).isAfter(Instant.now())) return;
                notActivated = false;
            } catch (DateTimeParseException e) {
                Log.w("DeviceInfoTask", "Bad expiry time: " + expiry);
            }
        }
        final boolean notActive = notActivated;
        activity.runOnUiThread(() -> activity.showLicenseDialog(expiry, address, notActive));
    }

    /** The licence's expiry time, or null when the finder is not activated or the server can't be reached. */
    private String fetchExpiry() {
        HttpURLConnection connection = null;
        try {
            String host = activity.prefs.getString(MainActivity.SERVER_HOST_KEY, MainActivity.DEFAULT_SERVER_HOST);
            URL url = new URL("http", host, LICENCE_PORT, "/licence?mac=" + URLEncoder.encode(address, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                return line == null || line.trim().isEmpty() ? null : line.trim();
            }
        } catch (IOException e) {
            Log.w("DeviceInfoTask", "Licence server not reached: " + e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
