/*
 * Header showing five members' avatars in five image views; tapping one opens that member's
 * details. The list and the views can arrive in either order. setData stores the list and draws
 * only if views are already bound, and init() draws a list that was set earlier. fillView does the
 * drawing. onPopularClick maps the tapped view's id to a list index and passes that member to
 * MainActivity.showPodcastDetails, with FEED_FRAGMENT as the previous screen.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.Utilities;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.feed_empty_grid_view_header)
public class FeedEmptyGridViewHeaderWidget extends LinearLayout
{
    /**
     * Bound by id; list index 0 is drawn into popular1 and so on up to index 4 into popular5.
     */
    @ViewById
    protected ImageView popular1, popular2, popular3, popular4, popular5;
    /**
     * Null until setData; only the first five items are read, and a list shorter than five is
     * never drawn.
     */
    private List<MemberObject> popular;

    public FeedEmptyGridViewHeaderWidget(Context context)
    {
        super(context);
    }

    public FeedEmptyGridViewHeaderWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FeedEmptyGridViewHeaderWidget(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @AfterViews
    protected void init()
    {
        Utilities.overrideFonts(getContext(), this);
        // Handles the data-first order: a list passed to setData before the views were bound is
        // drawn here.
        if(null != popular)
        {
            fillView();
        }
    }

    /**
     * Either order works: views-first draws here, data-first draws in init(). A null list draws
     * nothing.
     */
    public void setData(List<MemberObject> popular)
    {
        this.popular = popular;
        // popular1 serves as the sign that views are bound; before that the list is only stored
        // and init() draws it later.
        if(null != popular1)
        {
            fillView();
        }
    }

    private void fillView()
    {
        // The five slots are filled by fixed index, so with four items get(4) would throw;
        // requiring five means nothing is drawn rather than a partial row.
        if(null != popular && popular.size() >= 5)
        {
            ImageLoader.getInstance().displayImage(popular.get(0).getAvatar(), popular1);
            ImageLoader.getInstance().displayImage(popular.get(1).getAvatar(), popular2);
            ImageLoader.getInstance().displayImage(popular.get(2).getAvatar(), popular3);
            ImageLoader.getInstance().displayImage(popular.get(3).getAvatar(), popular4);
            ImageLoader.getInstance().displayImage(popular.get(4).getAvatar(), popular5);
        }
    }

    /**
     * With a null list or fewer than five items nothing was drawn, so a tap does nothing.
     * getContext() must be a MainActivity.
     */
    @Click({R.id.popular1, R.id.popular2, R.id.popular3, R.id.popular4, R.id.popular5})
    protected void onPopularClick(View v)
    {
        if(null == popular || popular.size() < 5)
        {
            return;
        }
        // Each id maps to the same index its image was filled from, so the tap opens the member
        // whose avatar was shown.
        switch (v.getId())
        {
            case R.id.popular1:
                ((MainActivity)getContext()).showPodcastDetails(popular.get(0), null, ProfileFragment.PreviousFragment.FEED_FRAGMENT);
                break;
            case R.id.popular2:
                ((MainActivity)getContext()).showPodcastDetails(popular.get(1), null, ProfileFragment.PreviousFragment.FEED_FRAGMENT);
                break;
            case R.id.popular3:
                ((MainActivity)getContext()).showPodcastDetails(popular.get(2), null, ProfileFragment.PreviousFragment.FEED_FRAGMENT);
                break;
            case R.id.popular4:
                ((MainActivity)getContext()).showPodcastDetails(popular.get(3), null, ProfileFragment.PreviousFragment.FEED_FRAGMENT);
                break;
            case R.id.popular5:
                ((MainActivity)getContext()).showPodcastDetails(popular.get(4), null, ProfileFragment.PreviousFragment.FEED_FRAGMENT);
                break;
        }
    }
}
