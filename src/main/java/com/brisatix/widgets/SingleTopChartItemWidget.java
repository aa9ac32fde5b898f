/*
 * Shows one top-chart entry as a 1-based rank, the member's avatar, title and name, and opens the
 * podcast details screen when tapped. Data can arrive through setData before or after the views
 * are bound, and whichever of init() and setData runs second fills the views. This works because
 * init() checks for a member and setData checks that avatar has been bound.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.Utilities;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.widget_single_top_chart_item)
public class SingleTopChartItemWidget extends RelativeLayout {
    @ViewById
    protected TextView position;

    @ViewById
    protected ImageView avatar;

    @ViewById
    protected TextView author;

    @ViewById
    protected TextView title;

    @ViewById
    protected LinearLayout root;

    private MemberObject member;

    private int positionNumber;

    public SingleTopChartItemWidget(Context context) {
        super(context);
    }

    public SingleTopChartItemWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleTopChartItemWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);
        if (member != null) {
            fillView();
        }
    }

    /**
     * Casts the context to MainActivity, so the widget must be hosted by that activity. The
     * previous screen is reported as the search fragment.
     */
    @Click
    protected void root() {
        ((MainActivity) getContext()).showPodcastDetails(member, null, ProfileFragment.PreviousFragment.SEARCH_FRAGMENT);
    }

    private void fillView() {
        ImageLoader.getInstance().displayImage(member.getAvatar(), avatar);
        // positionNumber is zero-based: 0 is shown as "#1" and 9 as "#10".
        position.setText("#" + (positionNumber + 1));
        title.setText(member.title);
        author.setText(member.getName());
    }

    public void setData(MemberObject member, int positionNumber) {
        // Stores the data first so that, if the views are not bound yet, init() will fill them
        // later.
        this.member = member;
        this.positionNumber = positionNumber;
        if (avatar != null) {
            fillView();
        }
    }
}
