/*
 * Subclass of SingleTopHeaderButtonWidget that inflates widget_single_top_header_button into
 * itself, assigns the inherited selector, counter, icon and root fields by id, and calls init().
 * No click listeners are attached here. Each constructor registers the instance on its own
 * OnViewChangedNotifier. onFinishInflate fires that notifier once, whether it is called by the
 * framework after XML inflation or by a build factory.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SingleTopHeaderButtonWidget_
        extends SingleTopHeaderButtonWidget
        implements HasViews, OnViewChangedListener {

    /**
     * Prevents a repeated onFinishInflate from inflating the layout a second time.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SingleTopHeaderButtonWidget_(Context context) {
        super(context);
        init_();
    }

    public SingleTopHeaderButtonWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public SingleTopHeaderButtonWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Calls onFinishInflate itself, because a widget created in code gets no such call from an
     * inflater. setup, setupProfile and the other setters need the views this binds.
     */
    public static SingleTopHeaderButtonWidget build(Context context) {
        SingleTopHeaderButtonWidget_ instance = new SingleTopHeaderButtonWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_single_top_header_button, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Temporarily makes this instance's notifier current to register with it, then restores
        // the prior one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static SingleTopHeaderButtonWidget build(Context context, AttributeSet attrs) {
        SingleTopHeaderButtonWidget_ instance = new SingleTopHeaderButtonWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static SingleTopHeaderButtonWidget build(Context context, AttributeSet attrs, int defStyle) {
        SingleTopHeaderButtonWidget_ instance = new SingleTopHeaderButtonWidget_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // selector is a plain View, so no cast is needed.
        selector = hasViews.findViewById(R.id.selector);
        counter = (TextView) hasViews.findViewById(R.id.counter);
        icon = (ImageView) hasViews.findViewById(R.id.icon);
        root = (RelativeLayout) hasViews.findViewById(R.id.root);
        // Runs after all four fields are set, applying the custom fonts to the inflated children.
        init();
    }
}
