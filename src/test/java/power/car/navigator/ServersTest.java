/*
 * Checks the main screen's network work against the local stub servers: the elevation shown for a
 * fix, turning lookups off and on, the alarm above a set elevation, and the upload of a fix to the
 * tracker. The servers start once for the class and every elevation answer is 250.5 m. Each test
 * stores the alarm threshold and upload switch before building the screen.
 */
package power.car.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {
	/**
	 * Binds port 80 for the whole class, so the run needs leave to use that port.
	 */
	static HttpServer server;
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a fresh instance per test and the executor lambda adds to the current one, so
	 * each test counts from 0.
	 */
	int tasks;

	@BeforeClass
	public static void startServers() throws Exception {
		server = StubServers.start("250.5");
	}

	@AfterClass
	public static void stopServers() {
		server.stop(0);
	}

	@Before
	public void countElevationRequests() {
		// The elevation task runs at once, on the main thread, and is counted
		ShadowPausedAsyncTask.overrideExecutor(r -> { tasks++; r.run(); });
	}

	/**
	 * Stores the GPS switch, the alarm threshold strAlarmy1 and the upload switch before the
	 * screen reads them at creation.
	 */
	CarNavig start(String alarmAbove, boolean upload) {
		app.getSharedPreferences("CarNavig", Context.MODE_PRIVATE).edit().putBoolean("GPS_st", true)
				.putString("strAlarmy1", alarmAbove).putBoolean("up_st", upload).commit();
		return Robolectric.buildActivity(CarNavig.class).setup().get();
	}

	@Test
	public void elevationShowsWhileOn() {
		CarNavig a = start("10000.0", false);
		CarNavigTest.deliver(CarNavigTest.fix(46.5, 8.0));
		// 250.5 m × 3.28 = 821.64 ft, with metres shown to two decimals.
		assertEquals("The elevation is: 250.50m 821.64ft", CarNavigTest.text(a, R.id.textView5));
		// button3 turns elevation lookups off, so the next fix adds no task.
		a.findViewById(R.id.button3).performClick();
		CarNavigTest.deliver(CarNavigTest.fix(46.6, 8.0));
		assertEquals(1, tasks);
		// button2 turns them back on, so the next fix makes the second task.
		a.findViewById(R.id.button2).performClick();
		CarNavigTest.deliver(CarNavigTest.fix(46.7, 8.0));
		assertEquals(2, tasks);
	}

	@Test
	public void compassAtAlarmElevationPlaysAlarm() {
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(orientation);
		// Gives every media source a 1000 ms length so the shadow player can be prepared and
		// started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A threshold of 100 is below the 250.5 m the server answers.
		CarNavig a = start("100", false);
		CarNavigTest.deliver(CarNavigTest.fix(46.5, 8.0));
		// Here the compass reading, not the fix, is what starts AlarmService.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {10, 0, 0}).build());
		Intent started = shadowOf(a).getNextStartedService();
		assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
		AlarmService alarm = Robolectric.buildIntentService(AlarmService.class, started).create().handleIntent().get();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(alarm.mPlayer).getState());
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("update", update.getAction());
		assertEquals("Alarm", update.getStringExtra("Alarmdata"));
	}

	@Test
	public void uploadReachesTracker() throws Exception {
		CarNavig a = start("10000.0", true);
		CarNavigTest.deliver(CarNavigTest.fix(46.5, 8.0));
		Intent started = shadowOf(a).getNextStartedService();
		assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(UploadService.class, started).create().handleIntent();
		// A GET on the tracker lists every kept upload as a map, so fields read name=value with ",
		// " between them.
		String tracker = new String(new URL(a.strUrlup).openStream().readAllBytes());
		for (String field : new String[] {"lats=Latitude: 46.5", "lons=Longitude: 8.0", "alts=Altitude: 35.5m", "spds=Speed: 10 m/sec",
				"msgs=Message from user: Hello!!!", "Userns=User: ,", "Cur_datetimes=Current Date/Time: "}) {
			// "Userns=User: ," holds an empty user name followed by the next entry.
			assertTrue(tracker, tracker.contains(field));
		}
	}
}
