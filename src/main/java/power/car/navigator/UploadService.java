/*
 * Posts every extra of an intent except url as a UTF-8 form to the URL in its url extra. The work
 * runs on the IntentService worker thread, one intent at a time.
 */
package power.car.navigator;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UploadService extends IntentService {
	public UploadService() {
		super("UploadService");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// Every extra CarNavig puts on the intent but the url is posted as a form field of its own name
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		for (String key : intent.getExtras().keySet()) {
			if (!key.equals("url")) {
				fields.add(new BasicNameValuePair(key, intent.getStringExtra(key)));
			}
		}
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(intent.getStringExtra("url"));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
			// Consuming the response body releases the connection. Any failure is only printed, so
			// that upload is lost with no retry.
			client.execute(httpPost).getEntity().consumeContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
