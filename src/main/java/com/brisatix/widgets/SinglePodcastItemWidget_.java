/*
 * Subclass that inflates widget_single_podcast_item into the row, binds the annotated view fields
 * and the root click handler, and then calls init. Each constructor registers the instance as a
 * listener on its own OnViewChangedNotifier. onFinishInflate inflates the layout once and fires
 * that notifier, which leads to onViewChanged. The static build methods construct the view and
 * call onFinishInflate directly, for rows created in code rather than from XML. removeBadge is
 * rerouted through a Handler on the main looper.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SinglePodcastItemWidget_ extends SinglePodcastItemWidget implements HasViews, OnViewChangedListener {

    /**
     * Prevents a second inflation when onFinishInflate runs both from build and again from the
     * framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private Handler handler_ = new Handler(Looper.getMainLooper());

    public SinglePodcastItemWidget_(Context context) {
        super(context);
        init_();
    }

    public SinglePodcastItemWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public SinglePodcastItemWidget_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static SinglePodcastItemWidget build(Context context) {
        SinglePodcastItemWidget_ instance = new SinglePodcastItemWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_single_podcast_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier only long enough to register this view as its
        // listener, then restores the previous notifier so other views keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static SinglePodcastItemWidget build(Context context, AttributeSet attrs) {
        SinglePodcastItemWidget_ instance = new SinglePodcastItemWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static SinglePodcastItemWidget build(Context context, AttributeSet attrs, int defStyleAttr) {
        SinglePodcastItemWidget_ instance = new SinglePodcastItemWidget_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null for an id missing from the layout, which is why root is
        // null-checked before its listener is set.
        podcast = (ImageView) hasViews.findViewById(R.id.podcast);
        checkbox = (CheckBox) hasViews.findViewById(R.id.checkbox);
        root = (RelativeLayout) hasViews.findViewById(R.id.root);
        unplayedCounter = (TextView) hasViews.findViewById(R.id.unplayedCounter);

        if (null != root) {
            root.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    SinglePodcastItemWidget_.this.root();
                }
            });
        }
        // init runs last, so the font override sees views that are already bound.
        init();
    }

    @Override
    public void removeBadge() {
        // Posts instead of running directly, so even a call made on the main thread removes the
        // badge on a later pass of the loop.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                SinglePodcastItemWidget_.super.removeBadge();
            }
        });
    }
}
