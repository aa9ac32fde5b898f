/*
 * A search box with a separate hint label that is shown only while the field is empty and
 * unfocused. Text changes are debounced by reposting searchRunnable 500 ms later on the EditText,
 * so a registered OnSearchTextChange listener receives the query only after typing pauses. An
 * editor action such as pressing search hides the soft keyboard, and onRequestFocus focuses the
 * field and opens the keyboard.
 */
package com.brisatix.widgets;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.utilities.Utilities;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.FocusChange;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.widget_search)
public class SearchWidget extends LinearLayout {

    @ViewById
    protected EditText search;

    @ViewById
    protected TextView hint;

    public SearchWidget(Context context) {
        super(context);
    }

    public SearchWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Calls the focus handler directly so the hint hides at once, without waiting for the
     * focus-change callback.
     */
    public void onRequestFocus() {
        search(search, true);
        search.requestFocus();

        // Posting defers opening the keyboard until the focus request has been handled in the
        // view's message queue. The context must be a MainActivity, or the cast throws.
        search.post(new Runnable() {
            @Override
            public void run() {
                Utilities.showSoftKeyboard((MainActivity) getContext(), search);
            }
        });
    }

    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Utilities.hideSoftKeyboard((Activity)getContext());
                // Returning false leaves the action's default handling to the EditText.
                return false;
            }
        });
    }

    public String getCurrentQuery() {
        return search.getText().toString();
    }

    private OnSearchTextChange onSearchTextChange;

    public void setSearchListener(OnSearchTextChange searchListener) {
        this.onSearchTextChange = searchListener;
    }

    /**
     * Reads the text when it runs rather than when it is posted, so the listener always gets the
     * latest query.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            onSearchTextChange.onSearchTextChange(search.getText().toString());
        }
    };

    public interface OnSearchTextChange {
        void onSearchTextChange(String query);
    }

    @FocusChange
    protected void search(View view, boolean hasFocus) {
        if (hasFocus) {
            hint.setVisibility(INVISIBLE);
        } else {
            // On focus loss the hint comes back only for an empty field: "" shows it, while "abc"
            // keeps it hidden.
            if (search.getText().toString().isEmpty()) {
                hint.setVisibility(VISIBLE);
            } else {
                hint.setVisibility(INVISIBLE);
            }
        }
    }

    @AfterTextChange(R.id.search)
    protected void onTextChange(Editable editable) {
        // Without a listener, text changes schedule nothing.
        if (onSearchTextChange != null) {
            // Restart the delay so only the last change in a burst triggers a search
            search.removeCallbacks(searchRunnable);
            search.postDelayed(searchRunnable, 500);
        }
    }

    public void clearQuery() {
        search.setText("");
    }

}
