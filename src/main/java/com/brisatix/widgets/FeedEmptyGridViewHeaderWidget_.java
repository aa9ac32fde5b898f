/*
 * Subclass of FeedEmptyGridViewHeaderWidget that inflates feed_empty_grid_view_header into itself
 * and assigns the five popular image views. It routes each view's click to onPopularClick with the
 * tapped view, then calls the parent's init(). Each constructor registers the instance on its own
 * OnViewChangedNotifier. The first onFinishInflate inflates and fires that notifier, so binding
 * happens only after the children exist.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FeedEmptyGridViewHeaderWidget_
    extends FeedEmptyGridViewHeaderWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Set by the first onFinishInflate; repeat calls skip inflation and only run the superclass
     * hook, so the children are added once.
     */
    private boolean alreadyInflated_ = false;
    /**
     * Per-instance notifier with only this widget registered, so notifyViewChanged triggers just
     * this widget's onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FeedEmptyGridViewHeaderWidget_(Context context) {
        super(context);
        init_();
    }

    public FeedEmptyGridViewHeaderWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public FeedEmptyGridViewHeaderWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * For code-created instances: nothing else calls onFinishInflate then, so it is called here to
     * inflate and bind before returning.
     */
    public static FeedEmptyGridViewHeaderWidget build(Context context) {
        FeedEmptyGridViewHeaderWidget_ instance_ = new FeedEmptyGridViewHeaderWidget_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // This widget is the root, so the five image views become its children and can be
            // found by id.
            inflate(getContext(), R.layout.feed_empty_grid_view_header, this);
            // Must follow inflate, since binding looks the views up by id.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this notifier the static current one only while registering this widget, then
        // restores the previous one, leaving the static state unchanged.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    public static FeedEmptyGridViewHeaderWidget build(Context context, AttributeSet attrs) {
        FeedEmptyGridViewHeaderWidget_ instance_ = new FeedEmptyGridViewHeaderWidget_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static FeedEmptyGridViewHeaderWidget build(Context context, AttributeSet attrs, int defStyle) {
        FeedEmptyGridViewHeaderWidget_ instance_ = new FeedEmptyGridViewHeaderWidget_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The lookups run in a different order from the numbering, which does no harm: all five
        // are assigned before any listener is set or init() runs.
        popular5 = ((ImageView) hasViews.findViewById(R.id.popular5));
        popular2 = ((ImageView) hasViews.findViewById(R.id.popular2));
        popular4 = ((ImageView) hasViews.findViewById(R.id.popular4));
        popular1 = ((ImageView) hasViews.findViewById(R.id.popular1));
        popular3 = ((ImageView) hasViews.findViewById(R.id.popular3));
        {
            // All five listeners call one handler with the clicked view; the handler tells the
            // slots apart by view id.
            if (popular1 != null) {
                popular1.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onPopularClick(view);
                    }

                }
                );
            }
        }
        {
            if (popular2 != null) {
                popular2.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onPopularClick(view);
                    }

                }
                );
            }
        }
        {
            if (popular3 != null) {
                popular3.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onPopularClick(view);
                    }

                }
                );
            }
        }
        {
            if (popular4 != null) {
                popular4.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onPopularClick(view);
                    }

                }
                );
            }
        }
        {
            if (popular5 != null) {
                popular5.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onPopularClick(view);
                    }

                }
                );
            }
        }
        // Runs after the fields are assigned, so the parent's init() can draw a list that setData
        // stored before inflation.
        init();
    }

}
