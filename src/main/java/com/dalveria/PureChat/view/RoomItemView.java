/*
 * Room list row that shows a room's name, source, first visible operator, a running or frozen chat
 * timer and a flag image, and exposes checked and new states to its drawables. init binds
 * everything from a Room and remembers its id; changeNameTextColor and startTimer later re-read
 * the room from RoomStore by that id, so they act on current store data and need init first. The
 * operator, timer and flag views are optional in the layout and skipped when absent.
 */
package com.dalveria.PureChat.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.api.models.RoomUser;
import com.dalveria.PureChat.util.RoomStore;

public class RoomItemView extends LinearLayout implements Checkable {
	private static final int[] mCheckedStateSet = {android.R.attr.state_checked};
	private boolean mChecked = false;
	/**
	 * Custom drawable state merged in when mNew is set, alongside the checked state.
	 */
	private static final int[] mNewState = { R.attr.state_new};
	private boolean mNew = false;
    private boolean mIsVisible = true;
	private TextView mNameView, mOperatorView, mRefererView;
	private Chronometer mTimerView;
	private ImageView mFlagView;
	private String mRoomId;

	public RoomItemView(Context context) {
		super(context);
	}

	public RoomItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoomItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mNameView = findViewById(R.id.room_name);
		mRefererView = findViewById(R.id.room_site);
		mTimerView = findViewById(R.id.room_timer);
		mFlagView = findViewById(R.id.flag);

		View opView = findViewById(R.id.room_op);
		// Cast only when present; layouts without an operator column leave mOperatorView null.
		if (opView != null)
            mOperatorView = (TextView) opView;
    }

	public void init(final Room room) {
	    mRoomId = room.id;
		mNameView.setText(room.name);

		// Room type 2 is a visitor chat
		if (room.roomType == Room.ROOM_TYPE_VISITOR) {
            mRefererView.setText(room.widgetName);
        } else {
            mRefererView.setText(getContext().getString(R.string.operator_room));
        }

		if (mOperatorView != null) {
			String opName = null;
			// Shows the first operator not hidden in the room; with none, opName stays null and
			// the view shows empty text.
			for (RoomUser roomUser: room.getRoomUsers()) {
				if (!roomUser.isInvisibleInRoom && roomUser.isOperator()) {
					opName = roomUser.user.name;
					break;
				}
			}

			mOperatorView.setText(opName);
		}

        changeNameTextColor(mIsVisible);

		if (mTimerView != null) {
			long elapsed = room.getElapsedTime();

			int textColor;
			if (room.isInQueue()) {
				// Elapsed time is in seconds, as the multiplication by 1000 below shows; queued
				// rooms waiting over 25 seconds get the alarm color.
				if (elapsed > 25) {
					textColor = R.color.timer_txt_alarm;
				} else {
					textColor = R.color.timer_txt_queue;					
				}
			} else {
				textColor = R.color.timer_txt;
			}
			mTimerView.setTextColor(getResources().getColor(textColor));
		
			
			if (!room.isClosed()) {
				mTimerView.setBase(room.getBaseElapsedTime());
				mTimerView.start();
			} else {
				// Closed rooms get a base that makes the stopped chronometer show the final
				// duration: 90 seconds elapsed displays 01:30.
				mTimerView.setBase(SystemClock.elapsedRealtime() - room.getElapsedTime() * 1000L);
			}

            // Posts a second check against the stored room, which stops the timer if the room has
            // since closed.
            startTimer();

		}
		
		if (mFlagView != null) {
			String name = room.getFlagName();
			int resId;
	        try {    
		        String pkgName = getContext().getPackageName();
		        // getIdentifier returns 0 when no drawable has that name.
		        resId = getContext().getResources().getIdentifier(name, "drawable", pkgName);
	        } catch (Exception e) {
	            e.printStackTrace();
		        resId = -1;
	        }	
	        mFlagView.setImageResource(resId);

		}
	}

    public void changeNameTextColor(boolean isVisible) {
        boolean isNew = false;
        Room room = RoomStore.get(mRoomId);

        // If the room is no longer in the store, the name keeps its current color.
        if (room != null) {
            // New messages in an active room (status 0) or a pending room (status 1)
            if ((room.newMessages() && room.getRoomStatus() == Room.ROOM_STATUS_ACTIVE) ||
                    room.getRoomStatus() == Room.ROOM_STATUS_QUEUE) {
                isNew = true;
            }

            int textColor;
            if (isNew) {
                textColor = R.color.room_txt_new;
            } else {
                textColor = R.color.room_txt;
            }
            int color = getResources().getColor(textColor);
            mNameView.setTextColor(color);
        }
    }

    public void startTimer() {
        // Runs from the view's message queue, so the room state is read when the post runs, not
        // when it is queued.
        post(() -> {
            if (mTimerView != null) {
                Room room = RoomStore.get(mRoomId);
                if (room != null && !room.isClosed()) {
                    mTimerView.start();
                } else {
                    mTimerView.stop();
                }
            }
        });
    }

    public void stopTimer() {
        post(() -> {
            if (mTimerView != null) {
                mTimerView.stop();
            }
        });
    }

	@Override
    protected int[] onCreateDrawableState(
    		int extraSpace) {
    	// Reserves two extra slots for the checked and new states merged below.
    	int stateCount = extraSpace + 2;
    	final int[] drawableState = super.onCreateDrawableState(stateCount);;
    	if (mChecked)
    		mergeDrawableStates(drawableState, mCheckedStateSet);
    	if (mNew)
    		mergeDrawableStates(drawableState, mNewState);
    	return drawableState;
    }
    
    @Override
    public void setChecked(boolean checked) {
    	mChecked = checked;
    }

    public void setNew(boolean isNew) {
        mNew = isNew;
    }

    public void setIsVisible(boolean isVisible) {
        mIsVisible = isVisible;
    }
    
    public boolean isNew() {
    	return mNew;
    }
    
    @Override
    public boolean isChecked() {
    	return mChecked;
    }
    
    @Override
    public void toggle() {
    	setChecked(!mChecked);
    }

	public String getRoomId() {
		return mRoomId;
	}
}
