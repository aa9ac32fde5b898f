/*
 * Subclass of HoldToTalkWidget that inflates widget_hold_to_talk, binds each view field, attaches
 * the click, touch and text listeners, and then calls init. It overrides sendComment, setProgress
 * and changeView to post the parent's version to the main looper, and overrides clickOrHold to run
 * the parent's version on BackgroundExecutor, so each runs on the thread it needs whoever calls
 * it. View binding flows through an OnViewChangedNotifier owned by each instance: the constructor
 * registers this object with it, and the first onFinishInflate fires it.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.utilities.views.CustomAutoCompleteTextView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HoldToTalkWidget_
    extends HoldToTalkWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Prevents the layout from being inflated twice when both build and the framework call
     * onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Per-instance notifier; it holds only this widget as listener, so notifying it runs
     * onViewChanged for this widget alone.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Bound to the main looper, so posted work always runs on the UI thread, and later than the
     * caller even when posted from that thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public HoldToTalkWidget_(Context context) {
        super(context);
        init_();
    }

    public HoldToTalkWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public HoldToTalkWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Constructing a view in code does not trigger onFinishInflate, so build calls it to inflate
     * and bind before returning.
     */
    public static HoldToTalkWidget build(Context context) {
        HoldToTalkWidget_ instance = new HoldToTalkWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * The first call inflates the layout into this widget and fires the notifier, which binds
     * views and runs init; later calls only reach the parent.
     */
    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_hold_to_talk, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Makes this instance's notifier the current one just long enough to register this widget with
     * it, then puts the previous notifier back so enclosing code keeps its own.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static HoldToTalkWidget build(Context context, AttributeSet attrs) {
        HoldToTalkWidget_ instance = new HoldToTalkWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static HoldToTalkWidget build(Context context, AttributeSet attrs, int defStyle) {
        HoldToTalkWidget_ instance = new HoldToTalkWidget_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Binds fields by id, attaches each listener only where its view is found, and runs init last
     * so it sees every bound field.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        sendBtn = ((Button) hasViews.findViewById(R.id.sendBtn));
        baseView = ((LinearLayout) hasViews.findViewById(R.id.baseView));
        recordView = ((RelativeLayout) hasViews.findViewById(R.id.recordView));
        autocompleteTV = ((CustomAutoCompleteTextView) hasViews.findViewById(R.id.autocompleteTV));
        timestampContainer = ((RelativeLayout) hasViews.findViewById(R.id.timestampContainer));
        addBtn = ((Button) hasViews.findViewById(R.id.addBtn));
        forwardBtn = ((PlayerForwardBackwardWidget) hasViews.findViewById(R.id.forwardBtn));
        timestamp = ((TextView) hasViews.findViewById(R.id.timestamp));
        recordTime = ((TextView) hasViews.findViewById(R.id.recordTime));
        recordProgress = ((ProgressBar) hasViews.findViewById(R.id.recordProgress));
        backwardBtn = ((PlayerForwardBackwardWidget) hasViews.findViewById(R.id.backwardBtn));
        {
            View view = hasViews.findViewById(R.id.bacwardBtn);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        HoldToTalkWidget_.this.bacwardBtn();
                    }

                }
                );
            }
        }
        if (addBtn!= null) {
            addBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    HoldToTalkWidget_.this.addBtn();
                }

            }
            );
        }
        if (forwardBtn!= null) {
            forwardBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    HoldToTalkWidget_.this.forwardBtn();
                }

            }
            );
        }
        if (sendBtn!= null) {
            sendBtn.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return HoldToTalkWidget_.this.sendBtn(motionEvent);
                }

            }
            );
        }
        // Text edits call beforeCommentContentChange during each change and onCommentContentChange
        // after it, with the Editable holding the final text.
        TextView textView;
        textView = ((TextView) hasViews.findViewById(R.id.autocompleteTV));
        if (textView!= null) {
            textView.addTextChangedListener(new TextWatcher() {


                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i2, int i3) {
                    HoldToTalkWidget_.this.beforeCommentContentChange(textView, s);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    HoldToTalkWidget_.this.onCommentContentChange(editable);
                }
            }
            );
        }
        init();
    }

    /**
     * Returns at once; the parent's sendComment runs on a later main-loop turn, so clickOrHold can
     * call it from its background thread.
     */
    @Override
    public void sendComment() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                HoldToTalkWidget_.super.sendComment();
            }

        }
        );
    }

    /**
     * Posts the progress update so recorder callbacks arriving on any thread touch views only on
     * the UI thread.
     */
    @Override
    public void setProgress(final String recordTime, final long millisUpdate) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                HoldToTalkWidget_.super.setProgress(recordTime, millisUpdate);
            }

        }
        );
    }

    /**
     * Deferred like sendComment, so the switch happens after the touch handler or clickOrHold
     * returns; state they set first, such as recording, is what the posted call reads.
     */
    @Override
    public void changeView() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                HoldToTalkWidget_.super.changeView();
            }

        }
        );
    }

    /**
     * Runs the parent's clickOrHold on BackgroundExecutor so its half-second sleep stays off the
     * UI thread. Anything thrown there goes to the default uncaught exception handler, called for
     * the worker thread.
     */
    @Override
    public void clickOrHold() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    HoldToTalkWidget_.super.clickOrHold();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
