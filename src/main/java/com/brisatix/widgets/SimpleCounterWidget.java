/*
 * Counter view that shows an integer with plus and minus buttons. Minus never steps below 1 and
 * plus never steps above 60. The text gets a " sec" suffix unless the text view has focus. setData
 * may be called before or after the views are bound: init pushes a pending nonzero value, and
 * setData redraws only once the text view exists.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.widget_simple_counter)
public class SimpleCounterWidget extends LinearLayout {
    @ViewById
    protected TextView totalCount;

    @ViewById
    protected ImageButton plus;

    @ViewById
    protected ImageButton minus;

    private int currentCount = 0;

    public SimpleCounterWidget(Context context) {
        super(context);
    }

    public SimpleCounterWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleCounterWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @AfterViews
    protected void init() {
        // Zero counts as unset, so the layout's own text stays until a nonzero value arrives.
        if(currentCount != 0) {
            update();
        }
    }

    public void setData(int count) {
        // The value is stored even before binding and is not range-checked here, so, for example,
        // 90 is kept as is.
        currentCount = count;
        if(totalCount != null) {
            update();
        }
    }

    private void update() {
        // For example, 15 shows "15 sec" normally and "15" while the text view has focus.
        totalCount.setText(currentCount + (totalCount.hasFocus() ? "" : " sec"));
    }

    @Click
    protected void minus() {
        // At 1 a press does nothing. A value above 60 that came from setData can still be lowered
        // by minus, but plus will not raise it.
        if(currentCount > 1) {
            currentCount--;
            update();
        }
    }

    @Click
    protected void plus() {
        if(currentCount < 60) {
            currentCount++;
            update();
        }
    }

    public int getCurrentCount() {
        return currentCount;
    }
}
