/*
 * Lets the user pick a brand from a letter-indexed, searchable list and hands the choice back to
 * the caller. onCreate loads a string-array resource chosen by the "DeviceType" extra into
 * sourceList, tagging each entry with an initial, and initViews then sorts that list and gives it
 * to the adapter. The side bar jumps the list to a letter, tapping a row copies its name into the
 * filter box, and typing narrows the list. selectedBrand is shared state: a tap sets it, emptying
 * the box clears it, and save needs it before setting the result and finishing.
 */
package net.zalvelix.plus;

import sortlist.CharacterParser;
import sortlist.CityEntry;
import sortlist.NameComparator;
import sortlist.SortAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortListviewActivityNew extends Activity {

	private CharacterParser characterParser = null;
	/**
	 * Full, unfiltered entry list; filtering hands the adapter a subset and never removes entries
	 * from it.
	 */
	private List<CityEntry> sourceList = null;
	private NameComparator comparator;

	private SortListviewSideBar sideBar;
	private TextView dialogText, saveText = null;
	private Button backButton = null;
	private ListView listView;
	private SortAdapter adapter;
	private ClearEditText filterEdit;

	private String selectedBrand = null;
	/**
	 * Result code sent with the chosen brand on save; back sends 0 instead.
	 */
	private final int selectResultCode = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sortlistview_main);
		Intent intent = getIntent();
		loadExtraList(intent);
		initViews();
		// Starts with nothing chosen, so save prompts until a row is tapped.
		selectedBrand = null;
	}

	/**
	 * Replaces sourceList with one entry per string, keeping array order. Each entry's section is
	 * the first character of its spelling, upper-cased, when that is A–Z, else "#"; a spelling
	 * starting with "7" gives "#". Each spelling must be non-empty, because substring(0, 1) needs
	 * one character.
	 */
	public void fillSourceList(String[] stringArray) {
		CityEntry model;

		if (sourceList != null) {
			for (CityEntry city : sourceList) {
			}
			sourceList.clear();
		}
		sourceList = new ArrayList<CityEntry>();

		if (characterParser == null) {
			characterParser = CharacterParser.getInstance();
		}

		for (int i = 0; i < stringArray.length; i++) {
			model = new CityEntry();
			model.setName(stringArray[i]);
			String pinyin = characterParser.getSpelling(stringArray[i]);
			String sortString = pinyin.substring(0, 1).toUpperCase();
			if (sortString.matches("[A-Z]")) {
				model.setSortLetters(sortString.toUpperCase());
			} else {
				model.setSortLetters("#");
			}
			sourceList.add(model);
		}
	}


	/**
	 * Maps DeviceType 0, 1 and 2 to the TV, AC and DVD brand arrays; must run before initViews,
	 * which sorts and displays sourceList.
	 */
	private void loadExtraList(Intent intent) {
		int listId = -1;
		final int deviceType = intent.getIntExtra("DeviceType",
				-1);
		if (deviceType == 0) {
			listId = R.array.BRAND_TV_EXTRA_LIST;
		} else if (deviceType == 1) {
			listId = R.array.BRAND_AC_EXTRA_LIST;
		} else if (deviceType == 2) {
			listId = R.array.BRAND_DVD_EXTRA_LIST;
		}
		fillSourceList(getResources().getStringArray(listId));
	}

	private void initViews() {
		if (null == characterParser) {
			characterParser = CharacterParser.getInstance();
		}
		comparator = new NameComparator();

		sideBar = (SortListviewSideBar) findViewById(R.id.sidrbar);
		dialogText = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialogText);

		sideBar
				.setOnTouchingLetterChangedListener(new SortListviewSideBar.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String s) {
						// Asks the adapter where the touched letter's section begins; -1 means no
						// entry has it, so the list stays where it is.
						int position = adapter.getPositionForSection(s.charAt(0));
						if (position != -1) {
							listView.setSelection(position);
						}
					}
				});
		listView = (ListView) findViewById(R.id.country_lvcountry);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position indexes the adapter's current, possibly filtered list, so the entry
				// is read from the adapter rather than sourceList.
				selectedBrand = ((CityEntry) adapter.getItem(position)).getName();
				// Setting the text fires onTextChanged, which filters to entries matching the
				// name; since the text is non-empty, selectedBrand is kept.
				filterEdit.setText(selectedBrand);
			}
		});

		// Sorted with NameComparator before the adapter is built, the same order filterByKeyword
		// gives.
		Collections.sort(sourceList, comparator);
		adapter = new SortAdapter(this, sourceList);
		listView.setAdapter(adapter);

		saveText = (TextView) findViewById(R.id.tv_btn_save);
		saveText.setTypeface(ActivityMain.typeface);
		saveText.setOnClickListener(clickListener);

		backButton = (Button) findViewById(R.id.yc_btn_back);
		backButton.setOnClickListener(clickListener);

		filterEdit = (ClearEditText) findViewById(R.id.filter_edit);
		filterEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterByKeyword(s.toString());
				// Clearing the box drops the choice, so save prompts again.
				if (s.length() == 0) {
					selectedBrand = null;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	/**
	 * An entry matches when its name contains filterStr anywhere or its spelling starts with it,
	 * both case-sensitive; "C L" matches "ABC Ltd" by the first test. An empty filter passes
	 * sourceList itself, so that list is re-sorted in place and shown whole.
	 */
	private void filterByKeyword(String filterStr) {
		List<CityEntry> filterDateList = new ArrayList<CityEntry>();

		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = sourceList;
		} else {
			filterDateList.clear();
			for (CityEntry model : sourceList) {
				String name = model.getName();
				if (name.indexOf(filterStr) != -1
						|| characterParser.getSpelling(name).startsWith(
								filterStr)) {
					filterDateList.add(model);
				}
			}
		}

		Collections.sort(filterDateList, comparator);
		adapter.setCities(filterDateList);
	}


	/**
	 * Back and a successful save fall through to finish(); save with nothing chosen shows a dialog
	 * and returns, and any other view returns without finishing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.yc_btn_back:
				setResult(0, new Intent());
				break;
			case R.id.tv_btn_save:
				if (selectedBrand == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SortListviewActivityNew.this);
					builder.setTitle(getString(R.string.select_type_first));
					builder.setMessage(getString(R.string.select_type_first));
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
			        return;
				}
		        // The caller reads the name from the "selectBrand" extra.
		        setResult(selectResultCode, new Intent().putExtra("selectBrand", selectedBrand));
				break;
			default:
				return;
			}
			finish();
		}

	};

}
