/*
 * Shows and edits the details of one chat room's visitor: name, contact fields, IP address, a map
 * of their location and the tags attached to them. onCreate loads the room from RoomStore using
 * the id in the launching intent, fills the views, starts the map asynchronously and fetches both
 * the visitor's tags and the full tag list used for autocompletion. Tag changes go through
 * RestClient, and each success callback updates visitor.Tags (and sometimes allTags) and then
 * redraws the tag row through loadTags. The options menu switches between a display mode and an
 * edit mode. Saving sends the edited fields to the server and, on success, writes them back into
 * the room and RoomStore, while the map view receives the activity's lifecycle calls.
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
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.EventType;
import com.dalveria.PureChat.api.models.GeolocationData;
import com.dalveria.PureChat.api.models.PCTag;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.api.models.Visitor;
import com.dalveria.PureChat.api.models.Widget;
import com.dalveria.PureChat.util.RoomStore;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Activity that shows Chat information
 */
public class ChatInfoActivity extends ConnectionBindingActivity implements OnMapReadyCallback {

    public static final String ARG_CHAT_DETAILS = "Chat_Details";
    /**
     * Intent extra key holding the room id. onCreate finishes the activity when the extra is
     * missing or empty, or when RoomStore has no room for it.
     */
    public static final String EXTRA_ROOMID = "roomId";

    /**
     * Tags returned by getAllTags in onCreate, extended as new tags are posted. They feed the
     * autocomplete adapter.
     */
    public Collection<PCTag> allTags = new ArrayList<>();
    /**
     * Room loaded from RoomStore in onCreate; the saves in makeDisplay and flipToDisplay write the
     * edited visitor fields back into it.
     */
    private Room theRoom;
    private MapView mMapView;
    /**
     * Set only in onMapReady, so it stays null until the asynchronous map load has finished.
     */
    private GoogleMap mMap;
    private TextView mLocationView;
    private RelativeLayout mTagGroup;
    private CheckedTextView mTranscriptTag;

    /* Tag Resources */
    private AutoCompleteTextView mAddTagEdit;
    /**
     * Created only when getAllTags succeeds, so it stays null if that request fails.
     */
    private AutocompleteTagAdapter mTagAdapter;
    /**
     * Built from theRoom. Its Tags list is what loadTags draws and what the add and delete
     * callbacks change.
     */
    private Visitor visitor;
    /**
     * Static, so every instance of this activity shares it. updateTags clears and rebuilds it,
     * mapping each tag name to one tag that carries the count for that name.
     */
    static public HashMap<String, PCTag> tagCollection = new HashMap<>();

    /* Widgets for new Details Screen */
    private ImageView visitorAvatarView;
    private TextView visitorView;
    private EditText visitorFirstNameEdit;
    private EditText visitorLastNameEdit;
    private TextView visitorPhoneView;
    private EditText visitorPhoneEdit;
    private TextView visitorEmailView;
    private EditText visitorEmailEdit;
    private TextView visitorCompanyView;
    private EditText visitorCompanyEdit;
    private TextView visitorIpAddressView;
    private Button mAddTagButton;

    /**
     * True while the edit fields are shown. The edit menu item uses it to choose between entering
     * edit mode and saving.
     */
    private boolean isEditing;
    private MenuItem editDetailsButton;
    private MenuItem cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Without a room id or a stored room there is nothing to show, so the activity closes
        // before any view is bound.
        String roomId = getIntent().getStringExtra(EXTRA_ROOMID);
        if (TextUtils.isEmpty(roomId)) {
            finish();
            return;
        }

        theRoom = RoomStore.get(roomId);
        if (theRoom == null) {
            finish();
            return;
        }

        visitor = new Visitor(theRoom);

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

        mLocationView = findViewById(R.id.location);
        mMapView = findViewById(R.id.mapview);

        mAddTagButton = findViewById(R.id.add_tag);
        // Posts the typed text as a new tag: a contact tag when the transcript checkbox is
        // unchecked, otherwise a transcript tag for this room. On success, the returned tag is
        // added to visitor.Tags only if no tag there has the same name, type and (for type 1)
        // transcript id. It is added to allTags under the same test. refreshTags then clears the
        // input and redraws the row, and failures are only printed.
        mAddTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mTranscriptTag.isChecked()) {
                    RestClient.postContactTag(mAddTagEdit.getText().toString(), visitor, new ApiResult<Object>() {
                        public void success(Object result) {
                            PCTag newTag = new PCTag(result);

                            // Check to see if we have a tag that has the same values as the one we got from the server
                            if (checkForDuplicates(visitor.Tags, newTag)) {
                                visitor.Tags.add(newTag);

                                if (checkForDuplicates(allTags, newTag)) {
                                    allTags.add(newTag);
                                }
                            }

                            refreshTags();
                        }

                        public void error(Throwable e) {
                            e.printStackTrace();
                        }
                    });
                } else {
                    RestClient.postTranscriptTag(mAddTagEdit.getText().toString(), theRoom.id, visitor, new ApiResult<Object>() {
                        public void success(Object result) {
                            PCTag newTag = new PCTag(result);

                            // Check to see if we have a tag that has the same values as the one we got from the server
                            if (checkForDuplicates(visitor.Tags, newTag)) {
                                visitor.Tags.add(newTag);

                                if (checkForDuplicates(allTags, newTag)) {
                                    allTags.add(newTag);
                                }
                            }

                            refreshTags();
                        }

                        public void error(Throwable e) {
                            e.printStackTrace();
                        }
                    });

                }

            }

        });
        mAddTagEdit = findViewById(R.id.tag_edit);

        mTranscriptTag = findViewById(R.id.transcript_tag_check);
        // CheckedTextView does not toggle itself on click, so this listener flips the checked
        // state. The add handlers read that state to choose between contact and transcript tags.
        mTranscriptTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTranscriptTag.setChecked(!mTranscriptTag.isChecked());
            }
        });

        mTagGroup = findViewById(R.id.tag_group);

        // When the device type constant equals 3 the map is hidden, though it is still created and
        // loaded below.
        if (PcConsts.DeviceType.DEVICE_TYPE == 3) {
            mMapView.setVisibility(View.GONE);
        }
        // MapView needs the activity lifecycle forwarded to it, starting with onCreate.
        // getMapAsync then calls onMapReady once the map is usable.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        MapsInitializer.initialize(this);

        // Each field is copied only when non-null, so the layout's default text stays otherwise.
        // Email, phone and company go to both the display view and its edit field.
        if (theRoom.name != null) {
            visitorView.setText(theRoom.name);
        }

        if (theRoom.visitorFirstName != null) {
            visitorFirstNameEdit.setText(theRoom.visitorFirstName);
        }

        if (theRoom.visitorLastName != null) {
            visitorLastNameEdit.setText(theRoom.visitorLastName);
        }

        if (theRoom.visitorEmail != null) {
            visitorEmailView.setText(theRoom.visitorEmail);
            visitorEmailEdit.setText(theRoom.visitorEmail);
        }

        if (theRoom.visitorPhone != null) {
            visitorPhoneView.setText(theRoom.visitorPhone);
            visitorPhoneEdit.setText(theRoom.visitorPhone);
        }

        if (theRoom.visitorCompany != null) {
            visitorCompanyView.setText(theRoom.visitorCompany);
            visitorCompanyEdit.setText(theRoom.visitorCompany);
        }

        if (theRoom.visitorIPAddress != null) {
            visitorIpAddressView.setText(theRoom.visitorIPAddress);
        }

        // mMap is assigned in onMapReady, so this setup runs here only if the map has already
        // loaded; otherwise onMapReady does it. A false return from setupMap hides the map, and so
        // does a room with no geolocation.
        if (theRoom.GeolocationData != null) {
            updateLocationText(theRoom.GeolocationData);
            if (mMap != null) {
                if (!GeolocationData.setupMap(mMap, theRoom.GeolocationData)) {
                    mMapView.setVisibility(View.GONE);
                }
            }
        } else {
            mMapView.setVisibility(View.GONE);
        }

        // Tags already on the visitor are drawn at once. Otherwise they are fetched: the response
        // is read as a Gson map whose "Tags" entry is a list of raw tag objects, each wrapped in a
        // PCTag before loadTags draws them.
        if (visitor.Tags.isEmpty()) {
            RestClient.getContactTags(visitor.VisitorUID, new ApiResult<Object>() {
                @Override
                public void success(Object result) {
                    ArrayList<Object> tagList = (ArrayList<Object>) ((LinkedTreeMap) result).get("Tags");
                    for (Object tagObj : tagList) {
                        visitor.Tags.add(new PCTag(tagObj));
                    }
                    loadTags();
                }

                @Override
                public void error(Throwable e) {
                    e.printStackTrace();
                }
            });
        } else {
            loadTags();
        }

        // The anonymous callback below needs the activity itself as the adapter's context.
        final ChatInfoActivity activity = this;

        // Loads every tag into allTags, then builds the autocomplete adapter from it. A threshold
        // of 1 makes suggestions appear after one typed character, and until this succeeds the
        // input has no adapter.
        RestClient.getAllTags(new ApiResult<Object[]>() {
            @Override
            public void success(Object[] result) {
                for (Object tagObj : result) {
                    allTags.add(new PCTag(tagObj));
                }

                mTagAdapter = new AutocompleteTagAdapter(activity, R.layout.tag_auto_item);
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

        mAddTagEdit.clearFocus();
    }



    /**
     * Shows the formatted location, or the unknown string when there is no data or the formatted
     * text is empty. It hides the map when there is no data or setupMap returns false, and the map
     * part runs only once mMap exists.
     */
    private void updateLocationText(GeolocationData geolocationData) {
        String locationText = null;
        if (geolocationData != null) {
            locationText = geolocationData.getFormattedString();
            if (mMap != null) {
                if (!GeolocationData.setupMap(mMap, geolocationData)) {
                    mMapView.setVisibility(View.GONE);
                }
            }
        } else {
            mMapView.setVisibility(View.GONE);
        }

        mLocationView.setText(TextUtils.isEmpty(locationText) ? getString(R.string.unknown) : locationText);
    }

    /**
     * Rebuilds tagCollection by name. The first tag seen for a name has its TagCount reset to 1
     * and is stored; each later tag with that name increments the stored tag's count. For tags
     * named X, Y, X, the first X ends with TagCount 2 and Y with 1, while the second X's own count
     * is left unchanged.
     */
    public void updateTags() {
        tagCollection.clear();

        for (PCTag tag : visitor.Tags) {
            if (!tagCollection.containsKey(tag.TagName)) {
                tag.TagCount = 1;
                tagCollection.put(tag.TagName, tag);
            } else {
                PCTag oldTag = tagCollection.get(tag.TagName);
                ++oldTag.TagCount;
                tagCollection.put(tag.TagName, oldTag);
            }
        }
    }


    /**
     * Draws visitor.Tags as chips inside mTagGroup, placing each one with translations rather than
     * layout rules. Counts are recomputed first, so a tag whose TagCount is above 1 shows the
     * number and hides its delete button.
     */
    public void loadTags() {
        updateTags();
        mTagGroup.removeAllViews();

        DisplayMetrics metrics = new DisplayMetrics();
        float scale = getResources().getDisplayMetrics().density;
        int Xoffset = 0;
        int Yoffset = 0;
        StringBuilder tempList = new StringBuilder();

        WindowManager windowManager = getWindowManager();

        if (windowManager != null) {
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Wrapping uses the full display width in pixels, not the width of mTagGroup.
            int tagDisplayWidth = metrics.widthPixels;

            for (final PCTag pcTag : visitor.Tags) {
                tempList.append(pcTag.TagName).append(" ");
                // Build Tag Button
                View tag = getLayoutInflater().inflate(R.layout.tag_item, null);

                TextView tagName = tag.findViewById(R.id.tag_name);
                TextView tagCount = tag.findViewById(R.id.tag_count);
                ImageButton closeButton = tag.findViewById(R.id.tag_close);
                ImageView transImage = tag.findViewById(R.id.transcript_bubble);
                RelativeLayout tagSpacer = tag.findViewById(R.id.tag_spacing);

                // TODO: Come up with a better way of forcing an update on this
                if (pcTag.TagType == 0) {
                    // For type 0 tags, the transcript bubble and its spacer are collapsed to zero
                    // width, leaving only the name and the button.
                    ViewGroup.LayoutParams layoutParams = transImage.getLayoutParams();
                    layoutParams.width = 0;
                    transImage.setLayoutParams(layoutParams);

                    ViewGroup.LayoutParams spaceParam = tagSpacer.getLayoutParams();
                    spaceParam.width = 0;
                    tagSpacer.setLayoutParams(spaceParam);
                }

                // Grouped tags show their count instead of a delete button; only single tags get a
                // working close listener.
                if (pcTag.TagCount > 1) {
                    tagCount.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.INVISIBLE);
                    tagCount.setText(Integer.toString(pcTag.TagCount));
                } else {
                    tagCount.setVisibility(View.GONE);
                    // Deletion uses the contact endpoint for type 0 and the transcript endpoint
                    // for every other type. On success, the tag is removed locally by Uid and type
                    // and the row is rebuilt.
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Delete contact Tag
                            if (pcTag.TagType == 0) {
                                RestClient.deleteContactTag(pcTag.Uid, new ApiResult<Object>() {
                                    @Override
                                    public void success(Object result) {
                                        removeTag(pcTag);
                                        loadTags();

                                    }

                                    @Override
                                    public void error(Throwable e) {
                                        e.printStackTrace();
                                    }

                                });
                            } else {
                                RestClient.deleteTranscriptTag(pcTag.Uid, new ApiResult<Object>() {
                                    public void success(Object result) {
                                        removeTag(pcTag);
                                        loadTags();
                                    }
                                    public void error(Throwable e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                        }
                    });
                }

                tagName.setText(pcTag.TagName);

                // View translations exist from API level 11 on, so on older versions every chip
                // stays at the group's origin.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    tag.setTranslationX(Xoffset);
                    tag.setTranslationY(Yoffset);
                }

                Rect bounds = new Rect();
                Paint textPaint = tagName.getPaint();
                textPaint.getTextBounds(pcTag.TagName, 0, pcTag.TagName.length(), bounds);

                // Chip width is the measured text width plus fixed padding: 70 dp, or 92 dp when
                // the transcript bubble is shown, converted to pixels by the screen density.
                int offset = pcTag.TagType == 0 ?   70 : 92;
                int tagWidth = bounds.width() + (int)(offset * scale);
                // Xoffset becomes the right edge of the chip just placed. Take density 2, a
                // 1080-pixel display and chips 300 pixels wide: chips sit at x 0, 300 and 600. The
                // fourth ends at 1200, which is not below 1080, so it moves to x 0 on a row 70
                // pixels lower and Xoffset becomes 300.
                Xoffset += tagWidth;

                // Wrap the tag onto a new row when it would run past the display width
                if (Xoffset >= tagDisplayWidth) {
                    Xoffset = tagWidth;
                    Yoffset += 35 * scale;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        tag.setTranslationX(0);
                        tag.setTranslationY(Yoffset);
                    }

                }

                mTagGroup.addView(tag);
            }
        }

        // The group does not measure the translated chips, so its minimum height is set to the
        // last row's offset plus one 35 dp row.
        mTagGroup.setMinimumHeight(Yoffset + (int) (35 * scale));
    }

    /**
     * Helper method to find duplicates in a collection of tags
     * @param tags - the collection of tags to look through
     * @param tag - the tag to look for
     * @return true if the collection does not contain tag, false otherwise
     */
    private boolean checkForDuplicates(Collection<PCTag> tags, PCTag tag) {
        // Names match without regard to case, and types must be equal; for type 1 the transcript
        // id must match too. A type 0 tag "vip" therefore duplicates a type 0 "VIP", while two
        // type 1 "vip" tags on different transcripts do not.
        for (PCTag comparisonTag : tags) {
            if (comparisonTag.TagName.equalsIgnoreCase(tag.TagName) &&
                    comparisonTag.TagType == tag.TagType &&
                    ((comparisonTag.TagType != 1) || (comparisonTag.TranscriptId == tag.TranscriptId))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes only the first tag with a matching Uid (ignoring case) and type. Breaking right
     * after the remove ends the loop before it steps onto the changed list.
     */
    public void removeTag(PCTag tag) {
        for (PCTag visitorTag : visitor.Tags) {
            if (visitorTag.Uid.equalsIgnoreCase(tag.Uid) && visitorTag.TagType == tag.TagType) {
                visitor.Tags.remove(visitorTag);
                break;
            }
        }
    }

    /**
     * Removes every visitor tag that shares the given TagId, whatever its type or transcript.
     * Matches are gathered first and removed in a second pass.
     */
    private void removeAllTags(PCTag tag) {
        // avoid modifying the collection we are iterating over
        List<PCTag> toRemove = new ArrayList<>();

        for (PCTag visitorTag : visitor.Tags) {
            if (visitorTag.TagId == tag.TagId) {
                toRemove.add(visitorTag);
            }
        }

        for (PCTag visitorTag : toRemove) {
            visitor.Tags.remove(visitorTag);
        }
    }

    /**
     * Clears the tag input and redraws the row. It runs after every successful add and after the
     * adapter reports a change.
     */
    public void refreshTags() {
        mAddTagEdit.setText("");
        mAddTagEdit.clearFocus();
        loadTags();
    }

    /**
     * Picking an autocomplete suggestion posts that tag's name as a contact or transcript tag,
     * following the checkbox. On success the returned tag is added directly to both visitor.Tags
     * and allTags before the row is refreshed.
     */
    private AdapterView.OnItemClickListener mTagClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            AppTracker.trackEvent(EventType.UIInteraction, "Tag item selected", null);

            final PCTag item = (PCTag)adapterView.getAdapter().getItem(index);

            if (!mTranscriptTag.isChecked()) {
                RestClient.postContactTag(item.TagName, visitor, new ApiResult<Object>() {
                    public void success(Object result) {
                        PCTag newContactTag = new PCTag(result);
                        visitor.Tags.add(newContactTag);
                        allTags.add(newContactTag);
                        refreshTags();
                    }

                    public void error(Throwable e) {
                        e.printStackTrace();
                    }
                });
            } else {
                RestClient.postTranscriptTag(item.TagName, theRoom.id, visitor, new ApiResult<Object>() {
                    public void success(Object result) {
                        PCTag newTranscriptTag = new PCTag(result);
                        visitor.Tags.add(newTranscriptTag);
                        allTags.add(newTranscriptTag);
                        refreshTags();
                    }

                    public void error(Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    };

    /**
     * Called by the adapter when its data changes. If the adapter reports a removed tag, every
     * visitor tag with that TagId is dropped before the row is redrawn.
     */
    protected final AutocompleteTagAdapter.OnDataSetChangedListener mDataSetChangedListener = new AutocompleteTagAdapter.OnDataSetChangedListener() {
        @Override
        public void onDataSetChanged(AutocompleteTagAdapter adapter) {
            if (adapter.mLastRemovedTag != null) {
                removeAllTags(adapter.mLastRemovedTag);
            }
            refreshTags();
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Stores the map so later setup calls can use it, and turns off the my-location button.
        mMap = googleMap;
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Fills the location text and map from the visitor's geolocation, hiding the map when
        // there is none or when setupMap returns false.
        if (visitor.GeolocationData != null) {
            mLocationView.setText(visitor.GeolocationData.getFormattedString());
            if (mMap != null) {
                if (!GeolocationData.setupMap(mMap, visitor.GeolocationData)) {
                    mMapView.setVisibility(View.GONE);
                }
            }
        } else {

            mMapView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // MapView requires each activity lifecycle event to be forwarded to it.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null checks here and in onDestroy cover an activity that finished in onCreate before
        // the map view was looked up.
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Both menus are inflated into one. The cancel item starts hidden and is shown only in
        // edit mode.
        inflater.inflate(R.menu.edit_details, menu);
        inflater.inflate(R.menu.cancel_details, menu);
        editDetailsButton = menu.findItem(R.id.editDetailsButton);
        cancelButton = menu.findItem(R.id.cancelButton);
        cancelButton.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation just closes the activity. The edit item saves when editing and enters edit
        // mode otherwise. Cancel returns to display mode without copying the edited text into the
        // display views or the room.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.editDetailsButton){
            if (isEditing) {
                // Make sure the users is not in the middle of entereing in an e-mail address
                makeDisplay();
                cancelButton.setVisible(false);
            } else {
                makeEditable();
                cancelButton.setVisible(true);
            }
        } else if (id == R.id.cancelButton) {
            flipToDisplay(false);
            cancelButton.setVisible(false);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Matches the trimmed text against Android's built-in email address pattern.
     */
    private Boolean isValidEmail(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        if (!pattern.matcher(email.trim()).matches()) {
            return false;
        }
        return true;
    }

    /**
     * Enters edit mode: the edit item is retitled Save, the read-only views, the map and the tag
     * controls are hidden, and the five edit fields are shown.
     */
    private void makeEditable() {
        isEditing = true;
        editDetailsButton.setTitle("Save");

        // Hide non-editable info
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

        // Show details editables
        visitorFirstNameEdit.setVisibility(View.VISIBLE);
        visitorLastNameEdit.setVisibility(View.VISIBLE);
        visitorEmailEdit.setVisibility(View.VISIBLE);
        visitorPhoneEdit.setVisibility(View.VISIBLE);
        visitorCompanyEdit.setVisibility(View.VISIBLE);
    }

    private void makeDisplay() {
        // A blank email is accepted, as is a valid one. Anything else leaves edit mode on and
        // shows an alert instead of saving.
        if (visitorEmailEdit.getText().toString().trim().equals("") || isValidEmail(visitorEmailEdit.getText().toString().trim())) {
            isEditing = false;
            editDetailsButton.setTitle("Edit");

            // A separate Visitor, shadowing the field, carries the edited values plus the room's
            // customer and widget ids into the two requests below.
            final Visitor visitor = new Visitor(0, 0);
            visitor.Email = visitorEmailEdit.getText().toString();
            visitor.Phone = visitorPhoneEdit.getText().toString();
            visitor.FirstName = visitorFirstNameEdit.getText().toString();
            visitor.LastName = visitorLastNameEdit.getText().toString();
            visitor.Company = visitorCompanyEdit.getText().toString();
            visitor.VisitorUID = theRoom.visitorCustomerId;
            visitor.PCWidget = new Widget();
            visitor.PCWidget.name = theRoom.widgetName;
            visitor.PCWidget.widgetId = theRoom.widgetId;

            // On success, the display views and the room take the new values and the room is
            // stored again in RoomStore. On failure, the screen returns to display mode with the
            // old values. The two server requests are sent independently, and neither waits for
            // the other.
            PcClient.getInstance().modifyLiveChatDetails(String.valueOf(theRoom.id), visitor.FirstName, visitor.LastName, visitor.Email, visitor.Phone, visitor.Company, new ApiResult<JSONObject>() {
                @Override
                public void success(JSONObject result) {
                    flipToDisplay(true);
                    theRoom.visitorFirstName = visitor.FirstName;
                    theRoom.visitorLastName = visitor.LastName;
                    theRoom.visitorEmail = visitor.Email;
                    theRoom.visitorCompany = visitor.Company;
                    theRoom.visitorPhone = visitor.Phone;
                    theRoom.visitorName = visitor.getFullName();
                    theRoom.name = visitor.getFullName();
                    RoomStore.put(theRoom);
                }

                @Override
                public void error(Throwable e) {
                    flipToDisplay(false);
                }
            });

            // Update server
            RestClient.saveVisitorDetails(visitor, new ApiResult<Object>() {
                @Override
                public void success(Object result) { }

                @Override
                public void error(Throwable e) {
                    e.printStackTrace();
                }
            });

            // Toggles the soft keyboard after sending, which closes it if it is open.
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } else {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle("E-mail Invalid");
            alert.setMessage("The E-mail address entered in is not a valid e-mail address.");
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Returns to display mode on the UI thread, so the request callbacks can call it. With
     * modifyFields true, the edited text is copied into the display views and the room; with
     * false, the display views keep their old text.
     */
    private void flipToDisplay(final boolean modifyFields) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isEditing = false;
                editDetailsButton.setTitle("Edit");

                // Revert all editable info; save changeable data
                Editable emailText = visitorEmailEdit.getText();
                Editable phoneText = visitorPhoneEdit.getText();
                Editable firstNameText = visitorFirstNameEdit.getText();
                Editable lastNameText = visitorLastNameEdit.getText();
                Editable companyText = visitorCompanyEdit.getText();

                // Builds the full name as first name, a space and last name, so first name A and
                // last name B give "A B".
                String fullName = "";
                if (firstNameText != null) {
                    fullName = firstNameText.toString();
                    if (lastNameText != null) {
                        fullName += " " + lastNameText.toString();
                    }
                } else if (lastNameText != null) {
                    fullName = lastNameText.toString();
                }

                if (modifyFields) {
                    visitorView.setText(fullName.toString());
                    visitorEmailView.setText(emailText.toString());
                    visitorPhoneView.setText(phoneText.toString());
                    visitorCompanyView.setText(companyText.toString());

                    theRoom.visitorName = fullName.toString();
                    theRoom.visitorFirstName = firstNameText.toString();
                    theRoom.visitorLastName = lastNameText.toString();
                    theRoom.visitorEmail = emailText.toString();
                    theRoom.visitorPhone = phoneText.toString();
                    theRoom.visitorCompany = companyText.toString();
                }

                // Show non-editable info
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

                // Hide editable info
                visitorFirstNameEdit.setVisibility(View.GONE);
                visitorLastNameEdit.setVisibility(View.GONE);
                visitorEmailEdit.setVisibility(View.GONE);
                visitorPhoneEdit.setVisibility(View.GONE);
                visitorCompanyEdit.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The same screen with the action bar's up arrow turned off, applied after the base onCreate
     * has set up the toolbar.
     */
    public static class ChatInfoActivityDialog extends ChatInfoActivity {

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

    }

}
