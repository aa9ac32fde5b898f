/*
 * Keeps one process-wide audio controller that wraps a main MediaPlayer for the current feed item
 * and a second MediaPlayer for short audio comments. Callers pick an item with setCurrentYapp,
 * which tells listeners about the new item and calls play. play uses a downloaded file, or the
 * item's remote URL when the streaming setting and connection allow it, and prepares it
 * asynchronously. The prepared callback then starts playback, applies any pending start position,
 * starts a background progress loop and reports the duration, which also sends a play event to the
 * API. State lives in playerState and is broadcast to the registered PlayerStateListener list;
 * initInstance must run before getInstance returns non-null.
 */
package com.brisatix.utilities.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import com.brisatix.database.DBHelper;
import com.brisatix.database.tables.SettingsTable;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.SettingsObject;
import com.brisatix.utilities.NetworkChangeReceiver;
import com.brisatix.utilities.SessionManager;

import java.io.IOException;
import java.util.ArrayList;

import retrofit.RetrofitError;

public class PlayerHelper {
    /**
     * Main player; play replaces it with a new instance each time it loads a source from the NONE
     * state.
     */
    private       MediaPlayer      player              = null;
    private       MediaPlayer      simplePlayer        = null;
    /**
     * Item loaded into the main player; it is kept while paused and only setCurrentYapp changes
     * it.
     */
    private       FeedObject       currentYapp         = null;
    private       PlayerState      playerState         = PlayerState.NONE;
    private       ArrayList<PlayerStateListener> stateListeners      = null;
    private       FeedObject       secondaryYapp       = null;
    private       ProgressBarThread progressBarThread   = null;
    /**
     * Length of the prepared main source in whole seconds, set by the prepared listener and used
     * as the end of the progress loop.
     */
    private       Integer          currentDuration     = null;
    /**
     * Pending start position in seconds; the prepared listener or a seek in play consumes it and
     * clears it once applied.
     */
    private       Integer          currentTimestamp    = null;
    private       Integer          currentSimplePlayerDuration    = null;
    /**
     * Set when simplePlay paused the main player, so that the main player can be resumed once the
     * comment ends.
     */
    private       boolean          pauseMainPlayer     = false;
    private static PlayerHelper    instance            = null;
    private       AudioCommentsProgressBarThread simpleProgressThread= null;
    private       OnTimestampClickCallback       onTimestampClickCallback= null;
    private final Context          context;

    /**
     * Initialise PlayerHelper instance
     * @param context that should be used
     */
    public static void initInstance(Context context){
        // Only the first call creates the instance, so later calls with another context keep the
        // first context.
        if(instance == null){
            instance = new PlayerHelper(context);
            instance.stateListeners = new ArrayList<>();
            instance.initPlayer();
        }
    }

    private PlayerHelper(Context context){
        this.context = context;
    }

    /**
     * play calls this for every new source, so each replacement player gets the same seek,
     * completion and prepared handlers.
     */
    private void initPlayer() {
        player = new MediaPlayer();
        player.setOnSeekCompleteListener(mp -> {
            if (onTimestampClickCallback != null) {
                onTimestampClickCallback.onFinishSeeking();
            }
        });
        player.setOnCompletionListener(mp ->{
            // Completion returns the player to its idle state, so the next play from NONE can load
            // a new source.
            mp.stop();
            mp.reset();
            // After the reset the position reads 0, so the progress loop would never reach its end.
            if (progressBarThread != null) {
                progressBarThread.cancel(true);
            }
            playerState = PlayerState.NONE;
            notifyAllListenersNoneState();
        });
        player.setOnPreparedListener(mp ->{
            // Positions are in milliseconds; a timestamp of 90 becomes 90000 and is applied only
            // if the source is longer than that, otherwise playback starts from 0 and the value
            // stays set.
            if (currentTimestamp != null && (currentTimestamp * 1000 < mp.getDuration())) {
                mp.seekTo(currentTimestamp * 1000);
                currentTimestamp = null;
            }
            mp.start();
            // Milliseconds are truncated to whole seconds, so 185400 ms gives 185.
            currentDuration = mp.getDuration() / 1000;
            startProgressBarThread(null);
            // A non-null duration is what makes notifyAllListenersPlay send the play event, so the
            // event goes out once per prepared source.
            notifyAllListenersPlay(currentDuration);
        });
    }

    /**
     * The comment player reports to the single listener given to simplePlay, not to the shared
     * list.
     */
    private void initSimplePlayer(PlayerStateListener listener){
        simplePlayer = new MediaPlayer();
        simplePlayer.setOnCompletionListener(mp ->{
            mp.stop();
            mp.reset();

            listener.onNoneState();

            if(simpleProgressThread != null) {
                simpleProgressThread.cancel(false);
            }

            // play(null, null) takes the PAUSE branch because simplePlay paused the main player,
            // so it resumes in place.
            if(pauseMainPlayer){
                play(null, null);
                pauseMainPlayer = false;
            }
        });
        simplePlayer.setOnPreparedListener(mp ->{
            mp.start();
            currentSimplePlayerDuration = mp.getDuration() / 1000;
            startSimpleProgressBarThread(listener);
            listener.onPlay(currentSimplePlayerDuration);
        });
    }

    /**
     * @return class instance if it was initiated
     */
    public static PlayerHelper getInstance(){
        return instance;
    }

    /**
     * Return for current player playing state: playing/pause or none state
     * @return true if main player in play state
     */
    public boolean isPlaying(){
        return playerState == PlayerState.PLAYING;
    }

    /**
     * Start play current yapp object. Init player instance if it was not initiated yet.
     * @param context will be used only to display error message if MP will got url exception or network access exception
     * @param timestamp the timestamp where should be played episode from. Indicating in seconds
     */
    public void play(Context context, Integer timestamp) {
        // Without an item nothing happens and no listener is notified.
        if(currentYapp == null) return;

        if(player == null){
            initPlayer();
        }

        currentTimestamp = timestamp;
        // For podcasts, a missing timestamp is replaced by the start offset saved for that
        // podcast; 2 minutes 15 seconds gives 135.
        if(currentYapp.isPodcast()){
            if(currentTimestamp == null) {
                SettingsTable settingsTable = new SettingsTable();
                SettingsObject settingsObject = (SettingsObject) DBHelper.getInstance().
                        get(settingsTable, currentYapp.podcast.getId());
                // Null when nothing has been saved for this podcast; it then starts from 0.
                if (settingsObject == null)
                    settingsObject = new SettingsObject();
                currentTimestamp = settingsObject.startMinutes * 60 + settingsObject.startSeconds;
            }
        }

        // From NONE a new source is loaded and prepared, from PAUSE playback resumes in place, and
        // while PLAYING a given timestamp only triggers a seek.
        if(playerState == PlayerState.NONE) {
            // State and listeners switch to playing before preparation so the UI reacts at once;
            // the null duration means no play event is sent yet.
            playerState = PlayerState.PLAYING;
            try {
                notifyAllListenersPlay(null);
                if (player.isPlaying()) {
                    player.stop();
                    player.reset();
                }

                // A fresh MediaPlayer is created for every new source. The previous instance is
                // stopped when it was actually playing, and is then released.
                MediaPlayer previousPlayer = player;
                initPlayer();
                previousPlayer.release();

                String uri =null;
                // A downloaded file in ready state takes priority over streaming.
                if( FileDownloaderHelper.getInstance().getFile(currentYapp.getId(),
                        currentYapp.getUser().getId()).state == FileDownloaderHelper.FileState.STATE_READY){
                    uri = FileDownloaderHelper.getInstance().getFilePathById(currentYapp.getId());
                    player.setDataSource(uri);
                } else if (currentYapp.getAudioFileUrl() != null){
                    // With streaming limited to Wi-Fi and no Wi-Fi connection, stop resets the
                    // state and sends listeners a pause instead of streaming.
                    if (!canStreaming()) {
                        stop();
                        return;
                    }

                    uri = currentYapp.getAudioFileUrl();
                    notifyAllListenersLoading();
                    player.setDataSource(uri);

                } else return;

                // Playback itself starts later in the prepared listener set up by initPlayer.
                player.prepareAsync();

            } catch (IOException e) {
                // The dialog appears only when a context was passed; errors raised while showing
                // it are swallowed so the state is still reset below.
                try {
                    if(context != null) {
                        if (FileDownloaderHelper.getInstance().
                                getFile(currentYapp.getId(),
                                        currentYapp.getUser().getId()).state == FileDownloaderHelper.FileState.STATE_READY) {

                            new AlertDialog.Builder(context).setTitle("Error").setMessage("Wrong file url :"
                                    + FileDownloaderHelper.getInstance().getFilePathById(currentYapp.getId())).show();
                        } else if (currentYapp.getAudioFileUrl() != null) {
                            new AlertDialog.Builder(context).setTitle("Error").setMessage("Wrong file url :" + currentYapp.getAudioFileUrl()).show();
                        }
                    }
                } catch (Exception _e){

                }

                // After a failed load the state returns to NONE, but listeners get a pause
                // notification rather than a none state.
                playerState = PlayerState.NONE;
                notifyAllListenersPause();
                e.printStackTrace();
            }
        } else if (playerState == PlayerState.PAUSE){
            playerState = PlayerState.PLAYING;
            // pause cancelled the progress loop, so a new one is started before playback resumes.
            startProgressBarThread(null);
            notifyAllListenersPlay(null);
            player.start();
        } else if (currentTimestamp != null && playerState == PlayerState.PLAYING){
            // Seconds are converted to milliseconds for the seek, and the pending value is cleared
            // so it is not applied again.
            player.seekTo(currentTimestamp * 1000);
            currentTimestamp = null;
        }
    }

    /**
     * Streaming is allowed when the member's Wi-Fi-only setting is off or the current connection
     * type is Wi-Fi.
     */
    private boolean canStreaming() {
        return !SessionManager.getInstance().getMember().settings.streamOverWifiOnly ||
                (NetworkChangeReceiver.getConnectivityStatus(context) == NetworkChangeReceiver.TYPE_WIFI);
    }

    /**
     * Play audio comment with special simple player or pause main if it was playing
     * @param uri uri of the audio comment
     * @param listener listener that will be notify about what`s happening with audio comment
     */
    public void simplePlay(String uri, PlayerStateListener listener){
        // pause sets the PAUSE state, which lets the later play(null, null) resume the main player
        // instead of reloading it.
        if(isPlaying()){
            pause();
            pauseMainPlayer = true;
        }

        // Cancelling the running comment's loop makes its onCancelled send onNoneState to that
        // comment's listener.
        if(simplePlayer != null && simplePlayer.isPlaying()){
            if(simpleProgressThread != null) {
                simpleProgressThread.cancel(false);
            }
            simplePlayer.stop();
        }
        // The previous comment player is always released before a new one is built.
        if (simplePlayer != null) {
            simplePlayer.release();
        }

        // Errors from setting the source are only printed, after the listener has already received
        // onLoading.
        try{
            initSimplePlayer(listener);
            listener.onLoading();
            simplePlayer.setDataSource(uri);
            simplePlayer.prepareAsync();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only a comment that is actually playing is stopped; a finished or idle comment player is
     * left alone.
     */
    public void pauseAudioComment(){
        if (simplePlayer != null && simplePlayer.isPlaying()) {
            // Clearing the flag first stops any completion handler from resuming the main player a
            // second time; this method resumes it directly, if the comment paused it.
            boolean resumeMainPlayer = pauseMainPlayer;
            pauseMainPlayer = false;
            simplePlayer.stop();
            if(simpleProgressThread!=null) {
                simpleProgressThread.cancel(false);
            }
            if (resumeMainPlayer) {
                play(null, null);
            }
        }
    }

    /**
     * Only a PLAYING main player is paused; in any other state the call is a no-op.
     */
    public void pause(){
        if(isPlaying() && playerState != PlayerState.PAUSE) {
            playerState = PlayerState.PAUSE;
            player.pause();
            if (progressBarThread != null) {
                // cancel(false) lets the loop exit at its next isCancelled check instead of
                // interrupting its sleep.
                progressBarThread.cancel(false);
            }
            notifyAllListenersPause();
        }
    }

    /**
     * The skip length comes from member settings in seconds; with 30, position 60000 ms and
     * duration 600 s, 90000 < 600000 so it seeks to 90000, while a skip that would pass the end
     * seeks to one millisecond before it and stops.
     */
    public void forward() {
        try {
            int value = SessionManager.getInstance().getMember().settings.skipForwardCount;
            int currPosition = player.getCurrentPosition();
            if (currentDuration != null && (value * 1000) + currPosition < currentDuration*1000) {
                player.seekTo((value * 1000) + currPosition);
            } else {
                player.seekTo((currentDuration * 1000) - 1);
                stop();
            }
            // After stop the state is NONE, so this progress report reaches no listener.
            notifyAllListenersProgress(player.getCurrentPosition() / 1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With a skip of 15 and position 10000 ms, 10000 - 15000 is not above 0, so playback seeks to
     * 0.
     */
    public void backward() {
        try {
            int value = SessionManager.getInstance().getMember().settings.skipBackwardCount;
            int currPosition = player.getCurrentPosition();
            if ( currPosition - (value * 1000) > 0 ) {
                player.seekTo(currPosition - (value * 1000));
            } else {
                player.seekTo(0);
            }
            notifyAllListenersProgress(player.getCurrentPosition() / 1000);
        } catch (IllegalStateException e) {

        }
    }

    /**
     * The seek bar gives seconds; listeners are updated directly, whatever the current state.
     */
    public void onSeekBarChangedFromUser(int progress){
        player.seekTo(progress * 1000);
        for(PlayerStateListener sListener : stateListeners){
            sListener.onProgress(progress);
        }
    }

    public void setOnTimestampClickCallback(OnTimestampClickCallback callback) {
        this.onTimestampClickCallback = callback;
    }

    public void removeOnTimestampClickCallback() {
        this.onTimestampClickCallback = null;
    }

    private void startSimpleProgressBarThread(PlayerStateListener listener){
        simpleProgressThread = new AudioCommentsProgressBarThread(listener);
        simpleProgressThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A null listener makes the loop broadcast progress through notifyAllListenersProgress.
     */
    private void startProgressBarThread(PlayerStateListener playerStateListener) {
        // A loop left from an earlier source would follow this one's position and, once it ends,
        // poll for good, so it is ended here.
        if (progressBarThread != null) {
            // cancel(true) interrupts the loop's sleep; the loop then sees isCancelled and exits.
            progressBarThread.cancel(true);
        }
        progressBarThread = new ProgressBarThread(playerStateListener);
        progressBarThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Callers pass null when starting or resuming, and only the prepared listener passes the real
     * duration.
     */
    private void notifyAllListenersPlay(Integer duration){
        for(PlayerStateListener sListener : stateListeners){

            sListener.onPlay(duration);
        }
        // report the play event to the API once per playback, when the source is prepared
        if (duration == null) return;
        // The event is sent without waiting for the result, and the callback does nothing on
        // success.
        BrisatixModel.getInstance().brisatixApi.playEvent(currentYapp.getId(), (AbstractCallback) new MyCallback<Object>(null) {

            @Override
            public void onSuccess(Object result, boolean isSimulateUsage) {}


            @Override
            public boolean onUnknownError(RetrofitError error) {
                return true;
            }

        });
    }

    private void notifyAllListenersNoneState(){
        for(PlayerStateListener sListener : stateListeners){
            sListener.onNoneState();
        }
    }

    private void notifyAllListenersPause(){
        for(PlayerStateListener sListener : stateListeners){
            sListener.onPausePlayer();
        }
    }

    private void notifyAllListenersNewYapp(){
        for(PlayerStateListener sListener : stateListeners){
            sListener.onYappChanged(currentYapp);
        }
    }

    private void notifyAllListenersLoading(){
        for(PlayerStateListener sListener : stateListeners){
            sListener.onLoading();
        }
    }

    private void notifyAllListenersProgress(Integer progress){
        // In NONE nothing is sent; while PLAYING but not yet sounding, as during preparation,
        // listeners get currentDuration instead of the given position.
        if(playerState != PlayerState.NONE) {
            for (PlayerStateListener sListener : stateListeners) {
                if (!player.isPlaying() && playerState != PlayerState.PAUSE) {
                    sListener.onProgress(currentDuration);
                } else {
                    sListener.onProgress(progress);
                }
            }
        }
    }

    /**
     * Stop current main playback and send appropriate state info to listeners of StateListeners list
     */
    public void stop(){
        // Stopping an idle player does nothing; otherwise listeners receive a pause, not a none
        // state.
        if(playerState != PlayerState.NONE) {
            playerState = PlayerState.NONE;
            player.stop();
            player.reset();
            if (progressBarThread != null) {
                progressBarThread.cancel(true);
            }
            notifyAllListenersPause();
        }
    }

    /**
     * @return current yapp object that managed by player (can be not playing at the moment - will be available at pause state too)
     */
    public FeedObject getCurrentYapp(){
        return currentYapp;
    }

    /**
     * Change current yapp object and start playing it. If the same yapp object is already playing,
     * only seeks to the given timestamp.
     * @param object that will be played
     * @param timestamp position in seconds to play from, or null
     */
    public void setCurrentYapp(FeedObject object, Integer timestamp){
        // The condition holds only when the same object reference is passed while PLAYING, and
        // then only a given timestamp causes a seek; any other case, including the same item while
        // paused, reloads the item.
        if(currentYapp == object && (currentYapp != object || playerState == PlayerState.PLAYING))
        {
            if (timestamp != null && currentYapp == object) {
                if (onTimestampClickCallback != null) {
                    onTimestampClickCallback.onStartSeeking();
                    // The seek-complete handler is attached again with the same behaviour as the
                    // one in initPlayer.
                    player.setOnSeekCompleteListener(mp -> {
                        if (onTimestampClickCallback != null) {
                            onTimestampClickCallback.onFinishSeeking();
                        }
                    });
                }
                player.seekTo(timestamp * 1000);
            }
        } else {
            // Forcing NONE makes play load a new source even if the main player was playing or
            // paused.
            playerState = PlayerState.NONE;
            currentYapp = object;
            if (currentYapp != null) {
                notifyAllListenersNewYapp();

                if (onTimestampClickCallback != null && timestamp != null) {
                    onTimestampClickCallback.onStartSeeking();
                }
                play(context, timestamp);
            }
        }
    }

    /**
     * Add listener to listeners list
     * @param listener that should implement PlayerStateListener interface in order to receive playback notifications
     */
    public void addListener(PlayerStateListener listener){
        // The current state is sent before the listener is added, so the listener starts in sync
        // without waiting for the next change.
        sendCurrentStateToListener(listener);
        stateListeners.add(listener);
    }

    public void removeListener(PlayerStateListener listener){
        stateListeners.remove(listener);
    }

    private void sendCurrentStateToListener(PlayerStateListener listener) {
        switch (playerState) {
            case PLAYING:
                // While PLAYING but still preparing, the listener is given a duration of 1.
                if (player.isPlaying()) {
                    listener.onPlay(currentDuration);
                } else {
                    listener.onPlay(1);
                }
                break;
            case PAUSE:
                listener.onPausePlayer();
                break;
            case NONE:
                listener.onNoneState();
                break;
        }
    }

    /**
     * Possible states for this MediaPlayer.
     */
    public enum PlayerState{
        /**
         * PLAYING also covers the time between a load request and the end of preparation.
         */
        PLAYING,
        PAUSE,
        NONE
    }

    public interface PlayerStateListener{
        void onPlay(Integer duration);
        void onLoading();
        void onPausePlayer();
        void onNoneState();
        void onProgress(Integer progress);
        void onYappChanged(FeedObject yapp);
    }

    public interface OnTimestampClickCallback {
        void onStartSeeking();
        void onFinishSeeking();
    }

    /**
     * Polls the main player every 500 ms on a pool thread, publishes the whole-second position
     * when it changes, and marks the item played; it stops when cancelled or when the position
     * reaches the duration captured at start.
     */
    private class ProgressBarThread extends AsyncTask<Void, Integer, Void> {
        private PlayerStateListener listener = null;
        public ProgressBarThread(PlayerStateListener playerStateListener) {
            this.listener = playerStateListener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            int currentProgress = 0;
            // The duration is read once, so it relies on the prepared listener having set
            // currentDuration before starting the loop.
            final int totalDuration = currentDuration;
            while (player != null && !isCancelled() && currentProgress < totalDuration) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (currentYapp != null && !currentYapp.isPlayed()) {
                    // An item is marked played once progress passes 10 seconds, or at the first
                    // poll for items of 10 seconds or less; a 300-second item is marked when
                    // progress reaches 11.
                    if (totalDuration <= 10 || currentProgress > 10) {
                        PlayedEpisodesHelper.getInstance().setIsPlayed(currentYapp.getId());
                    }
                }

                // Polls at 12.3 s and 12.8 s both give 12, so 12 is published only once.
                if (currentProgress != player.getCurrentPosition() / 1000) {
                    currentProgress = player.getCurrentPosition() / 1000;
                    publishProgress(currentProgress);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Without its own listener the update goes through the state checks in
            // notifyAllListenersProgress; otherwise only that one listener is told.
            if(this.listener == null){
                notifyAllListenersProgress(values[0]);
            } else {
                listener.onProgress(values[0]);
            }
        }
    }

    /**
     * Runs the same polling loop for the comment player, without marking anything played, and
     * tells the comment's listener about cancellation.
     */
    private class AudioCommentsProgressBarThread extends AsyncTask<Void, Integer, Void>{
        private PlayerStateListener listener = null;
        public AudioCommentsProgressBarThread(PlayerStateListener listener){
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            int currentProgress = 0;
            // Uses the comment's duration in whole seconds, set by the comment player's prepared
            // listener just before this loop starts.
            final int totalDuration = currentSimplePlayerDuration;

            while(simplePlayer != null && !isCancelled() && currentProgress < totalDuration){
                try{
                    Thread.sleep(500);
                } catch (InterruptedException e){
                    e.printStackTrace();
                }

                if(currentProgress != simplePlayer.getCurrentPosition()/1000){
                    currentProgress = simplePlayer.getCurrentPosition()/1000;
                    publishProgress(currentProgress);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(listener != null){
                listener.onProgress(values[0]);
            }
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            if(listener != null){
                listener.onNoneState();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(listener != null){
                listener.onNoneState();
            }
        }
    }
}
