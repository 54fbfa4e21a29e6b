/*
 * Runs the main CarNavig screen under Robolectric and checks how it responds to fixes, sensor
 * readings, a battery broadcast, menu picks and provider switches. Helpers build fixes with fixed
 * altitude, speed, accuracy and bearing, push them through the shadow location manager and read
 * text views. Most tests start the screen with GPS_st set, so it listens on gps, the provider
 * every fix names.
 */
package power.car.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CarNavigTest {
	/**
	 * Deleted before each test, so an old file cannot spoil the first test's check that the
	 * position never lands here.
	 */
	static final File SHARED_STORAGE_FILE = new File("/sdcard/CarNavig.txt");
	Context app;
	LocationManager lm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		SHARED_STORAGE_FILE.delete();
	}

	/**
	 * The position file the screen writes, in the app's private files directory; tests compare its
	 * text with what was shown or sent.
	 */
	static File positionFile() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "CarNavig.txt");
	}

	static long time = System.currentTimeMillis();

	static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(35.5);
		l.setSpeed(10);
		l.setAccuracy(4);
		l.setBearing(270);
		// Each call moves the clock on one hour, so every fix is later than the one before. The
		// elapsed-realtime nanos (ms × 1,000,000) stay in step with it.
		l.setTime(time += 3600000);
		l.setElapsedRealtimeNanos(time * 1000000);
		return l;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void deliver(Location fix) {
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Location callbacks are posted to the main looper, so it is drained before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	CarNavig start() {
		// GPS_st makes the screen listen on gps, where fix() and deliver() put their fixes; it
		// must be stored before the activity is built.
		app.getSharedPreferences("CarNavig", Context.MODE_PRIVATE).edit().putBoolean("GPS_st", true).commit();
		return Robolectric.buildActivity(CarNavig.class).setup().get();
	}

	@Test
	public void fixShowsPositionAndWritesPositionFile() throws Exception {
		app.getSharedPreferences("CarNavig", Context.MODE_PRIVATE).edit().putString("Up_tm", "5000").commit();
		CarNavig a = start();
		assertEquals("Location not available", text(a, R.id.lat));
		// Up_tm above 1200 s is capped
		assertEquals(1200000, shadowOf(lm).getLegacyLocationRequests("gps").get(0).getIntervalMillis());
		deliver(fix(51.5, -0.12));
		assertEquals("Lat: 51.5", text(a, R.id.lat));
		assertEquals("Lon: -0.12", text(a, R.id.lon));
		assertEquals("Alt: 35.5m", text(a, R.id.alt));
		assertEquals("Speed: 10 m/sec", text(a, R.id.spd));
		// 10 m/s is about 22.37 miles per hour, shown to two decimals.
		assertEquals("Speed: 22.37 MPH", text(a, R.id.textView8));
		assertEquals("Accuracy: 4", text(a, R.id.acc));
		assertEquals("Direction: 270 degrees", text(a, R.id.dir));
		assertTrue(text(a, R.id.current_datetime).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		String file = new String(Files.readAllBytes(positionFile().toPath()));
		assertTrue(file, file.startsWith("Lat: 51.5\nLon: -0.12\nAlt: 35.5m\nSpeed: 10 m/sec"));
		assertFalse(SHARED_STORAGE_FILE.exists());
	}

	@Test
	public void bestProviderShowsLastKnownFixAtStart() {
		// Without GPS_st the best provider is used. The second screen shows the gps last known
		// fix, so under Robolectric that provider is gps.
		assertEquals("Location not available", text(Robolectric.buildActivity(CarNavig.class).setup().get(), R.id.lon));
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.85, 2.35));
		assertEquals("Lat: 48.85", text(Robolectric.buildActivity(CarNavig.class).setup().get(), R.id.lat));
	}

	@Test
	public void savedPlaceGivesDistanceAndIsKept() {
		CarNavig a = start();
		// The press comes before any fix, and the first fix after it becomes the saved place.
		a.findViewById(R.id.button1).performClick();
		deliver(fix(51.5, -0.12));
		deliver(fix(51.5, -0.1));
		// From (51.5, -0.1) back to the saved (51.5, -0.12) is 1388.81 m, about 0.86 miles, due
		// west, hence 270°.
		assertEquals("Distance from saved location: 1388.81m\n0.86 Miles\nDirection: 270 Degrees", text(a, R.id.textView1));
		// A fresh screen still shows the saved place, so the place outlives the activity.
		CarNavig again = Robolectric.buildActivity(CarNavig.class).setup().get();
		deliver(fix(51.5, -0.1));
		assertEquals("Lat1: 51.5 Lon1: -0.12", text(again, R.id.textView2));
	}

	@Test
	public void compassShowsBearingAndTurnsCar() {
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		sensors.addSensor(orientation);
		CarNavig a = start();
		Location f = fix(47.6, -122.3);
		deliver(f);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {90, 0, 0}).build());
		assertEquals("Azimuth: 90.0 degrees", text(a, R.id.textView12));
		// The true bearing adds the magnetic declination at the fix's place, altitude and time to
		// the 90° azimuth, then rounds.
		float declination = new GeomagneticField(47.6f, -122.3f, 35.5f, f.getTime()).getDeclination();
		assertEquals("Compass/True bearing: \n" + Math.round(90 + declination) + " degrees", text(a, R.id.textView13));
		BitmapDrawable car = (BitmapDrawable) ((ImageView) a.findViewById(R.id.imageView1)).getDrawable();
		// After the 90° reading the car image is expected to be wider than tall.
		assertTrue(car.getBitmap().getWidth() > car.getBitmap().getHeight());
		// Neither the alarm nor the upload service is started here.
		assertNull(shadowOf(a).getNextStartedService());
	}

	@Test
	public void batteryBroadcastShowsLevelAndTemperature() {
		CarNavig a = start();
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 76).putExtra("temperature", 305));
		shadowOf(a.getMainLooper()).idle();
		assertEquals("Battery: 76%", text(a, R.id.bat));
		// The temperature extra is in tenths of a degree: 305 is 30.5, shown as 30.
		assertEquals("Battery temperature: 30C", text(a, R.id.tbat));
	}

	@Test
	public void menuOpensScreensAndExitStops() {
		CarNavig a = start();
		int[] items = {R.id.menu_map, R.id.menu_setup_map, R.id.menu_sos, R.id.menu_about};
		Class<?>[] screens = {FlightTrack.class, Setup2.class, sos.class, About.class};
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(a).clickMenuItem(items[i]));
			// Each item must start its own screen, identified by the class name in the started
			// intent.
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_exit));
		assertTrue(a.isFinishing());
		// Exit finishes the screen and leaves no location listener registered.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void sosTextsPositionFileToAdmin() throws Exception {
		sos noAdmin = Robolectric.buildActivity(sos.class).setup().get();
		noAdmin.findViewById(R.id.buttonsos).performClick();
		assertEquals("Set the admin number in Setup first", ShadowToast.getTextOfLatestToast());
		app.getSharedPreferences("CarNavig", Context.MODE_PRIVATE).edit().putString("Admin", "5550100").commit();
		sos s = Robolectric.buildActivity(sos.class).setup().get();
		s.findViewById(R.id.buttonsos).performClick();
		// No position has been written yet, so the message is the bare prefix.
		assertEquals("S.O.S: ", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		start();
		deliver(fix(51.5, -0.12));
		// After a fix the file exists, and the message carries its text plus a newline to the
		// Admin number.
		s.findViewById(R.id.buttonsos).performClick();
		assertEquals("5550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("S.O.S: " + new String(Files.readAllBytes(positionFile().toPath())) + "\n",
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void providerSwitchToasts() {
		start();
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Enabled new provider gps", ShadowToast.getTextOfLatestToast());
		// Disabling and then re-enabling gps toast once each, with the enabling toast last.
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
