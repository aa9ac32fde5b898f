/*
 * Subclass of AutoCleanupFragment that binds its annotated view fields and click handlers and
 * creates its content view. onCreate registers this instance with its own OnViewChangedNotifier.
 * onCreateView inflates fragment_auto_cleanup when the parent returns no view. onViewCreated fires
 * the notifier, which calls onViewChanged to look up each view by id, attach the row and button
 * listeners, and finally run init. FragmentBuilder_ produces instances with their arguments set.
 */
package com.brisatix.fragments.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.brisatix.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AutoCleanupFragment_
    extends AutoCleanupFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view returned from onCreateView. It is null before that call and after onDestroyView,
     * and findViewById depends on this.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_, so the static registration attaches this
        // fragment to its own notifier. The previous notifier is then restored for any enclosing
        // component.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            // Lookups made before the view is created or after it is destroyed yield null.
            // onViewChanged then leaves those fields null and skips their listeners.
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used when it supplies one. Otherwise the layout is inflated without
        // attaching it, because the container adds it itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_auto_cleanup, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the parent runs; the parent's onDestroyView also drops latestTenEpisodes.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the view belongs to the fragment, so the lookups in onViewChanged can find the
        // views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static AutoCleanupFragment_.FragmentBuilder_ builder() {
        return new AutoCleanupFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is bound to the view with its matching id; an id absent from the layout
        // leaves the field null.
        all = ((RelativeLayout) hasViews.findViewById(R.id.all));
        backBtn = ((ImageView) hasViews.findViewById(R.id.backBtn));
        keep10Newest = ((RelativeLayout) hasViews.findViewById(R.id.keep10Newest));
        keep3NewestCheckBox = ((ToggleButton) hasViews.findViewById(R.id.keep3NewestCheckBox));
        keep3Newest = ((RelativeLayout) hasViews.findViewById(R.id.keep3Newest));
        keep2Newest = ((RelativeLayout) hasViews.findViewById(R.id.keep2Newest));
        keep5Newest = ((RelativeLayout) hasViews.findViewById(R.id.keep5Newest));
        keep2NewestCheckBox = ((ToggleButton) hasViews.findViewById(R.id.keep2NewestCheckBox));
        deleteBtn = ((Button) hasViews.findViewById(R.id.deleteBtn));
        keep10NewestCheckBox = ((ToggleButton) hasViews.findViewById(R.id.keep10NewestCheckBox));
        keepNewest = ((RelativeLayout) hasViews.findViewById(R.id.keepNewest));
        keepNewestCheckBox = ((ToggleButton) hasViews.findViewById(R.id.keepNewestCheckBox));
        keep5NewestCheckBox = ((ToggleButton) hasViews.findViewById(R.id.keep5NewestCheckBox));
        allCheckBox = ((ToggleButton) hasViews.findViewById(R.id.allCheckBox));
        // Only the rows, the back arrow and the delete button get listeners here. The toggle
        // fields are bound but have no click handler set by this class.
        if (keep2Newest!= null) {
            keep2Newest.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AutoCleanupFragment_.this.keep2Newest();
                }
            });
        }
        if (keep10Newest!= null) {
            keep10Newest.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AutoCleanupFragment_.this.keep10Newest();
                }
            });
        }
        if (keep5Newest!= null) {
            keep5Newest.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AutoCleanupFragment_.this.keep5Newest();
                }
            });
        }
        if (backBtn!= null) {
            backBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AutoCleanupFragment_.this.backBtn();
                }
            });
        }
        if (keep3Newest!= null) {
            keep3Newest.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AutoCleanupFragment_.this.keep3Newest();
                }
            });
        }
        if (keepNewest!= null) {
            keepNewest.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AutoCleanupFragment_.this.keepNewest();
                }
            });
        }
        if (deleteBtn!= null) {
            deleteBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AutoCleanupFragment_.this.deleteBtn();
                }
            });
        }
        if (all!= null) {
            all.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AutoCleanupFragment_.this.all();
                }
            });
        }
        // init runs last, after every field and listener is in place, since it reads the inflated
        // view.
        init();
    }

    /**
     * A fragment builder for {@link AutoCleanupFragment},
     * which can be used to create an instance of the fragment.
     * The fragment instance can be built using {@link #build()}.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<AutoCleanupFragment_.FragmentBuilder_, AutoCleanupFragment>
    {


        @Override
        public AutoCleanupFragment build() {
            // The builder's args bundle is attached before the instance is returned.
            AutoCleanupFragment_ fragment_ = new AutoCleanupFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
