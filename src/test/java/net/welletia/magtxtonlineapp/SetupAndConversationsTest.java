/*
 * Covers the setup screen, the conversations list and whether the database helper's reads close
 * their cursors. The setup test registers a name and checks that a second launch goes straight to
 * Main. The list test seeds two conversations and one message through DBHelper, then opens a row,
 * starts a new message and deletes a row in Main. The last test turns on StrictMode's
 * leaked-SQLite detection, runs each read of the helper, forces finalization and expects no leak
 * report for this database.
 */
package net.welletia.magtxtonlineapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.welletia.magtxtonlineapp.db.DBHelper;
import net.welletia.magtxtonlineapp.model.Conversation;
import net.welletia.magtxtonlineapp.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupAndConversationsTest {

    @Test
    public void setupStoresTheNameRefusesAnEmptyOneAndIsSkippedOnceDone() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        EditText name = (EditText) setup.findViewById(R.id.name);
        // An empty name sets an error on the field and keeps the screen open.
        setup.findViewById(R.id.registerButton).performClick();
        assertEquals("Name cannot be empty", String.valueOf(name.getError()));
        assertFalse(setup.isFinishing());

        name.setText("Ann");
        setup.findViewById(R.id.registerButton).performClick();
        // Registering stores the name and the setup flag, starts Main and finishes.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(setup);
        assertEquals("Ann", preferences.getString("name", null));
        assertTrue(preferences.getBoolean("setup", false));
        assertEquals(Main.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());

        // With the flag stored, a fresh setup screen forwards to Main and finishes without input.
        SetupActivity again = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertEquals(Main.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void conversationsAreListedNewestFirstOpenedAndDeleted() throws Exception {
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        // Received times of 1000 and 2000 ms make the second conversation the newer, and it must
        // be listed first.
        Conversation older = conversation("Ann", "09123456789", "hello", 1000);
        Conversation newer = conversation("Ben", "09187654321", "bye", 2000);
        helper.addConversation(older);
        helper.addConversation(newer);
        Message message = new Message();
        // Uses the id read back from the conversation after addConversation, tying the message to
        // the older conversation whose deletion is checked below.
        message.setConversationId(older.getId());
        message.setMessage("hello");
        helper.addMessage(message);

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.conversations);
        // Makes the list create its child rows without a real layout pass, so getChildAt returns
        // them.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("Ben (09187654321)", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("bye", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());

        // Row 1 is the older conversation, so its recipient is the one carried in the intent.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("09123456789", ((Conversation) chat.getParcelableExtra("conversation")).getRecipient());

        main.findViewById(R.id.newMessage).performClick();
        assertEquals(SelectContactActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The listener is called directly to raise the delete prompt; idling the looper after the
        // positive click delivers it before the rows are rebuilt.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        // One conversation remains in the database and the deleted one's message is gone.
        assertEquals(1, helper.getAllConversations().size());
        assertTrue(helper.getAllMessages(older).isEmpty());
    }

    @Test
    public void everyReadClosesItsCursor() throws Exception {
        // Cursors left open by earlier tests' databases may be finalized now too: only this one's count.
        final String database = RuntimeEnvironment.getApplication().getDatabasePath("freesmsphilippines").getPath();
        final List<String> leaks = new CopyOnWriteArrayList<>();
        // Runnable::run delivers each violation on the thread that reports it, which can be the
        // finalizer thread, hence the copy-on-write list.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyListener(Runnable::run, violation -> {
            if (String.valueOf(violation.getMessage()).contains(database)) {
                leaks.add(violation.getMessage());
            }
        }).build());
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        Conversation ann = conversation("Ann", "09123456789", "hello", 1000);
        helper.addConversation(ann);
        // Each read runs once with its result dropped, so a cursor it leaves open becomes garbage.
        helper.getAllConversations();
        helper.getAllMessages(ann);
        helper.getConversation(ann.getId());
        helper.getConversationByRecipient("09123456789");
        // An unclosed cursor is reported when the collector finalizes it.
        for (int i = 0; i < 20 && leaks.isEmpty(); i++) {
            System.gc();
            System.runFinalization();
        }
        // The lax policy is restored before asserting, so a failure leaves no detection active for
        // later tests.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        // Comparing with an empty list makes a failure print the leak messages.
        assertEquals(Collections.emptyList(), leaks);
    }

    private static Conversation conversation(String name, String recipient, String lastMessage, long received) {
        Conversation conversation = new Conversation();
        conversation.setName(name);
        conversation.setRecipient(recipient);
        conversation.setLastMessage(lastMessage);
        conversation.setLastMessageReceived(new Date(received));
        return conversation;
    }
}
