/*
 * Shows a live position fix together with the distance and bearing to two stored points, a compass
 * heading corrected to true north, and battery status. onCreate restores settings from the
 * "CarNavig" preferences, picks a location provider and wires the buttons. Location updates run
 * only between onResume and onPause. onLocationChanged is the hub: it saves point A when asked,
 * starts an elevation lookup, formats and shows every value, writes a snapshot file, and can start
 * UploadService. onSensorChanged keeps azimuth2 current for the next fix, rotates the car image,
 * and starts AlarmService when the last looked-up elevation leaves the configured band.
 */
package power.car.navigator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CarNavig extends Activity implements LocationListener, SensorEventListener{

public String lats;
public String lngs;
public String alts;
public String spds;
public String accs;
public String dirs;
/**
 * dist and dist2 hold metres; the Nm variants hold the same distances in miles, each with at most
 * two decimals.
 */
public String dist;
public String distNm;
public String dist2;
public String dist2Nm;
public String bats;
public String tempbats;
public String currentdatetime;
public String strUser;
public String setLat;
public String setalarmy1;
public String setalarmy2;
public String setLon;
public String setMsg;
public String compdirf;
/**
 * Offset read from the "Encrypt" preference and parsed into encryptdouble. It is added to latitude
 * and longitude only in the logged and uploaded strings; the on-screen fields show raw values.
 */
public String encrypt = "0";
public String strAdmin = "";
/**
 * Last elevation in metres parsed by DownloadWebPageTask. It stays 0 until a lookup succeeds, and
 * onSensorChanged compares it with the alarm thresholds.
 */
public double valued;
public double encryptdouble = 0;
/**
 * Heading in degrees from the orientation sensor, plus magnetic declination once geoField exists;
 * onLocationChanged subtracts it from bear1.
 */
public double azimuth2;
/**
 * Saved point A, restored from preferences as raw double bits and overwritten when SaveLoc is
 * handled.
 */
public double latA;
public double lngA;
public double latE;
public double lngE;
/**
 * One-shot flag set by button1 and cleared once the next fix has stored point A.
 */
public boolean SaveLoc = false;
/**
 * True by default, so every fix starts an elevation request until button3 clears it.
 */
public boolean Elevation = true; 
public double setLatd;
public double setLond;
/**
 * Upper and lower elevation alarm bounds. With the defaults of 10000.0 and -10000.0, the alarm
 * fires only when valued >= 10000 or <= -10000.
 */
public double setalarmy1d;
public double setalarmy2d;
/**
 * Seconds between location updates; onResume multiplies it by 1000 for milliseconds.
 */
public int timeupdateloc = 3;
public boolean gps_en = false;
public boolean up = false;
public boolean sms_en = false;
 
public String strUrlup = "http://www.tracker-upload.example/location.php";

private android.os.PowerManager.WakeLock wl;

Button button1;
Button button2;
Button button3;

   	private TextView latituteField;
    private TextView longitudeField;
    private TextView AltitudeField;
    private TextView SpeedField;
    private TextView AccuracyField;
    private TextView DirectionField;
    private TextView Batlevel;
    private TextView TempBat;
    private TextView Distance1;
    private TextView SaveLoca1;
    private TextView Distance2;
    private TextView speedKnots ;
    private TextView AzimuthText;
    private TextView AzimuthText2;
    private TextView CurrentDateTime;
    /**
     * Passed to the upload service as is, so uploads carry this placeholder until the first
     * elevation lookup replaces it.
     */
    public String eledep = "Elevation or Depth"; 
    /**
     * Null until the first fix, and rebuilt on each fix; it supplies the declination used by
     * onSensorChanged.
     */
    GeomagneticField geoField;
    public String provider;
    private LocationManager mLocMgr;
    private SensorManager mSensorManager;
    private Sensor mCompass;
    public double alarmy1 = 12.05;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_car_navig);
		latituteField = findViewById(R.id.lat);
		longitudeField = findViewById(R.id.lon);   
		AltitudeField = findViewById(R.id.alt); 
		SpeedField = findViewById(R.id.spd); 
		AccuracyField = findViewById(R.id.acc); 
		DirectionField = findViewById(R.id.dir); 
		Batlevel = findViewById(R.id.bat);
		TempBat = findViewById(R.id.tbat);
		Distance1 = findViewById(R.id.textView1);
		SaveLoca1 = findViewById(R.id.textView2);		
		Distance2 = findViewById(R.id.textView7);		
		speedKnots = findViewById(R.id.textView8);		
		AzimuthText = findViewById(R.id.textView12);
		AzimuthText2 = findViewById(R.id.textView13);
		CurrentDateTime = findViewById(R.id.current_datetime);
		
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mCompass = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "CarNavig");

		// Every numeric preference is parsed with parseDouble or parseInt, so a stored value that
		// is not a number throws NumberFormatException here and onCreate fails.
		SharedPreferences settings = getSharedPreferences("CarNavig", MODE_PRIVATE);
        strUser = settings.getString("User", "");
        strAdmin = settings.getString("Admin", "");
        setMsg = settings.getString("strmsg", "Hello!!!");
        setLat = settings.getString("strLat", "0.0");
        setLon = settings.getString("strLon", "0.0");
        setalarmy1 = settings.getString("strAlarmy1", "10000.0");
        setalarmy2 = settings.getString("strAlarmy2", "-10000.0");
        setLatd = Double.parseDouble(setLat);
        setLond = Double.parseDouble(setLon);
        setalarmy1d = Double.parseDouble(setalarmy1);
        setalarmy2d = Double.parseDouble(setalarmy2);
        
        // A missing key yields 0L, which decodes to 0.0, so point A defaults to latitude 0,
        // longitude 0.
        latA = Double.longBitsToDouble(settings.getLong("LatSave1", 0));
        lngA = Double.longBitsToDouble(settings.getLong("LonSave1", 0));        
        gps_en = settings.getBoolean("GPS_st", gps_en);
        up = settings.getBoolean("up_st", up);
        encrypt = settings.getString("Encrypt", encrypt);
        encryptdouble = Double.parseDouble(encrypt);
        String timeupdatelocs = settings.getString("Up_tm", "3");
        timeupdateloc = Integer.parseInt(timeupdatelocs);
        // Caps the interval at 1200 seconds; for example, "1500" becomes 1200, which onResume
        // requests as 1,200,000 ms.
        if (timeupdateloc >1200) {
        	timeupdateloc = 1200;
        }
        
    	mLocMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
    	// The GPS setting forces the GPS provider. Otherwise getBestProvider runs with an empty
    	// Criteria and enabledOnly false, so it may return a disabled provider.
    	if (gps_en){
    	provider = LocationManager.GPS_PROVIDER;
        Location location = mLocMgr.getLastKnownLocation(provider);
        
        if(location != null) {
        	  System.out.println("Provider " + provider + " has been selected.");
        	  // Feeding the last known fix through onLocationChanged fills the screen at once. It
        	  // also runs the save, elevation lookup, file write and optional upload for that fix.
        	  onLocationChanged(location);
        	} else {
        		latituteField.setText("Location not available");
        	    longitudeField.setText("Location not available");
        	}
    	}    		
    	else {
    		  Criteria criteria = new Criteria();
    		  provider = mLocMgr.getBestProvider(criteria, false);
    		  Location location = mLocMgr.getLastKnownLocation(provider);
    		  if(location != null) {
    		    System.out.println("Provider " + provider + " has been selected.");
    		    onLocationChanged(location);
    		  } else {
    		    latituteField.setText("Location not available");
    		    longitudeField.setText("Location not available");
    		  }    		
    	}
    	// Battery broadcasts fill bats and tempbats, which later feed the log file and the upload.
    	// The receiver stays registered until onDestroy.
    	registerReceiver(mBatInfoReceiver, new IntentFilter(
             Intent.ACTION_BATTERY_CHANGED));
			
    	button1 = findViewById(R.id.button1);
    	button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only sets the flag; the point is stored on the next location fix, not at the
				// click.
				SaveLoc = true;
			}
		});
    	button2 = findViewById(R.id.button2);
    	button2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Re-enables the per-fix elevation lookup.
				Elevation = true;
			}
		});
    	button3 = findViewById(R.id.button3);
    	button3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stops new elevation lookups; valued and eledep keep their last result.
				Elevation = false;
			}
		});
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.layout.menu, menu);
	    return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.menu_exit:
	        	// Every menu action stops location updates before leaving or launching another
	        	// screen; onResume registers them again on return.
	        	mLocMgr.removeUpdates(this);
	        	finish();
	            return true;
	        case R.id.menu_map:
	        	mLocMgr.removeUpdates(this); 	
	    	    Intent myIntent1 = new Intent(this, FlightTrack.class);
	    	    startActivity(myIntent1);
	            return true;
	        case R.id.menu_setup_map:
	        	mLocMgr.removeUpdates(this);
	    	    Intent myIntent3 = new Intent(this, Setup2.class);
	    	    startActivity(myIntent3);
	    	    return true;
   	        case R.id.menu_sos:
	        	mLocMgr.removeUpdates(this);
	    	    Intent myIntent2 = new Intent(this, sos.class);
	    	    startActivity(myIntent2);
	    	    return true;
	        case R.id.menu_about:
	        	mLocMgr.removeUpdates(this);
	    	    Intent aboutIntent = new Intent(this, About.class);
	    	    startActivity(aboutIntent);
	    	    return true;	       
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	  protected void onResume() {
	    super.onResume();
	    // Updates arrive at most once per interval and only after the device moves at least 1
	    // metre. The compass listener uses the normal sensor delay.
	    mLocMgr.requestLocationUpdates(provider, timeupdateloc*1000, 1, this);
		  mSensorManager.registerListener(this, mCompass, SensorManager.SENSOR_DELAY_NORMAL);
	  }

	  protected void onPause() {
	    super.onPause();
	    mLocMgr.removeUpdates(this);
	    mSensorManager.unregisterListener(this);
	  }
	  
	  protected void onStop() {
		    super.onStop();
		    mLocMgr.removeUpdates(this);
		  }

	  protected void onDestroy() {
		    super.onDestroy();
		    unregisterReceiver(mBatInfoReceiver);
		  }
	  
	  /**
	   * Shows a toast with the coordinates and moves point A in memory only; unlike the SaveLoc
	   * path, nothing is written to preferences.
	   */
	  protected void showCurrentLocation(Location location) {

		  if (location != null) {

		    String message = String.format(
		      "Current Location \n Longitude: %1$s \n Latitude: %2$s",
		      location.getLongitude(), location.getLatitude()
		    );

		    Toast.makeText(CarNavig.this, message, Toast.LENGTH_LONG).show();
		    latA = location.getLatitude();
		    lngA = location.getLongitude();
		  }
	  }	  
	  
	@Override
	public void onLocationChanged(Location location) {
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		Calendar c = Calendar.getInstance();
		currentdatetime = dateFormat.format(c.getTime());
		double lat = (location.getLatitude());
    	double lng = (location.getLongitude());
    	double alt = (location.getAltitude());
    	double spd = (location.getSpeed());
    	double acc = (location.getAccuracy());
    	double dir = (location.getBearing());
    	
    	// commit writes synchronously on the UI thread, so the saved point survives a restart and
    	// is reloaded in onCreate.
    	if (SaveLoc == true) {
    		latA = lat;
    		lngA = lng;
      		SharedPreferences settings = getSharedPreferences("CarNavig", MODE_PRIVATE);
     		SharedPreferences.Editor editor = settings.edit();
     		
    		editor.putLong("LatSave1", Double.doubleToLongBits(latA));
    		editor.putLong("LonSave1", Double.doubleToLongBits(lngA));   		
     		     		
      		editor.commit();
   		
    		SaveLoc = false;	
    	};
    	
    	if (Elevation == true) {
    		
    		latE = lat;
    		lngE = lng;
    		
    	    String url = "http://maps.googleapis.com/maps/api/elevation/xml?locations="
    	      + String.valueOf(latE) + "," + String.valueOf(lngE) + "&sensor=true";
    	    // A new AsyncTask is started per fix; each task's onPostExecute overwrites valued and
    	    // the elevation text.
    	    DownloadWebPageTask task = new DownloadWebPageTask();
    	    task.execute(new String[] { url });

    	}
    
    	// These Location objects exist only as inputs to distanceTo and bearingTo. Distances come
    	// back in metres and bearings in degrees.
    	Location locationA = new Location("point A");
    	locationA.setLatitude(latA);
    	locationA.setLongitude(lngA);
    	
    	Location locationB = new Location("point B");
    	locationB.setLatitude(lat);
    	locationB.setLongitude(lng);
    	
    	Location locationC = new Location("point C");
    	locationC.setLatitude(setLatd);
    	locationC.setLongitude(setLond);
    
    	double distance = locationB.distanceTo(locationA);
    	double distance2 = locationB.distanceTo(locationC);
    	double bear1 = locationB.bearingTo(locationA);
    	double bear2 = locationB.bearingTo(locationC);
    	// bearingTo returns -180..180, so negatives are shifted into 0..360; for example, -90
    	// becomes 270.
    	if (bear1 < 0) bear1 = 360 + bear1; 
    	if (bear2 < 0) bear2 = 360 + bear2;
    	// Direction to point A relative to the current heading, left un-normalised. For example,
    	// bear1 30 and azimuth2 350 give -320.
    	double compdir = bear1 - azimuth2;

    	// df keeps up to two decimals and drops trailing zeros (3.10 prints as 3.1); df2 rounds to
    	// a whole number.
    	DecimalFormat df = new DecimalFormat("#.##");
    	DecimalFormat df2 = new DecimalFormat("#");

    	// Only these two strings include the offset; the fields set below use the raw lat and lng.
    	lats = String.valueOf(encryptdouble + lat);
    	lngs = String.valueOf(encryptdouble + lng);
    	alts = df.format(alt);
    	spds = df.format(spd);
    	accs = df.format(acc);
    	dirs = df.format(dir);
    	dist = df.format(distance);
    	// Metres to miles; for example, 1000 m gives 0.62.
    	distNm = df.format(distance * 0.000621371192);
    	dist2 = df.format(distance2);
     	dist2Nm = df.format(distance2 * 0.000621371192);
     	String bear1f = df2.format(bear1);
     	String bear2f = df2.format(bear2);
    	compdirf = df2.format(compdir);
    	// Metres per second to miles per hour; for example, 10 m/s gives 22.37.
    	String spdknots = df.format(spd * 2.2369);
           
        latituteField.setText("Lat: "+ String.valueOf(lat));
        longitudeField.setText("Lon: "+ String.valueOf(lng));    
        AltitudeField.setText("Alt: "+ alts + "m");
        SpeedField.setText("Speed: "+ spds + " m/sec");
        AccuracyField.setText("Accuracy: "+ accs);
        DirectionField.setText("Direction: "+ dirs + " degrees");
        CurrentDateTime.setText("Current Date/Time: "+ currentdatetime);  
        
        // Rebuilt on every fix from the current position, altitude and time, so the declination
        // tracks where the device is.
        geoField = new GeomagneticField(
        		  (float) location.getLatitude(), (float) location.getLongitude(),
        		  (float) location.getAltitude(), System.currentTimeMillis());
        Distance1.setText("Distance from saved location: " + dist + "m" + "\n" + distNm + " Miles" + "\n" + "Direction: " + bear1f + " Degrees");

        Distance2.setText("Distance from setup saved location: " + dist2 + "m" + "\n" + dist2Nm + " Miles" + "\n" + "Direction: " + bear2f + " Degrees");
        SaveLoca1.setText("Lat1: " + latA + " Lon1: " + lngA);
        speedKnots.setText("Speed: " + spdknots + " MPH");

        // Snapshot text for the log file; bats and tempbats hold whatever the battery receiver
        // last set.
        String Locinfo = "Lat: " + lats + "\n" + "Lon: " + lngs + "\n" + "Alt: " + alts + "m" +"\n" + "Speed: " + spds + " m/sec" + "\n" + 
		"Accuracy: " + accs + "\n" + "Direction: " + dirs + " degrees" + "\n" + "Bat level: " + bats + "\n" + "Temp bat: " + tempbats + "\n" + "Current Date/Time: " + currentdatetime;
        
    	try {
    	    // FileOutputStream opens without append, so the file holds only the latest snapshot.
    	    // Any I/O error is silently ignored.
    	    File myFile = new File(getFilesDir(), "CarNavig.txt");
    	    myFile.createNewFile();
    	    FileOutputStream fOut = new FileOutputStream(myFile);
    	    OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
    	    myOutWriter.append(Locinfo);
    	    myOutWriter.close();
    	    fOut.close();
    	} catch (Exception e) {
    	}

		// When uploading is enabled, each value goes to UploadService as its own extra, already
		// prefixed with a label. The service is started again on every fix.
		if (up == true){
			Intent service = new Intent(this, UploadService.class);
		     service.putExtra("url", strUrlup);
		     service.putExtra("lats", "Latitude: " + lats);
		     service.putExtra("lons", "Longitude: " + lngs);
		     service.putExtra("alts", "Altitude: " + alts + "m");
		     service.putExtra("spds", "Speed: " + spds + " m/sec");
		     service.putExtra("accs", "Accuracy: " + accs);
		     service.putExtra("dirs", "Direction: " + dirs + " degrees");
		     service.putExtra("bats", "Battery level: " + bats);
		     service.putExtra("tempbats", "Temperature battery: " + tempbats);
		     service.putExtra("eledeps", eledep);
		     service.putExtra("msgs", "Message from user: " + setMsg);
		     service.putExtra("Cur_datetimes", "Current Date/Time: " + currentdatetime);
		     service.putExtra("Userns", "User: " + strUser);
		     startService(service);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	  }

	  public void onProviderEnabled(String provider) {
	      Toast.makeText(this, "Enabled new provider " + provider,
	      Toast.LENGTH_SHORT).show();
	  }

	  public void onProviderDisabled(String provider) {
	      Toast.makeText(this, "Disabled provider " + provider,
	      Toast.LENGTH_SHORT).show();
	  }	  
	/**
	 * Decodes the car drawable afresh on each call and shows a rotated copy; it is called on every
	 * compass event.
	 */
	public void rotateimg1(int degrees) {
		ImageView image = findViewById(R.id.imageView1);
		Matrix mat = new Matrix();
		Bitmap bMap = BitmapFactory.decodeResource(getResources(),R.drawable.car1);
		mat.postRotate(degrees);
		Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),bMap.getHeight(), mat, true);
		image.setImageBitmap(bMapRotate);}
	@Override
	public void onSensorChanged(SensorEvent event) {
        // values[0] of the orientation sensor is the azimuth; it is rounded before display, and
        // this raw value is shown first.
        azimuth2 = Math.round(event.values[0]);
		AzimuthText.setText("Azimuth: "+String.valueOf(azimuth2)+" degrees");
        // No declination is known until the first location fix
        if (geoField != null) {
        // Adding declination turns the magnetic heading into a true one; before the first fix, the
        // magnetic value is used unchanged.
        azimuth2 = (azimuth2 + geoField.getDeclination());
        }
        AzimuthText2.setText("Compass/True bearing: \n" + String.valueOf(Math.round(azimuth2))+" degrees");
        rotateimg1((int) Math.round(azimuth2));
    	// This check uses the elevation, not the heading. While valued stays outside the band,
    	// every sensor event starts another AlarmService request.
    	if (valued >= setalarmy1d || valued <= setalarmy2d) {
    		Intent service = new Intent(this, AlarmService.class);
			startService(service);
    	}
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
	    @Override
	    public void onReceive(Context context, Intent intent) {
	     
	     // The battery temperature extra is in tenths of a degree, and integer division truncates,
	     // so 315 becomes "31C". A missing extra gives 0.
	     int  level = intent.getIntExtra("level", 0);
	     int  tempbat = intent.getIntExtra("temperature", 0);
	     
	     bats = String.valueOf(level) + "%";
	     tempbats = String.valueOf(tempbat / 10) + "C";
	     Batlevel.setText("Battery: " + bats);
		 TempBat.setText("Battery temperature: " + tempbats);
	    }
	    
	};
	
	/**
	 * Fetches each given URL on a background thread, then pulls the first elevation element out of
	 * the combined text on the UI thread.
	 */
	private class DownloadWebPageTask extends AsyncTask<String, Void, String> {
		  @Override
		  protected String doInBackground(String... urls) {
		    String response = "";
		    // The bodies of all URLs are appended into one string. A failed request is logged and
		    // contributes nothing, so the result can be empty.
		    for (String url : urls) {
		      DefaultHttpClient client = new DefaultHttpClient();
		      HttpGet httpGet = new HttpGet(url);
		      try {
		        HttpResponse execute = client.execute(httpGet);
		        InputStream content = execute.getEntity().getContent();

		        BufferedReader buffer = new BufferedReader(
		            new InputStreamReader(content));
		        String s = "";
		        while ((s = buffer.readLine()) != null) {
		          response += s;
		        }
		        buffer.close();

		      } catch (Exception e) {
		        e.printStackTrace();
		      }
		    }
		    return response;
		  }

		  @Override
		  protected void onPostExecute(String result) {
		    final TextView text5 = findViewById(R.id.textView5);

		    String open = "<elevation>";
		    String close = "</elevation>";
		    // Takes the text between the first opening and closing elevation tags. For example,
		    // "<elevation>123.4</elevation>" gives valued 123.4 and the text "The elevation is:
		    // 123.40m 404.75ft".
		    if (result.indexOf(open) != -1) {
		      int start = result.indexOf(open) + open.length();
		      int end = result.indexOf(close);

		      String value = result.substring(start, end);

		    	valued = (Double.parseDouble(value));
		    	eledep = "The elevation is: " + String.format("%.2f", valued) + "m " + String.format("%.2f", (valued*3.28)) + "ft";
		    	text5.setText(eledep);
		    }
		  }
	}
}
