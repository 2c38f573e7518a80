/*
 * Represents one text message inside a conversation, along with its delivery status. Its constants
 * define the messages table, whose rows link to a conversation through conversationId, and
 * buildFromCursor rebuilds an object from a row by column position. The nested Status enum keeps a
 * display label apart from the constant name used for storage.
 */
package net.welletia.magtxtonlineapp.model;

import android.database.Cursor;

import java.util.Date;

public class Message {
		
	public static final String TABLE_NAME = "messages";
	public static final String ID = "_id";
	public static final String CONVERSATION_ID = "conversationId";
	public static final String MESSAGE = "message";
	public static final String RECIPIENT = "recipient";
	public static final String RECIPIENT_NAME = "recipient_name";
	public static final String SENDER = "sender";
	public static final String STATUS = "status";
	public static final String DATE_ADDED = "dateAdded";
	public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + ID + 
			" INTEGER PRIMARY KEY AUTOINCREMENT, " + CONVERSATION_ID + " INTEGER, " + 
			MESSAGE + " TEXT, " + RECIPIENT + " TEXT, " + RECIPIENT_NAME + " TEXT, " +
			SENDER + " TEXT, " + STATUS + " TEXT, " + DATE_ADDED + " INTEGER" + ");";
	
	/**
	 * Same order as the CREATE statement, so the *_IDX constants below fit both this projection
	 * and SELECT * queries.
	 */
	public static final String[] COLUMNS = new String[] {ID, CONVERSATION_ID, MESSAGE, 
		RECIPIENT, RECIPIENT_NAME, SENDER, STATUS, DATE_ADDED};
	
	private static final int  ID_IDX = 0;
	private static final int  CONVERSATION_ID_IDX = 1;
	private static final int  MESSAGE_IDX = 2;
	private static final int  RECIPIENT_IDX = 3;
	private static final int  RECIPIENT_NAME_IDX = 4;
	private static final int  SENDER_IDX = 5;
	private static final int  STATUS_IDX = 6;
	private static final int  DATE_ADDED_IDX = 7;
	
	/**
	 * Values are stored by constant name and shown through toString. Renaming a constant makes
	 * valueOf throw on rows already saved, while changing a label does not. For example, SENDING
	 * is saved as SENDING and displayed as Sending....
	 */
	public enum Status {
		PENDING("Pending"),
		FAILED("Failed"),
		SUCCESSFUL("Successful"),
		SENDING("Sending...");
		
		private String label;
		
		private Status(String label) {
			this.label = label;			
		}
		
		public String toString() {
			return label;
		}
	}
	
	private long id;
	private long conversationId;
	private String message;
	private String recipient;
	private String recipientName;
	private String sender;
	private Date dateAdded;
	private Status status;

	public Message() {
		// A new message starts as PENDING, stamped with the current time.
		this.status = Status.PENDING;
		this.dateAdded = new Date();
	}
	
	public Date getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(Date dateAdded) {
		this.dateAdded = dateAdded;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getConversationId() {
		return conversationId;
	}

	public void setConversationId(long conversationId) {
		this.conversationId = conversationId;
	}

	public String getRecipientName() {
		return recipientName;
	}

	public void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}

	public static Message buildFromCursor(Cursor cursor) {
		// Positional reads need the cursor on a row with columns in COLUMNS order, and dateAdded
		// is rebuilt from epoch milliseconds.
		Message message = new Message();
		message.setRecipient(cursor.getString(RECIPIENT_IDX));
		message.setId(cursor.getLong(ID_IDX));
		message.setConversationId(cursor.getLong(CONVERSATION_ID_IDX));
		message.setDateAdded(new Date(cursor.getLong(DATE_ADDED_IDX)));
		message.setMessage(cursor.getString(MESSAGE_IDX));
		message.setSender(cursor.getString(SENDER_IDX));
		// valueOf throws IllegalArgumentException for a stored string that is not a constant name,
		// and NullPointerException for null.
		message.setStatus(Status.valueOf(cursor.getString(STATUS_IDX)));
		message.setRecipientName(cursor.getString(RECIPIENT_NAME_IDX));
		return message;
	}
}
