/*
 * Runs whichever activity the manifest names as launcher, found through the launch intent's
 * component. It gives that activity one GPS fix carrying only latitude, longitude and time, with
 * 51.5 and -0.12 when the properties are unset. After the main looper is drained, it prints every
 * text view on screen, depth first in child order.
 */
package power.car.navigator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the app as the phone would, hands it one GPS fix (-Dlat, -Dlon) and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the elevation is asked at once
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// A property value that does not parse makes parseDouble throw and the run fail.
		fix.setLatitude(Double.parseDouble(System.getProperty("lat", "51.5")));
		fix.setLongitude(Double.parseDouble(System.getProperty("lon", "-0.12")));
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Draining the main looper runs the posted location callback before printing.
		shadowOf(Looper.getMainLooper()).idle();
		print(a.getWindow().getDecorView());
	}

	static void print(View v) {
		// Buttons and edit boxes are TextViews too, so their text prints as well.
		if (v instanceof TextView) System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
