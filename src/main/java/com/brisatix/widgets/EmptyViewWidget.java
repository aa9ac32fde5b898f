/*
 * A placeholder view with a title and subtitle taken from an EmptyVIewListItem. setData stores the
 * item and fills the texts at once if the views are already bound; otherwise init fills them after
 * binding, so the two may run in either order.
 */
package com.brisatix.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.objects.EmptyVIewListItem;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.profile_empty_view)
public class EmptyViewWidget extends LinearLayout {

    @ViewById
    protected TextView titleEmptyView;

    @ViewById
    protected TextView subtitleEmptyView;

    private EmptyVIewListItem emptyVIewListItem;

    public EmptyViewWidget(Context context) {
        super(context);
    }

    public EmptyViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyViewWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EmptyViewWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @AfterViews
    protected void init() {
        if(emptyVIewListItem!=null) {
            fillView();
        }
    }

    public void setData(EmptyVIewListItem emptyVIewListItem) {
        this.emptyVIewListItem = emptyVIewListItem;
        // titleEmptyView stays null until the layout is bound, and then init does the filling.
        if (titleEmptyView != null) {
            fillView();
        }
    }

    private void fillView() {
        // A null or empty string leaves the text from the layout in place instead of clearing it.
        if (emptyVIewListItem.title!=null && !emptyVIewListItem.title.isEmpty()) {
            titleEmptyView.setText(emptyVIewListItem.title);
        }
        if (emptyVIewListItem.subtitle!=null && !emptyVIewListItem.subtitle.isEmpty()) {
            subtitleEmptyView.setText(emptyVIewListItem.subtitle);
        }
    }
}
