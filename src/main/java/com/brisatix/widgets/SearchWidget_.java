/*
 * Concrete SearchWidget that inflates widget_search into itself, binds the hint and search fields,
 * and wires the EditText's focus and text-change callbacks to the parent's search and onTextChange
 * methods. Each constructor registers the instance with its own OnViewChangedNotifier. The first
 * onFinishInflate inflates the layout and notifies, which runs onViewChanged and then the parent's
 * init. The static build methods create the view from code and call onFinishInflate themselves, so
 * the instance is ready when returned.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SearchWidget_
    extends SearchWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps the layout from being inflated twice when both build and the framework call
     * onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SearchWidget_(Context context) {
        super(context);
        init_();
    }

    public SearchWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public SearchWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static com.brisatix.widgets.SearchWidget build(Context context) {
        SearchWidget_ instance = new SearchWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.widget_search, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration targets the currently installed notifier, so this instance's notifier is
        // swapped in just for the registration and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static com.brisatix.widgets.SearchWidget build(Context context, AttributeSet attrs) {
        SearchWidget_ instance = new SearchWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static com.brisatix.widgets.SearchWidget build(Context context, AttributeSet attrs, int defStyle) {
        SearchWidget_ instance = new SearchWidget_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        hint = ((TextView) hasViews.findViewById(R.id.hint));
        // search must be bound before the listeners below, because the parent's search and
        // onTextChange read the field rather than the view argument.
        search = ((EditText) hasViews.findViewById(R.id.search));
        if (search!= null) {
            // Focus changes go to the parent's search handler, which decides whether the hint is
            // visible.
            search.setOnFocusChangeListener(new View.OnFocusChangeListener() {


                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    SearchWidget_.this.search(view, hasFocus);
                }

            }
            );
        }
        {
            // The same view is looked up again as a TextView to attach the watcher. Only
            // afterTextChanged is forwarded, so onTextChange sees the final text of each edit.
            TextView textView = ((TextView) hasViews.findViewById(R.id.search));
            if (textView!= null) {
                textView.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(Editable editable) {
                        SearchWidget_.this.onTextChange(editable);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }

                }
                );
            }
        }
        // init runs last, after the fields and listeners exist, because it sets the editor-action
        // listener on search.
        init();
    }

}
