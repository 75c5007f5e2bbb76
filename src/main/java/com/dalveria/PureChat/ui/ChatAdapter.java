/*
 * Renders a chat transcript that mixes roster join and leave notices with chat messages, using
 * four view types so ListView recycles only matching views. getItemViewType maps each item to a
 * type, and getView either reuses or inflates a MessageItemView for chat lines or a TextView for
 * roster notices. notifyDataSetChanged also informs one optional listener.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.util.ArrayAdapterCompat;
import com.dalveria.PureChat.view.MessageItemView;

public class ChatAdapter extends ArrayAdapterCompat<MessageDisplayItem> {
	private static final String TAG = "ChatAdapter";
	
	/**
	 * ListView requires types in the range 0 to VIEW_TYPE_COUNT - 1, so new types must stay in
	 * that range and raise the count.
	 */
	private static final int TYPE_STATUS_JOIN = 0;
	private static final int TYPE_STATUS_LEAVE = 1;
	private static final int TYPE_OPERATOR = 2;
	private static final int TYPE_CUSTOMER = 3;
	private static final int VIEW_TYPE_COUNT = 4;
	
	private LayoutInflater mInflater;
	private OnDataSetChangedListener mOnDataSetChangedListener;
	
	public interface OnDataSetChangedListener {
		public void onDataSetChanged(ChatAdapter adapter);
	}
	
	public ChatAdapter(Context context) {
		super(context, R.layout.roster_update_item);
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		View view;
		MessageDisplayItem item = getItem(position);
		
		switch(type) {
		case TYPE_CUSTOMER:
		case TYPE_OPERATOR:
			MessageItemView itemView;
			// The instanceof check stops a recycled view of the other kind from being cast.
			if (convertView == null || !(convertView instanceof MessageItemView)) {
				itemView = (MessageItemView) mInflater.inflate(R.layout.chat_msg_item, null);
			} else {
				itemView = (MessageItemView) convertView;
			}
			itemView.init((ChatMessage) item);
			view = itemView;
			
			break;
			
		default:
			TextView tv;
			if (convertView == null || !(convertView instanceof TextView)) {
				tv = (TextView) mInflater.inflate(R.layout.roster_update_item, null);
			} else {
				tv = (TextView) convertView;
			}
			
			tv.setText(item.getFormattedMessage());
			// Join notices are centred; leave notices are left-aligned.
			int gravity = (type == TYPE_STATUS_JOIN) ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT;
			tv.setGravity(gravity);
			view = tv;
		}
		
		return view;
	}
	
	@Override
	public int getItemViewType(int position) {
		MessageDisplayItem item = getItem(position);
		
		// Items must be either RosterUpdateMessage or ChatMessage; any other subclass makes the
		// cast below throw ClassCastException.
		if (item instanceof RosterUpdateMessage) {
			RosterUpdateMessage msg = (RosterUpdateMessage) item;
			return (msg.type == RosterUpdateMessage.PC_ROSTER_UPDATE_JOIN) ? TYPE_STATUS_JOIN : TYPE_STATUS_LEAVE;
		} else {
			ChatMessage msg = (ChatMessage) item;
			// Messages sent by this client (TYPE_SEND) use the operator type; all others use the
			// customer type.
			return (msg.type == ChatMessage.TYPE_SEND) ? TYPE_OPERATOR : TYPE_CUSTOMER;
		}
	}
	
	public void setOnDataSetChangedListener(OnDataSetChangedListener listener) {
		mOnDataSetChangedListener = listener;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The listener runs after the superclass has notified the list's observers.
		super.notifyDataSetChanged();
		
		if (mOnDataSetChangedListener != null) {
			mOnDataSetChangedListener.onDataSetChanged(this);
		}
	}
}
