/*
 * Sends a text message through a remote SMS API over HTTP. sendMessage checks connectivity, reads
 * the device line number and the saved sender name, then posts form fields through a client built
 * by getHttpClient against the configured server address. The raw HttpResponse goes back to the
 * caller.
 */
package net.welletia.magtxtonlineapp.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.android.AndroidHttpClient;

public class APIHelper {

	private static final String TAG = APIHelper.class.getName();

	public static HttpResponse sendMessage(Context ctx, String prefix, String suffix, String message) throws RuntimeException {

		// check if there is network connection
		if (!isNetworkConnected(ctx)) {
			// This unchecked exception is thrown before any telephony or HTTP work, so callers
			// must catch it.
			throw new RuntimeException("No Internet Connection.");
		}

		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

		TelephonyManager tMgr =(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = tMgr.getLine1Number();
		AndroidHttpClient httpClient = getHttpClient();
		// The suffix is sent under the field name postfix, and sender falls back to a fixed
		// default when no name preference is saved.
		ParameterMap params = httpClient.newParams()
				.add("tag", "send_message")
				.add("prefix", prefix)
				.add("postfix", suffix)
				.add("sender_phone", phoneNumber)
				.add("sender", defaultSharedPreferences.getString("name", "textapp.example"))
				.add("text", message);

		Log.d(TAG, "Sending sms to " + prefix + suffix + " / "+ message);
		// The response is returned as is; the caller must check its status.
		return httpClient.post("sms_api.php", params);
	}

	protected static AndroidHttpClient getHttpClient() {
		AndroidHttpClient httpClient = new AndroidHttpClient(APIConstants.SERVER_URL);
		httpClient.setConnectionTimeout(NetworkConstants.DEFAULT_NETWORK_TIMEOUT);
		httpClient.setReadTimeout(NetworkConstants.DEFAULT_READ_TIMEOUT);
		// Each call builds a new client with the NetworkConstants timeouts and at most 2 retries.
		httpClient.setMaxRetries(2);
		return httpClient;
	}

	protected static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as connected; no active network yields false.
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
	}
}
