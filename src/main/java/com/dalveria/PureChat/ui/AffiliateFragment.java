/*
 * Shows the signed-in user's affiliate figures and referral link. onCreateView inflates the layout
 * and wires the share and copy buttons. It then starts RestClient.getAffiliatesInfo, and the
 * success callback fills the commission, balance, income and signup views and builds mLink from
 * the first top campaign. The share and copy buttons read mLink when clicked, so until the
 * response arrives they use the empty starting value. The About menu item is forwarded to the
 * hosting activity through OnAboutSelectedListener, which onAttach stores and onDetach clears.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.RestClient;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class AffiliateFragment extends Fragment {
    private String mAffiliateKey;
    private String mKey;
    private String mLink = "";
    /**
     * Static, so every instance shares it. The most recent attach sets it and any detach clears
     * it.
     */
    private static OnAboutSelectedListener mAboutListener;


    public static AffiliateFragment newInstance() {
        AffiliateFragment fragment = new AffiliateFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Retrieve the layout file
        View v = inflater.inflate(R.layout.fragment_affiliates, container, false);

        Button share = v.findViewById(R.id.share_btn);
        Button copy = v.findViewById(R.id.copy_btn);
        final EditText link = v.findViewById(R.id.url_link);
        // The link field is display-only. The success callback later makes its text selectable so
        // the user can still copy part of it.
        link.setFocusable(false);

        //Get references to activity layout UI Elements
        final TextView incomeEarnings = v.findViewById(R.id.income_value);
        final TextView incomeTitle = v.findViewById(R.id.income_month_title);
        final TextView balance =  v.findViewById(R.id.balance_value);
        final TextView accounts = v.findViewById(R.id.accounts_value);
        final TextView commission = v.findViewById(R.id.commission_value);

        //get share and copy buttons and add event handlers
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // mLink is appended directly after the question mark, so the shared text holds
                // whatever link has loaded by the time of the click.
                String message = "Do you have Live Chat on your site? If not, why not @PureChat?" + mLink;
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out Pure Chat");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(sendIntent, "Share via"));
            }
        });

        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context ctx = getActivity();
                ClipboardManager clipboard = (ClipboardManager)
                        ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Check out Pure Chat", mLink);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(ctx, "Copied", Toast.LENGTH_SHORT).show();
            }
        });

        // The response is parsed by Gson into nested LinkedTreeMap and ArrayList objects, and
        // every JSON number arrives as a Double, which is why the casts below go through double.
        RestClient.getAffiliatesInfo(new ApiResult<Object>() {
            //called if the request was successful
            @Override
            public void success(Object result) {
                LinkedTreeMap res = (LinkedTreeMap) result;
                // Only the first entry of TopCampaigns and the first entry of Rates are used.
                LinkedTreeMap topCamp = (LinkedTreeMap) ((ArrayList) res.get("TopCampaigns")).get(0);
                LinkedTreeMap commissionRate = (LinkedTreeMap) ((ArrayList) res.get("Rates")).get(0);
                LinkedTreeMap performance = (LinkedTreeMap) res.get("Performance");

                if (topCamp != null) {
                    mAffiliateKey = (String) topCamp.get("AffiliateKey");
                    mKey = (String) topCamp.get("Key");

                    mLink = RestClient.Urls.PURE_SERVER_URL;
                    // String.replace changes every occurrence of "api" in the server URL to "www".
                    // The next line then appends aid and cid query parameters taken from
                    // AffiliateKey and Key.
                    mLink = mLink.replace("api", "www");
                    mLink = mLink + "?aid=" + mAffiliateKey + "&cid=" + mKey;
                    link.setText(mLink);
                    link.setInputType(InputType.TYPE_NULL);
                    link.setTextIsSelectable(true);
                }

                if (commissionRate != null) {
                    double com = (double) commissionRate.get("Rate");
                    // The cast truncates rather than rounds: a Rate of 0.25 shows as 25%, and
                    // 0.125 shows as 12%.
                    int comInt = (int) (com * 100.0);
                    commission.setText(comInt + "%");
                }

                if (performance != null) {
                    double arr = (double) performance.get("ARR");
                    double mrr = (double) performance.get("MRR");
                    double bal = (double) performance.get("Balance");
                    // Signups also arrives as a Double, so 12.0 becomes 12 before it is displayed.
                    int signups = (int) ((double)performance.get("Signups"));

                    accounts.setText("" + signups);
                    // %.2f uses the default locale, so a balance of 1234.5 shows as $1234.50 with
                    // that locale's decimal separator. The annual and monthly figures below are
                    // formatted the same way.
                    balance.setText("$" + String.format("%.2f", bal));
                    incomeEarnings.setText("$" + String.format("%.2f", arr));
                    incomeTitle.setText("or $" + String.format("%.2f", mrr) + " per month");
                }
            }

            //called if the request failed for any reason
            @Override
            public void error(Throwable error) {
                error.printStackTrace();
            }

        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both checks fail fast at attach time with a ClassCastException. The host must be an
        // AppCompatActivity and must also implement OnAboutSelectedListener.
        if (!(activity instanceof AppCompatActivity)) {
            throw new ClassCastException(activity.toString()
                    + " must be a subclass of android.support.v7.app.AppCompatActivity");
        }
        try {
            mAboutListener = (AffiliateFragment.OnAboutSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAboutSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAboutListener = null;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the visitor options menu. The search item is hidden, and the options item is
        // relabelled About and becomes the entry point for onAboutSelected.
        inflater.inflate(R.menu.visitor_options, menu);

        MenuItem searchButton = menu.findItem(R.id.search);
        MenuItem aboutButton = menu.findItem(R.id.visitorsOptionsButton);
        searchButton.setVisible(false);
        aboutButton.setTitle("About");

        super.onCreateOptionsMenu(menu, inflater);
    }

    //Determine the outcome for action bar clicking
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The click counts as handled even when no listener is attached, so it does not fall
        // through to the activity.
        if (item.getItemId() == R.id.visitorsOptionsButton) {
            if (mAboutListener != null) {
                mAboutListener.onAboutSelected();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //The parent activity must implement this interface
    public interface OnAboutSelectedListener {
        /**
         * Implemented by the hosting activity; onAttach rejects any host that does not implement
         * it.
         */
        void onAboutSelected();
    }
}
