/*
 * Subclass that inflates widget_single_search_people into this row, binds the five annotated view
 * fields, and wires the row and follow button clicks before it calls init. Each constructor
 * registers the instance with its own OnViewChangedNotifier. onFinishInflate inflates the layout
 * once and then fires that notifier, which leads to onViewChanged. The static build methods
 * construct the view and call onFinishInflate directly, for rows created in code.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SingleSearchPeopleWidget_ extends SingleSearchPeopleWidget implements HasViews, OnViewChangedListener {

    /**
     * Stops onFinishInflate from inflating the layout again when it runs a second time.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SingleSearchPeopleWidget_(Context context) {
        super(context);
        init_();
    }

    public SingleSearchPeopleWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public SingleSearchPeopleWidget_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static SingleSearchPeopleWidget build(Context context) {
        SingleSearchPeopleWidget_ instance = new SingleSearchPeopleWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_single_search_people, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Installs this instance's notifier only for the registration call, then puts the previous
        // notifier back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static SingleSearchPeopleWidget build(Context context, AttributeSet attrs) {
        SingleSearchPeopleWidget_ instance = new SingleSearchPeopleWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static SingleSearchPeopleWidget build(Context context, AttributeSet attrs, int defStyleAttr) {
        SingleSearchPeopleWidget_ instance = new SingleSearchPeopleWidget_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup may return null when the layout lacks the id, so both click targets are
        // null-checked before listeners are set.
        mainContainer = (LinearLayout) hasViews.findViewById(R.id.mainContainer);
        avatar = (ImageView) hasViews.findViewById(R.id.avatar);
        fullName = (TextView) hasViews.findViewById(R.id.fullName);
        followBtn = (ImageButton) hasViews.findViewById(R.id.followBtn);
        username = (TextView) hasViews.findViewById(R.id.username);

        if (null != mainContainer) {
            mainContainer.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    SingleSearchPeopleWidget_.this.mainContainer();
                }
            });
        }
        if (null != followBtn) {
            followBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    SingleSearchPeopleWidget_.this.followBtn();
                }
            });
        }
        // Calls init after binding, so if setData has already stored a member, fillView runs now
        // against real views.
        init();
    }
}
