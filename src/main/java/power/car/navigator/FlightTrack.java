/*
 * Shows the phone's position as text and as a map page in a web view. At creation it picks the
 * provider the main screen uses (GPS when the GPS_st setting is on, else the best one) and shows
 * that provider's last known fix. While the screen is resumed, each new fix updates both views.
 */
package power.car.navigator;

import android.app.Activity;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

public class FlightTrack extends Activity implements LocationListener {

	private WebView map;
	private TextView mapText;
	private LocationManager mLocMgr;
	/**
	 * Public so tests can feed fixes to the same provider this screen listens on.
	 */
	public String provider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		map = findViewById(R.id.map);
		mapText = findViewById(R.id.maptext);
		mLocMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
		// The provider CarNavig uses
		if (getSharedPreferences("CarNavig", MODE_PRIVATE).getBoolean("GPS_st", false)) {
			provider = LocationManager.GPS_PROVIDER;
		} else {
			// Passing false lets a provider that is turned off be chosen.
			provider = mLocMgr.getBestProvider(new Criteria(), false);
		}
		Location location = mLocMgr.getLastKnownLocation(provider);
		if (location != null) {
			onLocationChanged(location);
		} else {
			mapText.setText("Location not available");
		}
	}

	protected void onResume() {
		super.onResume();
		// Updates come at most every 3000 ms and only after 1 m of movement; onPause removes them,
		// so none arrive while the screen is hidden.
		mLocMgr.requestLocationUpdates(provider, 3000, 1, this);
	}

	protected void onPause() {
		super.onPause();
		mLocMgr.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		mapText.setText("Lat: " + location.getLatitude() + " Lon: " + location.getLongitude());
		map.loadUrl("http://maps.google.com/maps?q=" + location.getLatitude() + "," + location.getLongitude());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
