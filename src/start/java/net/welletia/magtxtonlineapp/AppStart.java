/*
 * Boots the app on Robolectric as a device would and prints what its first screen shows. It grants
 * the permissions the app uses, registers the contacts provider under the contacts authority and
 * starts the local SMS API server on the port of the app's server URL. It then builds
 * SetupActivity through its lifecycle and walks its content view. The server is stopped in the
 * finally block even if launching fails.
 */
package net.welletia.magtxtonlineapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.welletia.magtxtonlineapp.api.APIConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contacts.ContactsProvider;
import smsapi.SmsApiServer;

/**
 * The start: Robolectric is the app's host here. Like a device, it grants the manifest's
 * permissions, has a contacts provider (the stand-in) and the SMS API (the stand-in, at server.url);
 * then it launches the launcher activity and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Granted up front so that permission checks made during launch find them in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // The port is taken from the app's own server URL, so the app's requests reach this server
        // unchanged.
        SmsApiServer server = SmsApiServer.start(Uri.parse(APIConstants.SERVER_URL).getPort());
        try {
            // setup() runs create, start and resume and makes the activity visible, so the views
            // hold their content when printed.
            Activity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(activity.findViewById(android.R.id.content));
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // A hidden view and its whole subtree are skipped, so only what a user would see is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text-bearing views, which include buttons and edit fields, print their text and any
        // hint; a null hint adds nothing to the line.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": \"" + textView.getText()
                    + "\"" + (textView.getHint() == null ? "" : " (hint \"" + textView.getHint() + "\")"));
        } else if (view instanceof ViewGroup) {
            // Recurses depth-first, so children print in layout order under their parent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
