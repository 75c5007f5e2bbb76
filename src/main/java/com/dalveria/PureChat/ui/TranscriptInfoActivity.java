/*
 * Shows one chat transcript's details: visitor contact fields, IP address with a ban toggle,
 * location text and map, and the visitor's tags as chips that can be added or removed, plus an
 * edit mode that saves changed contact details. onCreate reads the chat id from the intent,
 * requests the transcript details and builds the views in onCreateView. The details callback
 * enters onTranscriptLoaded and then updateUI, which writes into the views that onCreateView looks
 * up. Tag changes go through RestClient, update visitor.Tags and allTags, and finish in loadTags,
 * which redraws every chip. The map becomes ready on its own schedule, so updateUI and onMapReady
 * each check whether the other's data has arrived.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dalveria.PureChat.AppTracker;
import com.dalveria.PureChat.PcConsts;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.ChatDetails;
import com.dalveria.PureChat.api.models.EventType;
import com.dalveria.PureChat.api.models.GeolocationData;
import com.dalveria.PureChat.api.models.History;
import com.dalveria.PureChat.api.models.HistorySession;
import com.dalveria.PureChat.api.models.PCMessageManager;
import com.dalveria.PureChat.api.models.PCTag;
import com.dalveria.PureChat.api.models.SimpleApiResult;
import com.dalveria.PureChat.api.models.Visitor;
import com.dalveria.PureChat.util.TranscriptCacheManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements both listener interfaces because the transcript and the map can arrive in either
 * order; each callback checks for the other's data before placing the location on the map.
 */
public class TranscriptInfoActivity extends ConnectionBindingActivity implements OnTranscriptLoadedListener, OnMapReadyCallback {
    private static final String TAG = TranscriptInfoActivity.class.getSimpleName();

    public static final String ARG_TRANSCRIPT = "Transcript";
    /**
     * Intent extra key that onCreate reads as a string and passes unchanged to the transcript
     * details request.
     */
    public static final String ARG_CHAT_ID = "chatId";

    public static ArrayList<History> histories = new ArrayList<History>();
    public static ArrayList<HistorySession> sessions = new ArrayList<HistorySession>();
    /**
     * Static, so it is shared by every instance of this activity; updateTags clears and refills it
     * on each redraw, keyed by exact (case-sensitive) tag name.
     */
    public static HashMap<String, PCTag> tagCollection = new HashMap<String, PCTag>();
    /**
     * Every tag from getAllTags, plus the tags created on this screen; it is the source list for
     * the autocomplete adapter and the second collection in the duplicate check.
     */
    public Collection<PCTag> allTags = new ArrayList<PCTag>();
    /**
     * Null until the details callback stores it; updateUI does nothing while it is null.
     */
    private ChatDetails mTranscript;
    private String mChatId;
    /**
     * Built from the transcript in updateUI; its Tags list is the only source loadTags draws chips
     * from.
     */
    private Visitor visitor;

    /**
     * Null until onMapReady hands over the map; code that places the location checks it first.
     */
    private GoogleMap mMap;
    private MapView mMapView;
    private TextView mSite;
    /**
     * Its checked state chooses where a new tag goes: checked posts a transcript tag with the
     * transcript id, unchecked posts a contact tag.
     */
    private CheckedTextView mTranscriptTag;
    // Details items
    private TextView mVisitorWidget;
    private TextView mDate;
    private TextView mOperatorView;
    private TextView mVisitorIpView;
    private TextView mLocationView;
    private TextView mInitPageView;
    private AutocompleteTagAdapter mTagAdapter;
    private Button mAddTagButton;
    private AutoCompleteTextView mAddTagEdit;
    private RelativeLayout mTagGroup;
    private Button banButton;

    /* edit details functions */
    private MenuItem editDetailsButton;
    /**
     * True between makeEditable and the next makeDisplay or flipToDisplay; decides whether the
     * edit menu item enters edit mode or saves.
     */
    private boolean isEditing;
    private View myView;
    private ImageView visitorAvatarView;
    private TextView visitorView;
    private EditText visitorFirstNameEdit;
    private EditText visitorLastNameEdit;
    private EditText visitorEmailEdit;
    private TextView visitorEmailView;
    private EditText visitorPhoneEdit;
    private TextView visitorPhoneView;
    private EditText visitorCompanyEdit;
    private TextView visitorCompanyView;
    private TextView visitorIpAddressView;
    private MenuItem cancelButton;
    private Context context;

    public static TranscriptInfoActivity newInstance() {
        return new TranscriptInfoActivity();
    }

    /**
     * Copies the loaded transcript into the display fields, the IP row, the location and the edit
     * fields, wires the add-tag button, then draws tags, fetching the contact's tags first when
     * the Visitor built from the transcript carries none.
     */
    public void updateUI() {
        if(mTranscript == null) {
            return;
        }

        // A new Visitor is made on each call, so the tag list starts over from whatever this
        // Visitor holds.
        visitor = new Visitor(mTranscript);
        PCMessageManager messageManager = new PCMessageManager();
        messageManager.addMessage(mTranscript);

        // A null field leaves the view's existing text in place rather than clearing it.
        if(mTranscript.VisitorName != null) {
            visitorView.setText(mTranscript.VisitorName);
        }
        if(mTranscript.VisitorEmail != null) {
            visitorEmailView.setText(mTranscript.VisitorEmail);
        }
        if(mTranscript.VisitorPhoneNumber != null) {
            visitorPhoneView.setText(mTranscript.VisitorPhoneNumber);
        }
        if(mTranscript.VisitorCompany != null) {
            visitorCompanyView.setText(mTranscript.VisitorCompany);
        }
        // Both the IP object and its address must exist; otherwise the ban button keeps the
        // visibility the layout gave it.
        if(mTranscript.IPAddress != null && mTranscript.IPAddress.Address != null) {
            visitorIpAddressView.setText(mTranscript.IPAddress.Address);
            // The ban button shows once there is an IP address to ban.
            banButton.setVisibility(View.VISIBLE);
            handleBanButtonText();
        }
        if(mTranscript.GeolocationData != null) {
            updateLocationText(mTranscript.GeolocationData);
            // updateLocationText has already run setupMap when the map exists; this repeats it and
            // hides the map on a false result. With no map yet, onMapReady places the location
            // later.
            if(mMap != null) {
                if(!GeolocationData.setupMap(mMap, mTranscript.GeolocationData)) {
                    mMapView.setVisibility(View.GONE);
                }
            }
        } else {
            mMapView.setVisibility(View.GONE);
        }

        // Prefills the edit fields from the separate first and last names so edit mode starts with
        // the current values; a null value shows as empty text.
        visitorFirstNameEdit.setText(mTranscript.VisitorFirstName);
        visitorLastNameEdit.setText(mTranscript.VisitorLastName);
        visitorEmailEdit.setText(mTranscript.VisitorEmail);
        visitorPhoneEdit.setText(mTranscript.VisitorPhoneNumber);
        visitorCompanyEdit.setText(mTranscript.VisitorCompany);

        // Click listener for add tag button
        mAddTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecked posts a contact tag for the visitor; checked posts a transcript tag,
                // which also needs the transcript id as a string.
                if (!mTranscriptTag.isChecked()) {
                    RestClient.postContactTag(mAddTagEdit.getText().toString(), visitor, new ApiResult<Object>() {
                        @Override
                        public void success(Object result) {
                            PCTag tag = new PCTag(result);
                            // checkForDuplicates returns true when no match exists, so true means
                            // add. The tag is added to allTags only if it was also new to the
                            // visitor.
                            if (checkForDuplicates(visitor.Tags, tag)) {
                                visitor.Tags.add(tag);
                                if (checkForDuplicates(allTags, tag)) {
                                    allTags.add(tag);
                                }
                            }
                            (TranscriptInfoActivity.this).refreshTags();
                        }

                        @Override
                        public void error(Throwable e) {
                            // Errors are only printed; the chips and the typed text stay as they
                            // were.
                            e.printStackTrace();
                        }
                    });
                } else {
                    RestClient.postTranscriptTag(mAddTagEdit.getText().toString(), Integer.toString(mTranscript.Id), visitor, new ApiResult<Object>() {
                        @Override
                        public void success(Object result) {
                            PCTag tag = new PCTag(result);
                            if (checkForDuplicates(visitor.Tags, tag)) {
                                visitor.Tags.add(tag);
                                if (checkForDuplicates(allTags, tag)) {
                                    allTags.add(tag);
                                }
                            }
                            (TranscriptInfoActivity.this).refreshTags();
                        }

                        @Override
                        public void error(Throwable e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        });

        // Only an empty tag list triggers the fetch; a Visitor that already has tags is drawn
        // straight away.
        if (visitor.Tags.isEmpty()) {
            RestClient.getContactTags(visitor.VisitorUID, new ApiResult<Object>() {
                @Override
                public void success(Object result) {
                    // The response is treated as a Gson map holding a "Tags" list; each entry
                    // becomes a PCTag appended to visitor.Tags before the chips are drawn.
                    LinkedTreeMap<String, Object> response = (LinkedTreeMap<String, Object>) result;
                    ArrayList<Object> tagObjects = (ArrayList<Object>) response.get("Tags");
                    for (Object tag : tagObjects) {
                        visitor.Tags.add(new PCTag(tag));
                    }
                    TranscriptInfoActivity.this.loadTags();
                }

                @Override
                public void error(Throwable e) {
                    e.printStackTrace();
                }
            });
        } else {
            loadTags();
        }
    }

    @Override
    public void onTranscriptLoaded(ChatDetails transcript) {
        mTranscript = transcript;
        updateUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isEditing = false;
        mChatId = getIntent().getStringExtra(ARG_CHAT_ID);

        getTranscript();

        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle(mTranscript.VisitorName);
        }

        onCreateView(savedInstanceState);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void getTranscript() {
        // Loads the transcript for mChatId and passes it to onTranscriptLoaded; a failed request
        // only prints the error and leaves the screen unfilled.
        RestClient.getTranscriptDetails(mChatId, new ApiResult<ChatDetails>() {
            @Override
            public void success(ChatDetails result) {
                onTranscriptLoaded(result);
                //Cache this transcript if its status is 2 or 3
                if(result.Status == ChatDetails.STATUS_CLOSED || result.Status == ChatDetails.STATUS_MISSED) {
                    TranscriptCacheManager.saveChat(result);
                }
            }

            @Override
            public void error(Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Not a framework override; onCreate calls it to set the layout, look up every view, start the
     * map and fetch all tags for autocomplete.
     */
    public void onCreateView(Bundle savedInstanceState) {
        // Kept so the anonymous callback below can pass the activity to the adapter constructor,
        // where this would mean the callback.
        TranscriptInfoActivity activity = this;
        setContentView(R.layout.chat_details);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        visitorAvatarView = findViewById(R.id.avatar);
        visitorView = findViewById(R.id.name);
        visitorEmailView = findViewById(R.id.email);
        visitorPhoneView = findViewById(R.id.phone);
        visitorCompanyView = findViewById(R.id.company);
        visitorFirstNameEdit = findViewById(R.id.first_name_edit);
        visitorLastNameEdit = findViewById(R.id.last_name_edit);
        visitorEmailEdit = findViewById(R.id.email_edit);
        visitorPhoneEdit = findViewById(R.id.phone_edit);
        visitorCompanyEdit = findViewById(R.id.company_edit);
        visitorIpAddressView = findViewById(R.id.ip_address);
        banButton = findViewById(R.id.banButton);
        // Clicks go to onBanButtonClick, which needs mTranscript and its IP object to be present.
        banButton.setOnClickListener(this::onBanButtonClick);
        mLocationView = findViewById(R.id.location);
        mMapView = findViewById(R.id.mapview);
        // When the device type constant is 3 the map is hidden, but it still receives onCreate and
        // getMapAsync below.
        if(PcConsts.DeviceType.DEVICE_TYPE == 3) {
            mMapView.setVisibility(View.GONE);
        }
        // MapView needs its host's lifecycle calls forwarded, starting with onCreate here;
        // onResume, onPause, onSaveInstanceState, onDestroy and onLowMemory forward the rest.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        MapsInitializer.initialize(this);
        mAddTagButton = findViewById(R.id.add_tag);
        mAddTagEdit = findViewById(R.id.tag_edit);
        mTranscriptTag = findViewById(R.id.transcript_tag_check);
        // CheckedTextView does not toggle itself when clicked, so the click flips the checked
        // state by hand.
        mTranscriptTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTranscriptTag.setChecked(!mTranscriptTag.isChecked());
            }
        });

        mTagGroup = findViewById(R.id.tag_group);
        // Autocomplete stays unset until this response arrives; each result is appended to
        // allTags, then the adapter is built from the full list.
        RestClient.getAllTags(new ApiResult<Object[]>() {
            @Override
            public void success(Object[] result) {
                for (Object tag : result) {
                    allTags.add(new PCTag(tag));
                }
                mTagAdapter = new AutocompleteTagAdapter(activity, R.layout.tag_auto_item);
                // Suggestions start after the first typed character.
                mAddTagEdit.setThreshold(1);

                mTagAdapter.addAll(allTags);
                mTagAdapter.setOnDataSetChangedListener(mDataSetChangedListener);

                mAddTagEdit.setAdapter(mTagAdapter);
                mAddTagEdit.setOnItemClickListener(mTagClickListener);
            }

            @Override
            public void error(Throwable e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The device-location button is hidden because the map shows the visitor's location, not
        // the user's.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // A transcript that arrives later is placed on the map by updateUI.
        if(this.visitor == null) {
            return;
        }
        // Reads the location from visitor, which updateUI filled from the same transcript, and
        // writes the formatted text without the unknown fallback that updateLocationText uses.
        if(this.visitor.GeolocationData != null) {
            mLocationView.setText(this.visitor.GeolocationData.getFormattedString());
            if(mMap != null) {
                if(!GeolocationData.setupMap(mMap, this.visitor.GeolocationData)) {
                    mMapView.setVisibility(View.GONE);
                }
            }
        } else {
            mMapView.setVisibility(View.GONE);
        }
    }

    /**
     * When the adapter reports a change and names a last removed tag, every visitor tag with that
     * TagId is removed; the chips are redrawn in either case.
     */
    protected final AutocompleteTagAdapter.OnDataSetChangedListener mDataSetChangedListener = new AutocompleteTagAdapter.OnDataSetChangedListener() {
        @Override
        public void onDataSetChanged(AutocompleteTagAdapter sender) {
            if (sender.mLastRemovedTag != null) {
                removeAllTags(sender.mLastRemovedTag);
            }
            refreshTags();
        }
    };
    /**
     * Tag on click listener
     */
    private AdapterView.OnItemClickListener mTagClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppTracker.trackEvent(EventType.UIInteraction, "Tag item selected", null);
            // The adapter's items are PCTag objects, so the cast gives the selected tag and its
            // TagName.
            final PCTag item = (PCTag) parent.getAdapter().getItem(position);
            if (!mTranscriptTag.isChecked()) {
                RestClient.postContactTag(item.TagName, visitor, new ApiResult<Object>() {
                    @Override
                    public void success(Object result) {
                        PCTag tag = new PCTag(result);
                        visitor.Tags.add(tag);
                        allTags.add(tag);
                        (TranscriptInfoActivity.this).refreshTags();
                    }

                    @Override
                    public void error(Throwable e) {
                        e.printStackTrace();
                    }
                });
            } else {
                RestClient.postTranscriptTag(item.TagName, Integer.toString(mTranscript.Id), visitor, new ApiResult<Object>() {
                    @Override
                    public void success(Object result) {
                        PCTag tag = new PCTag(result);
                        visitor.Tags.add(tag);
                        allTags.add(tag);
                        (TranscriptInfoActivity.this).refreshTags();
                    }

                    @Override
                    public void error(Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    };

    /**
     * Groups visitor.Tags by name. The first tag with each name gets TagCount set to how many tags
     * share it; later tags keep their own count. Example: [a, a, b] gives the first a a count of 2
     * and b a count of 1.
     */
    public void updateTags() {
        tagCollection.clear();
        for (PCTag tag : visitor.Tags) {
            if (!tagCollection.containsKey(tag.TagName)) {
                tag.TagCount = 1;
                tagCollection.put(tag.TagName, tag);
            } else {
                PCTag firstTag = tagCollection.get(tag.TagName);
                firstTag.TagCount++;
                tagCollection.put(tag.TagName, firstTag);
            }
        }
    }

    /**
     * Rebuilds every chip from visitor.Tags. Chips sit in a RelativeLayout and are placed by
     * translation, advancing right and wrapping to a new row when the running width reaches the
     * screen width.
     */
    public void loadTags() {
        updateTags();
        mTagGroup.removeAllViews();
        // Filled from the default display; its widthPixels is the wrap width.
        DisplayMetrics metrics = new DisplayMetrics();
        float density = getResources().getDisplayMetrics().density;
        int offsetx = 0;
        int offsety = 0;
        WindowManager window = getWindowManager();
        // With no window manager no chips are added, but the group still gets one row of minimum
        // height.
        if (window != null) {
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            String tagNames = "";
            int screenWidth = metrics.widthPixels;

            // Tags sharing a name each get their own chip; the count set by updateTags appears
            // only on tags whose TagCount is above 1.
            for (final PCTag tag : visitor.Tags) {
                View view = getLayoutInflater().inflate(R.layout.tag_item, null);
                String text = tag.TagName;
                int moveableSpace;
                // Contact tags have no transcript bubble, so the bubble and spacing widths are
                // zeroed and 70dp of chip space is reserved instead of 92dp.
                if (tag.TagType == PCTag.TAGTYPE_CONTACT) {
                    moveableSpace = (int) (70.0f * density);
                    ImageView bubble = view.findViewById(R.id.transcript_bubble);
                    ViewGroup.LayoutParams imageLP = bubble.getLayoutParams();
                    imageLP.width = 0;
                    bubble.setLayoutParams(imageLP);
                    RelativeLayout spacing = view.findViewById(R.id.tag_spacing);
                    ViewGroup.LayoutParams spacingLP = spacing.getLayoutParams();
                    spacingLP.width = 0;
                    spacing.setLayoutParams(spacingLP);
                } else {
                    moveableSpace = (int) (92.0f * density);
                }

                tagNames += text + " ";
                TextView content = view.findViewById(R.id.tag_name);
                TextView countText = view.findViewById(R.id.tag_count);
                ImageButton close = view.findViewById(R.id.tag_close);
                // A grouped tag shows its count and hides its close button; INVISIBLE keeps the
                // button's space so the chip width still matches the reserved space.
                if (tag.TagCount > 1) {
                    countText.setVisibility(View.VISIBLE);
                    close.setVisibility(View.INVISIBLE);
                    countText.setText(Integer.toString(tag.TagCount));
                } else {
                    countText.setVisibility(View.GONE);
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletes by Uid through the endpoint for the tag's type; on success
                            // only the matching tag is removed locally and all chips are redrawn.
                            if (tag.TagType == PCTag.TAGTYPE_CONTACT) {
                                RestClient.deleteContactTag(tag.Uid, new ApiResult<Object>() {
                                    @Override
                                    public void success(Object response) {
                                        (TranscriptInfoActivity.this).removeTag(tag);
                                        TranscriptInfoActivity.this.loadTags();
                                    }

                                    @Override
                                    public void error(Throwable e) {
                                        e.printStackTrace();
                                    }
                                });
                            } else {
                                RestClient.deleteTranscriptTag(tag.Uid, new ApiResult<Object>() {
                                    @Override
                                    public void success(Object response) {
                                        (TranscriptInfoActivity.this).removeTag(tag);
                                        TranscriptInfoActivity.this.loadTags();
                                    }

                                    @Override
                                    public void error(Throwable e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                        }
                    });
                }

                content.setText(text);
                // View translation needs API level 11 (HONEYCOMB); below that every chip stays at
                // the layout origin.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    view.setTranslationX(offsetx);
                    view.setTranslationY(offsety);
                }
                Rect bounds = new Rect();
                Paint textPaint = content.getPaint();
                // Measures the tag text in the chip's own paint, so the advance is the reserved
                // space plus the real text width.
                textPaint.getTextBounds(text, 0, text.length(), bounds);
                moveableSpace += bounds.width();

                // Example: density 2, screen 720px, contact tags 100px wide advance 240px each.
                // Chips go at 0 and 240; the third makes offsetx 720, which reaches the width, so
                // it moves to (0, 70) and offsetx becomes 240.
                offsetx = offsetx + moveableSpace;
                if (offsetx >= screenWidth) {
                    offsety += (int) (35.0f * density);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        view.setTranslationX(0);
                        view.setTranslationY(offsety);
                    }
                    offsetx = moveableSpace;
                }
                mTagGroup.addView(view);
            }
        }
        // The translated chips do not give the layout its size, so the height is the last row's
        // offset plus one 35dp row.
        mTagGroup.setMinimumHeight(offsety + (int) (35.0f * density));
    }

    /**
     * Returns false (a duplicate) only for a tag with the same name ignoring case, the same type
     * and, for transcript tags, the same TranscriptId. Example: contact "Sales" vs contact "sales"
     * is false; transcript tags with ids 5 and 6 are true.
     */
    private boolean checkForDuplicates(Collection<PCTag> list, PCTag newTag) {
        for (PCTag tag : list) {
            if (tag.TagName.equalsIgnoreCase(newTag.TagName)) {
                if (tag.TagType != newTag.TagType ||
                        (tag.TagType == PCTag.TAGTYPE_TRANSCRIPT && tag.TranscriptId != newTag.TranscriptId)) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the first tag whose Uid matches ignoring case and whose type matches, then returns
     * at once; continuing the for-each after remove would throw ConcurrentModificationException.
     */
    public void removeTag(PCTag removedTag) {
        for (PCTag tag : visitor.Tags) {
            if (tag.Uid.equalsIgnoreCase(removedTag.Uid) && tag.TagType == removedTag.TagType) {
                visitor.Tags.remove(tag);
                return;
            }
        }
    }

    /**
     * Collects the matches first and removes them afterwards, because removing inside the for-each
     * would break its iteration.
     */
    private void removeAllTags(PCTag removedTag) {
        List<PCTag> removeTags = new ArrayList<PCTag>();
        for (PCTag tag : visitor.Tags) {
            if (tag.TagId == removedTag.TagId) {
                removeTags.add(tag);
            }
        }

        for (PCTag tag : removeTags) {
            visitor.Tags.remove(tag);
        }
    }

    /**
     * Clears the typed tag and its focus before redrawing, so every path that calls it leaves the
     * input empty.
     */
    public void refreshTags() {
        mAddTagEdit.setText("");
        mAddTagEdit.clearFocus();
        loadTags();
    }

    /**
     * Sets the location text and, when the map is ready, places the location; null data hides the
     * map, and a null or empty formatted string shows the unknown string resource instead.
     */
    private void updateLocationText(GeolocationData geolocationData) {
        String locationString = null;

        if(geolocationData != null) {
            //Load the location string
            locationString = geolocationData.getFormattedString();

            //Load the map
            if(mMap != null) {
                if(!GeolocationData.setupMap(mMap, geolocationData)) {
                    mMapView.setVisibility(View.GONE);
                }
            }
        } else {
            mMapView.setVisibility(View.GONE);
        }

        //If the string is empty, set it to the default
        if(TextUtils.isEmpty(locationString)) {
            locationString = getString(R.string.unknown);
        }

        mLocationView.setText(locationString);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded so the map view resumes drawing with the activity.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded so the map view pauses with the activity.
        mMapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map view add its own state to the same bundle it later receives in onCreate.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwarded so the map view releases its resources with the activity.
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded so the map view can free memory when the system is low.
        mMapView.onLowMemory();
    }

    /**
     * Same screen with the up arrow turned off after the base onCreate has enabled it.
     */
    public static class TranscriptInfoActivityDialog extends TranscriptInfoActivity {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ActionBar actionbar = getSupportActionBar();
            if(actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    /**
     * Sends the IP id and its current Banned flag; only after success is the local flag flipped
     * and the label updated. updateUI makes the button visible only when an IP address exists.
     */
    public void onBanButtonClick(View button) {

        RestClient.modifyBanIpSettings(Integer.toString(mTranscript.IPAddress.Id), mTranscript.IPAddress.Banned, new ApiResult<SimpleApiResult>() {
            @Override
            public void success(SimpleApiResult result) {
                mTranscript.IPAddress.Banned = !mTranscript.IPAddress.Banned;
                handleBanButtonText();
            }

            @Override
            public void error(Throwable e) {
                e.printStackTrace();
            }
        });

    }

    private void handleBanButtonText() {
        // The label names the action available: a banned address shows "Unban", any other shows
        // "Ban".
        if (mTranscript.IPAddress.Banned) {
            banButton.setText("Unban");
        } else {
            banButton.setText("Ban");
        }
    }

    /**
     * Inflates both menus; the cancel item stays hidden until edit mode begins.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_details, menu);
        inflater.inflate(R.menu.cancel_details, menu);
        editDetailsButton = menu.findItem(R.id.editDetailsButton);
        cancelButton = menu.findItem(R.id.cancelButton);
        cancelButton.setVisible(false);
        return true;
    }

    /**
     * The edit item toggles: outside edit mode it opens the fields, inside edit mode it saves;
     * cancel leaves edit mode without saving, and home closes the activity.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.editDetailsButton) {
            if (isEditing) {
                // if we are editing and the user clicks on the edit button, we are now going back to display view

                // should save all of the stuff
                makeDisplay();
                cancelButton.setVisible(false);
            } else {
                // else, we are trying to make a part of the display editable, must flip
                makeEditable();
                cancelButton.setVisible(true);
            }
        } else if (id == R.id.cancelButton) {
            // Passing false restores the display views without copying the typed values; the edit
            // fields keep their text.
            flipToDisplay(false);
            cancelButton.setVisible(false);
        } else {
            // Items this screen does not handle go to the base class.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Trims the string, then requires the whole of it to match Android's EMAIL_ADDRESS pattern.
     */
    private Boolean isValidEmail(String s)
    {
        Boolean match = android.util.Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches();
        if(!match) {
            return false;
        }
        return true;
    }

    /**
     * Hides the display fields, the map and all tag controls, then shows the five edit fields; the
     * menu item is renamed to act as save.
     */
    private void makeEditable()
    {
        isEditing = true;
        editDetailsButton.setTitle("Save");
        // visitor items should now be editable
        visitorAvatarView.setVisibility(View.GONE);
        visitorView.setVisibility(View.GONE);
        visitorEmailView.setVisibility(View.GONE);
        visitorPhoneView.setVisibility(View.GONE);
        visitorCompanyView.setVisibility(View.GONE);
        mLocationView.setVisibility(View.GONE);
        visitorIpAddressView.setVisibility(View.GONE);

        mMapView.setVisibility(View.GONE);
        mAddTagEdit.setVisibility(View.GONE);
        mAddTagButton.setVisibility(View.GONE);
        mTagGroup.setVisibility(View.GONE);
        mTranscriptTag.setVisibility(View.GONE);
        // stuff we want to make visible
        visitorFirstNameEdit.setVisibility(View.VISIBLE);
        visitorLastNameEdit.setVisibility(View.VISIBLE);
        visitorEmailEdit.setVisibility(View.VISIBLE);
        visitorPhoneEdit.setVisibility(View.VISIBLE);
        visitorCompanyEdit.setVisibility(View.VISIBLE);

    }

    /**
     * A blank email skips validation so it can be cleared; a non-blank invalid one shows a dialog
     * and returns with edit mode still on. Otherwise the five fields are sent to the server.
     */
    private void makeDisplay()
    {
        if(!visitorEmailEdit.getText().toString().trim().equals("")) {
            boolean validEmail = isValidEmail(visitorEmailEdit.getText().toString().trim());
            if(!validEmail) {
                AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setTitle("E-mail Invalid");
                alert.setMessage("The E-mail address entered in is not a valid e-mail address.");
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                alert.show();
                return;
            }
        }

        // leave edit mode and save the details
        isEditing = false;
        editDetailsButton.setTitle("Edit");
        Editable visitorEmail = visitorEmailEdit.getText();
        Editable visitorPhone = visitorPhoneEdit.getText();
        Editable visitorFirstName = visitorFirstNameEdit.getText();
        Editable visitorLastName = visitorLastNameEdit.getText();
        Editable visitorCompany = visitorCompanyEdit.getText();

        // Sends the transcript id and all five fields as strings. Success copies them into the
        // views and the transcript; failure returns to display mode without copying.
        RestClient.modifyChatDetails(String.valueOf(mTranscript.Id), visitorFirstName.toString(),  visitorLastName.toString(),
                visitorEmail.toString(), visitorPhone.toString(), visitorCompany.toString(), new ApiResult<JSONObject>() {
                    @Override
                    public void success(JSONObject object) {
                        flipToDisplay(true);
                    }

                    @Override
                    public void error(Throwable e) {
                        flipToDisplay(false);
                    }
                });


        // hide keyboard
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Leaves edit mode and shows the display views; when modify is true it first copies the edited
     * values into the views and mTranscript.
     */
    private void flipToDisplay(final boolean modify)
    {
        // because in use by callbacks
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isEditing = false;
                editDetailsButton.setTitle("Edit");
                Editable visitorEmail = visitorEmailEdit.getText();
                Editable visitorPhone = visitorPhoneEdit.getText();
                Editable visitorFirstName = visitorFirstNameEdit.getText();
                Editable visitorLastName = visitorLastNameEdit.getText();
                Editable visitorCompany = visitorCompanyEdit.getText();
                String visitorName = null;
                // Builds the full name from first and last. Example: first "Ana", last "" gives
                // "Ana " with a trailing space.
                if (visitorLastName != null && visitorFirstName != null) {
                    visitorName = visitorFirstName.toString() + " " + visitorLastName.toString();
                } else if (visitorLastName != null) {
                    visitorName = visitorLastName.toString();
                } else if (visitorFirstName != null) {
                    visitorName = visitorFirstName.toString();
                } else {
                    visitorName = "";
                }
                if (modify) {
                    visitorView.setText(visitorName.toString());
                    visitorEmailView.setText(visitorEmail.toString());
                    visitorPhoneView.setText(visitorPhone.toString());
                    visitorCompanyView.setText(visitorCompany.toString());
                    mTranscript.VisitorName = visitorName.toString();
                    mTranscript.VisitorFirstName = visitorFirstName.toString();
                    mTranscript.VisitorLastName = visitorLastName.toString();
                    mTranscript.VisitorEmail = visitorEmail.toString();
                    mTranscript.VisitorPhoneNumber = visitorPhone.toString();
                    mTranscript.VisitorCompany = visitorCompany.toString();
                    // Deletes the cached copy of this transcript, since the cache saved by
                    // getTranscript holds the details from before the edit.
                    TranscriptCacheManager.deleteChat(mTranscript);
                }

                // visitor items should now be visible again.
                visitorAvatarView.setVisibility(View.VISIBLE);
                visitorView.setVisibility(View.VISIBLE);
                visitorEmailView.setVisibility(View.VISIBLE);
                visitorPhoneView.setVisibility(View.VISIBLE);
                visitorCompanyView.setVisibility(View.VISIBLE);
                mLocationView.setVisibility(View.VISIBLE);
                visitorIpAddressView.setVisibility(View.VISIBLE);
                mMapView.setVisibility(View.VISIBLE);
                mAddTagEdit.setVisibility(View.VISIBLE);
                mAddTagButton.setVisibility(View.VISIBLE);
                mTagGroup.setVisibility(View.VISIBLE);
                mTranscriptTag.setVisibility(View.VISIBLE);
                // stuff we want to make not visible
                visitorFirstNameEdit.setVisibility(View.GONE);
                visitorLastNameEdit.setVisibility(View.GONE);
                visitorEmailEdit.setVisibility(View.GONE);
                visitorPhoneEdit.setVisibility(View.GONE);
                visitorCompanyEdit.setVisibility(View.GONE);
            }
        });
    }

}
