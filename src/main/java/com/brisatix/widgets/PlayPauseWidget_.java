/*
 * Subclass that runs PlayPauseWidget's @AfterViews init at the right time. Each constructor
 * registers the instance with its own OnViewChangedNotifier. The first onFinishInflate fires that
 * notifier, which calls onViewChanged and so init. The build factories construct an instance and
 * call onFinishInflate at once, for widgets created in code instead of inflated from XML.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlayPauseWidget_ extends PlayPauseWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards the notification, so repeated onFinishInflate calls run init only once.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public PlayPauseWidget_(Context context) {
        super(context);
        init_();
    }

    public PlayPauseWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public PlayPauseWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static PlayPauseWidget build(Context context) {
        PlayPauseWidget_ instance_ = new PlayPauseWidget_(context);
        instance_.onFinishInflate();
        return instance_;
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
        // This instance's notifier is swapped in only for the registration and the previous one is
        // restored, so the listener lands on this widget's notifier alone.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    public static PlayPauseWidget build(Context context, AttributeSet attrs) {
        PlayPauseWidget_ instance_ = new PlayPauseWidget_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static PlayPauseWidget build(Context context, AttributeSet attrs, int defStyle) {
        PlayPauseWidget_ instance_ = new PlayPauseWidget_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // This widget has no child views to look up, so the change event only runs init.
        init();
    }

}
