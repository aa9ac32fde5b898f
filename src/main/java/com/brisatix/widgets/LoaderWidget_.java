/*
 * Subclass of LoaderWidget that inflates widget_loader into itself on the first onFinishInflate.
 * The build methods construct an instance and call onFinishInflate, because construction in code
 * does not trigger it.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoaderWidget_
    extends LoaderWidget
    implements HasViews
{

    /**
     * Stops a second onFinishInflate, e.g. from the framework after build, from inflating the
     * layout again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public LoaderWidget_(Context context) {
        super(context);
        init_();
    }

    public LoaderWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public LoaderWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static LoaderWidget build(Context context) {
        LoaderWidget_ instance = new LoaderWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_loader, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Swaps this instance's notifier in and back out without registering a listener, so the
     * notification sent after inflation has nothing to run; the widget has no views to bind.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static LoaderWidget build(Context context, AttributeSet attrs) {
        LoaderWidget_ instance = new LoaderWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static LoaderWidget build(Context context, AttributeSet attrs, int defStyle) {
        LoaderWidget_ instance = new LoaderWidget_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

}
