/*
 * Shows a category title and four member avatars, and opens a member's details in MainActivity
 * when its avatar is tapped. setData stores the member list, the title and a previous-fragment
 * value. fillView writes them into the views. Whichever of init (after binding) or setData comes
 * second triggers fillView. Taps on img1 to img4 map to list indices 0 to 3.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

@EViewGroup(R.layout.widget_single_category)
public class SingleCategoryWidget extends LinearLayout {
    @ViewById
    protected TextView categoryName;

    @ViewById
    protected ImageView img1;

    @ViewById
    protected ImageView img2;

    @ViewById
    protected ImageView img3;

    @ViewById
    protected ImageView img4;

    /**
     * Only the members at indices 0 to 3 are ever shown or opened.
     */
    private List<MemberObject> podcasters;
    private String catName;
    /**
     * Passed unchanged to showPodcastDetails on every tap.
     */
    private ProfileFragment.PreviousFragment previousFragment;

    public SingleCategoryWidget(Context context) {
        super(context);
    }

    public SingleCategoryWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleCategoryWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @AfterViews
    protected void init() {
        // Fonts are overridden before data is filled, so the title text is drawn with the replaced
        // font.
        Utilities.overrideFonts(getContext(), this);

        // Applies data that setData stored before the views were bound. If no data is stored yet,
        // setData will fill the view later.
        if (podcasters != null) {
            fillView();
        }
    }

    private void fillView() {
        categoryName.setText(catName);
        // Images load only when there are at least four members. With three, for example, only the
        // title is set and no image is loaded.
        if (podcasters != null && podcasters.size() >= 4) {
            ImageLoader.getInstance().displayImage(podcasters.get(0).getAvatar(), img1);
            ImageLoader.getInstance().displayImage(podcasters.get(1).getAvatar(), img2);
            ImageLoader.getInstance().displayImage(podcasters.get(2).getAvatar(), img3);
            ImageLoader.getInstance().displayImage(podcasters.get(3).getAvatar(), img4);
        }
    }

    public void setData(List<MemberObject> podcasters, String catName, ProfileFragment.PreviousFragment previousFragment) {
        this.previousFragment = previousFragment;
        this.podcasters = podcasters;
        this.catName = catName;
        // A null categoryName means the views are not bound yet, so init will call fillView
        // instead.
        if (categoryName != null) {
            fillView();
        }
    }

    @Click({R.id.img1, R.id.img2, R.id.img3, R.id.img4})
    protected void onImgClick(View view) {
        // The context is cast to MainActivity, so this widget has to live in that activity.
        if (getContext() != null) {
            // Each case checks that the list reaches its index. For example, img4 needs at least
            // four members, and otherwise the tap does nothing.
            switch (view.getId()) {
                case R.id.img1:
                    if (podcasters != null && podcasters.size() > 0) {
                        ((MainActivity) getContext()).showPodcastDetails(podcasters.get(0), null, previousFragment);
                    }
                    break;

                case R.id.img2:
                    if (podcasters != null && podcasters.size() > 1) {
                        ((MainActivity) getContext()).showPodcastDetails(podcasters.get(1), null, previousFragment);
                    }
                    break;

                case R.id.img3:
                    if (podcasters != null && podcasters.size() > 2) {
                        ((MainActivity) getContext()).showPodcastDetails(podcasters.get(2), null, previousFragment);
                    }
                    break;

                case R.id.img4:
                    if (podcasters != null && podcasters.size() > 3) {
                        ((MainActivity) getContext()).showPodcastDetails(podcasters.get(3), null, previousFragment);
                    }
                    break;
            }
        }
    }
}
