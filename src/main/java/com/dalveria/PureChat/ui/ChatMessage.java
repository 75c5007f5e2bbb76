/*
 * Holds one chat line: its text and whether this client sent it. The three constructors differ
 * only in which optional fields (message type, status, avatar URL) they pass to
 * MessageDisplayItem. getFormattedMessage builds "Name: text" with the name part in bold.
 */
package com.dalveria.PureChat.ui;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

public class ChatMessage extends MessageDisplayItem {
	public static final int TYPE_SEND = 1;
	public static final int TYPE_RECV = 2;
	
	public int type;
	public String message;
	
	public ChatMessage(final String message, String roomId, String userId,
			String messageId, String userDisplayName, long time, boolean isClient) {
		super(roomId, userId, messageId, userDisplayName, time);

		// isClient true gives TYPE_SEND, which ChatAdapter draws with the operator layout.
		type = isClient ? TYPE_SEND : TYPE_RECV;
		this.message = message;
	}
	
	public ChatMessage(String message, String roomId, String userId, String messageId,
			String userDisplayName, int messageType, String avatarUrl, long time,
			boolean isClient) {
		super(roomId, userId, messageId, userDisplayName, messageType, avatarUrl, time);

		type = isClient ? TYPE_SEND : TYPE_RECV;
		this.message = message;
	}

	public ChatMessage(String message, String roomId, String userId, String messageId,
			String userDisplayName, int messageType, int messageStatus, String avatarUrl,
			long time, boolean isClient) {
		super(roomId, userId, messageId, userDisplayName, messageType, messageStatus, avatarUrl, time);

		type = isClient ? TYPE_SEND : TYPE_RECV;
		this.message = message;
	}
	
	@Override
	public CharSequence getFormattedMessage() {
		StringBuilder sb = new StringBuilder(
				getUserDisplayName()).append(':').append(' ');
		// start covers the name plus ": ". For the name "Sam", start is 5, so "Sam: " (characters
		// 0 to 4) is bold and the message is not.
		int start = sb.length();
		sb.append(message);
		
		SpannableString str = new SpannableString(sb.toString());
		str.setSpan(new StyleSpan(Typeface.BOLD), 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return str;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
