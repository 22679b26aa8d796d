/*
 * Stand-in for the phone: Robolectric hosts the app as Android would, with GPS and Bluetooth on,
 * the permissions granted, the stand-in finder in range and the server setting pointing at this
 * machine. It starts the app's service when the app asks (startService, then the binding the app
 * made with flags 0 connects), and stops it on stopService.
 *
 * As a program (the README's start) it opens MainActivity, runs the actions given as arguments and
 * prints the screen after each:
 *   connect | level L [BATTERY [charging]] | press VIEW_ID | arfcn N | network POS |
 *   location LAT LON | heading DEG | dialog BUTTON | drop | wait SECONDS
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.locator.Locator_Bluetooth_Service;
import com.example.locator.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

public class Phone {
    public static final String FINDER_NAME = "RDF-G24";
    public static final String FINDER_MAC = "C0:FF:EE:12:34:56";

    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInFinder finder;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public ServiceController<Locator_Bluetooth_Service> serviceController;
    public Locator_Bluetooth_Service service;
    private int startId = 0;

    /** A phone with GPS and Bluetooth on, the finder in range and the servers on this machine. */
    public Phone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // Bound with flags 0, the service connects only once it is started
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, Locator_Bluetooth_Service.class));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_host", "127.0.0.1").commit();
        finder = new StandInFinder(FINDER_NAME, FINDER_MAC).advertise();
    }

    public MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        serve();
        return activity;
    }

    /** Does what Android does with the services the app started or stopped. */
    public void serve() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                serviceController = Robolectric.buildService(Locator_Bluetooth_Service.class, started).create();
                service = serviceController.get();
                // A start request that arrives while the service is already running is drained
                // here without another startCommand, unlike Android, which calls onStartCommand
                // again for each startService; so startId only grows when a new instance is
                // created.
                serviceController.startCommand(0, ++startId);
                for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
                    // Each bound connection gets its own onBind call and is told at once, inside
                    // serve; Android calls onBind once per intent, hands the same binder to later
                    // clients and delivers onServiceConnected through the main loop.
                    c.onServiceConnected(new ComponentName(app, Locator_Bluetooth_Service.class), service.onBind(started));
                }
            }
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            if (service != null) {
                serviceController.destroy();
                service = null;
            }
        }
    }

    /** Lets the app run for a while: its threads in real time, its main loop in step. */
    public void run(long millis) {
        // Unlike a device, where the main loop runs alongside the app's threads, main-loop tasks
        // here run only inside idleFor after each 20 ms sleep, so posted work lands on a 20 ms
        // step; for example run(100) gives five steps and run(30) gives two, that is 40 ms.
        for (long t = 0; t < millis; t += 20) {
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            serve();
        }
    }

    public <T extends View> T view(String idName) {
        return activity.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
    }

    public void press(String idName) {
        view(idName).performClick();
        run(100);
    }

    public void connect() {
        press("ConnectIB");
        for (int i = 0; i < 100 && !view("ConnectIB").isClickable(); i++) run(100);
        run(500); // the starting ATT and ARFCN reach the finder
    }

    public void enterArfcn(String text) {
        EditText edit = view("ARFCNET");
        edit.setText(text);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        run(100);
    }

    public void location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Every simulated fix claims 5 m accuracy and the current time, whatever a real GPS
        // receiver would report.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
        run(50);
    }

    /** A rotation-vector event for the heading in degrees (a turn about the vertical axis). */
    public void heading(double degrees) {
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        double half = Math.toRadians(-degrees) / 2;
        // The fifth value, the estimated heading accuracy in radians, is always 0 here, whereas a
        // device's rotation-vector sensor reports its own estimate.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half), 0})
                .build());
        run(50);
    }

    public AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    public String dialogTitle() {
        AlertDialog d = dialog();
        TextView title = d == null ? null : d.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    public void dialogButton(String text) {
        AlertDialog d = dialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button b = d.getButton(which);
            if (b != null && b.getText().toString().equalsIgnoreCase(text)) {
                b.performClick();
                break;
            }
        }
        run(100);
    }

    private String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    /** The name of the drawable an image view shows, or "-". */
    public String image(String idName) {
        android.graphics.drawable.Drawable d = ((ImageView) view(idName)).getDrawable();
        int id = d == null ? 0 : shadowOf(d).getCreatedFromResId();
        return id == 0 ? "-" : app.getResources().getResourceEntryName(id);
    }

    public String screen() {
        StringBuilder s = new StringBuilder();
        s.append("finder:   ").append(text("FinderVersionInfoTV")).append('\n');
        s.append("connect:  ").append(image("ConnectIB")).append(view("ConnectIB").isClickable() ? "" : " (busy)").append('\n');
        s.append("level:    ").append(image("LevelIV")).append("   battery: ").append(image("BatteryIV")).append(' ').append(text("bluetooth_modeIB")).append('\n');
        s.append("speaker:  ").append(text("SpeakerTypeTV")).append("   att mode: ").append(image("AttModeIB")).append('\n');
        s.append("network:  ").append(((android.widget.Spinner) view("NetworkTypeS")).getSelectedItem())
                .append(view("NetworkTypeS").isEnabled() ? "" : " (disabled)")
                .append("   ARFCN: ").append(text("ARFCNET")).append(view("ARFCNET").isEnabled() ? "" : " (disabled)").append('\n');
        s.append("ATT:      ");
        for (String b : new String[]{"p15", "0", "10", "20", "30", "40", "50", "60", "70", "80", "90", "100"}) {
            Button button = view("button_att_" + b);
            boolean on = button.getBackgroundTintList() != null
                    && button.getBackgroundTintList().getDefaultColor() == activity.getColor(com.example.locator.R.color.color_Att_On);
            s.append(on ? "[" + button.getText() + "]" : button.getText()).append(button.isEnabled() ? " " : "(off) ");
        }
        s.append('\n');
        s.append("position: ").append(text("GeographicDataTV")).append('\n');
        s.append("view:     ").append(text("MapCompassSwTV").trim()).append(" button")
                .append(view("MapCompassSwIB").getVisibility() == View.VISIBLE ? "" : " hidden")
                .append(", map ").append(view("OSM_MV").getVisibility() == View.VISIBLE ? "shown" : "hidden");
        org.osmdroid.views.MapView map = view("OSM_MV");
        if (!map.getOverlays().isEmpty()) {
            s.append(", overlays:");
            for (Overlay o : map.getOverlays()) {
                s.append(' ').append(o instanceof Polygon ? "\"" + ((Polygon) o).getTitle() + "\"" : o.getClass().getSimpleName());
            }
        }
        s.append('\n');
        if (dialog() != null) s.append("dialog:   ").append(dialogTitle()).append('\n');
        // ShadowToast keeps the latest toast's text after the toast would have faded on a phone,
        // so it shows in every later screen until another toast replaces it.
        if (ShadowToast.getTextOfLatestToast() != null) s.append("toast:    ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        if (activity.isFinishing()) s.append("(the app has ended)\n");
        return s.toString();
    }

    /** Ends the app and, as the end of its process would, its threads. */
    public void close() {
        finder.close();
        if (serviceController != null) serviceController.get().setActive(false);
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        serve();
        if (service != null) serviceController.destroy();
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() {
            // Robolectric loads this class anew, so the actions come through a property
            String[] script = System.getProperty("locator.script", "").split("\n", -1);
            if (script.length == 1 && script[0].isEmpty()) script = new String[0];
            Phone phone = new Phone();
            phone.open();
            System.out.println("== started\n" + phone.screen());
            for (int i = 0; i < script.length; i++) {
                String action = script[i];
                switch (action) {
                    case "connect": phone.connect(); break;
                    case "level": {
                        int level = Integer.parseInt(script[++i]);
                        int battery = i + 1 < script.length && script[i + 1].matches("\\d+") ? Integer.parseInt(script[++i]) : 80;
                        boolean charging = i + 1 < script.length && script[i + 1].equals("charging") && ++i > 0;
                        phone.finder.status(level, battery, charging);
                        phone.run(100);
                        action += " " + level + " " + battery + (charging ? " charging" : "");
                        break;
                    }
                    case "press": phone.press(script[++i]); action += " " + script[i]; break;
                    case "arfcn": phone.enterArfcn(script[++i]); action += " " + script[i]; break;
                    case "network":
                        ((android.widget.Spinner) phone.view("NetworkTypeS")).setSelection(Integer.parseInt(script[++i]));
                        phone.run(100);
                        action += " " + script[i];
                        break;
                    case "location":
                        phone.location(Double.parseDouble(script[++i]), Double.parseDouble(script[++i]));
                        action += " " + script[i - 1] + " " + script[i];
                        break;
                    case "heading": phone.heading(Double.parseDouble(script[++i])); action += " " + script[i]; break;
                    case "dialog": phone.dialogButton(script[++i]); action += " " + script[i]; break;
                    case "drop": phone.finder.drop(); phone.run(500); break;
                    case "wait": phone.run((long) (Double.parseDouble(script[++i]) * 1000)); action += " " + script[i]; break;
                    default: throw new IllegalArgumentException("unknown action: " + action);
                }
                System.out.println("== " + action + "\n" + phone.screen());
                if (!phone.finder.received.isEmpty()) {
                    System.out.println("finder:   ATT index " + phone.finder.attIndex + ", ARFCN " + phone.finder.arfcn
                            + ", " + phone.finder.received.size() + " commands received\n");
                }
            }
            phone.close();
        }
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("locator.script", String.join("\n", args));
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
