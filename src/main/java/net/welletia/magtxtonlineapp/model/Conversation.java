/*
 * Holds one conversation thread: its recipient, display name, latest message text and time, and
 * creation time. Its static column names and CREATE statement define the conversation table that
 * DBHelper uses, and buildFromCursor reads a row back by column position. It also implements
 * Parcelable so a thread can be passed between Android components. The message list is neither
 * stored in the table nor written to the parcel.
 */
package net.welletia.magtxtonlineapp.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

public class Conversation implements Parcelable {

	public static final String NAME = "name";
	public static final String RECIPIENT = "recipient";
	public static final String LAST_MESSAGE_RECEIVED = "lastMessageReceived";
	public static final String DATE_CREATED = "dateCreated";
	public static final String ID = "_id";
	public static final String LAST_MESSAGE = "lastMessage";
	public static final String TABLE_NAME = "conversation";
	public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + ID + 
			" INTEGER PRIMARY KEY AUTOINCREMENT, " + NAME + " TEXT, " + RECIPIENT + " TEXT, " + LAST_MESSAGE_RECEIVED + " INTEGER, " +
			LAST_MESSAGE + " TEXT, " + DATE_CREATED + " INTEGER" + ");";
	/**
	 * DBHelper queries use this projection order, and the *_IDX constants below must match these
	 * positions and the CREATE column order.
	 */
	public static final String[] COLUMNS = new String[] {ID, NAME, RECIPIENT, LAST_MESSAGE_RECEIVED, LAST_MESSAGE, DATE_CREATED};
	
	private static final int DATE_CREATED_IDX = 5;
	private static final int ID_IDX = 0;
	private static final int NAME_IDX = 1;
	private static final int RECIPIENT_IDX = 2;
	private static final int LAST_MESSAGE_RECEIVED_IDX = 3;
	private static final int LAST_MESSAGE_IDX = 4;
	
	private long id;
	private String name;
	private String recipient;
	private String lastMessage;
	private Date lastMessageReceived;
	private Date dateCreated;
	private List<Message> messages;

	/**
	 * Only the creation time gets a default, the current moment; lastMessageReceived stays null
	 * until it is set.
	 */
	public Conversation() {
		this.dateCreated = new Date();
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public Date getLastMessageReceived() {
		return lastMessageReceived;
	}

	public void setLastMessageReceived(Date lastMessageReceived) {
		this.lastMessageReceived = lastMessageReceived;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * builds a conversation object from a queried cursor
	 * @param cursor
	 * @return
	 */
	public static Conversation buildFromCursor(Cursor cursor) {
		// Reads by fixed index, so the cursor must sit on a row and project columns in COLUMNS
		// order. For example, index 3 holds lastMessageReceived in epoch milliseconds, which is
		// turned back into a Date.
		Conversation conversation = new Conversation();
		conversation.setDateCreated(new Date(cursor.getLong(DATE_CREATED_IDX)));
		conversation.setId(cursor.getLong(ID_IDX));
		conversation.setLastMessageReceived(new Date(cursor.getLong(LAST_MESSAGE_RECEIVED_IDX)));
		conversation.setName(cursor.getString(NAME_IDX));
		conversation.setRecipient(cursor.getString(RECIPIENT_IDX));
		conversation.setLastMessage(cursor.getString(LAST_MESSAGE_IDX));
		return conversation;
	}

	public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable.Creator<Conversation>() {
		public Conversation createFromParcel(Parcel in) {
			return new Conversation(in);
		}

		public Conversation[] newArray(int size) {
			return new Conversation[size];
		}
	};

	private Conversation(Parcel in) {
		// Reads fields in the same order that writeToParcel writes them: id, name, recipient,
		// lastMessageReceived, lastMessage, dateCreated.
		id = in.readLong();
		name = in.readString();
		recipient = in.readString();
		lastMessageReceived = new Date(in.readLong());
		lastMessage = in.readString();
		dateCreated = new Date(in.readLong());
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are needed.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(id);
		parcel.writeString(name);
		parcel.writeString(recipient);
		// Both dates are written as epoch milliseconds, so each must be non-null when the object
		// is parcelled.
		parcel.writeLong(lastMessageReceived.getTime());
		parcel.writeString(lastMessage);
		parcel.writeLong(dateCreated.getTime());
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}
}
