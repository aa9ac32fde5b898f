/*
 * Lets the user comment on an episode in one of two ways: typing text with @-mentions and inserted
 * playback timestamps, or holding the send button to record audio. A touch down on the send button
 * starts clickOrHold, which waits half a second off the UI thread. If the finger is still down and
 * record permission is granted, it switches to the recording view; otherwise it sends the typed
 * text. Releasing, sliding left, or the recorder reporting that it stopped all go through
 * changeView, which starts or stops RecordingHelper and pauses or resumes PlayerHelper. Results
 * leave through HoldToTalkCallbacks, and setEpisode supplies both the duration that the forward
 * button clamps to and the mention list.
 */
package com.brisatix.widgets;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.objects.MentionObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.PlayerHelper;
import com.brisatix.utilities.helpers.RecordingHelper;
import com.brisatix.utilities.views.CustomAutoCompleteTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.Touch;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EViewGroup(R.layout.widget_hold_to_talk)
public class HoldToTalkWidget extends RelativeLayout implements RecordingHelper.RecordingHelperCallback {
    /**
     * Receiver of text and audio comments; while it is null, taps only clear the field and
     * finished recordings are dropped.
     */
    private HoldToTalkCallbacks callbacks = null;

    @ViewById
    protected LinearLayout baseView;
    @ViewById
    protected RelativeLayout recordView;
    @ViewById
    protected CustomAutoCompleteTextView autocompleteTV;

    @ViewById
    protected RelativeLayout timestampContainer;
    @ViewById
    protected Button addBtn;
    @ViewById
    protected PlayerForwardBackwardWidget forwardBtn;
    @ViewById
    protected TextView timestamp;

    @ViewById
    protected Button sendBtn;
    @ViewById
    protected TextView recordTime;
    @ViewById
    protected ProgressBar recordProgress;

    @ViewById
    protected PlayerForwardBackwardWidget backwardBtn;

    private List<MemberObject> availableMentions = new ArrayList<>();

    private FeedObject episode = null;
    private int currentTimestamp = 0;
    private int duration = 0;

    public HoldToTalkWidget(final Context context) {
        super(context);
    }

    public HoldToTalkWidget(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public HoldToTalkWidget(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The suggestion list starts empty, so no mentions show until the first @ swaps in
     * availableMentions. The progress maximum of 300 matches setProgress, which reports whole
     * seconds, so the bar fills at five minutes.
     */
    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_item, new ArrayList<MemberObject>());
        autocompleteTV.setAdapter(adapter);

        recordProgress.setMax(300);
    }

    /**
     * True from touch down until up or cancel; clickOrHold reads it after its delay to tell a hold
     * from a tap.
     */
    boolean holdingSendBtn = false;
    /**
     * Returning true claims the whole gesture, so the later MOVE, UP and CANCEL events reach this
     * method. Up or cancel ends an active recording and leaves sendYapp set, so the file is
     * delivered. A slide of at least 300 pixels to the left, e.g. from x=400 to x=95, clears
     * sendYapp first, so the file is discarded.
     */
    @Touch
    protected boolean sendBtn(MotionEvent motionEvent) {
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                holdingSendBtn = true;
                sendYapp = true;
                clickOrHold();

                startXPos = motionEvent.getX();

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                holdingSendBtn = false;

                if(recording){
                    recording = false;
                    changeView();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Sliding far enough to the left cancels the recording without sending it
                if((startXPos - motionEvent.getX()) >=  300){
                    sendYapp = false;
                    recording = false;
                    changeView();
                }
                break;
        }
        return true;
    }

    /**
     * Keeps the suggestion list from being rebuilt and reopened on every keystroke while one
     * mention is being typed.
     */
    private boolean dropdownShowing = false;
    @AfterTextChange(R.id.autocompleteTV)
    protected void onCommentContentChange(Editable s){
        if(s.length() > 0){
            sendBtn.setText(R.string.send_label);

            String[] split = s.toString().split(" ");

            if(split.length >= 1 && split[split.length - 1].startsWith("@") && !s.toString().endsWith(" ")){
                if(!dropdownShowing){
                    adapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_item, availableMentions);
                    autocompleteTV.setAdapter(adapter);
                    autocompleteTV.showDropDown();
                    dropdownShowing = true;
                }
            }else{
                dropdownShowing = false;
                autocompleteTV.dismissDropDown();
            }
        }else{
            sendBtn.setText(R.string.hold_to_talk_label);
            // An emptied field has closed the list, so the next mention builds it anew.
            dropdownShowing = false;
        }
    }

    @TextChange(R.id.autocompleteTV)
    protected void beforeCommentContentChange(TextView tv, CharSequence text){
        if(autocompleteTV.isPerformingCompletion()){
            return;
        }
    }

    /**
     * Steps back by the member's skip-backward setting, clamped at zero: at 10 with a step of 15,
     * the result is 0 rather than -5.
     */
    @Click
    protected void bacwardBtn(){
        if(currentTimestamp - SessionManager.getInstance().getMember().settings.skipBackwardCount < 0){
            currentTimestamp = 0;
        }else{
            currentTimestamp -= SessionManager.getInstance().getMember().settings.skipBackwardCount;
        }

        timestamp.setText(Utilities.formatAudioDuration(currentTimestamp));
    }

    /**
     * Steps forward by the member's skip-forward setting, clamped at duration: with duration 100,
     * at 95 with a step of 30, the result is 100. Until setEpisode runs, duration is 0, so forward
     * stays at 0.
     */
    @Click
    protected void forwardBtn(){
        if(currentTimestamp + SessionManager.getInstance().getMember().settings.skipForwardCount > duration){
            currentTimestamp = duration;
        }else{
            currentTimestamp += SessionManager.getInstance().getMember().settings.skipForwardCount;
        }

        timestamp.setText(Utilities.formatAudioDuration(currentTimestamp));
    }

    /**
     * Appends the displayed timestamp between spaces and moves the cursor to the end; the trailing
     * space also closes any open mention list.
     */
    @Click
    protected void addBtn(){
        autocompleteTV.setText(autocompleteTV.getText().toString() + " " + timestamp.getText().toString() + " ");
        autocompleteTV.setSelection(autocompleteTV.getText().length());
    }

    public void showTimestampContainer(){
        timestampContainer.setVisibility(VISIBLE);
    }

    public void hideTimestampContainer(){
        timestampContainer.setVisibility(GONE);
    }


    /**
     * Set by clickOrHold on a confirmed hold and cleared on release, slide cancel or recorder
     * stop; changeView reads it to decide which way to switch.
     */
    boolean recording = false;
    /**
     * Records that changeView paused playback for recording, so only playback this widget paused
     * gets resumed.
     */
    private boolean resumePlayer = false;

    // A short tap sends the typed comment; holding the button starts an audio recording
    @Background
    protected void clickOrHold(){
        // Runs off the UI thread, so the 500 ms sleep does not block touch handling. The host
        // context must be a MainActivity; if the cast fails, the exception is printed and nothing
        // is recorded or sent. If permission is refused while the finger is still down, the typed
        // text is sent just as for a tap.
        try{
            Thread.sleep(500);
            if(holdingSendBtn && ((MainActivity)getContext()).checkRecordPermissions()){
                recording = true;
                sendYapp = true;
                changeView();
            }else{
                sendComment();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the trimmed text with the field's mentions, then clears the field; blank text or a
     * missing callback only clears it.
     */
    @UiThread
    protected void sendComment(){
        if(callbacks != null && !autocompleteTV.getText().toString().trim().isEmpty()){
            callbacks.onCommentTextSend(autocompleteTV.getText().toString().trim(), autocompleteTV.getMentions());
            autocompleteTV.setText("");
        }else{
            autocompleteTV.setText("");
        }
    }

    /**
     * Playback is paused before the recorder is reset and started, with this widget as its
     * listener for time, state and finish events. Stopping restores the text row and resumes
     * playback only if it was paused here.
     */
    @UiThread
    protected void changeView(){
        if(recording){
            baseView.setVisibility(INVISIBLE);
            recordView.setVisibility(VISIBLE);
            recordTime.setText("0:00");

            if(PlayerHelper.getInstance().isPlaying()){
                resumePlayer = true;
                PlayerHelper.getInstance().pause();
            }
            RecordingHelper.getInstance().reset();
            RecordingHelper.getInstance().startRecording(this);

        }else{
            RecordingHelper.getInstance().stopRecording();

            if(resumePlayer){
                PlayerHelper.getInstance().play(getContext(), null);
                resumePlayer = false;
            }

            baseView.setVisibility(VISIBLE);
            recordView.setVisibility(INVISIBLE);
        }
    }

    public void setCallbacks(HoldToTalkCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Touch-down x position, the origin for the slide-to-cancel distance.
     */
    float startXPos = 0;
    /**
     * Whether the next finished recording goes to onCommentAudioSend; set on touch down and on a
     * confirmed hold, and cleared only by the slide cancel.
     */
    boolean sendYapp = false;

    @Override
    public void onRecordingTimeChanged(String recordTime, long millisUpdate) {
        setProgress(recordTime, millisUpdate);
    }

    /**
     * millisUpdate is shown in whole seconds: 61500 ms sets progress 61, against the maximum of
     * 300.
     */
    @UiThread
    protected void setProgress(String recordTime, long millisUpdate) {
        recordProgress.setProgress((int) millisUpdate / 1000);
        this.recordTime.setText(recordTime);
    }

    /**
     * Delivers the file only when a callback is set and the recording was not slid away.
     */
    @Override
    public void onRecordingFinished(File outputFile, int durationInSeconds) {
        if(callbacks != null && sendYapp){
            callbacks.onCommentAudioSend(outputFile, durationInSeconds);
        }
    }

    /**
     * Any report that recording stopped switches the view back, just as a release does.
     */
    @Override
    public void onRecordingStateChanged(boolean isRecording) {
        if(!isRecording){
            recording = false;
            changeView();
        }
    }

    /**
     * The episode duration must be an integer string, because Integer.parseInt throws on anything
     * else, and the context must be an Activity for the request callback. The mention list is
     * replaced when the request succeeds; on failure the previous list stays.
     */
    public void setEpisode(FeedObject episode) {
        this.episode = episode;
        this.duration = Integer.parseInt(episode.getDuration());

        BrisatixModel.getInstance().brisatixApi.getMentions(episode.getId(), (AbstractCallback) new MyCallback<List<MemberObject>>((Activity) getContext()) {
            @Override
            public void onSuccess(List<MemberObject> data, boolean fromCache) {
                availableMentions = data;
            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                return false;
            }
        });
    }

    /**
     * Current suggestion adapter; it is replaced at init and each time a mention list opens, so a
     * list fetched later takes effect at the next @.
     */
    private ArrayAdapter<MemberObject> adapter;

    /**
     * Implemented by the host to receive finished comments: either text with its mentions, or an
     * audio file with its duration in seconds.
     */
    public interface HoldToTalkCallbacks{
        void onCommentTextSend(String message, List<MentionObject> mentions);
        void onCommentAudioSend(File commentAudioFile, int duration);
    }
}
