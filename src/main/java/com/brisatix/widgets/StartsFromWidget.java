package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brisatix.R;
import com.brisatix.objects.SettingsObject;
import com.brisatix.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * Picker for a start time as minutes and seconds, each choosing from 00 to 59.
 */
@EViewGroup(R.layout.widget_starts_from)
public class StartsFromWidget extends LinearLayout {
    @ViewById
    protected VerticalViewPicker minutesNumberPicker;

    @ViewById
    protected VerticalViewPicker secondsNumberPicker;

    private SettingsObject settings;

    public StartsFromWidget(Context context) {
        super(context);
    }

    public StartsFromWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StartsFromWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);
        // Settings may not be set yet; setData fills the view later in that case.
        if (settings != null) {
            fillView();
        }
    }

    private void fillView() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            // Two-digit labels, e.g. 5 becomes "05"; getSelectedValues parses them back to ints.
            items.add(String.format("%02d", i));
        }
        // The initial index is the stored value, so a stored 1 selects "01".
        minutesNumberPicker.setItems(items, settings.startMinutes);
        secondsNumberPicker.setItems(items, settings.startSeconds);
    }

    public void setData(SettingsObject settings) {
        this.settings = settings;
        // Pickers are null before binding; filling then happens in init().
        if (minutesNumberPicker != null) {
            fillView();
        }
    }

    public Integer[] getSelectedValues() {
        return new Integer[]{
            Integer.parseInt(minutesNumberPicker.getSelectedItem()),
            Integer.parseInt(secondsNumberPicker.getSelectedItem()),
        };
    }
}
