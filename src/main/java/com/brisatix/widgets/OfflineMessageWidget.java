/*
 * Offline banner that collapses and expands through AnimationHelper. A tap on removeBtn marks the
 * banner as dismissed, and showMessage then does nothing until removeMessage(false) clears that
 * mark. The height measured at collapse is kept so a later expand can grow back to it.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.brisatix.R;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.AnimationHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.widget_offline_message)
public class OfflineMessageWidget extends LinearLayout
{
    @ViewById
    protected ImageButton removeBtn;
    /**
     * True after the user dismisses the banner; it blocks showMessage.
     */
    private boolean wasCanceled = false;
    /**
     * Zero means no height has been recorded yet.
     */
    private float height = 0;

    public OfflineMessageWidget(Context context) {
        super(context);
    }

    public OfflineMessageWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OfflineMessageWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);
    }

    @Click
    protected void removeBtn() {
        wasCanceled = true;
        removeMessage(true);
    }

    /**
     * A programmatic removal (false) clears the dismissal so the banner can be shown again later.
     * Either way, it animates only while the view is VISIBLE.
     */
    public void removeMessage(boolean initiatedByUser) {
        if (!initiatedByUser) {
            wasCanceled = false;
        }
        if (getVisibility() == VISIBLE) {
            // Stored before collapsing so showMessage can expand back to this size.
            height = getMeasuredHeight();
            AnimationHelper.collapseAnimation(this, getMeasuredHeight());
        }
    }

    /**
     * Expands only when not dismissed and currently GONE. It uses the stored height and falls back
     * to the current measured height when none is stored, e.g. height 0 gives getMeasuredHeight().
     */
    public void showMessage() {
        if (!wasCanceled && getVisibility() == GONE) {
            AnimationHelper.expandAnimation(this, (height == 0 ? getMeasuredHeight() : height));
        }
    }
}
