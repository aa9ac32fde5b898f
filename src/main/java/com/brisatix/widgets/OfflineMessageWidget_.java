/*
 * Concrete widget that puts R.layout.widget_offline_message inside itself, binds removeBtn, wires
 * its click and then runs the parent's init. The constructors register the instance on its own
 * notifier. onFinishInflate inflates the layout once and fires that notifier, which calls
 * onViewChanged. The build factories are for creating the widget in code, where no inflater calls
 * onFinishInflate.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OfflineMessageWidget_
    extends OfflineMessageWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps the layout from being inflated twice when both build and the framework call
     * onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Only this instance registers here, so notifying it binds this widget alone.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public OfflineMessageWidget_(Context context) {
        super(context);
        init_();
    }

    public OfflineMessageWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public OfflineMessageWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Calls onFinishInflate itself because an instance made with new is never finished by a layout
     * inflater.
     */
    public static OfflineMessageWidget build(Context context) {
        OfflineMessageWidget_ instance = new OfflineMessageWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The first call inflates and binds; later calls reach only the superclass.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_offline_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * The static notifier is swapped for this instance's own during registration, then restored,
     * so the listener lands only on this widget's notifier.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static OfflineMessageWidget build(Context context, AttributeSet attrs) {
        OfflineMessageWidget_ instance = new OfflineMessageWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static OfflineMessageWidget build(Context context, AttributeSet attrs, int defStyleAttr) {
        OfflineMessageWidget_ instance = new OfflineMessageWidget_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Yields null if the layout has no removeBtn, and then no click is wired.
        this.removeBtn = ((ImageButton) hasViews.findViewById(R.id.removeBtn));
        if (removeBtn != null) {
            removeBtn.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    OfflineMessageWidget_.this.removeBtn();
                }

            });
        }
        // Runs last so overrideFonts sees the inflated children.
        init();
    }

}
