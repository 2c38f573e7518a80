/*
 * Stores conversations and their messages in a local SQLite database through SQLiteOpenHelper.
 * onCreate builds both tables from the schema strings held on the Conversation and Message model
 * classes. Each data method maps model fields to columns, and reads rows back through those
 * classes' buildFromCursor factories. Every data method opens its own database handle and closes
 * it before returning, so no connection is kept between calls. Messages point to their
 * conversation only through a conversationId column, so deleting a conversation leaves its
 * messages in place until deleteAllMessages is also called.
 */
package net.welletia.magtxtonlineapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.welletia.magtxtonlineapp.model.Conversation;
import net.welletia.magtxtonlineapp.model.Message;

public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * Passed to SQLiteOpenHelper; raising it makes onUpgrade run on existing installs, and
	 * onUpgrade only logs.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TAG = DBHelper.class.getName();

	public DBHelper(Context context) {
		super(context, "freesmsphilippines", null, DATABASE_VERSION);
	}

	/**
	 * creates the sqlite tables
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		Log.d(TAG, "creating database");
		db.execSQL(Conversation.TABLE_CREATE);
		db.execSQL(Message.TABLE_CREATE);
	}

	/**
	 * logs database version upgrades
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "upgrading database from " + oldVersion + " to " + newVersion);

	}

	/**
	 * Add a conversation thread
	 * @param conversation
	 * @return
	 * @throws SQLException
	 */
	public boolean addConversation(Conversation conversation) throws SQLException {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Dates are stored as epoch milliseconds, and lastMessageReceived must be set first
		// because the constructor leaves it null.
		values.put(Conversation.NAME, conversation.getName());
		values.put(Conversation.DATE_CREATED, conversation.getDateCreated().getTime());
		values.put(Conversation.RECIPIENT, conversation.getRecipient());
		values.put(Conversation.LAST_MESSAGE_RECEIVED, conversation.getLastMessageReceived().getTime());
		values.put(Conversation.LAST_MESSAGE, conversation.getLastMessage());
		// The generated row id is written back into the passed object, so the caller can use it
		// right after the insert.
		long id = db.insertOrThrow(Conversation.TABLE_NAME, null, values);
		conversation.setId(id);
		db.close();
		return id != -1;
	}
	
	/**
	 * get a conversation
	 * @param id
	 * @return
	 */
	public Conversation getConversation(long id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Looks up by primary key; the COLUMNS projection matches the positions that
		// buildFromCursor reads.
		Cursor cursor = db.query(Conversation.TABLE_NAME, Conversation.COLUMNS, " _id = ?",
				new String[]{String.valueOf(id)}, null, null, null);
		if (cursor != null)
			cursor.moveToFirst();

		Conversation conversation = Conversation.buildFromCursor(cursor);
		cursor.close();
		db.close();
		return conversation;
	}
	
	/**
	 * get all conversations
	 * @return
	 */
	public List<Conversation> getAllConversations() {
		SQLiteDatabase db = this.getReadableDatabase();
		List<Conversation> conversations = new ArrayList<>();
		
		// SELECT * works with buildFromCursor because the table's column order equals COLUMNS;
		// threads with the newest activity come first.
		Cursor cursor = db.rawQuery("SELECT * from " + Conversation.TABLE_NAME + " ORDER BY " + Conversation.LAST_MESSAGE_RECEIVED + " DESC", null);
		while (cursor.moveToNext()) {
			Conversation conversation = Conversation.buildFromCursor(cursor);
			conversations.add(conversation);
		}
		cursor.close();
		db.close();
		return conversations;
	}
	
	/**
	 * deletes a conversation
	 * @param id
	 * @return
	 */
	public boolean deleteConversation(long id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes only the conversation row and leaves its messages in place; returns false when
		// no row has that id.
		int resultCount = db.delete(Conversation.TABLE_NAME, " _id = ?", new String[] { String.valueOf(id) });
		db.close();
		return resultCount > 0;
	}

	/**
	 * updates a conversation
	 * @param conversation
	 * @return
	 */
	public boolean updateConversation(Conversation conversation) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Writes only the id and the two last-message fields, so name, recipient and creation date
		// keep their inserted values. False means no row matched the id.
		values.put(Conversation.ID, conversation.getId());
		values.put(Conversation.LAST_MESSAGE_RECEIVED, conversation.getLastMessageReceived().getTime());
		values.put(Conversation.LAST_MESSAGE, conversation.getLastMessage());
		int resultCount = db.update(Conversation.TABLE_NAME, values, Conversation.ID + " = ?", 
				new String[] { String.valueOf(conversation.getId())});
		db.close();
		return resultCount > 0;
	}
	
	/**
	 * Add a message.
	 * 
	 * @param message
	 * @return
	 * @throws SQLException
	 */
	public boolean addMessage(Message message) throws SQLException {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Status is saved by enum name, such as SENDING, not by its display label, so
		// Message.buildFromCursor can restore it with valueOf.
		values.put(Message.CONVERSATION_ID, message.getConversationId());
		values.put(Message.DATE_ADDED, message.getDateAdded().getTime());
		values.put(Message.MESSAGE, message.getMessage());
		values.put(Message.RECIPIENT, message.getRecipient());
		values.put(Message.SENDER, message.getSender());
		values.put(Message.STATUS, message.getStatus().name());
		long id = db.insertOrThrow(Message.TABLE_NAME, null, values);
		message.setId(id);
		db.close();
		return id != -1;
	}
	
	/**
	 * Fetch all messages for a conversation.
	 * 
	 * @param conversation
	 * @return
	 */
	public List<Message> getAllMessages(Conversation conversation) {
		SQLiteDatabase db = this.getReadableDatabase();
		List<Message> messages = new ArrayList<>();
		// Returns one conversation's messages, oldest first by dateAdded; the table's column order
		// matches the indexes Message.buildFromCursor reads.
		Cursor cursor = db.rawQuery("SELECT * from " + Message.TABLE_NAME + " where " + 
				Message.CONVERSATION_ID + " = ?" + " ORDER BY " + Message.DATE_ADDED + " ASC", 
				new String[] { String.valueOf(conversation.getId()) });
		while (cursor.moveToNext()) {
			Message message = Message.buildFromCursor(cursor);
			messages.add(message);
		}
		cursor.close();
		db.close();
		return messages;
	}

	/**
	 * deletes all messages under this conversation
	 * @param conversation
	 * @return
	 */
	public boolean deleteAllMessages(Conversation conversation) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns false when the conversation had no messages, so false here does not signal an
		// error.
		int resultCount = db.delete(Message.TABLE_NAME, Message.CONVERSATION_ID + " = ?",
				new String[] {String.valueOf(conversation.getId()) });
		db.close();
		return resultCount > 0;
	}
	
	/**
	 * updates this message
	 * @param message
	 * @return
	 */
	public boolean updateMessage(Message message) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Only the status changes; text, parties and dates keep their inserted values.
		values.put(Message.ID, message.getId());
		values.put(Message.STATUS, message.getStatus().name());
		int resultCount = db.update(Message.TABLE_NAME, values, Message.ID + " = ?", 
				new String[] { String.valueOf(message.getId())});
		db.close();
		return resultCount > 0;
	}

    public Conversation getConversationByRecipient(String recipient) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Matches recipient text exactly. When several rows match, the first returned is used, and
        // null comes back when none exist.
        Cursor cursor = db.query(Conversation.TABLE_NAME, Conversation.COLUMNS, Conversation.RECIPIENT + " = ?",
                new String[]{recipient}, null, null, null);
        Conversation conversation = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                conversation = Conversation.buildFromCursor(cursor);
            }
            cursor.close();
        }

        db.close();
        return conversation;
    }
}
