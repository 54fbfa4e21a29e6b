/*
 * Edits the settings the main screen reads from the CarNavig preferences. Each text field is
 * loaded from its key, or from its default when the key is absent. Save checks that every numeric
 * field parses and, only if all do, writes all fields and both check boxes in one commit and
 * closes the screen.
 */
package power.car.navigator;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class Setup2 extends Activity {

	// The settings CarNavig reads, with CarNavig's own defaults; from strLat on each is a number
	static final String[] keys = {"User", "Admin", "strmsg", "strLat", "strLon", "strAlarmy1", "strAlarmy2", "Encrypt", "Up_tm"};
	static final String[] defaults = {"", "", "Hello!!!", "0.0", "0.0", "10000.0", "-10000.0", "0", "3"};
	/**
	 * keys, defaults and ids are parallel: index i of each belongs to one field, so all three must
	 * keep the same order and length.
	 */
	static final int[] ids = {R.id.edUser, R.id.edAdmin, R.id.edMsg, R.id.edLat, R.id.edLon, R.id.edAlarm1, R.id.edAlarm2, R.id.edEncrypt, R.id.edUptm};
	/**
	 * Index of strLat in keys; every field from here on must parse as a number.
	 */
	static final int firstNumber = 3;

	EditText[] fields = new EditText[ids.length];
	CheckBox Gpsbox, Upbox;
	Button buttonSave;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);
		final SharedPreferences settings = getSharedPreferences("CarNavig", MODE_PRIVATE);
		for (int i = 0; i < ids.length; i++) {
			fields[i] = findViewById(ids[i]);
			fields[i].setText(settings.getString(keys[i], defaults[i]));
		}
		Gpsbox = findViewById(R.id.cbGps);
		Gpsbox.setChecked(settings.getBoolean("GPS_st", false));
		Upbox = findViewById(R.id.cbUp);
		Upbox.setChecked(settings.getBoolean("up_st", false));

		buttonSave = findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = settings.edit();
				for (int i = 0; i < ids.length; i++) {
					String value = fields[i].getText().toString().trim();
					// Up_tm is tested first, so it needs a whole number even though its index is
					// past firstNumber: 2.5 is refused. An empty numeric field fails too.
					try {
						// CarNavig parses these with Double.parseDouble, and Up_tm with Integer.parseInt
						if (keys[i].equals("Up_tm")) Integer.parseInt(value);
						else if (i >= firstNumber) Double.parseDouble(value);
					} catch (NumberFormatException e) {
						Toast.makeText(Setup2.this, "Not a number: " + fields[i].getHint(), Toast.LENGTH_SHORT).show();
						// Returning before commit drops the values already put, so a refused save
						// stores nothing and the screen stays open.
						return;
					}
					editor.putString(keys[i], value);
				}
				editor.putBoolean("GPS_st", Gpsbox.isChecked());
				editor.putBoolean("up_st", Upbox.isChecked());
				editor.commit();
				finish();
			}
		});
	}
}
