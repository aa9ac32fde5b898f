/*
 * Subclass of FooterPlayerWidget that inflates widget_footer_player into itself and assigns the
 * ten child views by id. It makes a click on the record-button container call recordBtn(), then
 * calls the parent's init(). Each constructor registers the instance on its own
 * OnViewChangedNotifier. The first onFinishInflate inflates and fires that notifier, so binding
 * runs after the children exist.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FooterPlayerWidget_
    extends FooterPlayerWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Set by the first onFinishInflate; repeat calls only run the superclass hook, so the layout
     * is added once.
     */
    private boolean alreadyInflated_ = false;
    /**
     * Per-instance notifier with this widget as its listener, so notifications reach only this
     * widget's onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FooterPlayerWidget_(Context context) {
        super(context);
        init_();
    }

    public FooterPlayerWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public FooterPlayerWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * For code-created instances; onFinishInflate is called by hand so the views are bound before
     * the widget is returned.
     */
    public static FooterPlayerWidget build(Context context) {
        FooterPlayerWidget_ instance_ = new FooterPlayerWidget_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_footer_player, this);
            // Must follow inflate; binding before the children exist would leave every field null.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Installs this notifier as the static current one only for the registration, then puts
        // the previous one back.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    public static FooterPlayerWidget build(Context context, AttributeSet attrs) {
        FooterPlayerWidget_ instance_ = new FooterPlayerWidget_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static FooterPlayerWidget build(Context context, AttributeSet attrs, int defStyle) {
        FooterPlayerWidget_ instance_ = new FooterPlayerWidget_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        playProgress = ((ProgressBar) hasViews.findViewById(R.id.playProgress));
        record = ((ImageButton) hasViews.findViewById(R.id.record));
        footerPlayerContainer = ((LinearLayout) hasViews.findViewById(R.id.footerPlayerContainer));
        loader = ((ProgressBar) hasViews.findViewById(R.id.loader));
        backward = ((PlayerForwardBackwardWidget) hasViews.findViewById(R.id.backward));
        avatar = ((ImageView) hasViews.findViewById(R.id.avatar));
        playPauseFooter = ((PlayPauseWidget) hasViews.findViewById(R.id.playPauseFooter));
        forward = ((PlayerForwardBackwardWidget) hasViews.findViewById(R.id.forward));
        recordBtn = ((RelativeLayout) hasViews.findViewById(R.id.recordBtn));
        time = ((TextView) hasViews.findViewById(R.id.time));
        {
            // Only the record container gets a listener here; the other controls' taps reach them
            // through passClick in the parent.
            if (recordBtn != null) {
                recordBtn.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        recordBtn();
                    }

                }
                );
            }
        }
        // The parent's init() reads recordBtn and footerPlayerContainer, so it must run after they
        // are assigned above.
        init();
    }

}
