/*
 * Plays the bundled alarm sound once for each delivered intent, on the IntentService worker
 * thread. It then broadcasts an "update" intent carrying the text "Alarm", and the player releases
 * itself when playback completes.
 */
package power.car.navigator;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaPlayer;

public class AlarmService extends IntentService {
	public AlarmService() {
		super("AlarmService");
	}
	MediaPlayer mPlayer;
	public String response = "";
	@Override
	protected void onHandleIntent(Intent intent) {
		String data = "Alarm";

		mPlayer=MediaPlayer.create(this,R.raw.alarm);
		mPlayer.start();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});

		// Sent at once, without waiting for the sound to finish.
		Intent intentsend = new Intent("update");
		intentsend.putExtra("Alarmdata", data);
		sendBroadcast(intentsend);
		}
	protected void onStop() {
		mPlayer.stop();
		}
}
