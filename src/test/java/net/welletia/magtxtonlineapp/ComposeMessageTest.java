/*
 * Drives ComposeMessageActivity against a local API server and the app's database. setUp fakes a
 * phone number, a sender name and a finished setup, and starts the server on the app's API port.
 * Each test opens the chat through an intent, sends text from the box beside the send button, and
 * polls row status texts with Wait.until while background sends finish. Covered are the send, fail
 * and retry cycle with what gets stored, which numbers are accepted, empty and offline sends, the
 * rating prompt driven by the stored messageCount, and a send that completes after the activity is
 * gone.
 */
package net.welletia.magtxtonlineapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.welletia.magtxtonlineapp.api.APIConstants;
import net.welletia.magtxtonlineapp.db.DBHelper;
import net.welletia.magtxtonlineapp.model.Conversation;
import net.welletia.magtxtonlineapp.model.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import smsapi.SmsApiServer;

@RunWith(RobolectricTestRunner.class)
public class ComposeMessageTest {

    /**
     * Status text a failed row shows; tapping that row retries it.
     */
    private static final String FAILED = "Failed to send. Tap to retry.";
    private final int port = Uri.parse(APIConstants.SERVER_URL).getPort();
    private Application app;
    /**
     * Replaced when the first test restarts the server, so tearDown stops whichever instance is
     * current.
     */
    private SmsApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("09170000001");
        // The stored name is what the posted form carries as its sender field.
        preferences().edit().putString("name", "Ann").putBoolean("setup", true).commit();
        server = SmsApiServer.start(port);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sendsStoresRetriesAndReadsTheChatBack() throws Exception {
        final ComposeMessageActivity chat = open(ComposeMessageActivity.newIntentWithContact(app, "Cara", "+63 912 345 6789"));
        TextView box = (TextView) chat.findViewById(R.id.message);
        box.setText("hello");
        assertEquals("195 chars left", ((TextView) chat.findViewById(R.id.charactersLeft)).getText().toString());
        chat.findViewById(R.id.sendButton).performClick();
        // The row shows Sending... and the box empties at once, before the background post
        // returns.
        assertEquals("Sending...", status(chat, 0));
        assertEquals("", box.getText().toString());
        Wait.until(() -> "Sent".equals(status(chat, 0)));
        Map<String, String> form = server.messages().get(0);
        // The contact's number +63 912 345 6789 arrives split into prefix 0912 and postfix
        // 3456789.
        assertEquals("0912", form.get("prefix"));
        assertEquals("3456789", form.get("postfix"));
        assertEquals("Ann", form.get("sender"));
        assertEquals("hello", form.get("text"));

        // With the server stopped the next post cannot connect, so the second row ends in FAILED.
        server.stop();
        box.setText("again");
        // The keyboard's send action takes the same path as the button.
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Wait.until(() -> FAILED.equals(status(chat, 1)));
        server = SmsApiServer.start(port);
        ((ListView) chat.findViewById(R.id.list)).performItemClick(null, 1, 0);
        Wait.until(() -> "Sent".equals(status(chat, 1)));
        assertEquals("again", server.messages().get(0).get("text"));

        // Both sends belong to one conversation, whose last message is the retried text.
        List<Conversation> conversations = new DBHelper(app).getAllConversations();
        assertEquals(1, conversations.size());
        assertEquals("again", conversations.get(0).getLastMessage());
        ComposeMessageActivity reopened = open(ComposeMessageActivity.newIntentWithConversation(app, conversations.get(0)));
        assertEquals("Cara (+63 912 345 6789)", reopened.getTitle().toString());
        assertEquals(2, ((ListView) reopened.findViewById(R.id.list)).getCount());
        assertEquals("Sent", status(reopened, 0));
        assertEquals("Sent", status(reopened, 1));
        // Opening by contact again with the same number joins the stored conversation instead of
        // starting an empty one.
        ComposeMessageActivity sameNumber = open(ComposeMessageActivity.newIntentWithContact(app, "Cara", "+63 912 345 6789"));
        assertEquals(2, ((ListView) sameNumber.findViewById(R.id.list)).getCount());
    }

    @Test
    public void onlyPhilippineMobileNumbersAreAccepted() {
        // Accepted: international with spaces, international digits only, and the local form with
        // a leading 0.
        for (String number : new String[]{"+63 912 345 6789", "639123456789", "09123456789"}) {
            assertFalse(number, open(ComposeMessageActivity.newIntentWithContact(app, "Cara", number)).isFinishing());
        }
        // Rejected: one digit short, another country code, a wrong leading digit, one digit too
        // many; each finishes the activity with a toast.
        for (String number : new String[]{"0912345678", "649123456789", "19123456789", "6391234567890"}) {
            // Reset so each rejection's toast is checked on its own and cannot pass on the
            // previous one's.
            ShadowToast.reset();
            assertTrue(number, open(ComposeMessageActivity.newIntentWithContact(app, "Cara", number)).isFinishing());
            assertEquals("Only Philippine cellphone number is supported at the moment.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void anEmptyOrBlankBoxSendsNothingAndASendWithoutNetworkFails() throws Exception {
        final ComposeMessageActivity chat = open(ComposeMessageActivity.newIntentWithContact(app, "Cara", "09123456789"));
        // An empty box and a blank one both add no row and store no conversation.
        chat.findViewById(R.id.sendButton).performClick();
        send(chat, "   ");
        assertEquals(0, ((ListView) chat.findViewById(R.id.list)).getCount());
        assertTrue(new DBHelper(app).getAllConversations().isEmpty());

        // Without a network the send still adds a row, which ends failed, and nothing reaches the
        // server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(chat, "hello");
        Wait.until(() -> FAILED.equals(status(chat, 0)));
        assertTrue(server.messages().isEmpty());
    }

    @Test
    public void theRatingPromptComesAfterTheCountedSends() throws Exception {
        ComposeMessageActivity chat = open(ComposeMessageActivity.newIntentWithContact(app, "Cara", "09123456789"));
        // One send from an unset count leaves 11 stored and shows no prompt.
        sendAndWait(chat, "one");
        assertEquals(11, preferences().getInt("messageCount", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Presetting the count to the threshold makes the next counted send show the Rate dialog.
        preferences().edit().putInt("messageCount", AppConstants.MAX_MESSAGE_TO_SHOW_RATING).commit();
        answerRating(chat, AlertDialog.BUTTON_NEUTRAL);
        // The neutral answer sets the count to 50 and leaves the hide flag unset, so the prompt
        // can come back.
        assertEquals(50, preferences().getInt("messageCount", 0));
        assertFalse(preferences().contains("hide_rate_dialog"));

        preferences().edit().putInt("messageCount", AppConstants.MAX_MESSAGE_TO_SHOW_RATING).commit();
        answerRating(chat, AlertDialog.BUTTON_NEGATIVE);
        // The negative answer sets hide_rate_dialog and opens nothing; a later send shows no new
        // dialog, checked by the latest dialog staying the same object.
        assertTrue(preferences().getBoolean("hide_rate_dialog", false));
        assertNull(shadowOf(chat).getNextStartedActivity());
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        sendAndWait(chat, "quiet");
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());

        // With the flag cleared the prompt shows again; the positive answer also sets the flag and
        // opens the app's store page.
        preferences().edit().remove("hide_rate_dialog").commit();
        answerRating(chat, AlertDialog.BUTTON_POSITIVE);
        assertTrue(preferences().getBoolean("hide_rate_dialog", false));
        Intent store = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=net.welletia.magtxtonlineapp", store.getDataString());
    }

    @Test
    public void leavingWhileASendRunsStoresItsResultAndShowsNoDialog() throws Exception {
        preferences().edit().putInt("messageCount", AppConstants.MAX_MESSAGE_TO_SHOW_RATING).commit();
        // A controller is kept so the lifecycle can be driven through destroy while the post is
        // still running.
        ActivityController<ComposeMessageActivity> controller = Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.newIntentWithContact(app, "Cara", "09123456789")).setup();
        send(controller.get(), "bye");
        controller.get().finish();
        controller.pause().stop().destroy();
        final DBHelper helper = new DBHelper(app);
        // The result is read through a fresh helper, since the activity and its views are gone.
        Wait.until(() -> helper.getAllMessages(helper.getAllConversations().get(0)).get(0).getStatus() == Message.Status.SUCCESSFUL);
        // No rating dialog appears although the count was at the threshold.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void answerRating(ComposeMessageActivity chat, int button) throws Exception {
        sendAndWait(chat, "rate?");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        // Runs work the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendAndWait(final ComposeMessageActivity chat, String text) throws Exception {
        send(chat, text);
        // The new row is the last one; it already exists right after the click, so its index is
        // taken here.
        final int last = ((ListView) chat.findViewById(R.id.list)).getCount() - 1;
        Wait.until(() -> "Sent".equals(status(chat, last)));
    }

    private static void send(ComposeMessageActivity chat, String text) {
        // The rows hold views with the id "message" too: the input box stands beside the send button.
        ((TextView) ((ViewGroup) chat.findViewById(R.id.sendButton).getParent()).findViewById(R.id.message)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
    }

    private static String status(ComposeMessageActivity chat, int position) {
        ListView list = (ListView) chat.findViewById(R.id.list);
        // Builds a fresh row view for the position from the adapter, so rows not laid out on
        // screen can be read too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.status)).getText().toString();
    }

    private static ComposeMessageActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so checks made in those
        // steps, such as number validation, have run.
        return Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
