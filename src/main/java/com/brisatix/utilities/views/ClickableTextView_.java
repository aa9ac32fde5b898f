/*
 * A final subclass that hooks ClickableTextView into the AndroidAnnotations view lifecycle. Each
 * constructor runs init_, and each build factory calls onFinishInflate itself, so a view made in
 * code gets the same notification as an inflated one. alreadyInflated_ lets the notifier fire at
 * most once per instance, while the superclass onFinishInflate runs on every call.
 */
package com.brisatix.utilities.views;

import android.content.Context;
import android.util.AttributeSet;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ClickableTextView_ extends ClickableTextView implements HasViews {

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ClickableTextView_(Context context) {
        super(context);
        init_();
    }

    public ClickableTextView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ClickableTextView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static ClickableTextView build(Context context) {
        ClickableTextView_ instance = new ClickableTextView_(context);
        // A view built in code is never inflated from XML, so the factory calls onFinishInflate
        // itself.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;

            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier and at once restores the previous one, and since nothing
        // is registered between the two calls, the shared notifier ends up as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static ClickableTextView build(Context context, AttributeSet attrs) {
        ClickableTextView_ instance = new ClickableTextView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ClickableTextView build(Context context, AttributeSet attrs, int defStyleAttr) {
        ClickableTextView_ instance = new ClickableTextView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

}
