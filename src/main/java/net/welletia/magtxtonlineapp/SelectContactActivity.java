/*
 * Lets the user pick a phone contact, or type a raw number, and opens the compose screen for it.
 * One loader, id 1, queries the contacts Data table for phone rows. It starts in onStart and
 * restarts with the typed text on every edit, so the list narrows to names that contain that text.
 * Each finished load builds a new CustomCursorAdapter. An empty result shows an empty view that
 * offers the typed text itself as the recipient.
 */
package net.welletia.magtxtonlineapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SelectContactActivity extends ActionBarActivity implements TextWatcher, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = SelectContactActivity.class.getName();
    private EditText recipient;
    private CustomCursorAdapter dataAdapter;
    private ListView searchResults;
    private ViewGroup emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);
        searchResults = (ListView) findViewById(R.id.searchResults);
        emptyView = (ViewGroup) findViewById(android.R.id.empty);
        // Used when no contact matches. The typed text becomes both the name and the number, and
        // ComposeMessageActivity then checks it as a number.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number = recipient.getText().toString();
                startActivity(ComposeMessageActivity.newIntentWithContact(SelectContactActivity.this, number, number));
            }
        });
        searchResults.setEmptyView(emptyView);
        searchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The item is the loader's cursor moved to this row. The normalized number is used
                // when present, and the raw NUMBER column when it is empty or null.
                Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                if(!TextUtils.isEmpty(number)) {
                    number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                }else{
                    number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }

                // A row with both number columns empty stops here instead of opening a screen with
                // no number.
                if(TextUtils.isEmpty(number)){
                    Toast.makeText(SelectContactActivity.this, "This contact has no valid number", Toast.LENGTH_SHORT).show();
                }else {
                    startActivity(ComposeMessageActivity.newIntentWithContact(SelectContactActivity.this, name, number));
                }
            }
        });
        recipient = (EditText) findViewById(R.id.recipient);
        recipient.addTextChangedListener(this);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, SelectContactActivity.class);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initLoader reuses loader 1 if it already exists, so returning to this screen does not
        // run a fresh query with no filter.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportLoaderManager().destroyLoader(1);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Every keystroke restarts loader 1 with the whole current text, which replaces any query
        // still running.
        Bundle queryBundle = new Bundle();
        queryBundle.putString("SearchQuery", charSequence.toString());
        getSupportLoaderManager().restartLoader(1, queryBundle, this);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        // Rows come from the Data table, so a contact with several phone numbers appears once per
        // number. The mimetype filter drops rows that are not phone numbers.
        String selection = "mimetype = ? ";
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

        // The filter matches anywhere in the display name and is passed as a bound argument. For
        // example, "an" becomes "%an%". An empty query returns all phone rows.
        if (bundle != null && !TextUtils.isEmpty(bundle.getString("SearchQuery"))) {
            selection += " and  display_name like ?";
            selectionArgs.add("%" + bundle.getString("SearchQuery") + "%");
        }
        String sortOrder;

        String[] selectionArgsArray = selectionArgs.toArray(new String[]{});
        // Both branches choose the same display-name sort.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sortOrder = ContactsContract.Contacts.DISPLAY_NAME;

        } else {
            sortOrder = ContactsContract.Contacts.DISPLAY_NAME;

        }

        return new CursorLoader(this, ContactsContract.Data.CONTENT_URI, null, selection, selectionArgsArray, sortOrder);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the adapter empty, so the list shows emptyView, and both of its
        // text lines are set to the typed text.
        if (data.getCount() == 0) {
            data = null;
            String number = recipient.getText().toString();
            ((TextView)emptyView.findViewById(android.R.id.text1)).setText(number);
            ((TextView)emptyView.findViewById(android.R.id.text2)).setText(number);
        }
        dataAdapter = new CustomCursorAdapter(this, R.layout.contacts_list_item, data);
        searchResults.setAdapter(dataAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Binds each phone row to the two text lines of the given layout: the name on the first and
     * the number on the second.
     */
    class CustomCursorAdapter extends CursorAdapter {

        int layout;
        Context context;

        public CustomCursorAdapter(Context context, int layout, Cursor c) {
            super(context, c);
            this.context = context;
            this.layout = layout;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(layout, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Uses the same normalized-then-raw choice as the item click, so the number shown is
            // the number sent.
            String name = cursor.getString(cursor.getColumnIndex("display_name"));
            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
            if(!TextUtils.isEmpty(number)) {
                number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
            }else{
                number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
            final TextView name_text = (TextView) view.findViewById(android.R.id.text1);
            if (name_text != null) {
                name_text.setText(name);
            }
            TextView numberText = (TextView) view.findViewById(android.R.id.text2);
            numberText.setText(number);
        }

        /**
         * With no filter query provider set, this matches contacts whose upper-cased display name
         * starts with the constraint. For example, "an" becomes GLOB "AN*". A null constraint
         * returns every contact, sorted by name. This queries the Contacts table, not the Data
         * table that the loader uses.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            Cursor cursor;
            if (getFilterQueryProvider() != null) {
                cursor = getFilterQueryProvider().runQuery(constraint);
            } else {
                StringBuilder buffer = null;
                String[] args = null;
                if (constraint != null) {
                    buffer = new StringBuilder();
                    buffer.append("UPPER(");
                    buffer.append(ContactsContract.Contacts.DISPLAY_NAME);
                    buffer.append(") GLOB ?");
                    args = new String[]{constraint.toString().toUpperCase() + "*"};
                }
                cursor = context.getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI, null,
                        buffer == null ? null : buffer.toString(), args,
                        ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            }
            return cursor;
        }

        @Override
        public void changeCursor(Cursor c) {
            super.changeCursor(c);
        }
    }
}
