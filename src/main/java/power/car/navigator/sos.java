/*
 * Sends an emergency SMS to a saved admin number when a view's click handler calls sendSMSsos.
 * onCreate loads the admin number from the "CarNavig" preferences into strAdmin, which sendSMSsos
 * checks before doing anything else. The message body is "S.O.S: " followed by the text of the
 * app-private file CarNavig.txt, read line by line.
 */
package power.car.navigator;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class sos extends Activity {

	CheckBox SMSbox, Upbox, Gpsbox;
	Button buttonStart, buttonSave, buttonErase;
	EditText edittxtUrl,edittxtUptm,edittxtadmin, edittxtencrypt;
	
	public String strValued = "http://tracker.example/location.php";
	public long Valueuptm = 3;
	public String admind = "1234567890";
	public boolean blnTandC = false;
	public String strAdmin;
	public float encryptd = 0;
	public String locmsg = "";

	public boolean sms_end = false;
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sos);
        
        // A missing "Admin" key yields an empty string, which sendSMSsos treats as not set.
        SharedPreferences settings = getSharedPreferences("CarNavig", MODE_PRIVATE);
		strAdmin = settings.getString("Admin", "");
    	
    }
    

    public void sos(){
    
        
    }
    
    public void sendSMSsos(View v) {
    	
          // strAdmin is only filled in onCreate, and an empty number stops here before any file
          // read or send.
          if (strAdmin.length() == 0) {
              Toast.makeText(this, "Set the admin number in Setup first", Toast.LENGTH_LONG).show();
              return;
          }
          // Read the last stored location text, if any
          try {
             // If the file is absent or unreadable, locmsg keeps its previous value, empty on
             // first use, and the SMS is still sent.
             File myFile = new File(getFilesDir(), "CarNavig.txt");
             FileInputStream fIn = new FileInputStream(myFile);
             BufferedReader myReader = new BufferedReader(
                     new InputStreamReader(fIn));
             String aDataRow = "";
             String aBuffer = "";
             // Each line gets a trailing newline, so a file with lines "a" and "b" becomes
             // "a\nb\n".
             while ((aDataRow = myReader.readLine()) != null) {
                aBuffer += aDataRow + "\n";
             }
             locmsg = aBuffer;
             myReader.close();

          } catch (Exception e) {
          }

          // This is passed as the sent-status intent, so the system fires it when the send
          // finishes, which starts this activity.
          PendingIntent pi = PendingIntent.getActivity(this, 0,
              new Intent(this, sos.class), 0);                
          SmsManager sms = SmsManager.getDefault();
          sms.sendTextMessage(strAdmin, null, "S.O.S: " + locmsg, pi, null);

  }
    
    
}
