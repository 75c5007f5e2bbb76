/*
 * Builds a settings screen of three radio groups: sort field, website, and date range. Each group
 * is initialised from PrefsHelper and writes the chosen index back on every change. Sort direction
 * is an "Order" spinner in the options menu, which hides the menu items already present. The
 * layouts, groups and the basic-widget list are static and rebuilt on each onCreateView, and the
 * website listener reads that list by index.
 */
package com.dalveria.PureChat.ui;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.models.Widget;
import com.dalveria.PureChat.util.PrefsHelper;

import java.util.ArrayList;

/**
 * The ContactsSortFragment provides filtering, and display options for Chat
 * Contacts.
 */
public class ContactsSortFragment extends Fragment {

	private static LinearLayout sortLayout;

	private static ScrollView scrollView;

	/**
	 * Filled in onCreateView; the website listener maps radio index k to widgets.get(k - 1).
	 */
	public static ArrayList<Widget> widgets = new ArrayList<Widget>();

	private static RadioGroup sortGroup;

	private static RadioGroup widgetGroup;

	private static RadioGroup dateGroup;

	private String[] sortOptions = { "Date Added", "Last Seen", "Visitor Name",
			"Company" };

	private String[] dateRanges = { "All-Time", "Today", "Yesterday",
			"Past 7 Days", "Past 30 Days", "Past Year" };

	private static final String[] directionOptions = { "Ascending",
			"Descending" };

	public ContactsSortFragment() {

	}

	public static ContactsSortFragment newInstance() {
		return new ContactsSortFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu would never be called for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);

	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.contacts_sort, container,
				false);

		sortLayout = rootView.findViewById(R.id.sort_layout);
		scrollView = rootView.findViewById(R.id.sort_scroll);
		sortGroup = new RadioGroup(getActivity());
		widgetGroup = new RadioGroup(getActivity());
		dateGroup = new RadioGroup(getActivity());

		// The list is cleared first, so repeated views do not duplicate entries. Only
		// WIDGET_TYPE_BASIC widgets are kept, and none are kept when mUserInfo is null.
		widgets.clear();
		if (PcClient.getInstance().mUserInfo != null) {
			for (Widget widget : PcClient.getInstance().mUserInfo
					.getAccessibleWidgets()) {
				if (widget.type == Widget.WIDGET_TYPE_BASIC) {
					widgets.add(widget);
				}
			}
		}

		// One array holds all buttons: sort options first, then widgets, then date ranges.
		// Example: 4 sort options, 2 widgets and 6 ranges give 12 buttons, with sort at 0–3,
		// widgets at 4–5 and dates at 6–11.
		RadioButton[] rb = new RadioButton[sortOptions.length
				+ dateRanges.length + widgets.size()];

		TextView sortHeader = new TextView(getActivity());
		TextView filterHeader = new TextView(getActivity());
		TextView filterHeader2 = new TextView(getActivity());

		String sortWebsite = PrefsHelper.sPrefsHelper
				.getPrefContactWebsites();
		// A missing preference is normalized so that equalsIgnoreCase below can be called.
		if (sortWebsite == null) {
			sortWebsite = "";
		}
		Boolean checkedFound = false;

		// Added before any widget button, so child 0 of widgetGroup is "All Websites" and widget k
		// sits at child k + 1.
		RadioButton allSites = new RadioButton(getActivity());
		widgetGroup.addView(allSites);

		for (int i = 0; i < rb.length; i++) {
			rb[i] = new RadioButton(getActivity());
			rb[i].setHighlightColor(Color.parseColor("#289AA0"));

			// Date buttons are tested first, because the widget test below also matches date
			// indices.
			if (i >= sortOptions.length + widgets.size()) {
				dateGroup.addView(rb[i]);
				rb[i].setText(dateRanges[i - (widgets.size()) - sortOptions.length]);

				int selected = PrefsHelper.sPrefsHelper
						.getPrefContactDateRange();
				// Stored range 5 is shown at button 0 (All-Time), and stored n at button n + 1.
				// Example: stored 0 selects button 1, "Today". The listener at the date group
				// reverses this mapping.
				if (selected == 5) {
					selected = 0;
				} else {
					selected++;
				}

				rb[i].setChecked(i - (widgets.size()) - sortOptions.length == selected);

			} else if (i >= sortOptions.length) {
				widgetGroup.addView(rb[i]);
				rb[i].setText(widgets.get(i - sortOptions.length).name);

				// Widget ids are matched case-insensitively; if none matches, allSites is checked
				// below.
				if (sortWebsite.equalsIgnoreCase(widgets.get(i - sortOptions.length).widgetId)) {
					rb[i].setChecked(true);
					checkedFound = true;
				}

			} else {
				sortGroup.addView(rb[i]);
				rb[i].setText(sortOptions[i]);
				int selected = PrefsHelper.sPrefsHelper.getPrefContactSort();
				// Stored sort value and button index are the same number.
				rb[i].setChecked(i == selected);

			}
		}
		allSites.setText("All Websites");
		sortHeader.setText("Sort Options");
		filterHeader.setText("Websites");
		filterHeader2.setText("Date Range");
		allSites.setChecked(!checkedFound);

		sortLayout.addView(sortHeader);
		sortLayout.addView(sortGroup);

		sortLayout.addView(filterHeader);
		sortLayout.addView(widgetGroup);

		sortLayout.addView(filterHeader2);
		sortLayout.addView(dateGroup);

		sortLayout.setPadding(50, 50, 50, 50);

		sortGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(
							RadioGroup group, int checkedId) {

						// Finds the checked button through the activity and uses its child
						// position as the stored sort index.
						int selected = group
								.indexOfChild((getActivity()
										.findViewById(checkedId)));

						PrefsHelper.sPrefsHelper.setPrefContactSort(selected);
					}

				});

		dateGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(RadioGroup filterGroup, int checkedId) {
								int selected = filterGroup
										.indexOfChild((getActivity()
												.findViewById(checkedId)));
								int range;
								// Inverse of the mapping used when building the date buttons:
								// button 0 stores 5, and button n stores n - 1.
								if (selected == 0) {
									range = 5;
								} else {
									range = selected - 1;
								}
								PrefsHelper.sPrefsHelper.setPrefContactDateRange(range);
							}
				});

		widgetGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup filterGroup, int checkedId) {
						int selected = filterGroup
								.indexOfChild((getActivity()
										.findViewById(checkedId)));
						// Index 0 is the "All Websites" button, which clears the filter; any other
						// index is shifted by one into the widgets list.
						if (selected == 0) {
							PrefsHelper.sPrefsHelper.setPrefContactWebsites("");
						} else {
							PrefsHelper.sPrefsHelper.setPrefContactWebsites(widgets.get(selected - 1).widgetId);
						}

					}

				});

		return rootView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Hides every item already in the menu, so only this screen's menu shows.
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(false);
		}

		inflater.inflate(R.menu.menu_contact_sort, menu);

		Spinner visitorStatusOptions = (Spinner) MenuItemCompat
				.getActionView(menu.findItem(R.id.action_filter_status));

		visitorStatusOptions.setAdapter(new TitledSpinnerAdapter(getActivity(),
				"Order", android.R.layout.simple_spinner_dropdown_item,
				directionOptions));

		visitorStatusOptions
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Position 1 is "Descending", so true means descending order.
						PrefsHelper.sPrefsHelper.setPrefContactDirection(position == 1);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						return;
					}

				});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			visitorStatusOptions
					.setPopupBackgroundResource(android.R.color.darker_gray);
		}
		// Shows the stored direction: true selects "Descending", false selects "Ascending".
		visitorStatusOptions.setSelection(PrefsHelper.sPrefsHelper.getPrefContactDirection() ? 1 : 0);
		super.onCreateOptionsMenu(menu, inflater);
	}

}
