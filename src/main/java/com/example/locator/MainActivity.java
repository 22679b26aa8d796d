/*
 * Runs the main screen for a Bluetooth-connected signal finder. It shows the battery, version,
 * attenuation and level reports that arrive in UiHandler, turns the rotation-vector sensor into a
 * compass heading, and builds a 24-section polar chart of level by bearing. After the first
 * location fix, and once the first level report has started a 5-second timer, each tick runs
 * sendAndReceive. That sends the service payload, the bearing of the strongest section, the
 * position and the estimated power to a UDP server, and reads back up to six samples.
 * TargetTracker stores those samples, turns each power into a distance with a path-loss search,
 * and draws circles and a bearing-crossing point on the osmdroid map. The connect button starts
 * the service, and onStart binds to it without auto-create, so the service field is set once the
 * service has been started and the binding has connected.
 */
package com.example.locator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.aurelhubert.polarchart.PolarChart;


import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Fields are used on the UI thread, except payload, latitude, longitude and the TargetTracker
 * arrays, which the UDP thread in sendAndReceive writes, and angle and power, which it reads.
 */
public class MainActivity extends AppCompatActivity implements LocationListener, SensorEventListener {

	Context context = this;
	/**
	 * Null until initMap runs. From then on sendAndReceive takes the request position from this
	 * overlay rather than from the location callbacks.
	 */
	private MyLocationNewOverlay overlay;

	SensorManager sensorManager;

	/**
	 * Previous output of lowPassFilter, fed back as prev on the next rotation event.
	 */
	private float[] lastSensorValues = new float[5];

	/**
	 * Last payload read from the bound service. It is kept after unbinding, so later requests
	 * reuse it, and it stays null until the first exchange made while bound.
	 */
	private byte[] payload;

	/**
	 * Filled by the UDP thread while decoding a reply and read by drawTargets on the UI thread.
	 */
	TargetTracker targetTracker = new TargetTracker();

	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop; most calls on service
	 * check it first.
	 */
	private boolean connected = false;

	/**
	 * Only the text line and the locationReceived gate come from here; the coordinates sent to the
	 * server are read from the map overlay.
	 */
	@Override
	public void onLocationChanged(Location location) {
		String geodata;
		if (location != null) {
			// Accuracy is truncated to whole metres, so 12.8 shows as 12m.
			geodata = formatCoordinates(location.getLatitude(), location.getLongitude()) + " "
					+ "Accuracy: " + (int)location.getAccuracy() + "m";
			geoText.setText(geodata);
			// Once set this stays true, so the timer keeps sending even if fixes stop arriving.
			locationReceived = true;
		}
	}

	/**
	 * Scheduled at most once, guarded by timerScheduled, because a TimerTask cannot be scheduled
	 * twice.
	 */
	private TimerTask timerTask = new UpdateTimerTask();

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Returns degrees, minutes and whole seconds for both axes, with hemisphere letters. For
	 * example, 48.8584 becomes 175890 arcseconds, which is 48 degrees, 3090 seconds left over
	 * giving 51 minutes, and 30 seconds: 48°51'30"N.
	 */
	public String formatCoordinates(double latitude, double longitude) {
		// Convert latitude and longitude to total arcseconds
		int latitudeArcseconds = (int) Math.round(latitude * 3600);
		// Rounding to whole arcseconds before splitting lets seconds carry into minutes. 59.99
		// arcseconds rounds to 60 and prints as 0°1'0", never as 60 seconds.
		int longitudeArcseconds = (int) Math.round(longitude * 3600);

		// Compute degrees, minutes, and seconds for latitude and longitude
		int latDegrees = latitudeArcseconds / 3600;
		// Integer division and remainder truncate toward zero, so negative values keep their sign
		// in degrees and abs makes minutes and seconds positive. For -33.8688 this gives -121928
		// arcseconds and 33°52'8"S.
		int latMinutes = (Math.abs(latitudeArcseconds % 3600)) / 60;
		int latSeconds = Math.abs(latitudeArcseconds % 60);

		int lonDegrees = longitudeArcseconds / 3600;
		int lonMinutes = (Math.abs(longitudeArcseconds % 3600)) / 60;
		int lonSeconds = Math.abs(longitudeArcseconds % 60);

		// Determine the direction (N/S for latitude, E/W for longitude)
		String latDirection = latitudeArcseconds >= 0 ? "N" : "S";
		// The letter follows the sign of the rounded arcseconds, not of degrees. So -0.5, whose
		// degrees are 0, still reads S.
		String lonDirection = longitudeArcseconds >= 0 ? "E" : "W";

		// Format the output as DD°MM'SS"N/S DD°MM'SS"E/W
		String latitudeStr = Math.abs(latDegrees) + "°" + latMinutes + "'" + latSeconds + "\"" + latDirection;
		// Minutes and seconds are not zero-padded, so 5 seconds prints as 5 and not 05.
		String longitudeStr = Math.abs(lonDegrees) + "°" + lonMinutes + "'" + lonSeconds + "\"" + lonDirection;

		return latitudeStr + " " + longitudeStr;
	}

	/**
	 * Gates the timer's exchanges until the first location fix.
	 */
	private boolean locationReceived = false;
	/**
	 * Toggled by attModeButton. When true, onSensorChanged steps the attenuation down on strong
	 * levels.
	 */
	private boolean attAuto = false;
	/**
	 * Attenuation from the last arg1-1 message; it picks the one button that is tinted as on.
	 */
	private int attValue = 0;

	/**
	 * Set by the first arg1-7 or arg1-1 message and never cleared. It makes the first-connect
	 * setup run once and lets spinner changes be sent.
	 */
	private boolean connectedFlag = false;

	/**
	 * Runs on the Timer's own thread and hops to the UI thread, so the Handler made in
	 * sendAndReceive belongs to the main looper.
	 */
	class UpdateTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i(tag, "timer");
					// No request goes out before the first location fix.
					if (locationReceived) {
						sendAndReceive();
					}
				}
			});
		}
	}

	/**
	 * Cancelled in onDestroy; a cancelled Timer cannot be scheduled again.
	 */
	Timer timer = new Timer();

	/**
	 * Starts DeviceInfoTask on a new plain thread for each call. The handler calls this only while
	 * connectedFlag is still false, passing the MAC with colons turned into dashes.
	 */
	void fetchDeviceInfo(String address) {
        DeviceInfoTask deviceInfoTask = new DeviceInfoTask(this, address);
		new Thread(deviceInfoTask).start();
	}

	/**
	 * Last position sent in a request; stays 0 until the overlay exists.
	 */
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * Estimated received power from the latest level report made while bound. It is NaN until
	 * then, and also when the attenuation has no formula.
	 */
	private double power = Double.NaN;

    /**
     * Performs one exchange on a fresh thread: read the payload and position, send, block for the
     * reply, decode it into targetTracker, then post the redraw back to the UI thread. Exchanges
     * start every 5 s and wait at most 4 s, so a tick normally begins after the previous socket
     * has closed.
     */
    private void sendAndReceive() {
		// Bound to the calling thread's looper. The timer calls this through runOnUiThread, so the
		// post at the end runs on the UI thread.
		final Handler handler = new Handler();
		Thread udpThread = new Thread(new Runnable() {

			// Assigned only after a whole reply has been decoded without an exception; the UI post
			// uses it as its signal.
			String str;

			@Override
			public void run() {
				DatagramSocket ds = null;
				byte[] buf;
				try {
					ds = new DatagramSocket();
					ds.setSoTimeout(4000);
					// The host is read from preferences on every exchange, so a changed setting
					// applies at the next tick. The destination port is fixed at 30300 below.
					InetAddress ip = InetAddress.getByName(prefs.getString(SERVER_HOST_KEY, DEFAULT_SERVER_HOST));
					if (connected) {
						payload = service.getPayload();
					}
					// Until the service has been bound once there is no payload, and no request is sent.
					if (payload == null) {
						return;
					}
					// Before initMap has created the overlay, the stored latitude and longitude (0
					// at first) are sent.
					if (overlay != null) {
						final GeoPoint geo =
								new GeoPoint(overlay.getMyLocation());
						latitude = geo.getLatitude();
						longitude = geo.getLongitude();
					}
					byte[] latBytes = toBytes(latitude);
					byte[] lonBytes = toBytes(longitude);
					// angle is an int widened to double, so a bearing of 60 is sent as the 8 bytes
					// of 60.0.
					byte[] angleBytes = toBytes(angle);
					byte[] powerBytes = toBytes(power);
					// The request is the device payload followed by four 8-byte big-endian
					// doubles: heading angle, latitude, longitude and estimated power. The payload
					// is only refreshed while the service is bound.
					ByteBuffer packetBuf = ByteBuffer.wrap(new byte[payload.length + angleBytes.length + latBytes.length + lonBytes.length + powerBytes.length]);
					packetBuf.put(payload);
					packetBuf.put(angleBytes);
					packetBuf.put(latBytes);
					packetBuf.put(lonBytes);
					packetBuf.put(powerBytes);
					// With a 20-byte payload, for example, the datagram is 20 + 32 = 52 bytes.
					DatagramPacket DpSend = new DatagramPacket(packetBuf.array(), packetBuf.array().length, ip, 30300);
					ds.send(DpSend);
					// 1000 bytes covers the largest reply the loop reads: 1 count byte, 8 power
					// bytes and 40 bytes for each of at most 6 entries, 249 bytes in all.
					buf = new byte[1000];
					byte[] temp = new byte[8];
					DatagramPacket DpReceive = new DatagramPacket(buf, 1000);
					// This waits up to 4 s, less than the 5 s between exchanges, for a reply; a
					// timeout ends the exchange like any IOException. The socket is closed in the
					// finally block whether or not a reply was read.
					ds.receive(DpReceive);
					// buf[0] is a signed byte, and setCount clamps it to 0..6. A count byte of 200
					// reads as -56 and gives no entries; 9 gives 6.
					targetTracker.setCount(buf[0]);
					int counter = 1;
					// Bytes 1..8 hold the reference power, read as a big-endian double like every
					// field that follows.
					for (int i = 0; i < 8; i++) {
						temp[i] = buf[counter++];
					}
					// This must be set before the entry loop, because estimateDistance uses
					// targetPower as its 1 km reference.
					targetTracker.setTargetPower(ByteBuffer.wrap(temp).getDouble());
					// Each entry is 40 bytes: timestamp (long), then azimuth, latitude, longitude
					// and power (doubles). Entry 0 starts at offset 9, entry 1 at 49, entry 5 at
					// 209.
					for (int index = 0; index < targetTracker.getCount(); index++) {
						for (int i = 0; i < 8; i++) {
							temp[i] = buf[counter++];
						}
						targetTracker.setTimestamp(index, ByteBuffer.wrap(temp).getLong());
						for (int i = 0; i < 8; i++) {
							temp[i] = buf[counter++];
						}
						double azimuth = ByteBuffer.wrap(temp).getDouble();
						for (int i = 0; i < 8; i++) {
							temp[i] = buf[counter++];
						}
						double lat = ByteBuffer.wrap(temp).getDouble();
						for (int i = 0; i < 8; i++) {
							temp[i] = buf[counter++];
						}
						double lon = ByteBuffer.wrap(temp).getDouble();
						for (int i = 0; i < 8; i++) {
							temp[i] = buf[counter++];
						}
						double power = ByteBuffer.wrap(temp).getDouble();
						// A NaN power marks the entry highlighted, and setSample then keeps that
						// slot's earlier distance. estimateDistance(NaN) returns 5000, but that
						// value is discarded.
						if(Double.isNaN(power)) {
							targetTracker.setSample(lon, lat, (int) azimuth, targetTracker.estimateDistance(power), true, index);
						}
						else{
							// The azimuth is truncated to whole degrees here, so 123.9 is stored
							// as 123.
							targetTracker.setSample(lon, lat, (int) azimuth, targetTracker.estimateDistance(power), false, index);
						}
						Log.d("FromUDPServer", "From Server : lat:" + lat + " lon:" + lon + " Pow:" + power + " Az:" + azimuth);

					}
					// Reaching this assignment means the receive and all decoding finished, so the
					// UI post will redraw.
					str = new String(buf, 0, DpReceive.getLength());
				} catch (IOException e) {
					// A send failure, an unknown host or the 4 s receive timeout ends up here and
					// leaves str null, so nothing is redrawn; the samples stored by earlier
					// replies remain.
					e.printStackTrace();
				} finally {
					if (ds != null) {
						ds.close();
					}
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						// The overlays are redrawn on the UI thread, only after every entry of
						// a reply has been stored; str is set only then.
						if (str != null) {
							targetTracker.drawTargets();
						}
					}
				});
			}
		});
		udpThread.start();
	}

    private void resetBattery() {
		// -1 cannot match any report, so the next battery message redraws even if it repeats the
		// last value.
		batteryLevel = -1;
		batteryText.setText("");
		batteryImage.setImageResource(R.drawable.ic_battery);
    }

    /**
     * Holds up to six samples in parallel arrays, indexed by reply entry. count says how many
     * leading slots belong to the last reply; slots beyond it keep old data but are not drawn.
     */
    class TargetTracker{
        	boolean highlighted[] = new boolean [6];
        	GeoPoint points[] = new GeoPoint [6];
        	/**
        	 * Last crossing found. It is kept across calls, so when no pair crosses in a later
        	 * reply the earlier point is drawn again.
        	 */
        	GeoPoint target = null;
        	int azimuths[] = new int [6];
        	/**
        	 * Metres, written only for entries whose power is a number; a slot that was never
        	 * written stays 0.
        	 */
        	int distances[] = new int [6];
        	long timestamps[] = new long[6];
        	/**
        	 * Reference power from the last reply; 1 gives a 0 dB reference.
        	 */
        	double targetPower = 1D;
        	/**
        	 * Starts at 1, before any reply has arrived.
        	 */
        	int count = 1;

			/**
			 * Finds the distance in km at which the path-loss model equals m, the reference dB
			 * minus RSSI. It returns metres clamped to 10..5000, and 5000 when m is 165 or more or
			 * NaN. With 1800 MHz and 1 m heights the model is about 156.0 + 44.9·log10(d).
			 * Example: targetPower 1 and RSSI -100 give m 100, and the searches settle near 0.05
			 * km, about 50 m.
			 */
			public int estimateDistance(double RSSI ) {
				double RSSI_1km; // Reference RSSI at 1 km
				int f = 1800;     // Frequency in MHz
				double h_b = 1.0; // Base station height
				double h_m = 1.0; // Mobile station height
				double d;         // Distance in km
				// Reference in dB as 10·log10 of targetPower, so a power of 100 gives 20 and a
				// power of 1 gives 0.
				RSSI_1km = Math.log10(targetPower)*10;
				double m = RSSI_1km - RSSI;
				if(m < 165) {
					// Mobile-height correction. With h_m 1 it is about -1.31, so subtracting it
					// adds about 1.31 dB of loss.
					double a_h_m = (3.2 * Math.pow(Math.log10(11.75 * h_m), 2)) - 4.97;
					// At d 0, log10 yields negative infinity, so for any finite m the first pass
					// steps forward.
					d = 0.0;
					double pathLoss;
					// Coarse search: grow d until the path loss exceeds m
					do {
						// Path loss at distance d using Hata's formula for urban areas
						pathLoss = 69.55 + 26.16 * Math.log10(f) - 13.82 * Math.log10(h_b) - a_h_m
								+ (44.9 - 6.55 * Math.log10(h_b)) * Math.log10(d);
						if (pathLoss < m) {
							// Steps are 10 km below 1000 km, 1000 km up to 1000000 km and 1000000
							// km beyond. The pass stops at the first d whose loss exceeds m; for m
							// 100 that is already d 10, about 200.9 dB.
							if (d < 1000) {
								d += 10;
							} else if (d >= 1000000) {
								d += 1000000;
							} else {
								d += 1000;
							}
						}
					} while (pathLoss <= m);

					// The refinements run only at short range, each gated by the current d: back
					// down in 1 km steps, then up in 0.1 km steps, then down in 0.01 km steps. A
					// coarse result above 1000 km keeps its coarse value and is then capped at
					// 5000 m.
					if (d <= 1000){
						do {
							pathLoss = 69.55 + 26.16 * Math.log10(f) - 13.82 * Math.log10(h_b) - a_h_m
									+ (44.9 - 6.55 * Math.log10(h_b)) * Math.log10(d);
							if (pathLoss > m) {
								// For m 100 this walks 10, 9 and on down to 0, where the loss is
								// negative infinity and the loop stops.
								d -= 1;
							}
						} while (pathLoss >= m);
					}
					if (d <= 100){
						do {
							pathLoss = 69.55 + 26.16 * Math.log10(f) - 13.82 * Math.log10(h_b) - a_h_m
									+ (44.9 - 6.55 * Math.log10(h_b)) * Math.log10(d);
							if (pathLoss < m) {
								// From 0 the first 0.1 step already gives about 111 dB, above 100,
								// so d stays 0.1.
								d += 0.1;
							}
						} while (pathLoss <= m);
					}
					if (d <= 10){
						do {
							pathLoss = 69.55 + 26.16 * Math.log10(f) - 13.82 * Math.log10(h_b) - a_h_m
									+ (44.9 - 6.55 * Math.log10(h_b)) * Math.log10(d);
							if (pathLoss > m) {
								// For m 100 this walks from 0.1 down to about 0.05, where the
								// loss, about 97.6 dB, first falls below 100.
								d -= 0.01;
							}
						} while (pathLoss >= m);
					}

					// d is in km up to here; the clamps below apply to metres.
					d = d*1000;
					// Max 5 km
					if (d > 5000) {
						d = 5000;
					}
					if (d < 10){
						d = 10;
					}
					Log.d("Distance calculator", "Att:=" + m +" Target_power:=" + Math.log10(targetPower)*10  + " power:=" + RSSI +" Dist:=" + d);
					// The cast truncates, so floating error from the repeated 0.01 steps can give
					// 49 rather than 50 m.
					return (int) d;
				}
				else return 5000;
			}
        /**
            Add a new sample to the target tracker.
         */
        public void setSample(Double longitude, Double latitude, int azimuth, int distance, boolean highlighted, int index){
				// Parameters come longitude first, but GeoPoint takes latitude first. A
				// highlighted sample keeps the slot's earlier distance, or 0 if none was ever
				// stored, which drawTargets draws as 10 m.
				GeoPoint point = new GeoPoint(latitude, longitude);
				this.points[index] = point;
				this.azimuths[index] = azimuth;
				if (!highlighted) {
					this.distances[index] = distance;
				}
				this.highlighted[index] = highlighted;
        }

		public void setTimestamp(int index, long timestamp){
			this.timestamps[index] = timestamp;
		}

		public void setTargetPower(double power){
					this.targetPower = power;
		}

		public void setCount(int count){
			// Clamps to 0..points.length (6), so the reply loop and drawTargets never index past
			// the arrays.
			this.count = Math.max(0, Math.min(count, points.length));
		}

		public int getCount(){
			return count;
		}

		 /**
		  * Replaces all circle overlays of type Polygon with one circle per sample, then marks the first
		  * crossing of consecutive bearings as the target.
		  */
		 public void drawTargets() {
				// Remove previously drawn polygons
				for (int k = MainActivity.this.mapView.getOverlays().size() - 1; k >= 0; k--) {
					if (MainActivity.this.mapView.getOverlays().get(k) instanceof Polygon) {
						MainActivity.this.mapView.getOverlays().remove(k);
					}
				}
					for (int i = 0; i < count; i++) {
						// The radius is clamped to 10..5000 m for drawing, but the title shows the
						// stored value, so a 0 distance draws 10 m and is titled Distance:=0m.
						int distance = (distances[i] >= 10) ? distances[i] : 10;
						distance = distance <= 5000 ? distance : 5000;
						ArrayList<GeoPoint> pointsOfArc =
								Polygon.pointsAsCircle(points[i], distance);
						Polygon overlay = new Polygon(MainActivity.this.mapView);
						int color = 0x15FF0080;
						overlay.setFillColor(color);
						// Entries that came with a NaN power get a red outline.
						if (highlighted[i]) {
							overlay.setStrokeColor(Color.RED);
						}
						overlay.setPoints(pointsOfArc);
						overlay.setTitle("Distance:=" + distances[i] + "m");
						MainActivity.this.mapView.getOverlays().add(overlay);
						MainActivity.this.mapView.invalidate();
					}
					// Azimuths are turned into bearings as 360 - azimuth, so 90 becomes 270. Pairs
					// are tried in order 0-1, 1-2 and so on, and the first pair that crosses sets
					// target.
					if (count > 1) {
						for (int i = 0; i < count - 1; i++) {
							GeoPoint result = intersect(
									points[i],
									(360 - azimuths[i]),
									points[i + 1],
									(360 - azimuths[i + 1])
							);
							if (result != null) {
								target = result;
								break;
							}
						}
						// The crossing is drawn as a red-filled circle with a fixed 10 m radius.
						if (target != null) {
							Polygon overlay = new Polygon(MainActivity.this.mapView);
							overlay.setFillColor(Color.RED);
							ArrayList<GeoPoint> pointsOfArc =
									Polygon.pointsAsCircle(target, 10);
							overlay.setPoints(pointsOfArc);
							overlay.setTitle("Target");
							MainActivity.this.mapView.getOverlays().add(overlay);
							MainActivity.this.mapView.invalidate();
						}
					}
				}

				/**
					Find the point where the bearings from two points cross.
				*/
				GeoPoint intersect (GeoPoint p1, double d1, GeoPoint p2, double d2){
						// Bearings are clamped into 0..359.9 degrees, so 360, which comes from an
						// azimuth of 0, becomes 359.9.
						if (d1 > 359.9) {
							d1 = 359.9;
						}
						if (d1 < 0) {
							d1 = 0;
						}

						if (d2 > 359.9) {
							d2 = 359.9;
						}
						if (d2 < 0) {
							d2 = 0;
						}

					// Works on a sphere in radians: first the angular distance between the points,
					// then the angle at each point between the joining great circle and north,
					// then the crossing of the two bearing circles.
					double lat1 = Math.toRadians(p1.getLatitude()); //Lat1
					double lon1 = Math.toRadians(p1.getLongitude()); //Long1
					double lat2 = Math.toRadians(p2.getLatitude()); //Lat2
					double lon2 = Math.toRadians(p2.getLongitude()); //Long2
					double brng1 = Math.toRadians(d1); //Bearing1
					double brng2 = Math.toRadians(d2);
					double lat3;
					double lon3;

					double latDistance = lat2 - lat1;
					double lonDistance = lon2 - lon1;
					// Haversine angular distance in radians; multiplied by the Earth radius it
					// gives length, so about 0.000157 corresponds to 1 km.
					double radialDistance = 2
							*
							Math.asin(Math.sqrt(Math.sin(latDistance / 2) * Math.sin(latDistance / 2) +
									Math.cos(lat1) * Math.cos(lat2) *
											Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2)
							)
					);

					Log.d("intersection", "Distance:= " + Math.abs(radialDistance));

					// Points closer than 1e-6 rad, about 6 m, are treated as one, and a copy of p1
					// is returned.
					if (Math.abs(radialDistance) < 1E-6){
						return new GeoPoint(p1.getLatitude(),p1.getLongitude());
					}

					double angularSizeA;
					double angularSizeB;

					// The cosines are clamped to -1..1 so that rounding cannot push acos outside
					// its domain and return NaN.
					double angleA = Math.min(Math.max((Math.sin(lat2) - Math.sin(lat1) * Math.cos(radialDistance)) / (Math.sin(radialDistance) * Math.cos(lat1)), -1), 1);
					double angleB = Math.min(Math.max((Math.sin(lat1) - Math.sin(lat2) * Math.cos(radialDistance)) / (Math.sin(radialDistance) * Math.cos(lat2)), -1), 1);

					angularSizeA = Math.acos(angleA);
					angularSizeB = Math.acos(angleB);

					// Which of the two angles is reflected to 2π minus itself depends on whether
					// p2 lies east of p1, that is, whether the sine of the longitude difference is
					// positive.
					if (!(Math.sin(lonDistance) > 0))
						angularSizeA = 2 * Math.PI - angularSizeA;
					if (Math.sin(lonDistance) > 0)
						angularSizeB = 2 * Math.PI - angularSizeB;

					// These are the triangle's angles at p1 and p2, between the joining arc and
					// each bearing.
					double Angle1 = brng1 - angularSizeA;
					double Angle2 = angularSizeB - brng2;


					// Both sines zero means both bearings run along the joining great circle,
					// which gives no single crossing, so null is returned.
					if ((Math.sin(Angle1) == 0) && (Math.sin(Angle2) == 0)) {
						Log.d("intersection", "infinite intersections");
						return null;
					}
					// a2 is the cosine of the third angle by the spherical cosine rule for angles;
					// b is the angular distance from p1 to the crossing.
					double a2 = -Math.cos(Angle1) * Math.cos(Angle2) + Math.sin(Angle1) * Math.sin(Angle2) * Math.cos(radialDistance);
					double b = Math.atan2(Math.sin(radialDistance) * Math.sin(Angle1) * Math.sin(Angle2), Math.cos(Angle2) + Math.cos(Angle1) * a2);

					// Destination point from p1 along brng1 for angular distance b, with the sine
					// argument clamped like the cosines above.
					double phi2 = Math.asin(Math.min(Math.max((Math.sin(lat1) * Math.cos(b) + Math.cos(lat1) * Math.sin(b) * Math.cos(brng1)),-1),1));
					double arc = Math.atan2(Math.sin(brng1) * Math.sin(b) * Math.cos(lat1), Math.cos(b) - Math.sin(lat1) * Math.sin(phi2));
					double lambda12 = lon1 + arc;

					lon3 = Math.toDegrees(lambda12);
					lat3 = Math.toDegrees(phi2);

					// A crossing more than 3 degrees from p1, comparing absolute latitude and
					// longitude, returns null, and drawTargets moves on to the next pair.
					if (Math.abs(Math.abs(lat3) - Math.abs(p1.getLatitude())) > 3.0
							|| Math.abs(Math.abs(lon3) - Math.abs(p1.getLongitude())) > 3.0) {
						return null;
					}
					// An accepted point is then clamped to ±85 latitude and ±178 longitude.
					if (lat3 > 85) {
						lat3 = 85;
					}
					if (lat3 < -85) {
						lat3 = -85;
					}
					if (lon3 > 178) {
						lon3 = 178;
					}
					if (lon3 < -178) {
						lon3 = -178;
					}

					Log.d("intersection", "lat:=" + lat3 +" lon:=" + lon3);
					return new GeoPoint(lat3,lon3);
				}
    }

    /**
     * Big-endian, ByteBuffer's default, matching how replies are decoded; 1.0 becomes 3F F0 00 00
     * 00 00 00 00.
     */
    public static byte[] toBytes(double x) {
	byte barr[] = new byte[8];

    	ByteBuffer buf = ByteBuffer.wrap(barr);
        buf.putDouble(x);
	return barr;
    }

    /**
     * One button per attenuation step from 15 down to -100. Their tint follows the value reported
     * in arg1-1 messages.
     */
    Button att15Button;
    Button att0Button;
    Button att10Button;
    Button att30Button;
    Button att60Button;
    Button att70Button;
    Button att80Button;
    Button att90Button;
    Button att100Button;
    Button att20Button;
    Button att40Button;
    Button att50Button;

    TextView versionText;
    TextView speakerText;
    TextView batteryText;
    TextView geoText;

    TextView mapCompassText;

	SharedPreferences prefs;
	// Host of the direction-finding server and of the licence server
	static final String SERVER_HOST_KEY = "server_host";
	static final String DEFAULT_SERVER_HOST = "203.0.113.10";
	SharedPreferences.Editor prefsEditor;

    ImageButton connectButton;
    ImageButton speakerButton;
    ImageButton mapCompassButton;
    ImageButton clearMaxButton;
    ImageButton attModeButton;
    ImageButton networkTypeButton;

    ImageView compassImage;
    ImageView levelImage;
    ImageView batteryImage;
    ImageView compassPointImage;

    Spinner networkSpinner;

    EditText arfcnEdit;

    PolarChart polarChart;

    /**
     * Set when an automatic attenuation step starts and cleared 3 s after the step is sent. While
     * it is set, history is not written and no further step starts.
     */
    private boolean attAutoBusy = false;

    /**
     * Bearing in degrees of the strongest polar section, a multiple of 15; it is sent as the
     * heading in each request.
     */
    private int angle = 0;

    /**
     * Latest level from an arg1-2 message, 0..32 for the icons; onSensorChanged records it at the
     * current heading.
     */
    private int level = 0;
    /**
     * Level last seen at each whole degree of heading; clearMaxButton zeroes it.
     */
    private int[] history = new int [360];

    /**
     * Set before the service is stopped, so later error, licence and disconnect dialogs return
     * without showing.
     */
    private boolean disconnecting = false;

    ArrayList<Float> levels = new ArrayList<>();

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * -1 means no report yet; compared with each battery report so the views are redrawn only on
     * change.
     */
    private int batteryLevel = -1;

    /**
     * Null on hardware without Bluetooth, in which case onCreate finishes the activity.
     */
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Used for starting, stopping and binding the service, and carries the Messenger for handler.
     */
    Intent serviceIntent;


    Locator_Bluetooth_Service service;
    ServiceConnection serviceConnection;

    /**
     * True after the first connect press, so the next press asks to disconnect instead. Error
     * cases 2 and default set it back to false.
     */
    private boolean connecting = false;
    public Handler handler = new UiHandler();

    /**
     * Dispatches on arg1 and takes its value from arg2. It is created with the activity on the UI
     * thread, so every case touches views directly.
     */
    public class UiHandler extends Handler {

			@Override
			@SuppressLint("SetTextI18n")
			public void handleMessage(Message msg) {
			// arg1 selects the report: 0 battery, 1 attenuation, 2 level, 5 error, 6 re-enable
			// controls, 7 version.
			switch (msg.arg1) {
					case 7:
							if (connected) {
									String str = service.getVersion();
									if (str != null && !str.isEmpty()) {
											versionText.setText(str);
									}
									// First-connect setup: 2 s later it sends attenuation -70 and
									// channel 10562 for the selected network position, then shows
									// the connect button online and clickable again.
									if (connectedFlag == false) {
											Handler h = new Handler();
											h.postDelayed(new Runnable() {
													@Override
													public void run() {
															service.setAttenuation(-70, networkSpinner.getSelectedItemPosition());
															service.setArfcn(10562, networkSpinner.getSelectedItemPosition());
															connectButton.setImageResource(R.drawable.ic_online);
															connectButton.setClickable(true);
													}
											}, 2000);
											connectedFlag = true;
											// Colons in the MAC become dashes, so AA:BB:CC shows
											// as AA-BB-CC.
											versionText.setText(service.getVersion() + " " + service.macAddress.replaceAll(":", "-"));
											fetchDeviceInfo(service.macAddress.replaceAll(":", "-"));
									}

							}
							break;
					case 6:
							// Re-enables the controls that channel or spinner changes disabled.
							setControlsEnabled(true);
							break;
					case 5:
							// arg2 picks the error. 1 resets the battery and shows the blocking
							// connection dialog. 2 reports an unpaired device. Any other value
							// shows a Bluetooth hint. Cases 2 and default make the connect button
							// pressable again.
							switch (msg.arg2) {
									case 1:
											connectButton.setImageResource(R.drawable.ic_offline);
											resetBattery();
											showConnectionError();
											break;
									case 2:
											connectButton.setImageResource(R.drawable.ic_offline);
											Toast.makeText(getBaseContext(), "Device not paired", Toast.LENGTH_LONG).show();
											connecting = false;
											connectButton.setClickable(true);
											resetBattery();
											break;
									default:
											versionText.setText("Press connect to get finder version...");
											Toast.makeText(getBaseContext(), "There is no connection to the device, check whether bluetooth is enabled on the device.", Toast.LENGTH_LONG).show();
											connecting = false;
											connectButton.setClickable(true);
											connectButton.setImageResource(R.drawable.ic_offline);
											resetBattery();
											break;
							}
							break;
					case 2: {
							// The first level report starts the exchange timer, which fires 5 s
							// later and then every 5 s.
							if (!timerScheduled) {
									timerScheduled = true;
									timer.schedule(timerTask, 5000, 5000);
							}

							counter++;
							if (connected) {
									// Estimate the received power from this message's level, not the
									// field, which is updated below, for the current attenuation
									int level = msg.arg2;
									// Each attenuation step has its own polynomial in level. Steps
									// without one (15, and -70 to -100) set NaN, which is then
									// sent as NaN.
									switch (service.getAttenuation()) {
											case 0:
													// At attenuation 0, level 0 gives -101.68; at -60,
													// level 20 gives 1.25·20 - 33.75 = -8.75.
													power = Math.pow(level, 4) * -2E-05 + Math.pow(level, 3) * 0.0024 - Math.pow(level, 2) * 0.0812 + level * 2.1803 - 101.68;
													break;
											case -10:
													power = Math.pow(level, 4) * -7E-16 + Math.pow(level, 3) * 0.001 - Math.pow(level, 2) * 0.0506 + level * 1.7851 - 82.773;
													break;
											case -20:
													power = Math.pow(level, 4) * -0.0001 + Math.pow(level, 3) * 0.009 - Math.pow(level, 2) * 0.2831 + level * 4.8707 - 88.333;
													break;
											case -30:
													power = Math.pow(level, 4) * -2E-05 + Math.pow(level, 3) * 0.0018 - Math.pow(level, 2) * 0.06 + level * 1.8165 - 63.242;
													break;
											case -40:
													power = Math.pow(level, 2) * -0.0278 + level * 2.4167 - 65.889;
													break;
											case -50:
													power = Math.pow(level, 2) * -0.0278 + level * 2.4167 - 55.889;
													break;
											case -60:
													power = Math.pow(level, 2) * -2E-16 + level * 1.25 - 33.75;
													break;
											default:
													power = Double.NaN;
									}

							}

							// The icon changes only when the level does. A value outside 0..32
							// still updates level but leaves the icon as it was.
							if (level != msg.arg2) {
									level = msg.arg2;
									switch (level) {
											case 0:
													levelImage.setImageResource(R.drawable.ic_level0);
													break;
											case 1:
													levelImage.setImageResource(R.drawable.ic_level1);
													break;
											case 2:
													levelImage.setImageResource(R.drawable.ic_level2);
													break;
											case 3:
													levelImage.setImageResource(R.drawable.ic_level3);
													break;
											case 4:
													levelImage.setImageResource(R.drawable.ic_level4);
													break;
											case 5:
													levelImage.setImageResource(R.drawable.ic_level5);
													break;
											case 6:
													levelImage.setImageResource(R.drawable.ic_level6);
													break;
											case 7:
													levelImage.setImageResource(R.drawable.ic_level7);
													break;
											case 8:
													levelImage.setImageResource(R.drawable.ic_level8);
													break;
											case 9:
													levelImage.setImageResource(R.drawable.ic_level9);
													break;
											case 10:
													levelImage.setImageResource(R.drawable.ic_level10);
													break;
											case 11:
													levelImage.setImageResource(R.drawable.ic_level11);
													break;
											case 12:
													levelImage.setImageResource(R.drawable.ic_level12);
													break;
											case 13:
													levelImage.setImageResource(R.drawable.ic_level13);
													break;
											case 14:
													levelImage.setImageResource(R.drawable.ic_level14);
													break;
											case 15:
													levelImage.setImageResource(R.drawable.ic_level15);
													break;
											case 16:
													levelImage.setImageResource(R.drawable.ic_level16);
													break;
											case 17:
													levelImage.setImageResource(R.drawable.ic_level17);
													break;
											case 18:
													levelImage.setImageResource(R.drawable.ic_level18);
													break;
											case 19:
													levelImage.setImageResource(R.drawable.ic_level19);
													break;
											case 20:
													levelImage.setImageResource(R.drawable.ic_level20);
													break;
											case 21:
													levelImage.setImageResource(R.drawable.ic_level21);
													break;
											case 22:
													levelImage.setImageResource(R.drawable.ic_level22);
													break;
											case 23:
													levelImage.setImageResource(R.drawable.ic_level23);
													break;
											case 24:
													levelImage.setImageResource(R.drawable.ic_level24);
													break;
											case 25:
													levelImage.setImageResource(R.drawable.ic_level25);
													break;
											case 26:
													levelImage.setImageResource(R.drawable.ic_level26);
													break;
											case 27:
													levelImage.setImageResource(R.drawable.ic_level27);
													break;
											case 28:
													levelImage.setImageResource(R.drawable.ic_level28);
													break;
											case 29:
													levelImage.setImageResource(R.drawable.ic_level29);
													break;
											case 30:
													levelImage.setImageResource(R.drawable.ic_level30);
													break;
											case 31:
													levelImage.setImageResource(R.drawable.ic_level31);
													break;
											case 32:
													levelImage.setImageResource(R.drawable.ic_level32);
													break;
											default:
													break;
									}
							}
							break;
					}
						case 1: {
							if (!connectedFlag) {
									Handler h = new Handler();
									h.postDelayed(new Runnable() {
											@Override
											public void run() {
													connectButton.setImageResource(R.drawable.ic_online);
													connectButton.setClickable(true);
											}
									}, 2000);
									connectedFlag = true;
									versionText.setText(service.getVersion() + " " + service.macAddress.replaceAll(":", "-"));
									fetchDeviceInfo(service.macAddress.replaceAll(":", "-"));
							}
							// The button whose step equals arg2 is tinted on; a value matching no
							// step leaves all of them off.
							attValue = msg.arg2;
							att15Button.setBackgroundTintList(attValue == 15 ? ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_On) : ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_OFF));
							att0Button.setBackgroundTintList(attValue == 0 ? ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_On) : ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_OFF));
							att10Button.setBackgroundTintList(attValue == -10 ? ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_On) : ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_OFF));
							att20Button.setBackgroundTintList(attValue == -20 ? ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_On) : ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_OFF));
							att30Button.setBackgroundTintList(attValue == -30 ? ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_On) : ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_OFF));
							att40Button.setBackgroundTintList(attValue == -40 ? ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_On) : ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_OFF));
							att50Button.setBackgroundTintList(attValue == -50 ? ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_On) : ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_OFF));
							att60Button.setBackgroundTintList(attValue == -60 ? ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_On) : ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_OFF));
							att70Button.setBackgroundTintList(attValue == -70 ? ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_On) : ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_OFF));
							att80Button.setBackgroundTintList(attValue == -80 ? ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_On) : ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_OFF));
							att90Button.setBackgroundTintList(attValue == -90 ? ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_On) : ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_OFF));
							att100Button.setBackgroundTintList(attValue == -100 ? ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_On) : ContextCompat.getColorStateList(MainActivity.this, R.color.color_Att_OFF));
							break;
					}
					case 0: {
							// Values above 100 mean charging with the level offset by 100, so 145
							// shows the charging icon and 45%. Otherwise the icon drops one bar
							// per 20%, and 0 or below shows the empty icon.
							int battery = msg.arg2;
							if (batteryLevel != battery) {
									batteryLevel = battery;
									String s;
									if(batteryLevel > 100){
											batteryImage.setImageResource(R.drawable.ic_battery_ch);
											s = batteryLevel - 100  + "%";
									} else {
											if (batteryLevel >= 80) {
													batteryImage.setImageResource(R.drawable.ic_battery5);
											} else if (batteryLevel >= 60) {
													batteryImage.setImageResource(R.drawable.ic_battery4);
											} else if (batteryLevel >= 40) {
													batteryImage.setImageResource(R.drawable.ic_battery3);
											} else if (batteryLevel >= 20) {
													batteryImage.setImageResource(R.drawable.ic_battery2);
											} else if (batteryLevel > 0) {
													batteryImage.setImageResource(R.drawable.ic_battery1);
											} else {
													batteryImage.setImageResource(R.drawable.ic_battery0);
											}
											s = Integer.toString(batteryLevel) + "%";
									}
									batteryText.setText(s);
							}
							break;
					}
					default:
							break;
				}
		}
}

    final String tag = "LocatorMain";

    private LocationManager locationManager;

    MapView mapView;

    /**
     * Incremented once per level report.
     */
    public int counter = 0;
    public boolean timerScheduled = false;
    /**
     * Covers the channel field, the spinner and all twelve attenuation buttons; the connect,
     * speaker and mode buttons are not affected.
     */
    public void setControlsEnabled(boolean b) {
			arfcnEdit.setEnabled(b);
			networkSpinner.setEnabled(b);
			att15Button.setEnabled(b);
			att0Button.setEnabled(b);
			att10Button.setEnabled(b);
			att20Button.setEnabled(b);
			att30Button.setEnabled(b);
			att40Button.setEnabled(b);
			att50Button.setEnabled(b);
			att60Button.setEnabled(b);
			att70Button.setEnabled(b);
			att80Button.setEnabled(b);
			att90Button.setEnabled(b);
			att100Button.setEnabled(b);
    }

    /**
     * Holds the next mode to send, not the current one. It starts at 1, so the first press selects
     * TONE.
     */
    private int speakerMode = 1;
    /**
     * Negated heading from the last sensor event; the next compass animation starts from it.
     */
    private float rotation = 0;
    /**
     * Last angle of the strongest-bearing pointer, the start of its next animation.
     */
    private float compassRotation = 0;

    /**
     * True while the map is shown over the compass.
     */
    private boolean mapMode = false;

    /**
     * True whenever an active network exists; reachability of the server is not tested.
     */
    protected boolean isNetworkAvailable() {
			ConnectivityManager cm =
							(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
			return activeNetworkInfo != null;
    }

    private void showErrorAndFinish(String title, String msg) {
			Toast.makeText(getBaseContext(), title + " - " + msg,
							Toast.LENGTH_LONG).show();
			finish();
    }

    public void showConnectionError() {
			// Skipped during a user-requested disconnect, so stopping the service does not also
			// raise this dialog.
			if(disconnecting)
					return;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Connection error");
			builder.setMessage("The connection is disconnected, please restart the device and the app.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
							if (connected) {
									service.setActive(false);
							}
							finish();

					}
			});
			builder.show();
    }

    /**
     * Returns false when the channel lies in any listed range for the network position, and true
     * otherwise; positions above 3 use the default lists. The table is chosen by whether the shown
     * version text contains "UL", so before a version arrives the second table applies. Example:
     * position 2 with channel 600 is allowed in both (512..885), while position 0 with 10000 is
     * refused without "UL".
     */
    public boolean isFrequencyNotAllowed(int arfcn, int network) {
			if (versionText.getText().toString().contains("UL")) {
					switch (network) {
							case 1:
									if (arfcn >= 18000 && arfcn <= 20649) {
											return false;
									}
									if (arfcn >= 20750 && arfcn <= 21799) {
											return false;
									}
									if (arfcn >= 22150 && arfcn <= 22749) {
											return false;
									}
									if (arfcn >= 23010 && arfcn <= 23179) {
											return false;
									}
									if (arfcn >= 24150 && arfcn <= 24449) {
											return false;
									}
									break;
							case 2:
									if (arfcn >= 0 && arfcn <= 124) {
											return false;
									}
									if (arfcn >= 975 && arfcn <= 1023) {
											return false;
									}
									if (arfcn >= 512 && arfcn <= 885) {
											return false;
									}
									break;
							case 3:
									if (arfcn >= 128 && arfcn <= 251) {
											return false;
									}
									if (arfcn >= 512 && arfcn <= 885) {
											return false;
									}
									break;
							default:
									if (arfcn >= 9612 && arfcn <= 9888) {
											return false;
									}
									if (arfcn >= 9262 && arfcn <= 9538) {
											return false;
									}
									if (arfcn >= 1312 && arfcn <= 1513) {
											return false;
									}
									if (arfcn >= 4132 && arfcn <= 4233) {
											return false;
									}
									if (arfcn >= 2712 && arfcn <= 2863) {
											return false;
									}
									if (arfcn >= 2887 && arfcn <= 3163) {
											return false;
									}
									// Besides the ranges, this list allows single channels one by
									// one.
									if (arfcn == 12 || arfcn == 37 || arfcn == 62 || arfcn == 87 ||
												arfcn == 112 || arfcn == 137 || arfcn == 162 || arfcn == 187 ||
												arfcn == 212 || arfcn == 237 || arfcn == 262 || arfcn == 287 ||
												arfcn == 1662 || arfcn == 1687 || arfcn == 1712 || arfcn == 1737 ||
												arfcn == 1762 || arfcn == 1787 || arfcn == 1812 || arfcn == 1837 ||
												arfcn == 1862 || arfcn == 782 || arfcn == 787 || arfcn == 807 ||
												arfcn == 812 || arfcn == 837 || arfcn == 862 || arfcn == 3187
												|| arfcn == 3212 || arfcn == 3237 || arfcn == 3262 || arfcn == 3287
												|| arfcn == 3312 || arfcn == 3337 || arfcn == 3362 ||
												arfcn == 3387 || arfcn == 3412 || arfcn == 3437 || arfcn == 3462) {
											return false;
									}
									break;
					}
			} else {
					switch (network) {
							case 1:
									if (arfcn >= 38650 && arfcn <= 39649) {
											return false;
									}
									if (arfcn >= 39650 && arfcn <= 41589) {
											return false;
									}
									if (arfcn >= 0 && arfcn <= 2649) {
											return false;
									}
									if (arfcn >= 2750 && arfcn <= 3799) {
											return false;
									}
									if (arfcn >= 4150 && arfcn <= 4749) {
											return false;
									}
									if (arfcn >= 5010 && arfcn <= 5179) {
											return false;
									}
									if (arfcn >= 6150 && arfcn <= 6449) {
											return false;
									}
									break;
							case 2:
									if (arfcn >= 0 && arfcn <= 124) {
											return false;
									}
									if (arfcn >= 975 && arfcn <= 1023) {
											return false;
									}
									if (arfcn >= 512 && arfcn <= 885) {
											return false;
									}
									break;
							case 3:
									if (arfcn >= 128 && arfcn <= 251) {
											return false;
									}
									if (arfcn >= 512 && arfcn <= 885) {
											return false;
									}
									break;
							default:
									if (arfcn >= 10562 && arfcn <= 10838) {
											return false;
									}
									if (arfcn >= 9662 && arfcn <= 9938) {
											return false;
									}
									if (arfcn >= 412 && arfcn <= 687) {
											return false;
									}
									if (arfcn >= 1537 && arfcn <= 1738) {
											return false;
									}
									if (arfcn >= 1887 && arfcn <= 2087) {
											return false;
									}
									if (arfcn >= 2937 && arfcn <= 3088) {
											return false;
									}
									if (arfcn >= 3112 && arfcn <= 3388) {
											return false;
									}
									if (arfcn >= 3412 && arfcn <= 3687) {
											return false;
									}
									if (arfcn >= 4357 && arfcn <= 4458) {
											return false;
									}
									if (arfcn >= 1007 && arfcn <= 1087) {
											return false;
									}
									break;
					}
			}
		return true;
    }

    /**
     * Called from onCreate when GPS is on, or from onActivityResult after the settings screen.
     * Both paths build the same map and overlays.
     */
    public void initMap() {
			// Without location permission it is requested here, and the updates are requested in
			// onRequestPermissionsResult once it is granted.
			if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Only fine location is requested, though either permission is enough to skip
					// this branch.
					ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
			} else {
					// Updates come from both providers, at most every 3 s and after 10 m of
					// movement.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000L, 10, this);
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000L, 10, this);
			}

			// mapView is set only here, so code that checks it for null skips the map until
			// initMap has run.
			mapView = findViewById(R.id.OSM_MV);
			mapView.setUseDataConnection(true);
			mapView.setMultiTouchControls(true);
			String[] baseUrlMapnik = {"https://tile.openstreetmap.org/"};

						// Initialize TileSource for Mapnik rendering

			XYTileSource tileSource = new XYTileSource(
				"OpenStreetMap", // Tile source name
				0, // Min zoom level
				19, // Max zoom level
				256, // Tile size in pixels
				".png", // Tile file extension
				baseUrlMapnik, // Base URL for map tiles
				"© OpenStreetMap contributors", // Map data copyright info
				new TileSourcePolicy(2, 7)
				);
			mapView.setTileSource(tileSource);
			mapView.getController().setZoom(14);

			// The overlay follows the user, and its icon's hotspot is the bitmap centre, so the
			// icon is centred on the fix.
			final GpsMyLocationProvider providerMapnik = new GpsMyLocationProvider(getBaseContext());
			overlay = new MyLocationNewOverlay(providerMapnik, mapView);
			overlay.enableMyLocation();
			overlay.enableFollowLocation();
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.test);
			overlay.setPersonIcon(bitmap);
			overlay.setPersonHotspot(bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
			mapView.getOverlays().add(overlay);
			CopyrightOverlay copyrightOverlay = new CopyrightOverlay(MainActivity.this);
			// The attribution sits in the bottom-right corner.
			copyrightOverlay.setAlignBottom(true);
			copyrightOverlay.setAlignRight(true);
			mapView.getOverlays().add(copyrightOverlay);
    }

    public void showGpsDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("GPS settings");
			builder.setMessage("GPS is not enabled. Do you want to go to settings menu?");
			builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// The map is set up in onActivityResult, once GPS is on.
							startActivityForResult(intent, 2);
					}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							// With GPS left off, the map is never built, so the map/compass switch
							// is hidden.
							mapCompassButton.setVisibility(View.INVISIBLE);
							dialog.cancel();
					}
			});
			builder.show();
    }

    /**
     * The dialog can only be closed with OK, which deactivates the bound service and closes the
     * activity. notActivated chooses the text, and time appears only in the expired message.
     */
    public void showLicenseDialog(String time, String macAddress, boolean notActivated) {
			if(disconnecting)
					return;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			if(notActivated) {
					builder.setTitle("License not activated");
					builder.setMessage("You mac:" + macAddress + ".");
			}
			else {
					builder.setTitle("License expired!");
					builder.setMessage("You license has expired " + time + ". You mac:" + macAddress + ".");
			}
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							if (connected) {
									service.setActive(false);
							}
							finish();
					}
			});
			builder.show();
    }

    public void showDisconnectDialog() {
			if(disconnecting)
				return;
			// YES deactivates the service if it is bound, stops it and kills the app process. NO
			// puts the connect button back online and clickable.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Disconnect?");
			builder.setMessage("Are you sure you want to disconnect?");
			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
							if (connected) {
								disconnecting = true;
								service.setActive(false);
							}
							stopService(serviceIntent);
							android.os.Process.killProcess(android.os.Process.myPid());
							finish();
					}
			});
			builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
							connectButton.setImageResource(R.drawable.ic_online);
							connectButton.setClickable(true);
							dialog.cancel();
					}
			});
		builder.show();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);

		final Context ctx = getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// osmdroid settings are loaded and adjusted before setContentView inflates the MapView
		// that reads them.
		Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

		String userAgent = getString(R.string.app_name) + "/RDF-G24ANDDF810027 (com.example.locator)";

		Configuration.getInstance().setUserAgentValue(userAgent);
		// Tile downloads use two threads and are cached in an osmdroid folder under the app cache
		// directory.
		Configuration.getInstance().setTileDownloadThreads((short) 2);
		Configuration.getInstance().setOsmdroidTileCache(new File(ctx.getCacheDir(), "osmdroid"));
		Configuration.getInstance().save(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

		setContentView(R.layout.activity_main);

		networkTypeButton = findViewById(R.id.NetworkTypeIB);

		polarChart = findViewById(R.id.polar_chart);

		compassPointImage = findViewById(R.id.compassPointIV);

		clearMaxButton = findViewById(R.id.ClearMaxIB);

		batteryText = findViewById(R.id.bluetooth_modeIB);
		versionText = findViewById(R.id.FinderVersionInfoTV);
		speakerText = findViewById(R.id.SpeakerTypeTV);
		geoText = findViewById(R.id.GeographicDataTV);

		levelImage = findViewById(R.id.LevelIV);
		batteryImage = findViewById(R.id.BatteryIV);

		mapCompassButton = findViewById(R.id.MapCompassSwIB);
		connectButton = findViewById(R.id.ConnectIB);
		att15Button = findViewById(R.id.button_att_p15);
		att0Button = findViewById(R.id.button_att_0);
		att10Button = findViewById(R.id.button_att_10);
		att20Button = findViewById(R.id.button_att_20);
		att30Button = findViewById(R.id.button_att_30);
		att40Button = findViewById(R.id.button_att_40);
		att50Button = findViewById(R.id.button_att_50);
		att60Button = findViewById(R.id.button_att_60);
		att70Button = findViewById(R.id.button_att_70);
		att80Button = findViewById(R.id.button_att_80);
		att90Button = findViewById(R.id.button_att_90);
		att100Button = findViewById(R.id.button_att_100);

		// The attenuation buttons and the spinner start disabled until an arg1-6 message enables
		// them.
		att15Button.setEnabled(false);
		att0Button.setEnabled(false);
		att10Button.setEnabled(false);
		att20Button.setEnabled(false);
		att30Button.setEnabled(false);
		att40Button.setEnabled(false);
		att50Button.setEnabled(false);
		att60Button.setEnabled(false);
		att70Button.setEnabled(false);
		att80Button.setEnabled(false);
		att90Button.setEnabled(false);
		att100Button.setEnabled(false);

		speakerButton = findViewById(R.id.SpeakerIB);
		networkSpinner = findViewById(R.id.NetworkTypeS);
		compassImage = findViewById(R.id.compassIV);
		attModeButton = findViewById(R.id.AttModeIB);
		arfcnEdit = findViewById(R.id.ARFCNET);
		arfcnEdit.setTransformationMethod(null);

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		networkSpinner.setEnabled(false);
		mapCompassText = findViewById(R.id.MapCompassSwTV);
		// With GPS off, the map is built only after the settings screen returns with GPS on;
		// cancelling leaves mapView null.
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				showGpsDialog();
		} else {
				initMap();
		}

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Each rotation event redraws the compass, the pointer and the polar chart, so a fast rate
		// means frequent redraws.
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
				SensorManager.SENSOR_DELAY_GAME);

		if (bluetoothAdapter == null) {
					showErrorAndFinish("Error", "Device doesn't support Bluetooth");
		} else {
			// The user's answer comes to onActivityResult.
			if (!bluetoothAdapter.isEnabled()) {
						Intent turnOnBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						// The answer arrives in onActivityResult as request code 1.
						startActivityForResult(turnOnBT, 1);
			}
		}

		serviceIntent = new Intent(this, Locator_Bluetooth_Service.class);

		// This is the only place service is assigned. onStart binds with flag 0, which does not
		// create the service, so this fires once the connect button has started it.
		serviceConnection = new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
							Log.d(tag, "MainActivity onServiceConnected");
							service = ((Locator_Bluetooth_Service.LocalBinder) serviceBinder).getService();
							connected = true;
					}
					@Override
					public void onServiceDisconnected(ComponentName name) {
							Log.d(tag, "MainActivity onServiceDisconnected");
							connected = false;
					}
		};

		// Messages sent through this Messenger arrive in UiHandler on the UI thread.
		serviceIntent.putExtra("MESSENGER", new Messenger(handler));
		// The 24 sections match the 15-degree averaging in onSensorChanged, and the 32 circles
		// match the highest level icon.
		polarChart.setNbSections(24);
		polarChart.setNbCircles(32);
		for (int i = 0; i < 24; i++){
			levels.add(1F);
		}
		polarChart.setSectionsValue(levels, true);
		polarChart.setUseBezierCurve(true);
		polarChart.setCanChangeValue(false);
		polarChart.setDisplayTouchValue(true);
		polarChart.setPolarChartListener(new PolarChart.PolarChartListener() {
					@Override
					public void onValueChanged(int section, float newValue) {
							Log.d("PolarChart", "onValueChanged: " + section + " / " + newValue);
					}
		});

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.parseColor("#2196F3"));
		paint.setStrokeWidth(5f);
		polarChart.setShapePaint(paint);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button stays unclickable until a handler case or the disconnect dialog's NO
				// restores it.
				connectButton.setClickable(false);
				connectButton.setImageResource(R.drawable.ic_connect);
				if (!connecting) {
						versionText.setText("Connecting...");
						connecting = true;
					Log.d(tag, "StartService");
					if(!disconnecting)
							startService(serviceIntent);
				} else {
						showDisconnectDialog();
				}
			}
		});

		att15Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							// These buttons are reachable only after an arg1-6 message has enabled
							// them.
							service.setAttenuation(15, networkSpinner.getSelectedItemPosition());
					}
		});
		att0Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							service.setAttenuation(0,networkSpinner.getSelectedItemPosition());
					}
		});
		att10Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							service.setAttenuation(-10,networkSpinner.getSelectedItemPosition());
					}
		});
		att20Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							service.setAttenuation(-20, networkSpinner.getSelectedItemPosition());
					}
		});
		att30Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							service.setAttenuation(-30,networkSpinner.getSelectedItemPosition());
					}
		});
		att40Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							service.setAttenuation(-40, networkSpinner.getSelectedItemPosition());
					}
		});
		att50Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							service.setAttenuation(-50, networkSpinner.getSelectedItemPosition());
					}
		});
		att60Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							service.setAttenuation(-60, networkSpinner.getSelectedItemPosition());
					}
		});
		att70Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							service.setAttenuation(-70, networkSpinner.getSelectedItemPosition());
					}
		});
		att80Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							service.setAttenuation(-80, networkSpinner.getSelectedItemPosition());
					}
		});
		att90Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							service.setAttenuation(-90, networkSpinner.getSelectedItemPosition());
					}
		});
		att100Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							service.setAttenuation(-100, networkSpinner.getSelectedItemPosition());
					}
		});

	speakerButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				if (connected) {
						// Each press sends the mode stored in speakerMode and advances it: TONE,
						// BEEP, VOICE+BEEP, OFF, then TONE again.
						switch (speakerMode) {
								case 1:
										service.setSpeakerMode(1, false);
										speakerText.setText("TONE");
										speakerMode = 2;
										break;
								case 2:
										service.setSpeakerMode(0, false);
										speakerText.setText("BEEP");
										speakerMode = 3;
										break;
								case 3:
										service.setSpeakerMode(2, false);
										speakerText.setText("VOICE+BEEP");
										speakerMode = 0;
										break;
								default:
										service.setSpeakerMode(0, true);
										speakerText.setText("OFF");
										speakerMode = 1;
										break;
						}
					}
 			 }
	});

		arfcnEdit.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View view, int i, KeyEvent keyEvent) {
							// Only Enter on key-down is handled and consumed; every other key
							// falls through to normal editing.
							if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
									switch (i) {
												default:
														break;
												case KeyEvent.KEYCODE_ENTER:
														String text = arfcnEdit.getText().toString();
														if(text.equals("")) {
																Toast.makeText(getBaseContext(), "ERROR ", Toast.LENGTH_LONG).show();
																// An empty field sends the default for the selected
																// position, after an error toast.
																text = defaultArfcn(networkSpinner.getSelectedItemPosition());
														}
														// A refused channel stays visible in red while the
														// default is sent instead. Without "UL", position 3
														// with 300 shows 300 in red and sends 128.
														if (isFrequencyNotAllowed(Integer.parseInt(text), networkSpinner.getSelectedItemPosition())) {
																arfcnEdit.setTextColor(getResources().getColor(R.color.colorRed));
																arfcnEdit.setText(text);
																Toast.makeText(getBaseContext(), "ERROR ", Toast.LENGTH_LONG).show();
																text = defaultArfcn(networkSpinner.getSelectedItemPosition());
														}
														else {
																arfcnEdit.setTextColor(getResources().getColor(R.color.colorDef));
														}
														service.setArfcn(Integer.parseInt(text), networkSpinner.getSelectedItemPosition());
														// Positions above 1 also get attenuation -50 two
														// seconds after the channel is sent.
														if(networkSpinner.getSelectedItemPosition() > 1) {
																Handler h = new Handler();
																h.postDelayed(new Runnable() {
																			@Override
																			public void run() {
																					service.setAttenuation(-50, networkSpinner.getSelectedItemPosition());
																			}
																}, 2000);
														}
														// Controls stay disabled until the next arg1-6
														// message.
														MainActivity.this.setControlsEnabled(false);
														return true;
										}
								}
						return false;
					}
			});

		arfcnEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
							// Focusing clears the field, so pressing Enter without typing falls
							// back to the default channel.
							arfcnEdit.setText("");
					}
			}
		});

		attModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Only the flag and icon change here; onSensorChanged acts on the flag.
					attAuto = !attAuto;
					attModeButton.setImageResource(attAuto ? R.drawable.att_auto : R.drawable.att_manual);
			}
		});

		mapCompassButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							if (!mapMode) {
									mapMode = true;
									// The label names the mode a press switches to, so it reads
									// COMPASS while the map is visible.
									mapCompassText.setText("COMPASS");
									mapView.setVisibility(View.VISIBLE);
									mapCompassButton.setImageResource(R.drawable.ic_compass_botton);
							} else {
									mapMode = false;
									mapCompassText.setText("MAP   ");
									mapView.setVisibility(View.INVISIBLE);
									mapCompassButton.setImageResource(R.drawable.ic_map);
							}
					}
			});

		clearMaxButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							// Zeroing history makes every polar section average to 0 on the next
							// sensor event.
							Arrays.fill(history, 0);
					}
			});

		networkTypeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							// The image button opens the spinner's drop-down.
							networkSpinner.performClick();
					}
			});


		networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							// Selections are ignored until connectedFlag is set.
							if (connectedFlag) {
									String text = arfcnEdit.getText().toString();
									if(text.equals("")) {
											text = MainActivity.this.defaultArfcn(position);
									}
									if (MainActivity.this.isFrequencyNotAllowed(Integer.parseInt(text), position)) {
											text = MainActivity.this.defaultArfcn(position);
									}
									// Unlike the Enter path, the field is cleared, so a following
									// Enter with nothing typed sends the default for the new
									// position.
									arfcnEdit.setText("");
									service.setArfcn(Integer.parseInt(text), position);
									if(networkSpinner.getSelectedItemPosition() > 1) {
											Handler h = new Handler();
											h.postDelayed(new Runnable() {
													@Override
													public void run() {
															service.setAttenuation(-50, networkSpinner.getSelectedItemPosition());
													}
											}, 2000);
									}
									setControlsEnabled(false);
							}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		}

	/**
	 * Each default lies inside an allowed range of the table used when the version lacks "UL": 0
	 * for positions 1 and 2, 128 for 3, and 10562 otherwise.
	 */
	public String defaultArfcn(int network){
			switch (network){
					case 1:
					case 2:
						return "0";
					case 3:
						return "128";
					case 0:
					default:
						return "10562";
			}
	}

    @Override
    protected void onDestroy() {
			super.onDestroy();
		Log.i(tag, "onDestroy()");
			// Stops further exchanges; a UDP thread already running still finishes its exchange.
			timer.cancel();
			sensorManager.unregisterListener(this);
			locationManager.removeUpdates(this);
			// The service is deactivated before it is stopped, and only if it is still bound.
			if (connected) {
					service.setActive(false);
			}
			stopService(serviceIntent);
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Turns each rotation event into a heading, records the current level at that heading, and
     * animates the compass. It may start an automatic attenuation step, then points the marker at
     * the strongest 15-degree section and refreshes the polar chart.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
			float azimuth = 0;
			if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR){
					float[] angles = new float[3];
					lastSensorValues = lowPassFilter(event.values, lastSensorValues, 0.5f);
					float[] rotationMatrix = new float[9];
					SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
					SensorManager.getOrientation(rotationMatrix, angles);
					// getOrientation gives azimuth in -π..π radians; adding 360 and taking the
					// remainder maps -90 to 270.
					azimuth = (float) ((Math.toDegrees(angles[0]) + 360) % 360);
			}
			// The map is turned by the negated heading.
			if(mapView != null) mapView.setMapOrientation(-azimuth);
			// Rounding can yield 360 for headings from 359.5 upward, which is stored in slot 359.
			azimuth = Math.round(azimuth);
			if(!attAutoBusy) {
					if (azimuth > 359) {
							history[359] = level;
					} else {
							history[(int) azimuth] = level;
					}
			}
			RotateAnimation ra = new RotateAnimation(
							rotation,
							-azimuth,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
			// Each 210 ms animation runs from the last rotation to the new one and keeps its end
			// state.
			ra.setDuration(210);
			ra.setFillAfter(true);
			compassImage.startAnimation(ra);
			rotation = -azimuth;
			// indexOf returns the first section when several share the maximum, so the initial
			// all-1 chart gives angle 0.
			int maxSection = levels.indexOf(Collections.max(levels));
			angle = maxSection*15;
			// A level above 30 in auto mode schedules one attenuation step 1 s later, then clears
			// the busy flag and resets level 3 s after that. The reset happens only if the service
			// is still bound at the first delay.
			if (attAuto && (level > 30) && !attAutoBusy) {
					attAutoBusy = true;
					Log.i(tag, "Att auto, level=" + Collections.max(levels));

					final Handler h = new Handler();
					h.postDelayed(new Runnable() {
							@Override
							public void run() {
									if (connected) {
											// +15 drops straight to 0, then each step lowers the
											// attenuation by 10 down to -80. At -80 or below no
											// command is sent, but the 3 s reset still runs.
											if (service.getAttenuation() > 0) {
													setControlsEnabled(false);
													service.setAttenuation(0, networkSpinner.getSelectedItemPosition());
											} else if (service.getAttenuation() > -80) {
													setControlsEnabled(false);
													service.setAttenuation(service.getAttenuation() - 10, networkSpinner.getSelectedItemPosition());
											}
											Handler h = new Handler();
											h.postDelayed(new Runnable() {
													@Override
													public void run() {
															if (attAutoBusy) {
																	level = 0;
																	attAutoBusy = false;
															}
													}
											}, 3000);
									}
							}
					}, 1000);
			}
			// The pointer angle is the section bearing plus the negated heading, so a section at
			// 60 with heading 20 points at 40.
			float compassPointAngle = angle + rotation;
			RotateAnimation raPoint = new RotateAnimation(
							compassRotation,
							compassPointAngle,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
			raPoint.setDuration(210);
			raPoint.setFillAfter(true);
			compassPointImage.startAnimation(raPoint);
			compassRotation = compassPointAngle;
			// Average the level history over 15-degree sections centred on each section angle
			for (int i = 0; i < 360; i += 15) {
					int sum = 0;
					for (int n = 0; n < 15; n++) {
							// The window i-7..i+7 wraps negative indices, so section 0 uses
							// 353..359 and 0..7. i tops out at 345, so the upper end, 352, never
							// passes 359.
							int index = i - 7 + n;
							sum += index >= 0 ? history[index] : history[index + 360];

					}

					// Integer division truncates the average, so a sum of 44 gives 2.
					levels.set(i / 15, (float) (sum / 15));
			}
			polarChart.setSectionsValue(levels, false);
			// The chart is rotated by the same negated heading as the compass image.
			polarChart.setRotation(rotation);
    }

	/**
	 * Each output element moves alpha of the way from prev toward input; with alpha 0.5, prev 10
	 * and input 20 give 15.
	 */
	private float[] lowPassFilter(float[] input, float[] prev, float alpha) {
			float[] output = new float[input.length];
			// A null prev returns the input array itself, not a copy.
			if (prev == null) return input;
			for (int i = 0; i < input.length; i++) {
					output[i] = prev[i] + alpha * (input[i] - prev[i]);
			}
			return output;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// The updates that initMap left out start once the permission is granted.
			if (mapView != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000L, 10, this);
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000L, 10, this);
			}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Code 1 is the Bluetooth enable request, and refusing it closes the activity. Code 2
			// is the GPS settings screen, which builds the map if GPS is now on.
			if (requestCode == 1 && resultCode != RESULT_OK) {
					showErrorAndFinish("Error", "You have not turned on bluetooth");
			}
			if (requestCode == 2 && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					initMap();
			}
    }

    @Override
    protected void onPause() {
			// The osmdroid MapView has onPause and onResume forwarded to it from the activity
			// lifecycle.
			if(mapView != null) mapView.onPause();
			super.onPause();
    }

    @Override
    public void onResume() {
			super.onResume();
			if(mapView != null) mapView.onResume();
			// Permission is asked for again on each resume while neither location permission is
			// held.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
			}
			if ((locationManager != null) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
    }

    @Override
    protected void onStart() {
			super.onStart();
			// Flag 0 binds without creating the service, so nothing connects until the connect
			// button has started it.
			bindService(serviceIntent, serviceConnection, 0);
    }

    @Override
    protected void onStop() {
			super.onStop();
			// The binding made in onStart is released whether or not the service has connected.
			unbindService(serviceConnection);
			// Cleared here because unbinding does not call onServiceDisconnected. Requests after
			// this reuse the last stored payload.
			connected = false;
    }
}
