/*
 * Skip-forward or skip-backward button that shows an icon and a counter holding the member's skip
 * count from the SessionManager settings. Three XML attributes configure it: a size code (0
 * normal, 1 big), a direction code (0 forward, 1 backward) and an optional counter color. init
 * picks the icon, counter text and text size from these codes. onClick asks PlayerHelper to move
 * forward or backward. While attached to a window, the widget also listens for settings changes
 * and refreshes the counter when they arrive.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.helpers.PlayerHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.widget_player_forward_backward)
public class PlayerForwardBackwardWidget extends RelativeLayout implements SessionManager.onSettingsChanged {
    /**
     * Size code from styleable index 0. It stays 0 when the widget is built without attributes.
     */
    private int sizeValue = 0;
    /**
     * Direction code from index 1. A value other than 0 or 1 sets no icon or count, and makes
     * onClick and onSettingsChanged do nothing.
     */
    private int typeValue = 0;
    /**
     * Counter color from index 2; 0 means none was given, and init then leaves the layout's color.
     */
    private int textColor = 0;

    @ViewById
    protected ImageView icon;
    @ViewById
    protected TextView counter;
    @ViewById
    protected RelativeLayout btn;

    public PlayerForwardBackwardWidget(Context context) {
        super(context);
    }

    public PlayerForwardBackwardWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public PlayerForwardBackwardWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    /**
     * Read attributes which are defined in XML
     */
    private void readAttributes(AttributeSet attrs) {
        // The array is recycled in finally, so it is released even if reading an attribute throws.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PlayerForwardBackwardWidget, 0, 0);
        try {
            sizeValue = a.getInteger(0, 0);
            typeValue = a.getInteger(1, 0);
            textColor = a.getColor(2, 0);
        } finally {
            a.recycle();
        }
    }

    @AfterViews
    protected void init() {
        // The outer switch picks size and the inner switch picks direction. Example: size 1 with
        // type 1 gives icon_backward_big, skipBackwardCount and text_size_small. A size other than
        // 0 or 1 skips icon, count and text size alike.
        switch (sizeValue) {
            case 0:
                switch (typeValue) {
                    case 0:
                        icon.setImageResource(R.drawable.icon_forward);

                        // Without a session the counter keeps whatever text the layout gives it.
                        if (SessionManager.getInstance() != null)
                            counter.setText("" + SessionManager.getInstance().getMember().settings.skipForwardCount);
                        break;
                    case 1:
                        icon.setImageResource(R.drawable.icon_backward);

                        if (SessionManager.getInstance() != null)
                            counter.setText("" + SessionManager.getInstance().getMember().settings.skipBackwardCount);
                        break;
                }

                // getDimensionPixelOffset returns whole pixels, so the size is applied in
                // COMPLEX_UNIT_PX to avoid scaling it a second time.
                counter.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.text_size_extra_small));
                break;
            case 1:
                switch (typeValue) {
                    case 0:
                        icon.setImageResource(R.drawable.icon_forward_big);

                        if (SessionManager.getInstance() != null)
                            counter.setText("" + SessionManager.getInstance().getMember().settings.skipForwardCount);
                        break;
                    case 1:
                        icon.setImageResource(R.drawable.icon_backward_big);

                        if (SessionManager.getInstance() != null)
                            counter.setText("" + SessionManager.getInstance().getMember().settings.skipBackwardCount);
                        break;
                }

                counter.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.text_size_small));
                break;
        }

        if (textColor != 0) counter.setTextColor(textColor);
    }

    /**
     * onClick is a plain method and not tied to a View click listener; callers invoke it to skip
     * in the configured direction.
     */
    public void onClick() {
        switch (typeValue) {
            case 0:
                PlayerHelper.getInstance().forward();
                break;
            case 1:
                PlayerHelper.getInstance().backward();
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing here pairs with addSettingsListeners in onAttachedToWindow, so a detached
        // widget stops receiving settings changes.
        if (SessionManager.getInstance() != null)
            SessionManager.getInstance().removeSettingsListeners(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (SessionManager.getInstance() != null)
            SessionManager.getInstance().addSettingsListeners(this);
    }

    @Override
    public void onSettingsChanged() {
        switch (typeValue) {
            case 0:
                counter.setText("" + SessionManager.getInstance().getMember().settings.skipForwardCount);
                break;
            case 1:
                counter.setText("" + SessionManager.getInstance().getMember().settings.skipBackwardCount);
                break;
        }
    }
}
