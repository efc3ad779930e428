/*
 * Carries app events as local broadcasts under one fixed action. The MessageID enum value is
 * stored as a serializable extra, and any payload travels in other extras of the same intent. The
 * static send methods post from anywhere that has a Context. An instance passes received events to
 * its listener only after registerReceiver, and unregisterReceiver stops that.
 */
package com.elrotix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Sends and receives app events as local broadcasts.
 *
 */

public class Messaging{
    public enum MessageID {
        PLAY_SELECTED_EPISODE,
        RESUME_PLAYING_EPISODE,
        PLAY_NEXT_EPISODE,
        PLAY_RANDOM_EPISODE,
        UPDATE_STATUS_TEXT_WITH_TIME,
        BUTTON_PLAY_PAUSE,
        BUTTON_SKIP_AHEAD,
        BUTTON_SKIP_BACK,
        SEEK_TO,

        DISPLAY_PLAYER_SCREEN,
        DISPLAY_SELECT_ACTIVITY,
        DISPLAY_STORED_EPISODES_SCREEN,
        DISPLAY_FAVORITE_EPISODES_SCREEN,
        DISPLAY_HELP_SCREEN,
        DISPLAY_ABOUT_SCREEN,
        DISPLAY_SETTINGS_SCREEN,
        DISPLAY_PLAYLIST_SCREEN,
        DISPLAY_SHOW_INFORMATION,

        UPDATE_STATUS_VIEW,
        UPDATE_SEEK_BAR,
        UPDATE_BACKGROUND_IMAGE,
        NOT_PLAYING,
        PLAYING,

        SHOW_ALERT,
        SHOW_TOAST,

        FAVORITE,
        HEARD,

        EPISODE_DOWNLOAD_FAILED,
    };

    private static final String ACTION = "OtrEvent";
    private OnReceivedMessage listener;
    private BroadcastReceiver otrBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent with this action but no MessageID extra produces a null id.
            MessageID messageId = (MessageID)intent.getSerializableExtra("MessageID");
            // With a null listener, received events are dropped.
            if(listener != null)
                listener.onReceivedMessage(messageId, intent);
        }
    };

    public static void send(Context context, MessageID messageId){
        send(context, messageId, new Intent());
    }

    /**
     * The caller's intent is modified in place: its action is overwritten and the MessageID extra
     * is added, so payload extras such as 'position' travel with the message.
     */
    public static void send(Context context, MessageID messageId, Intent intent){
        intent.setAction(ACTION);
        intent.putExtra("MessageID", messageId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The text goes in the 'toastMsg' extra of a SHOW_TOAST message.
     */
    public static void showToast(Context context, String message){
        Intent intent = new Intent();
        intent.putExtra("toastMsg", message);
        send(context, MessageID.SHOW_TOAST, intent);
    }

    public void registerReceiver(Context context){
        LocalBroadcastManager.getInstance(context).registerReceiver(otrBroadcastReceiver, new IntentFilter(ACTION));
    }

    public void unregisterReceiver(Context context){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(otrBroadcastReceiver);
    }

    /**
     * A null listener is accepted; received messages are then ignored.
     */
    Messaging(OnReceivedMessage listener){
        this.listener = listener;
    }

    interface OnReceivedMessage{
        void onReceivedMessage(MessageID messageId, Intent intent);
    }
}
