/*
 * Keeps an ongoing media notification in step with the shared player. The service listens to
 * PlayerHelper; each play, pause, stop or item change calls newNotification. That method builds
 * the compact and expanded RemoteViews once, fills them with the current item's title, author,
 * play/pause state and skip counters, and posts them under one fixed id, so each post replaces the
 * last. Album art loads asynchronously and triggers another post when it arrives. The buttons send
 * broadcasts that PlayerBroadcast turns back into player calls.
 */
package com.brisatix.utilities;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brisatix.R;
import com.brisatix.objects.FeedObject;
import com.brisatix.utilities.helpers.PlayerHelper;

public class PlaybackService extends Service implements PlayerHelper.PlayerStateListener {
    /**
     * A single id for every post, so notify replaces the notification and cancel removes it.
     */
    int NOTIFICATION_ID = 6936;
    public static String tag = "PLAYBACK_SERVICE";
    private MediaPlayer mp = null;
    private NotificationManager mNotificationManager =null;
    private RemoteViews simplePlayerNotification, simpleBigPlayerNotification = null;
    /**
     * Actions fired by the notification buttons; PlayerBroadcast matches on these same strings.
     */
    public static final String NOTIFY_PLAY = "com.brisatix.player.play",  NOTIFY_PAUSE = "com.brisatix.player.pause", NOTIFY_FORWARD = "com.brisatix.player.forward", NOTIFY_BACKWARD = "com.brisatix.player.backward";

    private FeedObject currentFeedObject = null;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // From here on, every play, pause, stop or item change reposts the notification.
        PlayerHelper.getInstance().addListener(this);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        newNotification();
        // If the system kills the service, it recreates it and calls this again, possibly with a
        // null intent, which this method does not read.
        return START_STICKY;
    }

    private void newNotification() {
        FeedObject feedObject = PlayerHelper.getInstance().getCurrentYapp();
        // When the player's item is unchanged, the existing views are refreshed and reposted.
        // Otherwise the new item, which may be null, replaces the current one.
        if(currentFeedObject!=null && currentFeedObject.equals(feedObject))
            updateRemoteViews();
        else
            currentFeedObject = feedObject;
        // With no current item nothing is posted, and a notification that is already shown stays
        // as it was.
        if(currentFeedObject != null) {
            // The layouts are built and wired to their button intents only once and then reused,
            // so earlier bitmaps and texts remain until they are overwritten.
            if(simplePlayerNotification==null){
                simplePlayerNotification = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_notification);
                setPlayerListeners(simplePlayerNotification);
            }
            if(simpleBigPlayerNotification==null){
                simpleBigPlayerNotification  = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_notification_big);
                setPlayerListeners(simpleBigPlayerNotification);
            }
            // Loads the art at 140x140 asynchronously. The views are posted first without the new
            // art, and this callback reposts once the bitmap is set. A null bitmap still reposts,
            // leaving the previous art in place.
            ImageLoader.getInstance().loadImage(currentFeedObject.getYappImage(), new ImageSize(140,140), null, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    if(loadedImage!=null) {
                        simplePlayerNotification.setImageViewBitmap(R.id.imageViewAlbumArt, loadedImage);
                        simpleBigPlayerNotification.setImageViewBitmap(R.id.imageViewAlbumArt, loadedImage);
                    }
                    onRemoteViewsReady();
                }
            });
            updateRemoteViews();
        }
    }

    private void updateRemoteViews() {
        setPlayerView(simplePlayerNotification);
        setPlayerView(simpleBigPlayerNotification);
        onRemoteViewsReady();
    }

    @TargetApi(16)
    private void onRemoteViewsReady() {
        if(currentFeedObject != null) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.ic_playing).setContentTitle(currentFeedObject.getTitle()).build();
            notification.contentView = simplePlayerNotification;
            // The expanded layout is attached only when Utilities reports that big notifications
            // are supported; otherwise only the compact layout shows.
            if (Utilities.currentVersionSupportBigNotification()) {
              notification.bigContentView = simpleBigPlayerNotification;
            }
            // Clearing all notifications does not remove this one; onDestroy cancels it through
            // removeNotification.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            postNotification(notification);
        }
    }

    private void postNotification(Notification notification) {
        if(mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
    private void removeNotification() {
        if(mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    private void setPlayerListeners(RemoteViews views) {
        Intent playIntent = new Intent(NOTIFY_PLAY);
        Intent pauseIntent = new Intent(NOTIFY_PAUSE);
        Intent forwardIntent = new Intent(NOTIFY_FORWARD);
        Intent backwardIntent = new Intent(NOTIFY_BACKWARD);

        // All four intents use request code 0, yet they stay distinct PendingIntents because their
        // actions differ. FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same action
        // instead of creating a new one.
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnPlay, playPendingIntent);

        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnPause, pausePendingIntent);

        PendingIntent forwardPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, forwardIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnF, forwardPendingIntent);

        PendingIntent backwardPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, backwardIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnB, backwardPendingIntent);
    }
    private void setPlayerView(RemoteViews views) {
        // Only one of play and pause is shown at a time; INVISIBLE keeps the hidden button's
        // space, so the layout does not shift.
        if(PlayerHelper.getInstance().isPlaying()){
            views.setViewVisibility(R.id.btnPause, View.VISIBLE);
            views.setViewVisibility(R.id.btnPlay, View.INVISIBLE);
        } else {
            views.setViewVisibility(R.id.btnPause, View.INVISIBLE);
            views.setViewVisibility(R.id.btnPlay, View.VISIBLE);
        }
        // Needs a current item and a stored member. getMember fills missing settings from saved
        // preferences, so the counters come from there.
        views.setTextViewText(R.id.episodeName, currentFeedObject.getTitle());
        views.setTextViewText(R.id.artistName, currentFeedObject.getAuthor());
        views.setTextViewText(R.id.counterBackward, "" + SessionManager.getInstance().getMember().settings.skipBackwardCount);
        views.setTextViewText(R.id.counterForward, "" + SessionManager.getInstance().getMember().settings.skipForwardCount);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops following the player, whose later changes would post the notification again.
        PlayerHelper.getInstance().removeListener(this);
        removeNotification();
    }
    /**
     * Loading and progress ticks are ignored, so the notification is not redrawn on every progress
     * update.
     */
    @Override
    public void onLoading() {

    }

    @Override
    public void onProgress(Integer progressInSeconds) {

    }

    @Override
    public void onPlay(Integer duration) {
        newNotification();
    }


    @Override
    public void onPausePlayer() {
        newNotification();
    }

    @Override
    public void onNoneState() {
        newNotification();
    }

    @Override
    public void onYappChanged(FeedObject feedObject) {
        newNotification();
    }

}
