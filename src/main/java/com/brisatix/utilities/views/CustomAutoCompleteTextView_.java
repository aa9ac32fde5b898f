/*
 * Hooks CustomAutoCompleteTextView into the AndroidAnnotations view lifecycle. Every constructor
 * runs init_, and every build factory creates an instance and then calls onFinishInflate directly,
 * because a view built in code is never inflated. The alreadyInflated_ flag lets notifyViewChanged
 * run at most once per instance, but the superclass onFinishInflate still runs each time the
 * method is called.
 */
package com.brisatix.utilities.views;

import android.content.Context;
import android.util.AttributeSet;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomAutoCompleteTextView_ extends CustomAutoCompleteTextView implements HasViews {

    /**
     * Set on the first onFinishInflate call, so a second call, such as one made by a build
     * factory, does not notify again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CustomAutoCompleteTextView_(Context context) {
        super(context);
        init_();
    }

    public CustomAutoCompleteTextView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public CustomAutoCompleteTextView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static CustomAutoCompleteTextView build(Context context) {
        CustomAutoCompleteTextView_ instance = new CustomAutoCompleteTextView_(context);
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
        // The previous notifier is put back straight away, and with no registration in between,
        // the shared notifier is left as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static CustomAutoCompleteTextView build(Context context, AttributeSet attrs) {
        CustomAutoCompleteTextView_ instance = new CustomAutoCompleteTextView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static CustomAutoCompleteTextView build(Context context, AttributeSet attrs, int defStyleAttr) {
        CustomAutoCompleteTextView_ instance = new CustomAutoCompleteTextView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

}
