/*
 * Builds an AlertDialog around the custom layout dialog_alert. The setters only store the title,
 * the message and each button's text and listener, and create() writes them into the inflated
 * views. Each button listener is wrapped in a Message for ButtonHandler, with what set to the
 * button constant and obj set to the listener. A click sends a copy of that message and then posts
 * a dismiss, so the listener runs before the dialog closes. The dialog exists from the constructor
 * on, so all setters must be called before create(), which returns that same instance.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalveria.PureChat.R;

import java.lang.ref.WeakReference;

public class PcAlertDialogBuilder {
    private CharSequence mTitle;
    private CharSequence mMessage;
    private final Context mContext;
    /**
     * Built once in the constructor; each call to create() configures and returns this same
     * object.
     */
    private final AlertDialog mDialog;
    private final View mContentView;
    private final View mTitleView;
    private boolean mCancelable = true;
    private boolean mCanceledOnTouchOutside = true;

    private Handler mHandler;
    private Button mButtonPositive;
    private CharSequence mButtonPositiveText;
    private Message mButtonPositiveMessage;
    private Button mButtonNegative;
    private CharSequence mButtonNegativeText;
    private Message mButtonNegativeMessage;
    private Button mButtonNeutral;
    private CharSequence mButtonNeutralText;
    private Message mButtonNeutralMessage;

    public PcAlertDialogBuilder(Activity activity) {
        mContext = activity;
        mContentView = activity.getLayoutInflater().inflate(R.layout.dialog_alert, null);
        mTitleView = mContentView.findViewById(R.id.topPanel);
        mDialog = new AlertDialog.Builder(activity)
                .setView(mContentView)
                .create();
        // A Handler created with no Looper argument binds to the current thread's Looper, so the
        // builder must be constructed on a thread that has one, normally the UI thread.
        mHandler = new ButtonHandler(mDialog);
    }

    public AlertDialog create() {
        // A null title hides the whole title panel; an empty title still shows it.
        if (mTitle != null) {
            ((TextView) mTitleView.findViewById(R.id.alertTitle)).setText(mTitle);
        } else {
            mTitleView.setVisibility(View.GONE);
        }

        ((TextView) mContentView.findViewById(R.id.message)).setText(mMessage);

        mDialog.setCancelable(mCancelable);
        mDialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
        setupButtons();
        return mDialog;
    }

    /**
     * A button whose text is null or empty (TextUtils.isEmpty) is hidden. The click handler is
     * attached to all three either way, and the result says whether any button is visible.
     */
    private boolean setupButtons() {
        boolean hasButtons = false;
        mButtonPositive = mContentView.findViewById(R.id.button1);
        mButtonPositive.setOnClickListener(mButtonHandler);

        if (TextUtils.isEmpty(mButtonPositiveText)) {
            mButtonPositive.setVisibility(View.GONE);
        } else {
            mButtonPositive.setText(mButtonPositiveText);
            mButtonPositive.setVisibility(View.VISIBLE);
            hasButtons = true;
        }

        mButtonNegative = mContentView.findViewById(R.id.button2);
        mButtonNegative.setOnClickListener(mButtonHandler);

        if (TextUtils.isEmpty(mButtonNegativeText)) {
            mButtonNegative.setVisibility(View.GONE);
        } else {
            mButtonNegative.setText(mButtonNegativeText);
            mButtonNegative.setVisibility(View.VISIBLE);
            hasButtons = true;
        }

        mButtonNeutral = mContentView.findViewById(R.id.button3);
        mButtonNeutral.setOnClickListener(mButtonHandler);

        if (TextUtils.isEmpty(mButtonNeutralText)) {
            mButtonNeutral.setVisibility(View.GONE);
        } else {
            mButtonNeutral.setText(mButtonNeutralText);
            mButtonNeutral.setVisibility(View.VISIBLE);
            hasButtons = true;
        }

        return hasButtons;
    }

    private void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener, Message msg) {
        // A button given text but no listener keeps a null message, so clicking it only dismisses
        // the dialog. An unknown whichButton throws before anything is stored.
        if (msg == null && listener != null) {
            msg = mHandler.obtainMessage(whichButton, listener);
        }

        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                mButtonPositiveText = text;
                mButtonPositiveMessage = msg;
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                mButtonNegativeText = text;
                mButtonNegativeMessage = msg;
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                mButtonNeutralText = text;
                mButtonNeutralMessage = msg;
                break;

            default:
                throw new IllegalArgumentException("Button does not exist");
        }
    }

    public PcAlertDialogBuilder setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, text, listener, null);
        return this;
    }

    public PcAlertDialogBuilder setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEGATIVE, text, listener, null);
        return this;
    }

    public PcAlertDialogBuilder setNeutralButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEUTRAL, text, listener, null);
        return this;
    }

    public PcAlertDialogBuilder setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
        return setPositiveButton(mContext.getText(textId), listener);
    }

    public PcAlertDialogBuilder setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
        return setNegativeButton(mContext.getText(textId), listener);
    }

    public PcAlertDialogBuilder setNeutralButton(int textId, final DialogInterface.OnClickListener listener) {
        return setNeutralButton(mContext.getText(textId), listener);
    }

    public PcAlertDialogBuilder setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    public PcAlertDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        mCanceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public PcAlertDialogBuilder setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }

    public PcAlertDialogBuilder setTitle(int titleId) {
        mTitle = mContext.getText(titleId);
        return this;
    }

    public PcAlertDialogBuilder setMessage(CharSequence message) {
        mMessage = message;
        return this;
    }

    public PcAlertDialogBuilder setMessage(int messageId) {
        mMessage = mContext.getText(messageId);
        return this;
    }

    public PcAlertDialogBuilder setMessageHTML(String messageHTML) {
        // The HTML is parsed at once. The link settings stay on the message view even if
        // setMessage later replaces the text.
        mMessage = Html.fromHtml(messageHTML);
        mContentView.findViewById(R.id.message).setClickable(true);
        ((TextView) mContentView.findViewById(R.id.message)).setLinksClickable(true);
        ((TextView) mContentView.findViewById(R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }

    /**
     * A sent Message is recycled by the framework, so each click sends a copy made with
     * Message.obtain, and the stored message stays usable for later clicks.
     */
    View.OnClickListener mButtonHandler = new View.OnClickListener() {
        public void onClick(View v) {
            Message m = null;
            if (v == mButtonPositive && mButtonPositiveMessage != null) {
                m = Message.obtain(mButtonPositiveMessage);
            } else if (v == mButtonNegative && mButtonNegativeMessage != null) {
                m = Message.obtain(mButtonNegativeMessage);
            } else if (v == mButtonNeutral && mButtonNeutralMessage != null) {
                m = Message.obtain(mButtonNeutralMessage);
            }
            if (m != null) {
                m.sendToTarget();
            }

            // Post a message so we dismiss after the above handlers are executed
            mHandler.obtainMessage(ButtonHandler.MSG_DISMISS_DIALOG, mDialog)
                    .sendToTarget();
        }
    };

    /**
     * Static, so the handler holds no reference to the builder. It keeps the dialog only through a
     * WeakReference, and get() may hand the listener null once the dialog has been collected.
     */
    private static final class ButtonHandler extends Handler {
        // Button clicks have Message.what as the BUTTON{1,2,3} constant
        private static final int MSG_DISMISS_DIALOG = 1;

        private WeakReference<DialogInterface> mDialog;

        public ButtonHandler(DialogInterface dialog) {
            mDialog = new WeakReference<DialogInterface>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            // MSG_DISMISS_DIALOG is 1, while the DialogInterface button constants are -1, -2 and
            // -3, so the two kinds of message cannot be confused. The dismiss case uses the dialog
            // carried strongly in msg.obj.
            switch (msg.what) {
                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                    ((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
                    break;

                case MSG_DISMISS_DIALOG:
                    ((DialogInterface) msg.obj).dismiss();
            }
        }
    }
}
