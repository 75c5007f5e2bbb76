/*
 * Startup and sign-in screen. On a fresh start it asks ConnectionManager for the connection state
 * and then takes one of three paths: it shows the intro (which turns into the login form after
 * five seconds), it runs a server version check before moving on to the connected screens, or it
 * shows an error screen. The nested fragments take turns in the single R.id.container and call
 * back into the activity's login and createAccount. Those two methods hide the content behind a
 * progress view until a server callback arrives. Account creation keeps the new credentials in
 * static fields so a later finish step can log in with them.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.dalveria.PureChat.AppTracker;
import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.IChatServerResult;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.EventType;
import com.dalveria.PureChat.api.models.ForgotPasswordResp;
import com.dalveria.PureChat.util.CirclePageIndicator;
import com.dalveria.PureChat.util.ConnectionManager;
import com.dalveria.PureChat.util.PageIndicator;
import com.dalveria.PureChat.util.PrefsHelper;
import com.dalveria.PureChat.view.ThankYou;
import com.dalveria.PureChat.view.Utilities;
import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.Map;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.HttpResponseException;

/**
 * Hosts every pre-login fragment. It also implements the signup listener, whose onSignupEmailed
 * remembers the email and pops the back stack once the user confirms. Progress display, the login
 * and account requests, and the hand-off to the connected screens all live here, so the nested
 * fragments cast getActivity() to this class to reach them.
 */
public class EntryActivity extends TrackedActivity implements SignupFragment.SignupFragmentListener {
    private static final String TAG = "EntryActivity";

    /**
     * Tag given when the login and create fragments replace the container content; both use the
     * same tag.
     */
    public final static String FRAGMENT_TAG  = "FRAGMENT_CHECK";

    /**
     * The container and the progress overlay are swapped against each other by setContentShown, so
     * at most one of them is visible once an animation has run.
     */
    private View mContentView;
    private View mProgressView;
    private TextView mProgressText;

    public static int fragmentId;
    /**
     * Filled only when account creation succeeds, and read by CreateFragmentForm.doLogin; both
     * stay null until then in this process.
     */
    public static String loginPassword;
    public static String loginEmail;

    /**
     * Keeps the state bundle of the most recent onCreate, which is null on a fresh start.
     */
    public static Bundle theBundle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);
        // The intro keeps the action bar hidden and the login form shows it again in its onResume.
        this.getSupportActionBar().hide();

        // Starts App Center analytics and crash reporting before any other setup.
        AppCenter.start(getApplication(), "YOUR_APPCENTER_APP_SECRET",
                Analytics.class, Crashes.class);


        mContentView = findViewById(R.id.container);
        mProgressView = findViewById(R.id.progress_view);
        mProgressText = findViewById(R.id.progressMessage);

        theBundle = savedInstanceState;
        // Hands this activity to RestClient before the version check below issues its first
        // request.
        RestClient.setContext(this);

        // On recreation the fragment manager restores whatever was in the container, so adding a
        // fragment again here would stack a duplicate; the startup check therefore runs only on a
        // fresh start.
        if (savedInstanceState == null) {
            // Returns one of the ConnectionManager state constants, and each branch below handles
            // one of them; any other value adds nothing and leaves the container empty.
            int connect = ConnectionManager.sInstance.connectIfNeeded(this.getClass().getSimpleName());
            if (connect == ConnectionManager.STATE_NOT_LOGGED_IN) {

                // Not logged in: the intro goes into the empty container without a back-stack
                // entry, and PureChat.onLogout is called.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, IntroFragment.newInstance()).commit();
                PureChat.onLogout();
            } else if (connect == ConnectionManager.STATE_CONNECTING | connect == ConnectionManager.STATE_CONNECTED) {
                // Already connecting or connected: the server decides whether this build is
                // current. "current" true moves on, false shows error 408 over the visible
                // content, and a failed request also moves on, so an unreachable check never
                // blocks a logged-in user.
                RestClient.postVersionCheck(new ApiResult<Object>() {
                    @Override
                    public void success(Object jsonin) {
                        // The body arrives as a Gson LinkedTreeMap and must hold a boolean under
                        // "current"; the cast unboxes it directly.
                        Map<String, Object> jsonobj = (LinkedTreeMap<String, Object>) jsonin;
                        boolean isCurrent = (boolean) jsonobj.get("current");
                        if (isCurrent) {
                            launchConnectedActivity();
                        } else {
                            // Nothing was hidden on this path, so this only replays the fade and
                            // makes sure the content is visible under the alert.
                            hideProgressFragment();
                            Utilities.ShowErrorAlert(EntryActivity.this, 408);
                        }
                    }

                    @Override
                    public void error(Throwable t) {
                        launchConnectedActivity();
                    }
                });

            } else if (connect == ConnectionManager.STATE_ERROR) {
                // Connection error: the error fragment offers a reconnect and a logout.
                ErrorFragment fragment = new ErrorFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.global, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (R.id.action_settings == id) {

            // The settings screen is told not to show its schedule part when opened from here.
            Intent prefsIntent = new Intent(this, SettingsActivity.class);
            prefsIntent.putExtra("showSchedule",false);
            startActivity(prefsIntent);
            return true;
        } else if (R.id.menu_about == id) {
            Utilities.showAboutDialog(EntryActivity.this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Splash page shown when nobody is logged in. Each handled button pushes its fragment onto the
     * back stack, so Back returns here, while the timed swap to the login form is not added to the
     * back stack.
     */
    public static class IntroFragment extends Fragment implements View.OnClickListener {

        public static IntroFragment newInstance() {
            return new IntroFragment();
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_intro_new, container, false);
            rootView.findViewById(R.id.btn_signup).setOnClickListener(this);

            // Runs on every view creation, so each recreation of the intro starts a new
            // five-second timer.
            getLoginPage();
            return rootView;
        }
        @Override
        public void onResume() {
            super.onResume();
            ((EntryActivity)getActivity()).getSupportActionBar().hide();
        }

        @Override
        public void onClick(final View view) {
            switch (view.getId()) {

                case R.id.btn_signup:
                    // Replacing instead of adding removes the intro view while the back-stack
                    // entry lets Back restore it.
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).setTransition(
                            FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(R.id.container, CreateFragment.newInstance(), FRAGMENT_TAG)
                            .commit();
                    break;
                case R.id.btn_login:
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).setTransition(
                            FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(R.id.container, LoginFragment.newInstance(), FRAGMENT_TAG).commit();
                    break;
            }
        }

        // after a short splash delay, switch to the login page
        public void getLoginPage () {
            // Created on the calling thread before the timer starts, so the same instance is
            // swapped in after the delay.
            final Fragment loginFragment = LoginFragment.newInstance();
            // A plain thread keeps the five-second sleep off the main thread.
            Thread splash = new Thread() {
                public void run() {
                    try {
                        sleep(5000);
                        // The swap runs on the main thread, and only if the intro is still shown
                        // by then; a state already saved does not stop it.
                        final FragmentActivity activity = getActivity();
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Not added to the back stack, so Back from the login form does
                                // not bring the intro back.
                                if (isAdded()) getActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.container, loginFragment, FRAGMENT_TAG).commitAllowingStateLoss();
                            }
                        });
                    } catch(InterruptedException e) {
                        // An interrupted sleep only prints the trace, and the login form is then
                        // never swapped in.
                        e.printStackTrace();
                    }
                }
            };
            splash.start();
        }
    }

    /**
     * Email and password form. It prefills the last saved username and passes both fields to
     * EntryActivity.login; its forgot button pushes the password reset form.
     */
    public static class LoginFragment extends Fragment {
        private EditText mTxtName;
        private EditText mTxtPassword;
        private TextView mForgotPw;
        private Button forgot;

        public static LoginFragment newInstance() {

            return new LoginFragment();
        }


        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.login_new, container, false);

            mTxtName = rootView.findViewById(R.id.email);
            mTxtPassword = rootView.findViewById(R.id.password);

            View loginBtn = rootView.findViewById(R.id.btn_login);
            // The button and the keyboard action below both go through login(), which holds the
            // empty-field check.
            loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });

            forgot = rootView.findViewById(R.id.btn_forgot);

            // Pushed onto the back stack, so Back returns to the login form.
            forgot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Fragment forgotFragment = ForgotFragment.newInstance();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(R.id.container, forgotFragment)
                            .commit();
                }
            });


            // Any editor action on the password field, whatever its id, submits the form, and
            // returning true consumes it.
            mTxtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    login();
                    return true;
                }
            });
            // Runs on every view creation, so returning to this form checks for maintenance again.
            Utilities.showMaintenanceDialog(getActivity());
           return rootView;
        }


        @Override
        public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }

        @Override
        public void onResume() {
            super.onResume();

            // The saved username is stored by onSignupEmailed. When present, it fills the email
            // field with the cursor placed after its last character, for example at index 13 for a
            // 13-character address, and focus jumps to the password field.
            PrefsHelper prefs = PrefsHelper.sPrefsHelper;
            String user = prefs.getSavedUsername();
            if (user != null) {
                mTxtName.setText(user);
                mTxtName.setSelection(user.length());
                mTxtPassword.requestFocus();
            }

            ((EntryActivity)getActivity()).getSupportActionBar().show();

        }


        /**
         * With either field empty, or once the fragment has no view, nothing happens and no
         * message is shown.
         */
        private void login()
        {
            String name = mTxtName.getText().toString();
            String password =  mTxtPassword.getText().toString();
            if (!TextUtils.isEmpty(name)  &&  !TextUtils.isEmpty(password) && getView() != null)
            {
                // The keyboard is hidden before the activity swaps in the progress view.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                ((EntryActivity)getActivity()).login(name, password);

            }
        }
    }

    /**
     * Password reset form. It sends the entered address to RestClient.requestNewPasswordForEmail
     * and reports the outcome in an alert whose OK button clears the field.
     */
    public static class ForgotFragment extends Fragment implements View.OnClickListener {
        private TextView email;

        public static ForgotFragment newInstance() {

            return new ForgotFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
            email = rootView.findViewById(R.id.email);
            rootView.findViewById(R.id.btn_submit).setOnClickListener(this);
            return rootView;
        }


        /**
         * Only btn_submit is wired to this listener. An empty address is stopped locally with an
         * alert, while a whitespace-only address passes the check and is sent.
         */
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.btn_submit: {

                    if (email.getText().toString().equals("")) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
                        dialog.setTitle("Error");
                        dialog.setMessage("You must supply an email address to check our records with.");
                        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
                        dialog.create().show();
                        return;
                    }

                    //send request


                    RestClient.requestNewPasswordForEmail(email.getText().toString(), new ApiResult<ForgotPasswordResp>() {
                        // Success or failure is decided by Reason alone: an empty or null Reason
                        // shows the emailed message, and any text in Reason is shown as the error,
                        // whatever the Success flag says.
                        @Override
                        public void success(ForgotPasswordResp reqResult) {
                            try {
                                Log.i("Request Password Result", reqResult.email + " -- " + (reqResult.Success ? "true" : "false") + " -- " + reqResult.Reason);
                                if (TextUtils.isEmpty(reqResult.Reason)) {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
                                    dialog.setTitle("Success");
                                    String text = "We have emailed " + reqResult.email + " and you should get instructions shortly via email.";
                                    dialog.setMessage(text);

                                    dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            email.setText("");
                                            dialogInterface.cancel();
                                        }
                                    });
                                    dialog.create().show();
                                    return;


                                } else {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
                                    dialog.setTitle("Error");
                                    dialog.setMessage(reqResult.Reason);
                                    dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            email.setText("");
                                            dialogInterface.cancel();
                                        }
                                    });
                                    dialog.create().show();
                                    return;
                                }
                            }catch(Exception e){
                                // Any exception thrown while reading the response or building the
                                // dialogs ends here, and its message is appended below the generic
                                // text.
                                AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
                                dialog.setTitle("Error");
                                dialog.setMessage("There was a communication error with our servers. Please wait a few minutes and try again.\n\n" + e.getMessage());
                                dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        email.setText("");
                                        dialogInterface.cancel();
                                    }
                                });
                                dialog.create().show();
                                return;
                            }
                        }

                        // Transport failure, where no response object reached this handler.
                        @Override
                        public void error(Throwable t) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
                            dialog.setTitle("Error");
                            dialog.setMessage("There was a communication error with our server. Please wait a few minutes and try again.");
                            dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    email.setText("");
                                    dialogInterface.cancel();
                                }
                            });
                            dialog.create().show();
                            return;
                        }
                    });

                }
            }
        }


    }

    /**
     * Account creation form with name, email, company, password and a required policy checkbox.
     * Its layout holds a form panel and a completion panel. The completion panel's finish button
     * logs in with the credentials that EntryActivity stored after a successful creation.
     */
    public static class CreateFragmentForm extends Fragment {
        private EditText mTxtName;
        private EditText mTxtEmail;
        private EditText mTxtCompany;
        private EditText mTxtPassword;
        private CheckBox mPolicyCheck;
        private TextView mPolicyText;
        private Button mSignUp;
        private View rootView;
        private Button completeFormButton;

        public static CreateFragmentForm newInstance() {

            return new CreateFragmentForm();
        }

        /**
         * Needs onCreateView to have run, because rootView is only assigned there.
         */
        public void changeDisplay(){
            rootView.findViewById(R.id.display_form).setVisibility(View.GONE);
            rootView.findViewById(R.id.form_complete).setVisibility(View.VISIBLE);
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            rootView = inflater.inflate(R.layout.new_account_new, container, false);

            mTxtName = rootView.findViewById(R.id.name);
            mTxtEmail = rootView.findViewById(R.id.email);
            mTxtCompany = rootView.findViewById(R.id.company);
            mTxtPassword = rootView.findViewById(R.id.password);
            mPolicyCheck = rootView.findViewById(R.id.policy_check);
            mPolicyText = rootView.findViewById(R.id.policy_text);
            // The policy text is HTML, and LinkMovementMethod makes its links respond to taps.
            Spanned policy = Html.fromHtml(getActivity().getResources().getString(R.string.policy_terms));
            mPolicyText.setText(policy);
            mPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
            completeFormButton = rootView.findViewById(R.id.finish_btn);

            completeFormButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doLogin();
                }
            });

            mPolicyCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            mSignUp = rootView.findViewById(R.id.btn_create);

            mSignUp.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    createAccount();
                }
            });

            Utilities.showMaintenanceDialog(getActivity());
            return rootView;
        }

        /**
         * All four text fields must be non-empty and the box checked; otherwise a single alert is
         * shown without saying which field is missing.
         */
        private void createAccount()
        {
            String name = mTxtName.getText().toString();
            String email = mTxtEmail.getText().toString();
            String company  = mTxtCompany.getText().toString();
            String password =  mTxtPassword.getText().toString();
            Boolean policyChecked = mPolicyCheck.isChecked();
            // Here the keyboard is hidden using getView() without a null check, unlike
            // LoginFragment.login.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(company) && !TextUtils.isEmpty(password) && policyChecked )
            {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                ((EntryActivity)getActivity()).createAccount(name, email, company, password);
            }else{
                Utilities.ShowErrorAlert(getActivity(), "Complete All Fields", "Please fill out all fields and agree to our terms.");
            }
        }

        /**
         * Passes the static loginEmail and loginPassword as they are, so a successful
         * createAccount must have run first in this process for them to hold values.
         */
        private void doLogin() {
            ((EntryActivity)getActivity()).login(EntryActivity.loginEmail, EntryActivity.loginPassword);
        }
    }

    /**
     * Onboarding pager of four slides with a circle page indicator.
     */
    public static class CreateFragment extends Fragment {

        PageIndicator mIndicator;
        private FragmentActivity myContext;


        public static CreateFragment newInstance() {

            return new CreateFragment();
        }


        @Override
        public void onAttach(Activity activity) {
            // The attached activity is kept for its fragment manager, which the pager adapter
            // below uses.
            myContext = (FragmentActivity) activity;
            super.onAttach(activity);
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.onboarding_launch, container, false);
            try {
                ViewPager viewPager = rootView.findViewById(R.id.onboardingSlides);
                // The indicator must be a CirclePageIndicator. A ClassCastException here or below
                // is caught and the view is returned with whatever part of the setup was completed
                // before it.
                mIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);

                // The adapter gets the activity's fragment manager rather than this fragment's
                // child manager.
                viewPager.setAdapter(new MyPagerAdapter(myContext.getSupportFragmentManager()));



                PageChangeListener pageChangeListener = new PageChangeListener();
                pageChangeListener.setPager(viewPager);

                mIndicator.setOnPageChangeListener(pageChangeListener);
                mIndicator.setViewPager(viewPager, 0);

            } catch (ClassCastException e) {
            }
            return rootView;
        }

        /**
         * Maps pages 0 to 3 onto the four onboarding slides. Any position outside that range would
         * reuse the last slide.
         */
        private class MyPagerAdapter extends FragmentPagerAdapter {

            public MyPagerAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return Onboarding0.newInstance();
                    case 1:
                        return Onboarding1.newInstance();
                    case 2:
                        return Onboarding2.newInstance();
                    case 3:
                        return Onboarding3.newInstance();
                    default:
                        return Onboarding3.newInstance();
                }
            }

            @Override
            public int getCount() {
                // Must agree with the switch above: four pages, positions 0 to 3.
                return 4;
            }


        }

        private class PageChangeListener  implements ViewPager.OnPageChangeListener {
            private ViewPager pager;

            public void setPager(ViewPager view) {
                pager = view;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
            }
        }
    }

    /**
     * Keeps the emailed address as the saved username so LoginFragment prefills it next time.
     */
    @Override
    public void onSignupEmailed(String email) {
        PrefsHelper.sPrefsHelper.saveUsername(email);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.email_sent))
                .setMessage(getString(R.string.email_instructions))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Confirming the dialog leaves the signup screen by popping one back-stack
                        // entry.
                        getSupportFragmentManager().popBackStack();
                    }
                }).create().show();
    }


    /**
     * Shown when the startup connection fails. Reconnect reruns the connection check and acts on
     * its state, and logout asks for confirmation through a dialog fragment whose answer comes
     * back in onActivityResult.
     */
    public static class ErrorFragment extends Fragment implements View.OnClickListener {
        private TextView mTxtEmail;
        /**
         * Request code linking the confirm dialog to onActivityResult through setTargetFragment.
         */
        private static final int DIALOG_LOGOUT = 10;

        public static ErrorFragment newInstance() {

            return new ErrorFragment();
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_connect_error, container, false);
            mTxtEmail = rootView.findViewById(R.id.email);
            rootView.findViewById(R.id.btn_connect).setOnClickListener(this);
            rootView.findViewById(R.id.btn_logout).setOnClickListener(this);
            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Prefills the saved username when one exists, the same way the login form does.
            PrefsHelper prefs = PrefsHelper.sPrefsHelper;
            String user = prefs.getSavedUsername();
            if (user != null) {
                mTxtEmail.setText(user);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
        }


        /**
         * A result code equal to DialogInterface.BUTTON_POSITIVE logs PcClient out and restarts
         * EntryActivity with CLEAR_TOP and NEW_TASK, so a new instance runs the startup check
         * again; any other code does nothing.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            switch (requestCode) {
                case DIALOG_LOGOUT:
                    if (resultCode == (DialogInterface.BUTTON_POSITIVE)) {
                        PcClient.getInstance().logout();
                        final Intent intent = new Intent(getActivity(), EntryActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PureChat.log(TAG, "EntryActivity from self activity result");
                        startActivity(intent);
                    }
                    break;
            }
        }


        @Override
        public void onClick(final View view) {
            switch (view.getId()) {

                case R.id.btn_connect:

                    // Mirrors the onCreate branches but skips the version check. When not logged
                    // in, the login form is added on top of this fragment without removing it.
                    // Connecting or connected goes straight on, and a further error only shows a
                    // toast, so the user stays here and may retry.
                    int reconnect = ConnectionManager.sInstance.reconnectFromError(this.getClass().getSimpleName());

                    if (reconnect == ConnectionManager.STATE_NOT_LOGGED_IN) {

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(R.id.container,LoginFragment.newInstance()).commit();
                        PureChat.onLogout();
                    } else if (reconnect == ConnectionManager.STATE_CONNECTING | reconnect == ConnectionManager.STATE_CONNECTED) {
                        ((EntryActivity)getActivity()).launchConnectedActivity();
                    } else if (reconnect == ConnectionManager.STATE_ERROR) {
                        Toast.makeText(getActivity(), "Error connecting.", Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.btn_logout: {

                    // Targeting this fragment with DIALOG_LOGOUT routes the answer back to
                    // onActivityResult above.
                    ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(ConfirmDialogFragment.DIALOG_LOGOUT, R.string.dialog_logout_title,
                            R.string.dialog_logout_message);
                    dialog.setTargetFragment(this, DIALOG_LOGOUT);
                    dialog.show(getFragmentManager(), "ConfirmLogout");
                }
                break;
            }
        }
    }
    /**
     * Receives the result of PcClient.login. As an inner class it calls the activity's progress
     * and launch methods directly, and it shows alerts only while the activity is not finishing.
     */
    class LoginCallback implements IChatServerResult<String>
    {
        private Context mContext;

        public LoginCallback(Context ctx)
        {
            mContext = ctx;
        }

        /**
         * A successful login restores the content view and then leaves for the connected screens.
         */
        @Override
        public void success(String result)
        {
            hideProgressFragment();
            launchConnectedActivity();
        }

        /**
         * The error code is logged and then passed to the alert on the UI thread.
         * hideProgressFragment already posts its own work to the UI thread.
         */
        @Override
        public void error(final int errorCode)
        {
            PureChat.log(TAG, "login error code=" + errorCode);
            hideProgressFragment();
            if (!isFinishing())
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Utilities.ShowErrorAlert(mContext, errorCode);
                    }
                });

            }
        }

        /**
         * HTTP failures map by status code: 503 shows the maintenance alert, 403 shows an invalid
         * credentials message, and any other code, for example 500, is shown as that number. A
         * failure that is not HTTP gets a generic login message.
         */
        @Override
        public void exception(Throwable t)
        {
            PureChat.log(TAG, "login error", t);
            hideProgressFragment();
            if (!isFinishing())
            {
                if (t instanceof HttpResponseException)
                {
                    HttpResponseException res = (HttpResponseException)t;
                    switch (res.getStatusCode())
                    {
                        case 503:
                            // Server is down for maintenance.
                            Utilities.ShowMaintenanceAlert(mContext);
                            break;
                        case 403:
                            // Unauthorized
                            Utilities.ShowErrorAlert(mContext, "Invalid username or password");
                            break;
                        default:
                            Utilities.ShowErrorAlert(mContext, res.getStatusCode());
                            break;
                    }
                }else
                {
                    Utilities.ShowErrorAlert(mContext, "An error occurred while logging in");
                }
            }
        }
    }

    /**
     * Shows progress, then checks the version before logging in. A current version calls
     * PcClient.login with the callback, an outdated one shows error 408, and a failed check still
     * attempts the login.
     */
    public void login(final String user, final String pw)
    {
        // Created before the request so both version-check outcomes that log in share the same
        // callback.
        final LoginCallback callback = new LoginCallback(this);
        showProgressFragmemt(R.string.progress_logging_in);
        RestClient.postVersionCheck(new ApiResult<Object>() {
            @Override
            public void success(Object jsonin) {
                Map<String, Object> jsonobj = (LinkedTreeMap<String, Object>) jsonin;
                boolean isCurrent = (boolean)jsonobj.get("current");
                if (isCurrent) {
                    PcClient.getInstance().login(user, pw, callback);
                }else{
                    hideProgressFragment();
                    Utilities.ShowErrorAlert(EntryActivity.this, 408);
                }
            }

            @Override
            public void error(Throwable t) {
                PcClient.getInstance().login(user, pw, callback);
            }
        });


    }

    /**
     * POSTs the form fields plus SignupSrc "android" to the account creation endpoint through a
     * new AsyncHttpClient. The progress view stays up until one of the response handlers hides it.
     */
    void createAccount(final String name, final String email, String company, final String password)
    {
        AppTracker.trackEvent(EventType.UIInteraction, "Create Account processing");
        showProgressFragmemt(R.string.progress_creating_account);
        try
        {
            // The parameter keys Name, Email, Company, Password and SignupSrc are the field names
            // the endpoint receives.
            final RequestParams rp = new RequestParams();
            rp.put("Name", name);
            rp.put("Email", email);
            rp.put("Company", company);
            rp.put("Password", password);
            rp.put("SignupSrc", "android");
            String url = RestClient.Urls.PURE_SERVER_URL + "/Api/2_0/Account/Create/";
            AsyncHttpClient client = new AsyncHttpClient();

            client.post(url, rp, new TextHttpResponseHandler()
            {

                public void onSuccess(int result, Header[] headers, String content)
                {

                    // Marks "onboard" true in the default shared preferences. This is a different
                    // store from the one launchConnectedActivity reads.
                    PreferenceManager.getDefaultSharedPreferences(PureChat.getApplication())
                            .edit()
                            .putBoolean("onboard", true)
                            .commit();
                    // Kept so CreateFragmentForm.doLogin can log in without asking again.
                    loginEmail = email;
                    loginPassword = password;

                    // The thank-you page receives the credentials and is pushed onto the back
                    // stack over the form.
                    ThankYou frg = ThankYou.newInstance(email, password);
                    getSupportFragmentManager().beginTransaction().addToBackStack(null).setTransition(
                            FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.container, frg).commit();


                    hideProgressFragment();

                }

                public void onFailure(int result, Header[] headers, String content, Throwable error)
                {
                    // The response body is logged with the error, but the user sees one fixed
                    // message for every failure.
                    PureChat.log(TAG,"Unable to create account: "+content, error);
                    hideProgressFragment();
                    Utilities.ShowErrorAlert(EntryActivity.this, "Unable to Create Account", "Please check to make sure the fields are filled out correctly. If this email is already in use, please log in.");
                }
            });
        } catch (Exception e)
        {
            // Catches exceptions thrown while building or sending the request, before any handler
            // is involved.
            e.printStackTrace();
            Utilities.ShowErrorAlert(this, "Unable to create account. Please try again.");
        }
    }

    //show/hide progress, animated in a matching way with crossfade
    void setContentShown(final boolean shown) {
        // Posting to the UI thread lets the network callbacks call this directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each view starts its fade before its visibility flips. For example, shown=false
                // fades the progress view in and makes it VISIBLE while the content fades out to
                // GONE.
                if (shown) {
                    mProgressView.startAnimation(AnimationUtils.loadAnimation(
                            EntryActivity.this, android.R.anim.fade_out));
                    mContentView.startAnimation(AnimationUtils.loadAnimation(
                            EntryActivity.this, android.R.anim.fade_in));
                    mProgressView.setVisibility(View.GONE);
                    mContentView.setVisibility(View.VISIBLE);
                } else {
                    mProgressView.startAnimation(AnimationUtils.loadAnimation(
                            EntryActivity.this, android.R.anim.fade_in));
                    mContentView.startAnimation(AnimationUtils.loadAnimation(
                            EntryActivity.this, android.R.anim.fade_out));
                    mProgressView.setVisibility(View.VISIBLE);
                    mContentView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Sets the message before hiding the content, so the overlay appears with the right text;
     * setText runs on the caller's thread, which here is the UI thread of a click handler.
     */
    void showProgressFragmemt(int messageid) {
        mProgressText.setText(messageid);
        setContentShown(false);
    }

    /**
     * Restores the content view; with nothing hidden it only replays the fades.
     */
    void hideProgressFragment() {
        setContentShown(true);

    }

    /**
     * Chooses the first connected screen. In both branches this activity finishes before the next
     * one starts, so Back does not return to sign-in.
     */
    private void launchConnectedActivity()
    {
        //if not seen yeah screen, show it
        //else show chats
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Reads the activity-private preferences from getPreferences, not the default store that
        // createAccount writes to.
        boolean hasSeenYeah = prefs.getBoolean(getString(R.string.seen_yeah), false);
        if (hasSeenYeah == false) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean(getString(R.string.seen_yeah), true);
            // commit writes synchronously, so the flag is stored before this activity finishes.
            // The first launch opens YeahActivity and every later one opens ChatActivity.
            ed.commit(); //save the fact that we've seen this screen
            Intent intent = new Intent(this, YeahActivity.class);
            // The chat screen is opened with CLEAR_TOP and NEW_TASK, while the Yeah screen is
            // opened without extra flags.
            finish();
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            finish();
            startActivity(intent);
        }
    }
}
