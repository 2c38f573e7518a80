/*
 * Tests the contact picker against a contacts provider registered under the contacts authority and
 * filled with four data rows: a phone row without a number, one with only a raw number, one with
 * raw and normalized numbers, and an email row for the third name. setUp waits until the list
 * shows three names in sorted order, so the email row adds no entry. The tests type into the
 * recipient box, tap rows or the empty view, and check the intent that opens the chat with its
 * name and number extras.
 */
package net.welletia.magtxtonlineapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import contacts.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class SelectContactTest {

    private SelectContactActivity picker;
    private ListView results;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registered before the activity is built, so its first query finds the provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        addContact("Cara Diaz", Phone.CONTENT_ITEM_TYPE, null, null);
        addContact("Ben Cruz", Phone.CONTENT_ITEM_TYPE, "0918 765 4321", null);
        addContact("Ann Lee", Phone.CONTENT_ITEM_TYPE, "0912 345 6789", "+639123456789");
        // An email row for a name that already has a phone row; the three-row list in setUp shows
        // it is left out.
        addContact("Ann Lee", Email.CONTENT_ITEM_TYPE, "ann@example.com", null);
        picker = Robolectric.buildActivity(SelectContactActivity.class).setup().get();
        results = (ListView) picker.findViewById(R.id.searchResults);
        // Rows load in the background, so this polls until the three names appear in this order.
        showsRows("Ann Lee", "Ben Cruz", "Cara Diaz");
    }

    @Test
    public void searchNarrowsByNameAndATapOpensTheChat() throws Exception {
        EditText recipient = (EditText) picker.findViewById(R.id.recipient);
        // "a" keeps Ann Lee and Cara Diaz and drops Ben Cruz; appending "n" keeps only Ann Lee;
        // clearing restores all three.
        recipient.setText("a");
        showsRows("Ann Lee", "Cara Diaz");
        recipient.append("n");
        showsRows("Ann Lee");
        // Where both exist, the normalized number is shown rather than the raw one.
        assertEquals("+639123456789", row(0, android.R.id.text2));
        recipient.setText("");
        showsRows("Ann Lee", "Ben Cruz", "Cara Diaz");

        results.performItemClick(null, 0, 0);
        assertChatOpened("Ann Lee", "+639123456789");
    }

    @Test
    public void theRawNumberStandsInForAMissingNormalizedOneAndNoNumberIsRefused() throws Exception {
        // With no normalized number the raw one, spaces included, is shown and passed on
        // unchanged.
        assertEquals("0918 765 4321", row(1, android.R.id.text2));
        results.performItemClick(null, 1, 0);
        assertChatOpened("Ben Cruz", "0918 765 4321");

        // The row without any number toasts and starts nothing.
        results.performItemClick(null, 2, 0);
        assertEquals("This contact has no valid number", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    @Test
    public void theEmptyViewOffersTheTypedNumber() throws Exception {
        ((EditText) picker.findViewById(R.id.recipient)).setText("09170000002");
        showsRows();
        View empty = picker.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("09170000002", ((TextView) empty.findViewById(android.R.id.text1)).getText().toString());
        empty.performClick();
        assertChatOpened("09170000002", "09170000002");
    }

    private void showsRows(final String... names) throws Exception {
        // Returns false until the adapter is set and holds exactly the expected names in order;
        // Wait.until keeps idling the looper meanwhile.
        Wait.until(() -> {
            ListAdapter adapter = results.getAdapter();
            if (adapter == null || adapter.getCount() != names.length) {
                return false;
            }
            for (int i = 0; i < names.length; i++) {
                if (!names[i].equals(row(i, android.R.id.text1))) {
                    return false;
                }
            }
            return true;
        });
    }

    private String row(int position, int id) {
        // Builds the row view fresh from the adapter, so no layout pass is needed to read it.
        return ((TextView) results.getAdapter().getView(position, null, results).findViewById(id)).getText().toString();
    }

    private void assertChatOpened(String name, String number) {
        // Takes the most recently started intent off the queue, so each call checks one new start.
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(name, chat.getStringExtra("name"));
        assertEquals(number, chat.getStringExtra("number"));
    }

    /**
     * Phone.NUMBER and NORMALIZED_NUMBER name the data1 and data4 columns of the provider's table;
     * passing null leaves the row without that number.
     */
    private static void addContact(String name, String mimetype, String number, String normalized) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.DISPLAY_NAME, name);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        values.put(Phone.NUMBER, number);
        values.put(Phone.NORMALIZED_NUMBER, normalized);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
