/*
 * Subclass of SingleSearchPodcasterWidget that inflates the widget_single_search_podcaster layout
 * into itself, looks up its child views by id, attaches click handlers and then runs the inherited
 * init(). Each constructor registers the instance as a listener on its own OnViewChangedNotifier.
 * onFinishInflate inflates the layout once and then fires that notifier, which reaches
 * onViewChanged. It is called either by the Android framework after XML inflation or by a build
 * factory. The view fields and the subscribeBtn(), root() and init() methods it uses belong to the
 * superclass.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SingleSearchPodcasterWidget_
        extends SingleSearchPodcasterWidget
        implements HasViews, OnViewChangedListener {

    /**
     * Guards onFinishInflate so the layout is inflated and the views are bound at most once, even
     * when both a build method and the framework call it.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SingleSearchPodcasterWidget_(Context context) {
        super(context);
        init_();
    }

    public SingleSearchPodcasterWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public SingleSearchPodcasterWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Factory for creating the widget from code, where no XML inflater will call onFinishInflate.
     * It is called here so the child views exist before the instance is returned.
     */
    public static SingleSearchPodcasterWidget build(Context context) {
        SingleSearchPodcasterWidget_ instance = new SingleSearchPodcasterWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_single_search_podcaster, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this instance's notifier the current one only long enough to register with it,
        // then restores whatever notifier was current, so registration does not disturb another
        // view being set up.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static SingleSearchPodcasterWidget build(Context context, AttributeSet attrs) {
        SingleSearchPodcasterWidget_ instance = new SingleSearchPodcasterWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static SingleSearchPodcasterWidget build(Context context, AttributeSet attrs, int defStyle) {
        SingleSearchPodcasterWidget_ instance = new SingleSearchPodcasterWidget_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        subscribersCounter = (TextView) hasViews.findViewById(R.id.subscribersCounter);
        podcasterAvatar = (ImageView) hasViews.findViewById(R.id.podcasterAvatar);
        root = (LinearLayout) hasViews.findViewById(R.id.root);
        subscribeBtn = (ImageButton) hasViews.findViewById(R.id.subscribeBtn);
        episodesCounter = (TextView) hasViews.findViewById(R.id.episodesCounter);
        title = (TextView) hasViews.findViewById(R.id.title);
        // findViewById returns null when the layout has no view with that id, and the click
        // handler is then simply not attached.
        if (subscribeBtn != null) {
            subscribeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SingleSearchPodcasterWidget_.this.subscribeBtn();
                }
            });
        }
        if (root != null) {
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SingleSearchPodcasterWidget_.this.root();
                }
            });
        }
        // Runs only after every field above has been assigned, so init() can use the views.
        init();
    }
}
