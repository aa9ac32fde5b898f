/*
 * A two-button radio group whose labels switch between two modes: top charts with categories, or
 * podcasts with people. The podcastPeople flag records the last mode chosen, so a setter called
 * before the layout exists still takes effect when init applies the labels after the views are
 * bound.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brisatix.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.widget_search_header_radio_group)
public class SearchHeaderRadioGroupWidget extends RadioGroup {

    /**
     * Mode flag: false selects the top charts and categories labels, true the podcasts and people
     * labels. The setters update it even when the buttons are not present yet.
     */
    private boolean podcastPeople = false;

    public SearchHeaderRadioGroupWidget(Context context) {
        super(context);
    }

    public SearchHeaderRadioGroupWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @AfterViews
    protected void init() {
        if (podcastPeople) {
            setPodcastsPeople();
        } else {
            setTopChartsCategories();
        }
    }

    public void setTopChartsCategories() {
        podcastPeople = false;
        // Before the layout is inflated the buttons are absent, so only the flag is recorded and
        // init applies the labels later.
        if (findViewById(R.id.leftRadioRB) != null) {
            ((RadioButton) findViewById(R.id.leftRadioRB)).setText(R.string.top_charts_label);
            ((RadioButton) findViewById(R.id.rightRadioRB)).setText(R.string.categories_label);
        }
    }

    public void setPodcastsPeople() {
        podcastPeople = true;
        if (findViewById(R.id.leftRadioRB) != null) {
            ((RadioButton) findViewById(R.id.leftRadioRB)).setText(R.string.podcasts_label);
            ((RadioButton) findViewById(R.id.rightRadioRB)).setText(R.string.people_label);
        }
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener);
    }
}
