package com.cyvetix.pdfcompressor.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Opens the file chooser's search bar: typing filters the rows by name, and the close icon
 * restores the full list and hides the keyboard.
 */
public class SearchToggleClickListener implements View.OnClickListener {

    private final FileChooserListActivity activity;

    public SearchToggleClickListener(FileChooserListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // searchActive stays true until the close icon is tapped.
        activity.searchActive = true;
        activity.searchIcon.setVisibility(View.GONE);
        activity.toolbarTitle.setVisibility(View.GONE);
        activity.searchBar.setVisibility(View.VISIBLE);
        activity.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit starts a new search task on the current text.
                activity.searchQuery = s.toString();
                activity.new FileSearchTask().execute();
            }
        });
        // setOnClickListener replaces any earlier handler, so the icon keeps a single close
        // action.
        activity.searchCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // an empty query matches every file, so clearing the text restores the full list
                activity.searchEditText.setText("");
                // setText above has already run afterTextChanged, so the search with the empty
                // query starts before the bar hides.
                FileChooserListActivity.hideKeyboard(activity);
                activity.searchActive = false;
                activity.searchBar.setVisibility(View.GONE);
                activity.toolbarTitle.setVisibility(View.VISIBLE);
                activity.searchIcon.setVisibility(View.VISIBLE);
            }
        });
        activity.showSearchKeyboard();
    }
}
