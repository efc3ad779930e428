/*
 * Turns media-button broadcasts into app messages on key-down. Play, play-pause, headset hook and
 * pause all send BUTTON_PLAY_PAUSE. Next sends PLAY_NEXT_EPISODE, and previous sends SEEK_TO with
 * msec 0. Key-up events and other broadcast actions send nothing.
 */
package com.elrotix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
        {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            System.out.println("RemoteControlReceiver " + intent.getAction() + " " + event.getKeyCode() + " " + event.getAction() );

            // Only key-down is handled, so a press that also delivers a key-up sends one message
            // rather than two.
            if(event.getAction() == KeyEvent.ACTION_DOWN)
            { 
               // Play, pause, play-pause and the headset button all send the same toggle message,
               // so any of them flips the current state.
               if(KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()
                       || KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode()
                       || KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode())
                {
                    Messaging.send(context, Messaging.MessageID.BUTTON_PLAY_PAUSE);
                    System.out.println("RemoteControlReceiver KEYCODE_MEDIA_PLAY");
                }
                
                if(KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode())
                {
                    // Pause sends the same toggle as play, so what it does depends on the state at
                    // the receiving end.
                    Messaging.send(context, Messaging.MessageID.BUTTON_PLAY_PAUSE);
                    System.out.println("RemoteControlReceiver KEYCODE_MEDIA_PAUSE");
                }
                
                if(KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode())
                {
                    Messaging.send(context,Messaging.MessageID.PLAY_NEXT_EPISODE);
                    System.out.println("RemoteControlReceiver KEYCODE_MEDIA_NEXT");
                }
                
                if(KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode()) 
                {
                    // The Intent serves only to carry the extra; msec 0 asks for a seek to the
                    // start, not a jump to another episode.
                    Intent position = new Intent();
                    position.putExtra("msec", 0);
                    Messaging.send(context, Messaging.MessageID.SEEK_TO, position);
                    System.out.println("RemoteControlReceiver KEYCODE_MEDIA_PREVIOUS");
                }
            }
        }
    }
}
