/*
 * Concrete widget that puts R.layout.widget_notifications_button inside itself, binds the parent's
 * view fields, wires the root click and then runs the parent's init. Each constructor registers
 * the instance as a listener on its own notifier. onFinishInflate then inflates the layout once
 * and fires that notifier, which leads to onViewChanged. When the widget comes from XML, the
 * framework calls onFinishInflate. The build factories make instances from code and call it
 * themselves.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NotificationCounterWidget_
    extends NotificationCounterWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating twice, since build calls onFinishInflate directly and the framework
     * may call it too.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Per-instance notifier: only this widget registers with it, so notifying it binds only this
     * widget.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public NotificationCounterWidget_(Context context) {
        super(context);
        init_();
    }

    public NotificationCounterWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public NotificationCounterWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Instances created in code get no onFinishInflate from a layout inflater, so it is called
     * here to inflate and bind before returning.
     */
    public static NotificationCounterWidget build(Context context) {
        NotificationCounterWidget_ instance = new NotificationCounterWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_notifications_button, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * registerOnViewChangedListener adds to whichever notifier is installed statically, so this
     * instance's notifier is swapped in for the call and the previous one is restored afterwards.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static NotificationCounterWidget build(Context context, AttributeSet attrs) {
        NotificationCounterWidget_ instance = new NotificationCounterWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static NotificationCounterWidget build(Context context, AttributeSet attrs, int defStyleAttr) {
        NotificationCounterWidget_ instance = new NotificationCounterWidget_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Ids are looked up inside the inflated content; an id absent from the layout leaves the
        // field null.
        this.notificationCounter = ((TextView) hasViews.findViewById(R.id.notificationCounter));
        this.root = ((RelativeLayout) hasViews.findViewById(R.id.root));
        this.notificationIcon = ((ImageView) hasViews.findViewById(R.id.notificationIcon));
        // The click is wired only when the root view exists.
        if (root != null) {
            root.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    NotificationCounterWidget_.this.root();
                }

            });
        }
        // Called last so every field is bound before refreshNotifCounter reads
        // notificationCounter.
        init();
    }

}
