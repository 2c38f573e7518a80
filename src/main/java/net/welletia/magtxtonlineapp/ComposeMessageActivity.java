/*
 * Shows one text-message conversation and sends new text through an HTTP API. onCreate finds the
 * contact from either name/number extras or a passed Conversation, loads its stored messages into
 * the list and turns the number into sanitizedNumber. Each send first stores or updates the
 * conversation and the message through DBHelper. SendMessageTask then posts the text in the
 * background and writes the resulting status back to the database and the list. Each finished send
 * also moves a preference counter that at some point shows a rating prompt.
 */
package net.welletia.magtxtonlineapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.turbomanage.httpclient.HttpResponse;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.welletia.magtxtonlineapp.api.APIHelper;
import net.welletia.magtxtonlineapp.db.DBHelper;
import net.welletia.magtxtonlineapp.model.Conversation;
import net.welletia.magtxtonlineapp.model.Message;

/**
 * The activity is its own listener three ways: text changes drive the character counter, clicks
 * handle the send button, and list item clicks resend messages.
 */
public class ComposeMessageActivity extends ActionBarActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String TAG = ComposeMessageActivity.class.getName();
    /**
     * number is the recipient as given, and it is stored with messages. sanitizedNumber is the
     * digits-only local form passed to SendMessageTask.
     */
    private String name, number, sanitizedNumber;
    private ListView list;
    private DBHelper helper;
    private ImageButton sendButton;
    private TextView message, charactersLeft;
    private MessagesListAdapter messagesListAdapter;
    private Conversation conversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_message);
        helper = new DBHelper(this);
        sendButton = (ImageButton) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(this);
        charactersLeft = (TextView) findViewById(R.id.charactersLeft);
        message = (TextView) findViewById(R.id.message);
        message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        message.addTextChangedListener(this);
        list = (ListView) findViewById(R.id.list);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        list.setDivider(null);
        list.setOnItemClickListener(this);
        // The adapter keeps this list object, so the addAll below and later sends change what it
        // shows in place.
        messagesListAdapter = new MessagesListAdapter(this, new ArrayList<Message>());
        list.setAdapter(messagesListAdapter);

        // The name/number extras take precedence over a conversation extra. A contact with no
        // stored conversation leaves conversation null until the first send creates one.
        if (getIntent().hasExtra("name") && getIntent().hasExtra("number")) {
            name = getIntent().getStringExtra("name");
            number = getIntent().getStringExtra("number");
            conversation = helper.getConversationByRecipient(number);
        } else if (getIntent().hasExtra("conversation")) {
            conversation = getIntent().getParcelableExtra("conversation");
            name = conversation.getName();
            number = conversation.getRecipient();
        }

        if (conversation != null) {
            List<Message> messages = helper.getAllMessages(conversation);
            if (messages != null) {
                messagesListAdapter.messages.addAll(messages);
            }
        }

        // If neither set of extras was given, this is skipped and sanitizedNumber stays null.
        if (name != null && number != null) {
            validateNumber();
        }

        setTitle(name + " (" + number + ")");
    }

    /**
     * Strips every non-digit and accepts only 11-digit numbers that start with 0, or 12-digit
     * numbers that start with 63. Anything else shows a toast and finishes the screen. For
     * example, "+63 917-123-4567" becomes "639171234567", which has 12 digits and starts with 63,
     * so it is rewritten to "09171234567". finish() only marks the screen to close, so the method
     * still runs on to the log line.
     */
    private void validateNumber() {
        sanitizedNumber = number.replaceAll("[^0-9]+", "");
        if (sanitizedNumber.length() > 12) {
            Toast.makeText(this, "Only Philippine cellphone number is supported at the moment.", Toast.LENGTH_LONG).show();
            finish();

        } else if (sanitizedNumber.length() == 12) {
            if (!sanitizedNumber.startsWith("63")) {
                Toast.makeText(this, "Only Philippine cellphone number is supported at the moment.", Toast.LENGTH_LONG).show();
                finish();
            } else {
                // replace the leading country code with the local trunk prefix
                sanitizedNumber = "0" + sanitizedNumber.substring(2);
            }
        } else if (sanitizedNumber.length() == 11) {
            if (!sanitizedNumber.startsWith("0")) {
                Toast.makeText(this, "Only Philippine cellphone number is supported at the moment.", Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (sanitizedNumber.length() < 11) {
            Toast.makeText(this, "Only Philippine cellphone number is supported at the moment.", Toast.LENGTH_LONG).show();
            finish();
        }
        Log.d(TAG, "sanitized number: " + sanitizedNumber);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sendButton) {
            // Emptiness is checked after trimming, so whitespace-only input is neither stored nor
            // sent.
            String actualMessage = message.getText().toString().trim();
            if (!TextUtils.isEmpty(actualMessage)) {
                // The first send to a new contact creates the conversation with this text as its
                // last message. Later sends only refresh its last message and time.
                if (conversation == null) {
                    Log.d(TAG, "new conversation");
                    conversation = new Conversation();
                    conversation.setRecipient(number);
                    conversation.setName(name);
                    conversation.setLastMessageReceived(new Date());
                    conversation.setLastMessage(actualMessage);
                    try {
                        helper.addConversation(conversation);
                    } catch (SQLException e) {
                        Log.d(TAG, e.getMessage(), e);
                    }
                } else {
                    Log.d(TAG, "existing conversation");
                    conversation.setLastMessage(actualMessage);
                    conversation.setLastMessageReceived(new Date());
                    helper.updateConversation(conversation);
                }
                Message messageObj = new Message();
                messageObj.setMessage(actualMessage);
                messageObj.setSender("unknown");
                messageObj.setRecipient(number);
                messageObj.setRecipientName(name);
                // Read after the insert or update above, so a conversation created just now has
                // already been handed to the database before its id is taken.
                messageObj.setConversationId(conversation.getId());

                try {
                    // The new message appears and the input clears only when the store returns
                    // true. A SQLException or a false result leaves the typed text in place.
                    if (helper.addMessage(messageObj)) {
                        messagesListAdapter.messages.add(messageObj);
                        messagesListAdapter.notifyDataSetChanged();
                        message.clearComposingText();
                        message.setText("");
                    }
                } catch (SQLException e) {
                    Log.d(TAG, e.getMessage(), e);
                }


                // The send starts whether or not storing succeeded, using the trimmed text and the
                // normalized number.
                new SendMessageTask(messageObj).execute(sanitizedNumber, actualMessage);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // A FAILED or PENDING message is resent on tap. One that is SENDING is still in flight
        // and is left alone.
        Message message = (Message) adapterView.getItemAtPosition(position);
        if (message.getStatus() != Message.Status.SUCCESSFUL && message.getStatus() != Message.Status.SENDING) {
            new SendMessageTask(message).execute(sanitizedNumber, message.getMessage());
        }
    }

    /**
     * View holder kept in each row's tag. Each TextView is looked up once, on first use, and
     * reused when the row view is recycled.
     */
    class MessageHandler {
        private View base;
        private TextView message, date, status;

        public MessageHandler(View base) {
            this.base = base;
        }

        public TextView getMessage() {
            if (message == null) {
                message = (TextView) base.findViewById(R.id.message);
            }
            return message;
        }

        public TextView getDate() {
            if (date == null) {
                date = (TextView) base.findViewById(R.id.date);
            }
            return date;
        }

        public TextView getStatus() {
            if (status == null) {
                status = (TextView) base.findViewById(R.id.status);
            }
            return status;
        }
    }

    /**
     * Rows are addressed only by position in the activity's message list.
     */
    class MessagesListAdapter extends BaseAdapter {
        private Context context;
        private List<Message> messages = new ArrayList<>();
        private SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");

        public MessagesListAdapter(Context context, List<Message> messages) {
            this.context = context;
            this.messages = messages;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int i) {
            return messages.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // A recycled convertView already carries a MessageHandler in its tag; only newly
            // inflated rows get one.
            View base = convertView;
            if (base == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                base = inflater.inflate(R.layout.message_item, null);
                MessageHandler handler = new MessageHandler(base);
                base.setTag(handler);
            }

            MessageHandler handler = (MessageHandler) base.getTag();
            Message message = (Message) getItem(position);
            handler.getDate().setText(sdf.format(message.getDateAdded()));
            handler.getMessage().setText(message.getMessage());

            // PENDING and SENDING show the same label. Only FAILED rows tell the user that a tap
            // resends.
            switch (message.getStatus()) {
                case FAILED:
                    handler.getStatus().setTextColor(Color.RED);
                    handler.getStatus().setText("Failed to send. Tap to retry.");
                    break;
                case SENDING:
                case PENDING:
                    handler.getStatus().setTextColor(Color.BLACK);
                    handler.getStatus().setText(Message.Status.SENDING.toString());
                    break;
                case SUCCESSFUL:
                    handler.getStatus().setTextColor(getResources().getColor(R.color.actionbarbg));
                    handler.getStatus().setText("Sent");
                    break;
            }
            return base;
        }
    }

    /**
     * Sends one Message. The params are the normalized number and then the text. To resend a
     * message, start a new task for the same Message.
     */
    class SendMessageTask extends AsyncTask<String, Void, Boolean> {

        private Message message;

        public SendMessageTask(Message message) {
            this.message = message;
        }

        /**
         * Runs on the UI thread before the background work, so the row shows SENDING at once and
         * onItemClick ignores taps on it while it is in flight.
         */
        protected void onPreExecute() {
            message.setStatus(Message.Status.SENDING);
            messagesListAdapter.notifyDataSetChanged();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String number = params[0], text = params[1];
            try {
                Log.d(TAG, "Sending message to " + number + " / message: " + text);
                // Splits the local number after four digits. For example, "09171234567" gives
                // prefix "0917" and suffix "1234567".
                String prefix = number.substring(0, 4);
                String suffix = number.substring(4, number.length());
                Log.d(TAG, "prefix: " + prefix);
                Log.d(TAG, "suffix: " + suffix);

                HttpResponse httpResponse = APIHelper.sendMessage(ComposeMessageActivity.this, prefix, suffix, text);
                // Only HTTP status 200 counts as sent. Any other status, or a RuntimeException
                // from the call, gives false.
                if (httpResponse.getStatus() == 200) {
                    return true;
                }
            } catch (RuntimeException rte) {
                Log.e(TAG, rte.getMessage(), rte);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Every finished attempt counts toward the rating prompt, whether it succeeded or
            // failed.
            checkUsage();
            message.setStatus(success ? Message.Status.SUCCESSFUL : Message.Status.FAILED);
            // Saves the final status so it still shows when the conversation is opened again.
            helper.updateMessage(message);
            messagesListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the two extras read by the first branch in onCreate. newIntentWithConversation sets the
     * one read by the second branch.
     */
    public static Intent newIntentWithContact(Context context, String name, String number) {
        Intent intent = new Intent(context, ComposeMessageActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("number", number);
        return intent;
    }

    public static Intent newIntentWithConversation(Context context, Conversation conversation) {
        Intent intent = new Intent(context, ComposeMessageActivity.class);
        intent.putExtra("conversation", conversation);
        return intent;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        if (charSequence != null) {
            // Counts raw characters, whitespace included. For example, 15 typed characters show
            // "185 chars left".
            charactersLeft.setText((200 - charSequence.length()) + " chars left");
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        helper.close();
    }

    /**
     * Until hide_rate_dialog exists, each call either raises messageCount by one or, once the
     * count is at MAX_MESSAGE_TO_SHOW_RATING or above, shows the dialog and leaves the count
     * unchanged. The count starts at 10 when absent, so calls 1 to 90 store 11 to 100 and call 91
     * shows the dialog. From then on it shows after every send until a button changes the
     * preferences.
     */
    private void checkUsage() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains("hide_rate_dialog")) {
            int messageCount = preferences.getInt("messageCount", 10);
            if (messageCount >= AppConstants.MAX_MESSAGE_TO_SHOW_RATING) {
                // A screen that is closing can show no dialog; it comes back after the next send.
                if (isFinishing()) {
                    return;
                }
                ClickListener clickListener = new ClickListener();
                new AlertDialog.Builder(this)
                        .setTitle("Rate")
                        .setMessage("Do you like this App? Leave a rating!")
                        .setPositiveButton("Yes", clickListener)
                        .setNegativeButton("Never", clickListener)
                        .setNeutralButton("Later", clickListener)
                        .create()
                        .show();
            } else {
                editor.putInt("messageCount", messageCount + 1);
                editor.commit();
            }
        }
    }

    /**
     * Yes and Never both set hide_rate_dialog, which stops checkUsage for good. Later sets
     * messageCount to half the threshold, 50, so the dialog comes back on the 51st call after
     * that. Closing the dialog without pressing a button calls none of these, so it shows again
     * after the next send.
     */
    class ClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int action) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeMessageActivity.this);
            final SharedPreferences.Editor editor = preferences.edit();
            if (action == DialogInterface.BUTTON_POSITIVE) {
                editor.putBoolean("hide_rate_dialog", true);
                openAppInPlayStore();
            } else if (action == DialogInterface.BUTTON_NEGATIVE) {
                editor.putBoolean("hide_rate_dialog", true);
            } else if (action == DialogInterface.BUTTON_NEUTRAL) {
                editor.putInt("messageCount", AppConstants.MAX_MESSAGE_TO_SHOW_RATING / 2);
            }
            editor.commit();
        }
    }

    private void openAppInPlayStore() {
        final String appPackageName = this.getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
