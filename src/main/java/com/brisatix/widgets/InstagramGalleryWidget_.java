/*
 * Subclass of InstagramGalleryWidget that inflates widget_instagram_gallery on the first
 * onFinishInflate, binds galleryView, then runs init, which fills the grid if data was already
 * set. The build methods construct an instance and call onFinishInflate themselves, since
 * construction in code does not trigger it.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InstagramGalleryWidget_
    extends InstagramGalleryWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Set on the first onFinishInflate so the layout is inflated only once.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public InstagramGalleryWidget_(Context context) {
        super(context);
        init_();
    }

    public InstagramGalleryWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public InstagramGalleryWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static InstagramGalleryWidget build(Context context) {
        InstagramGalleryWidget_ instance = new InstagramGalleryWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_instagram_gallery, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Registers this widget with its own notifier by making that notifier current briefly, then
     * restores the previous one.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static InstagramGalleryWidget build(Context context, AttributeSet attrs) {
        InstagramGalleryWidget_ instance = new InstagramGalleryWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static InstagramGalleryWidget build(Context context, AttributeSet attrs, int defStyle) {
        InstagramGalleryWidget_ instance = new InstagramGalleryWidget_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Runs once, after inflation; galleryView is bound before init so that init and any later
     * setData can fill the grid.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        galleryView = ((GridView) hasViews.findViewById(R.id.galleryView));
        init();
    }

}
