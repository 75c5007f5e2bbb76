/*
 * Collects an email address, posts it to the server's signup endpoint and tells the host activity
 * through SignupFragmentListener when the server accepts it. Both the keyboard action and the
 * signup button go into signup(), which skips empty input and hides the keyboard before sending.
 * onAttach takes the host as the listener and onDetach clears it, so a success that arrives after
 * detach does not reach the host. Errors the server reports are shown on the email field; parse
 * and network failures are only logged.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalveria.PureChat.AppTracker;
import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.EventType;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupFragment extends Fragment {

    private static final String TAG = "SignupFragment";

    private SignupFragmentListener mListener;
    private EditText mEmail;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, and the rethrown exception
            // names that activity, so the problem shows up at attach time and not on the first
            // signup.
            mListener = (SignupFragmentListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SignupFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_emailsignup, container, false);
        mEmail = root.findViewById(R.id.email);
        mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Any editor action starts signup, whatever its action id or key event; returning
                // true stops the keyboard from handling it further.
                signup();
                return true; // we consumed the event
            }
        });

        (root.findViewById(R.id.signup)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup();
            }
        });

        return root;
    }

    private void signup() {
        final String email = mEmail.getText().toString();
        // Empty input returns before the keyboard is hidden or any request is made.
        if (TextUtils.isEmpty(email)) return;

        // hide keyboard
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        RequestParams params = new RequestParams("email", email);
        // The source tag goes both as a form field and in the query string of the path.
        params.add("src", "android");
        RestClient.post("email/signup?src=android", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    // If "success" is missing, getBoolean throws JSONException; the catch below
                    // only logs it and sets no error on the field.
                    if (json.getBoolean("success")) {
                        AppTracker.trackEvent(EventType.UIInteraction, "signup");
                        mEmail.setError(null);
                        signupComplete(email);
                    } else {
                        // A false result puts the server's message on the field; a missing "error"
                        // key throws and is only logged.
                        mEmail.setError(json.getString("error"));
                    }
                } catch (JSONException e) {
                    PureChat.log(TAG, "Error parsing email signup response: " + responseBody, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                // Network and HTTP failures are only logged and give the user no feedback.
                PureChat.log(TAG, "Error posting email signup: " + responseBody, throwable);
            }
        });
    }

    /**
     * Does nothing once onDetach has cleared the listener.
     */
    public void signupComplete(String email) {
        if (mListener != null) {
            mListener.onSignupEmailed(email);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A response that arrives after this still runs its handler, but signupComplete then skips
        // the host callback.
        mListener = null;
    }

    public interface SignupFragmentListener {
        public void onSignupEmailed(String email);
    }
}
