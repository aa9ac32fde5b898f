/*
 * Turns the notification's button broadcasts into calls on the shared PlayerHelper, one action per
 * control; any other action is ignored.
 */
package com.brisatix.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brisatix.utilities.helpers.PlayerHelper;

public class PlayerBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions are compared against the PlaybackService constants, so both classes must use the
        // same strings.
        if(intent.getAction().equals(PlaybackService.NOTIFY_PLAY)) {
            PlayerHelper.getInstance().play(context, null);
        }else if(intent.getAction().equals(PlaybackService.NOTIFY_PAUSE)) {
            PlayerHelper.getInstance().pause();
        }else if(intent.getAction().equals(PlaybackService.NOTIFY_FORWARD)) {
            PlayerHelper.getInstance().forward();
        }else if(intent.getAction().equals(PlaybackService.NOTIFY_BACKWARD)) {
            PlayerHelper.getInstance().backward();
        }
    }
}
