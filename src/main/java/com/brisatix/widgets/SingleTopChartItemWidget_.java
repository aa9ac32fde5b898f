/*
 * Subclass of SingleTopChartItemWidget that inflates widget_single_top_chart_item into itself and
 * assigns the inherited position, avatar, author, title and root fields by id. It makes taps on
 * root call root() and then calls init(). Each constructor registers the instance with its own
 * OnViewChangedNotifier. onFinishInflate, reached from the framework after XML inflation or from a
 * build factory, inflates once and fires that notifier so onViewChanged runs.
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

public final class SingleTopChartItemWidget_
        extends SingleTopChartItemWidget
        implements HasViews, OnViewChangedListener {

    /**
     * True once the layout has been inflated, so a second onFinishInflate call skips inflation and
     * binding.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SingleTopChartItemWidget_(Context context) {
        super(context);
        init_();
    }

    public SingleTopChartItemWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public SingleTopChartItemWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Used when creating the item from code, where nothing else calls onFinishInflate. Calling it
     * here ensures the views are bound and init() has run before the caller gets the instance, so
     * a later setData fills the views immediately.
     */
    public static SingleTopChartItemWidget build(Context context) {
        SingleTopChartItemWidget_ instance = new SingleTopChartItemWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_single_top_chart_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registers with this instance's notifier by making it current only briefly, then puts
        // back the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static SingleTopChartItemWidget build(Context context, AttributeSet attrs) {
        SingleTopChartItemWidget_ instance = new SingleTopChartItemWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static SingleTopChartItemWidget build(Context context, AttributeSet attrs, int defStyle) {
        SingleTopChartItemWidget_ instance = new SingleTopChartItemWidget_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        position = (TextView) hasViews.findViewById(R.id.position);
        avatar = (ImageView) hasViews.findViewById(R.id.avatar);
        author = (TextView) hasViews.findViewById(R.id.author);
        title = (TextView) hasViews.findViewById(R.id.title);
        root = (LinearLayout) hasViews.findViewById(R.id.root);
        // Skipped when the layout has no root view, leaving the item without a tap handler.
        if (root != null) {
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SingleTopChartItemWidget_.this.root();
                }
            });
        }
        // Called last so init() sees all views assigned and, if setData ran first, can fill them.
        init();
    }
}
