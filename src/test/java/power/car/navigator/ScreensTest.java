/*
 * Checks the secondary screens as reached from the main screen's menu, each built from the intent
 * the menu started. The setup test follows saved settings into a new main screen, its position
 * file and the SOS screen. The other tests cover a refused number, the map page URL and the about
 * text.
 */
package power.car.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	Context app = RuntimeEnvironment.getApplication();
	LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	<T extends Activity> T open(int item, Class<T> screen) {
		CarNavig a = Robolectric.buildActivity(CarNavig.class).setup().get();
		shadowOf(a).clickMenuItem(item);
		// Passing the started intent builds the target screen as the menu launched it.
		return Robolectric.buildActivity(screen, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	@Test
	public void setupSavesSettingsThatCarNavigUses() throws Exception {
		Setup2 setup = open(R.id.menu_setup_map, Setup2.class);
		assertEquals("Hello!!!", CarNavigTest.text(setup, R.id.edMsg));
		// With nothing stored, the fields show the defaults.
		assertEquals("-10000.0", CarNavigTest.text(setup, R.id.edAlarm2));
		type(setup, R.id.edAdmin, "5550199");
		type(setup, R.id.edLat, "51.5");
		type(setup, R.id.edLon, "-0.1");
		type(setup, R.id.edEncrypt, "1");
		((CheckBox) setup.findViewById(R.id.cbGps)).setChecked(true);
		setup.findViewById(R.id.buttonSave).performClick();
		assertTrue(setup.isFinishing());

		CarNavig a = Robolectric.buildActivity(CarNavig.class).setup().get();
		// The saved GPS check box makes the new main screen use gps.
		assertEquals(LocationManager.GPS_PROVIDER, a.provider);
		CarNavigTest.deliver(CarNavigTest.fix(51.5, -0.12));
		// The saved place (51.5, -0.1) is 1388.81 m (0.86 miles) east of the fix, so the direction
		// is 90°.
		assertEquals("Distance from setup saved location: 1388.81m\n0.86 Miles\nDirection: 90 Degrees", CarNavigTest.text(a, R.id.textView7));
		String file = new String(Files.readAllBytes(CarNavigTest.positionFile().toPath()));
		// With Encrypt 1, the fix 51.5, -0.12 is written as 52.5 and 0.88: one added to each.
		assertTrue(file, file.startsWith("Lat: 52.5\nLon: 0.88\n"));
		Robolectric.buildActivity(sos.class).setup().get().findViewById(R.id.buttonsos).performClick();
		// SOS now goes to the Admin number typed here.
		assertEquals("5550199", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void setupRefusesNumberThatDoesNotParse() {
		Setup2 setup = open(R.id.menu_setup_map, Setup2.class);
		type(setup, R.id.edUser, "Ann");
		type(setup, R.id.edUptm, "2.5");
		setup.findViewById(R.id.buttonSave).performClick();
		// Up_tm 2.5 fails the whole-number check, and the toast names the field by its hint.
		assertEquals("Not a number: Update time (s)", ShadowToast.getTextOfLatestToast());
		assertFalse(setup.isFinishing());
		// User was typed too, but nothing is stored because the save stopped before commit.
		assertTrue(app.getSharedPreferences("CarNavig", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void mapShowsCurrentPosition() {
		FlightTrack map = open(R.id.menu_map, FlightTrack.class);
		assertEquals("Location not available", CarNavigTest.text(map, R.id.maptext));
		// The provider field tells the test which provider this screen reads.
		shadowOf(lm).setLastKnownLocation(map.provider, CarNavigTest.fix(51.5, -0.12));
		map = Robolectric.buildActivity(FlightTrack.class).setup().get();
		// A new screen shows the last known fix at creation, as lat,lon in the map URL.
		assertEquals("http://maps.google.com/maps?q=51.5,-0.12", shadowOf((WebView) map.findViewById(R.id.map)).getLastLoadedUrl());
		shadowOf(lm).simulateLocation(map.provider, CarNavigTest.fix(48.85, 2.35));
		// Draining the main looper lets the update reach the screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://maps.google.com/maps?q=48.85,2.35", shadowOf((WebView) map.findViewById(R.id.map)).getLastLoadedUrl());
	}

	@Test
	public void aboutSaysWhatTheAppIs() {
		About about = open(R.id.menu_about, About.class);
		assertEquals(app.getString(R.string.about_text), CarNavigTest.text(about, R.id.about));
	}
}
