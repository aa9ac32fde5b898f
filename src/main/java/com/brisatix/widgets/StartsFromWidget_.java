/*
 * Subclass of StartsFromWidget that inflates widget_starts_from into itself, assigns the inherited
 * minutesNumberPicker and secondsNumberPicker by id, and calls init(). init() then fills the
 * pickers if settings were already given. Each constructor registers the instance on its own
 * OnViewChangedNotifier. onFinishInflate fires that notifier once, whether it is called from the
 * framework after XML inflation or from a build factory.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StartsFromWidget_
        extends StartsFromWidget
        implements HasViews, OnViewChangedListener {

    /**
     * Set on the first onFinishInflate, so later calls skip inflation and binding.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public StartsFromWidget_(Context context) {
        super(context);
        init_();
    }

    public StartsFromWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public StartsFromWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * A widget created from code gets no onFinishInflate call from an inflater, so it is made
     * here. After that, setData fills the pickers immediately.
     */
    public static StartsFromWidget build(Context context) {
        StartsFromWidget_ instance = new StartsFromWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_starts_from, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registers on this instance's notifier by making it current briefly, then restores the
        // previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static StartsFromWidget build(Context context, AttributeSet attrs) {
        StartsFromWidget_ instance = new StartsFromWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static StartsFromWidget build(Context context, AttributeSet attrs, int defStyle) {
        StartsFromWidget_ instance = new StartsFromWidget_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        minutesNumberPicker = (VerticalViewPicker) hasViews.findViewById(R.id.minutesNumberPicker);
        secondsNumberPicker = (VerticalViewPicker) hasViews.findViewById(R.id.secondsNumberPicker);
        // Both pickers must be assigned before this call, since fillView uses them.
        init();
    }
}
