/*
 * Subclass of EpisodeInfoWidget that inflates widget_episode_info into itself, finds its two text
 * views and three buttons by id, and makes each button's click call the parent method of the same
 * name. It then calls the parent's init(). Each constructor registers the instance on its own
 * OnViewChangedNotifier. The first onFinishInflate inflates the layout and fires that notifier, so
 * onViewChanged runs only once the child views exist.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EpisodeInfoWidget_
    extends EpisodeInfoWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Set by the first onFinishInflate; later calls skip inflating and only run the superclass
     * hook, so the layout's children are never added twice.
     */
    private boolean alreadyInflated_ = false;
    /**
     * Per-instance notifier with this widget as its listener, so notifyViewChanged reaches only
     * this widget's onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public EpisodeInfoWidget_(Context context) {
        super(context);
        init_();
    }

    public EpisodeInfoWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public EpisodeInfoWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * For creating the widget in code, where no XML inflation calls onFinishInflate; calling it by
     * hand inflates and binds the views before the instance is returned.
     */
    public static EpisodeInfoWidget build(Context context) {
        EpisodeInfoWidget_ instance_ = new EpisodeInfoWidget_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // This widget is the root, so the layout's children are added to it and the id lookups
            // in onViewChanged find them.
            inflate(getContext(), R.layout.widget_episode_info, this);
            // Must follow inflate: before it the lookups in onViewChanged would return null.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps this instance's notifier in as the static current one just long enough to register
        // this widget, then restores whatever was current before.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    public static EpisodeInfoWidget build(Context context, AttributeSet attrs) {
        EpisodeInfoWidget_ instance_ = new EpisodeInfoWidget_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static EpisodeInfoWidget build(Context context, AttributeSet attrs, int defStyle) {
        EpisodeInfoWidget_ instance_ = new EpisodeInfoWidget_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id absent from the layout leaves its field null, and the checks below then skip
        // wiring that button.
        description = ((TextView) hasViews.findViewById(R.id.description));
        yappTitle = ((TextView) hasViews.findViewById(R.id.yappTitle));
        reportBtn = ((Button) hasViews.findViewById(R.id.reportBtn));
        subscribeBtn = ((Button) hasViews.findViewById(R.id.subscribeBtn));
        downloadBtn = ((Button) hasViews.findViewById(R.id.downloadBtn));
        {
            if (downloadBtn != null) {
                downloadBtn.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        downloadBtn();
                    }

                }
                );
            }
        }
        {
            if (subscribeBtn != null) {
                subscribeBtn.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        subscribeBtn();
                    }

                }
                );
            }
        }
        {
            if (reportBtn != null) {
                reportBtn.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        reportBtn();
                    }

                }
                );
            }
        }
        // Called last, so the parent's init() sees every field assigned and every listener set.
        init();
    }

}
