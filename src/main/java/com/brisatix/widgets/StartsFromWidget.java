/*
 * Lets the user pick a start time as minutes and seconds from two vertical pickers that are preset
 * from a SettingsObject, and reads the choice back. setData and init() can run in either order,
 * and whichever runs second calls fillView. getSelectedValues returns {minutes, seconds}, parsed
 * from the pickers' selected labels.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.brisatix.R;
import com.brisatix.objects.SettingsObject;
import com.brisatix.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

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
        if (settings != null) {
            fillView();
        }
    }

    private void fillView() {
        // Both pickers share the same 60 labels, "00" to "59", and the %02d format pads 5 to "05".
        // A stored start value outside 0 to 59 has no matching row.
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            items.add(String.format("%02d", i));
        }
        select(minutesNumberPicker, items, settings.startMinutes);
        select(secondsNumberPicker, items, settings.startSeconds);
    }

    /**
     * The picker shows three rows and selects the middle one; row 0 reaches the middle through
     * its top margin of one row, every other value is placed one row below the top.
     */
    private void select(VerticalViewPicker picker, List<String> items, int value) {
        picker.setItems(items, value);
        // Inflates one row without attaching it to the picker, only to read its fixed height from
        // the row layout. That height is the scroll offset: for value 12, row 12 is placed one row
        // below the top.
        int row = LayoutInflater.from(getContext()).inflate(R.layout.single_time_view, picker, false).getLayoutParams().height;
        ((LinearLayoutManager) picker.getLayoutManager()).scrollToPositionWithOffset(value, value == 0 ? 0 : row);
    }

    public void setData(SettingsObject settings) {
        this.settings = settings;
        if (minutesNumberPicker != null) {
            fillView();
        }
    }

    /**
     * Integer.parseInt turns a label such as "07" into 7, and minutes come first in the array.
     */
    public Integer[] getSelectedValues() {
        return new Integer[]{
            Integer.parseInt(minutesNumberPicker.getSelectedItem()),
            Integer.parseInt(secondsNumberPicker.getSelectedItem()),
        };
    }
}
