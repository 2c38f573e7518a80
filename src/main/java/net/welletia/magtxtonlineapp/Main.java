/*
 * Lists stored conversations and routes the user from them: onCreate wires one adapter to the list
 * and makes the activity the listener for taps, long presses and the new-message button. onResume
 * refills the adapter from the database helper, so coming back from a chat or the picker shows
 * current rows. A tap starts the compose screen with the tapped Conversation, the button starts
 * the contact picker, and a long press asks before deleting the conversation's messages and then
 * the conversation itself. The helper is opened in onCreate and closed in onDestroy, and the reads
 * and deletes here go through it.
 */
package net.welletia.magtxtonlineapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.welletia.magtxtonlineapp.db.DBHelper;
import net.welletia.magtxtonlineapp.model.Conversation;

/**
 * Conversations screen: the stored conversations, newest first, read again each time the screen
 * shows. A tap opens one, a long press deletes it with its messages, New message opens the picker.
 */
public class Main extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Opened in onCreate and closed in onDestroy; the refresh and the delete dialog both use it
     * while the activity lives.
     */
    private DBHelper helper;
    private ConversationsListAdapter conversationsListAdapter;

    public static Intent newInstance(Context context) {
        return new Intent(context, Main.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        helper = new DBHelper(this);
        conversationsListAdapter = new ConversationsListAdapter(this);
        ListView list = (ListView) findViewById(R.id.conversations);
        list.setAdapter(conversationsListAdapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        findViewById(R.id.newMessage).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate picks up conversations added or changed while
        // another screen was on top.
        showConversations();
    }

    private void showConversations() {
        // Clearing first keeps rows from doubling, because addAll appends to what the adapter
        // already holds.
        conversationsListAdapter.clear();
        conversationsListAdapter.addAll(helper.getAllConversations());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.newMessage) {
            startActivity(SelectContactActivity.newIntent(this));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Conversation conversation = conversationsListAdapter.getItem(position);
        startActivity(ComposeMessageActivity.newIntentWithConversation(this, conversation));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
        final Conversation conversation = conversationsListAdapter.getItem(position);
        new AlertDialog.Builder(this)
                .setTitle("Delete")
                .setMessage("Delete the conversation with " + conversation.getName() + "?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int action) {
                        // Messages go first, then the conversation row; the list is then reread
                        // from the database so the removed row disappears without leaving the
                        // screen.
                        helper.deleteAllMessages(conversation);
                        helper.deleteConversation(conversation.getId());
                        showConversations();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
        // Returning true consumes the long press, so the short-click handler does not also open
        // the conversation.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        helper.close();
    }

    /**
     * Two lines a conversation: the name with the number, then the last message.
     */
    class ConversationsListAdapter extends ArrayAdapter<Conversation> {

        public ConversationsListAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Reuses a recycled row when the list offers one and inflates the two-line platform
            // layout only otherwise; the row is inflated unattached, because the list attaches it
            // itself.
            View base = convertView;
            if (base == null) {
                base = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, viewGroup, false);
            }
            Conversation conversation = getItem(position);
            ((TextView) base.findViewById(android.R.id.text1)).setText(conversation.getName() + " (" + conversation.getRecipient() + ")");
            ((TextView) base.findViewById(android.R.id.text2)).setText(conversation.getLastMessage());
            return base;
        }
    }
}
