/*
 * Adds self-inflation to SingleCategoryWidget. It inflates widget_single_category into itself
 * once, finds the title and the four image views, and sends clicks on all four images to the
 * parent's onImgClick. Constructors register the instance on its own view-change notifier.
 * onFinishInflate inflates and then notifies, which runs onViewChanged and then the parent's init,
 * so data passed to setData earlier gets drawn. The static build methods create the widget from
 * code and run onFinishInflate at once.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SingleCategoryWidget_ extends SingleCategoryWidget implements HasViews, OnViewChangedListener {

    /**
     * Set on the first onFinishInflate, so a second call neither inflates again nor rebinds
     * listeners.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SingleCategoryWidget_(Context context) {
        super(context);
        init_();
    }

    public SingleCategoryWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public SingleCategoryWidget_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    /**
     * Without this onFinishInflate call, a widget created in code would stay empty and its fields
     * would stay null.
     */
    public static SingleCategoryWidget build(Context context) {
        SingleCategoryWidget_ instance = new SingleCategoryWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates with this widget as root, so the looked-up children belong to it.
            inflate(getContext(), R.layout.widget_single_category, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The parent's onFinishInflate runs on every call, after the one-time inflation.
        super.onFinishInflate();
    }

    private void init_() {
        // Temporarily makes this instance's notifier current so the registration lands on it, then
        // puts the old notifier back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static SingleCategoryWidget build(Context context, AttributeSet attrs) {
        SingleCategoryWidget_ instance = new SingleCategoryWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static SingleCategoryWidget build(Context context, AttributeSet attrs, int defStyleAttr) {
        SingleCategoryWidget_ instance = new SingleCategoryWidget_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The lookup order does not matter. Each id missing from the layout leaves its field null.
        img1 = ((ImageView) hasViews.findViewById(R.id.img1));
        img3 = ((ImageView) hasViews.findViewById(R.id.img3));
        categoryName = ((TextView) hasViews.findViewById(R.id.categoryName));
        img4 = ((ImageView) hasViews.findViewById(R.id.img4));
        img2 = ((ImageView) hasViews.findViewById(R.id.img2));

        // All four images share onImgClick, which tells them apart by view id.
        if (img1 != null) {
            img1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onImgClick(view);
                }
            });
        }
        if (img2 != null) {
            img2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onImgClick(view);
                }
            });
        }
        if (img3 != null) {
            img3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onImgClick(view);
                }
            });
        }
        if (img4 != null) {
            img4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onImgClick(view);
                }
            });
        }
        // init runs after every field is set, so its fillView call finds categoryName and the
        // images bound.
        init();
    }
}
