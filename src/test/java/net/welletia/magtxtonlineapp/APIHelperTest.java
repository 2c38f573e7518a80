/*
 * Checks the form that APIHelper.sendMessage posts and how it fails without a network. setUp gives
 * the Robolectric phone a line number, grants the phone-state permission and stores a sender name
 * in the default preferences. The first test reads each field the helper sent back from the local
 * API server. The second clears the active network and expects a RuntimeException carrying the
 * helper's message, with no server running.
 */
package net.welletia.magtxtonlineapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.turbomanage.httpclient.HttpResponse;

import java.util.Map;

import net.welletia.magtxtonlineapp.api.APIConstants;
import net.welletia.magtxtonlineapp.api.APIHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smsapi.SmsApiServer;

@RunWith(RobolectricTestRunner.class)
public class APIHelperTest {

    private Application app;
    /**
     * The server must listen on the port that the app's API URL names, because the helper posts
     * there.
     */
    private final int port = Uri.parse(APIConstants.SERVER_URL).getPort();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Lets the app read the line number, which the first test expects back as the sender_phone
        // field.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("09170000001");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("name", "Ann").commit();
    }

    @Test
    public void sendMessagePostsTheFormToTheApi() throws Exception {
        SmsApiServer server = SmsApiServer.start(port);
        try {
            HttpResponse response = APIHelper.sendMessage(app, "0912", "3456789", "hello there");
            assertEquals(200, response.getStatus());
            // messages() holds one form per received post; index 0 is the only post this test
            // makes.
            Map<String, String> form = server.messages().get(0);
            assertEquals("send_message", form.get("tag"));
            assertEquals("0912", form.get("prefix"));
            assertEquals("3456789", form.get("postfix"));
            assertEquals("09170000001", form.get("sender_phone"));
            assertEquals("Ann", form.get("sender"));
            assertEquals("hello there", form.get("text"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void noNetworkThrows() {
        // With no active network info the helper throws instead of posting, so this test needs no
        // server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try {
            APIHelper.sendMessage(app, "0912", "3456789", "hello");
            // Reached only if sendMessage returned normally.
            fail();
        } catch (RuntimeException e) {
            assertEquals("No Internet Connection.", e.getMessage());
        }
    }
}
