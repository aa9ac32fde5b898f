/*
 * Shows a notification icon with a badge holding the signed-in member's notification count taken
 * from SessionManager, and opens the notifications screen when tapped. The
 * NotificationCounterWidget_ subclass binds the views and then calls init, so the badge is filled
 * once at creation. Callers must call refreshNotifCounter again whenever the member's count
 * changes.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.widget_notifications_button)
public class NotificationCounterWidget extends RelativeLayout
{
    /**
     * These three fields are filled by matching view ids once the layout is inflated, and they
     * stay null until then.
     */
    @ViewById
    protected RelativeLayout root;
    @ViewById
    protected ImageView notificationIcon;
    @ViewById
    protected TextView notificationCounter;

    public NotificationCounterWidget(Context context) {
        super(context);
    }

    public NotificationCounterWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationCounterWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs only after the views are bound, so the fonts and the badge can touch them.
     */
    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);
        refreshNotifCounter();
    }

    /**
     * A zero count hides the badge with INVISIBLE, which keeps its layout space so the icon does
     * not shift; any other count is written out, e.g. 3 shows "3". getMember() must return a
     * member here because its field is read directly.
     */
    public void refreshNotifCounter() {
        if (SessionManager.getInstance().getMember().notificationCounter == 0) {
            notificationCounter.setVisibility(View.INVISIBLE);
        } else {
            notificationCounter.setText("" + SessionManager.getInstance().getMember().notificationCounter);
            notificationCounter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cast needs the widget's context to be a MainActivity; any other context throws
     * ClassCastException on tap.
     */
    @Click
    protected void root() {
        ((MainActivity)getContext()).showNotifications();
    }
}
