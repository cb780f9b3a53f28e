/*
 * Shows a searchable, letter-indexed list of names and returns the chosen one. The static
 * fillSourceList builds the shared sourceList with each name's sort letter; it must run before
 * this activity is created, because initViews sorts and shows that list. Typing in the filter
 * field refilters and re-sorts through filterData, and touching the side bar jumps to the first
 * row for a letter. Tapping a row stores its name in selectedBrand and writes it into the filter
 * field. Save returns "BRAND" with RESULT_OK, and back returns RESULT_CANCELED.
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

public class SortListviewActivity extends Activity {
    private ClearEditText filterEdit;
    private ListView listView;
    private SortListviewSideBar sideBar;
    private TextView dialogText;

    private SortAdapter adapter;
    private NameComparator pinyinComparator;
    private static CharacterParser characterParser;
    /**
     * With an empty filter, filterData sorts and shows this very list, not a copy.
     */
    private static List<CityEntry> sourceList;

    // 以下元件為返回與儲存
    private TextView saveText = null;
    private Button backButton = null;

    /**
     * Set only by tapping a row and cleared when the filter text becomes empty; save refuses while
     * it is null.
     */
    private String selectedBrand = null;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        public void onClick(View v) {

            Bundle bundle;
            Intent intent;
            // Back and a save with a selection fall through to finish. A save without a selection
            // and any other id return early, so the screen stays open.
            switch (v.getId()) {
                case R.id.yc_btn_back:
                    intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    break;

                case R.id.tv_btn_save:
                    if (selectedBrand == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SortListviewActivity.this);
                        builder.setTitle(getString(R.string.select_type_first));
                        builder.setMessage(getString(R.string.select_type_first));
                        builder.setPositiveButton(R.string.btn_ok, null);
                        builder.show();
                        return;
                    }
                    bundle = new Bundle();
                    bundle.putString("BRAND", selectedBrand);
                    intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    break;

                default:
                    return;
            }
            finish();
        }
    };

    /**
     * Replaces the list: the old one is cleared and a new one is built. Each entry's sort letter
     * is the first character of its CharacterParser spelling, uppercased; A to Z keep their letter
     * and anything else becomes "#". For example a spelling starting with "b" gives "B", and one
     * starting with "3" gives "#". Each spelling must be non-empty, since substring(0, 1) throws
     * on an empty string.
     */
    public static void fillSourceList(final String[] data) {
        if (sourceList !=  null) {
            for (CityEntry source: sourceList) {
            }
            sourceList.clear();
        }

        sourceList = new ArrayList<CityEntry>();

        // instantiate the characterParser object
        if (characterParser == null) {
            characterParser = CharacterParser.getInstance();
        }

        for(int i = 0; i < data.length; ++i)
        {
            CityEntry sm=new CityEntry();
            // the display name
            sm.setName(data[i]);
            // initiate the first character, which will be used sorting
            String pinyin = characterParser.getSpelling(data[i]);
            String sortString = pinyin.substring(0, 1).toUpperCase();
            // set the first character to data object and initiate it
            if (sortString.matches("[A-Z]")) {
                sm.setSortLetters(sortString.toUpperCase());
            } else {
                sm.setSortLetters("#");
            }
            sourceList.add(sm);
        }
    }


    /**
     * An empty filter shows the whole sourceList. Otherwise an entry stays if its name contains
     * the text or its spelling starts with it, and both tests are case-sensitive. The result is
     * sorted with NameComparator before setCities.
     */
    private void filterData(String filterStr) {
        List<CityEntry> filterList = new ArrayList<CityEntry>();
        if (TextUtils.isEmpty(filterStr)) {
            filterList = sourceList;
        } else {
            filterList.clear();
            for (CityEntry entry : sourceList) {
                String name = entry.getName();
                if (name.indexOf(filterStr.toString()) != -1 || characterParser.getSpelling(name).startsWith(filterStr)) {
                    filterList.add(entry);
                }
            }
        }

        // sort by name
        Collections.sort(filterList, pinyinComparator);
        adapter.setCities(filterList);
    }

    /**
     * characterParser may already exist from fillSourceList, so it is created only if still null.
     * sourceList is sorted once here, before the adapter wraps it.
     */
    @SuppressWarnings("unchecked")
    private void initViews() {
        // instantiate the characterParser object
        if (characterParser == null) {
            characterParser = CharacterParser.getInstance();
        }

        pinyinComparator = new NameComparator();

        sideBar = (SortListviewSideBar) findViewById(R.id.sidrbar);
        dialogText = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialogText);

        // set the listener for sidebar
        sideBar.setOnTouchingLetterChangedListener(new SortListviewSideBar.OnTouchingLetterChangedListener() {

            public void onTouchingLetterChanged(String s) {
                // the current position of first character of the letter
                int position = adapter.getPositionForSection(s.charAt(0));

                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        listView = (ListView) findViewById(R.id.country_lvcountry);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                CityEntry entry =  (CityEntry) adapter.getItem(position);
                selectedBrand =  entry.getName();
                // Setting the text fires onTextChanged, so the list is refiltered to rows matching
                // the chosen name.
                filterEdit.setText(selectedBrand);
            }
        });

        Collections.sort(sourceList, pinyinComparator);
        adapter = new SortAdapter(this, sourceList);
        listView.setAdapter(adapter);

        saveText = (TextView) findViewById(R.id.tv_btn_save);
        saveText.setTypeface(ActivityMain.tf);
        saveText.setOnClickListener(clickListener);
        backButton = (Button) findViewById(R.id.yc_btn_back);
        backButton.setOnClickListener(clickListener);
        filterEdit = (ClearEditText) findViewById(R.id.filter_edit);

        // register the filtering event
        filterEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // filter the list by entered text
                filterData(s.toString());
                // Only emptying the field clears the selection; typing other text keeps the last
                // tapped name.
                if (s.length() == 0)
                    selectedBrand = null;
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sortlistview_main);

        initViews();
        // The screen starts with no selection, so save shows an alert until a row is tapped.
        selectedBrand = null;
    }
}
