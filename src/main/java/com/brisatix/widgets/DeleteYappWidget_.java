/*
 * A subclass that inflates widget_delete_yapp into itself, finds the three buttons by id, attaches
 * click listeners that call the parent's click methods and then runs the parent's init. Each
 * constructor registers the instance with its own notifier. onFinishInflate inflates once and
 * fires that notifier, which calls onViewChanged. The static build methods construct an instance
 * and call onFinishInflate directly, because a view made in code rather than from XML does not
 * otherwise get that call.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DeleteYappWidget_
    extends DeleteYappWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Makes a second onFinishInflate call skip inflation, so the layout's children are not added
     * twice.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DeleteYappWidget_(Context context) {
        super(context);
        init_();
    }

    public DeleteYappWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public DeleteYappWidget_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public DeleteYappWidget_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static DeleteYappWidget build(Context context) {
        DeleteYappWidget_ instance = new DeleteYappWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // On a repeat call only the super call runs, leaving the views and listeners from the
        // first call in place.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_delete_yapp, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // registerOnViewChangedListener adds to whichever notifier is installed as the shared one,
        // so the instance's own notifier is swapped in, this is registered with it, and the
        // previous notifier is put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static DeleteYappWidget build(Context context, AttributeSet attrs) {
        DeleteYappWidget_ instance = new DeleteYappWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static DeleteYappWidget build(Context context, AttributeSet attrs, int defStyleAttr) {
        DeleteYappWidget_ instance = new DeleteYappWidget_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static DeleteYappWidget build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        DeleteYappWidget_ instance = new DeleteYappWidget_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Lookups go through this view itself; an id missing from the layout leaves its field
        // null, and that button then gets no listener.
        deleteDownload = ((Button) hasViews.findViewById(R.id.deleteDownload));
        deletePermanently = ((Button) hasViews.findViewById(R.id.deletePermanently));
        cancel = ((Button) hasViews.findViewById(R.id.cancel));
        if (deletePermanently!= null) {
            deletePermanently.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeleteYappWidget_.this.deletePermanently();
                }

            }
            );
        }
        if (cancel!= null) {
            cancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    DeleteYappWidget_.this.cancel();
                }

            }
            );
        }
        if (deleteDownload!= null) {
            deleteDownload.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeleteYappWidget_.this.deleteDownload();
                }

            }
            );
        }
        // init runs last, after all three fields are set, so an item passed earlier through
        // setData is shown at this point.
        init();
    }

}
