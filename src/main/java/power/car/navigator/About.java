/*
 * Shows the about screen; setting its layout is all it does.
 */
package power.car.navigator;

import android.app.Activity;
import android.os.Bundle;

public class About extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }
}
