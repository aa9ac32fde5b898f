/*
 * Concrete subclass of SingleNotificationWidget that inflates widget_single_notification into
 * itself, binds the five view fields and wires the row's click to root. Construction registers the
 * instance on its own change notifier. onFinishInflate inflates once and fires that notifier, so
 * onViewChanged binds the views and then calls init. The build factories call onFinishInflate
 * directly for rows created in code.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SingleNotificationWidget_
    extends SingleNotificationWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Set on the first onFinishInflate, so a later call only reaches the superclass.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SingleNotificationWidget_(Context context) {
        super(context);
        init_();
    }

    public SingleNotificationWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public SingleNotificationWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static SingleNotificationWidget build(Context context) {
        SingleNotificationWidget_ instance_ = new SingleNotificationWidget_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_single_notification, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Registers this instance on its own notifier and then restores whichever notifier was current
     * before.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static SingleNotificationWidget build(Context context, AttributeSet attrs) {
        SingleNotificationWidget_ instance_ = new SingleNotificationWidget_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static SingleNotificationWidget build(Context context, AttributeSet attrs, int defStyle) {
        SingleNotificationWidget_ instance_ = new SingleNotificationWidget_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        avatar = ((ImageView) hasViews.findViewById(R.id.avatar));
        time = ((TextView) hasViews.findViewById(R.id.time));
        username = ((TextView) hasViews.findViewById(R.id.username));
        title = ((TextView) hasViews.findViewById(R.id.title));
        root = ((LinearLayout) hasViews.findViewById(R.id.root));
        // The click listener is attached only when a root view was found; without that id the row
        // has no tap handler.
        if (root!= null) {
            root.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    SingleNotificationWidget_.this.root();
                }
            });
        }
        // init runs after the fields and click wiring are in place, so its font override reaches
        // the bound views.
        init();
    }

}
