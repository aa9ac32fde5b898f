/*
 * Subclass that inflates widget_player_forward_backward into a PlayerForwardBackwardWidget and
 * binds its child views. The constructors register the instance with its own
 * OnViewChangedNotifier. The first onFinishInflate inflates the layout and fires that notifier,
 * and onViewChanged then binds the fields and calls init. The build factories run the same path
 * for widgets created in code.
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

public final class PlayerForwardBackwardWidget_ extends PlayerForwardBackwardWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Makes inflation and binding happen once, even if onFinishInflate runs again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public PlayerForwardBackwardWidget_(Context context) {
        super(context);
        init_();
    }

    public PlayerForwardBackwardWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public PlayerForwardBackwardWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static PlayerForwardBackwardWidget build(Context context) {
        PlayerForwardBackwardWidget_ instance_ = new PlayerForwardBackwardWidget_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // The layout must be inflated before notifying, because the lookups in onViewChanged
            // search its children.
            inflate(getContext(), R.layout.widget_player_forward_backward, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The swap lasts only for the registration, so the listener is added to this widget's
        // notifier and the previous notifier is restored.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    public static PlayerForwardBackwardWidget build(Context context, AttributeSet attrs) {
        PlayerForwardBackwardWidget_ instance_ = new PlayerForwardBackwardWidget_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static PlayerForwardBackwardWidget build(Context context, AttributeSet attrs, int defStyle) {
        PlayerForwardBackwardWidget_ instance_ = new PlayerForwardBackwardWidget_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // counter and icon have to be bound before init runs, since init writes to both of them.
        counter = ((TextView) hasViews.findViewById(R.id.counter));
        icon = ((ImageView) hasViews.findViewById(R.id.icon));
        // btn is bound, but PlayerForwardBackwardWidget never reads it.
        btn = ((RelativeLayout) hasViews.findViewById(R.id.btn));
        // init runs after binding, reading the XML attributes that the superclass constructor
        // stored earlier.
        init();
    }

}
