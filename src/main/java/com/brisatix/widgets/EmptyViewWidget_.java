/*
 * A subclass that inflates profile_empty_view into itself, finds the title and subtitle text views
 * and then runs the parent's init. Each constructor registers the instance with its own notifier;
 * onFinishInflate inflates once and fires that notifier, which leads to onViewChanged. The build
 * methods create an instance and call onFinishInflate themselves, as a view made in code gets no
 * such call from an inflater.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EmptyViewWidget_
    extends EmptyViewWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Makes a repeat onFinishInflate skip inflation, so the layout's children are not added twice.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public EmptyViewWidget_(Context context) {
        super(context);
        init_();
    }

    public EmptyViewWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public EmptyViewWidget_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public EmptyViewWidget_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static EmptyViewWidget build(Context context) {
        EmptyViewWidget_ instance = new EmptyViewWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.profile_empty_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Installs the instance's own notifier just long enough to register this as its listener,
        // then restores the previous shared notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static EmptyViewWidget build(Context context, AttributeSet attrs) {
        EmptyViewWidget_ instance = new EmptyViewWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static EmptyViewWidget build(Context context, AttributeSet attrs, int defStyleAttr) {
        EmptyViewWidget_ instance = new EmptyViewWidget_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static EmptyViewWidget build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        EmptyViewWidget_ instance = new EmptyViewWidget_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null.
        titleEmptyView = ((TextView) hasViews.findViewById(R.id.titleEmptyView));
        subtitleEmptyView = ((TextView) hasViews.findViewById(R.id.subtitleEmptyView));
        // Runs after both fields are assigned, so an item set earlier is shown here.
        init();
    }

}
