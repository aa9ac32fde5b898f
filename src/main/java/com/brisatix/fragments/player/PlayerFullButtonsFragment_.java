/*
 * Subclass that binds the views and click handlers declared on PlayerFullButtonsFragment and
 * supplies a builder for it. In onCreate it registers itself on its own OnViewChangedNotifier.
 * When the view has been created, onViewCreated fires that notifier, which calls onViewChanged to
 * look up each view by id, attach click listeners that call the matching base-class handler, and
 * finally run init. findViewById reads from the root kept in contentView_, which exists only
 * between onCreateView and onDestroyView.
 */
package com.brisatix.fragments.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.widgets.PlayPauseWidget;
import com.brisatix.widgets.PlayerForwardBackwardWidget;
import com.brisatix.widgets.SingleItemDownloadWidget;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlayerFullButtonsFragment_
    extends PlayerFullButtonsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view returned by onCreateView; it is null before that and after onDestroyView, which
     * makes findViewById return null.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_, so the registration lands on this
        // instance's notifier, and the previous one is restored afterwards so other objects being
        // set up keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the base class is used as is; otherwise the layout is inflated
        // without attaching it to container, as a fragment's view must be.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_player_full_buttons, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared so findViewById stops handing out views from the destroyed hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base onViewCreated, so onViewChanged and init see the finished view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PlayerFullButtonsFragment_ .FragmentBuilder_ builder() {
        return new PlayerFullButtonsFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null, and only views that were found get
        // a click listener.
        currentTime = ((TextView) hasViews.findViewById(R.id.currentTime));
        state = ((SingleItemDownloadWidget) hasViews.findViewById(R.id.state));
        forward = ((PlayerForwardBackwardWidget) hasViews.findViewById(R.id.forward));
        likes = ((TextView) hasViews.findViewById(R.id.likes));
        playPause = ((PlayPauseWidget) hasViews.findViewById(R.id.playPause));
        loveBtn = ((ImageButton) hasViews.findViewById(R.id.loveBtn));
        shareBtn = ((ImageButton) hasViews.findViewById(R.id.shareBtn));
        infoBtn = ((ImageButton) hasViews.findViewById(R.id.infoBtn));
        timeLeft = ((TextView) hasViews.findViewById(R.id.timeLeft));
        loaderBig = ((ProgressBar) hasViews.findViewById(R.id.loaderBig));
        commentsBtn = ((ImageButton) hasViews.findViewById(R.id.commentsBtn));
        comments = ((TextView) hasViews.findViewById(R.id.comments));
        backward = ((PlayerForwardBackwardWidget) hasViews.findViewById(R.id.backward));
        // Each listener routes the click to the base-class method of the same name.
        if (backward!= null) {
            backward.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerFullButtonsFragment_ .this.backward();
                }

            }
            );
        }
        if (infoBtn!= null) {
            infoBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerFullButtonsFragment_ .this.infoBtn();
                }

            }
            );
        }
        if (commentsBtn!= null) {
            commentsBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerFullButtonsFragment_ .this.commentsBtn();
                }

            }
            );
        }
        if (playPause!= null) {
            playPause.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerFullButtonsFragment_ .this.playPause();
                }

            }
            );
        }
        if (forward!= null) {
            forward.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerFullButtonsFragment_ .this.forward();
                }

            }
            );
        }
        if (loveBtn!= null) {
            loveBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerFullButtonsFragment_ .this.loveBtn();
                }

            }
            );
        }
        if (shareBtn!= null) {
            shareBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerFullButtonsFragment_ .this.shareBtn();
                }

            }
            );
        }
        if (state!= null) {
            state.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayerFullButtonsFragment_ .this.state();
                }

            }
            );
        }
        // init runs last, after every field is bound, as its @AfterViews annotation requires.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PlayerFullButtonsFragment_ .FragmentBuilder_, PlayerFullButtonsFragment>
    {


        @Override
        public PlayerFullButtonsFragment build() {
            PlayerFullButtonsFragment_ fragment_ = new PlayerFullButtonsFragment_();
            // Arguments collected by the builder are attached to the new fragment before it is
            // returned.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
