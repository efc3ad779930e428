/*
 * Presents one playback interface over either Android's MediaPlayer or MyPlayer, chosen once by
 * the constructor flag. Each method tests mediaPlayer for null and forwards to it, or else to
 * myPlayer, converting where the two differ: seek positions are multiplied by 1000, reset becomes
 * stop, and start(msec) becomes play(msec). On the MyPlayer path the listener setters only store
 * the OtrAudioManager. This object is registered as MyPlayer's events listener and passes playback
 * completion on to that manager as onCompletion. release and prepare act only on MediaPlayer.
 */
package com.elrotix;

import android.media.MediaPlayer;

import java.io.IOException;

public class OtrMediaPlayer implements MyPlayer.Events
{
    /**
     * The constructor sets exactly one of mediaPlayer and myPlayer, and the null test on
     * mediaPlayer picks the path in every method.
     */
    private MediaPlayer mediaPlayer = null;
    private MyPlayer myPlayer = null;
    /**
     * Used only on the MyPlayer path; all five setters write this one field, so the last call
     * wins.
     */
    private OtrAudioManager otrAudioManager = null;

    public OtrMediaPlayer(boolean useMyMediaPlayer)
    {
        if (!useMyMediaPlayer)
        {
            mediaPlayer = new MediaPlayer();
            Utilities.log("using MediaPlayer");
        } else
        {
            Utilities.log("using MyPlayer");
            myPlayer = new MyPlayer();
            myPlayer.setEventsListener(this);
        }

    }

    public int getDuration()
    {
        if (mediaPlayer != null)
        {
            return (mediaPlayer.getDuration());
        } else
        {
            return (myPlayer.getDuration());
        }
    }

    public int getCurrentPosition()
    {
        if (mediaPlayer != null)
        {
            return (mediaPlayer.getCurrentPosition());
        } else
        {
            return (myPlayer.getCurrentPosition());
        }
    }

    public void reset()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.reset();
        } else
        {
            // MyPlayer has no reset, so stop stands in for it here.
            myPlayer.stop();
        }
    }

    public void release()
    {
        // On the MyPlayer path nothing is released.
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
        }
    }

    public void seekTo(int msec)
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.seekTo(msec);
        } else
        {
            // MyPlayer.seek receives the millisecond value times 1000, so 2500 ms becomes 2500000.
            myPlayer.seek(msec * 1000L);
        }
    }

    public boolean isPlaying()
    {
        if (mediaPlayer != null)
        {
            return (mediaPlayer.isPlaying());
        } else
        {
            return (myPlayer.isPlaying());
        }
    }

    public void pause()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.pause();
        } else
        {
            myPlayer.pause();
        }
    }

    public void start()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.start();
        } else
        {
            // Plays from position 0.
            myPlayer.play(0);
        }
    }

    public void start(int msec)
    {
        if (mediaPlayer != null)
        {
            // Playback starts first and then seeks to msec; MyPlayer takes the start position
            // directly in play.
            mediaPlayer.start();
            mediaPlayer.seekTo(msec);
        } else
        {
            myPlayer.play(msec);
        }
    }

    public void stop()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
        } else
        {
            myPlayer.stop();
        }
    }

    public void setDataSource(String name) throws IllegalArgumentException, SecurityException, IllegalStateException,
            IOException
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.setDataSource(name);
        } else
        {
            // wait for the previous playback to finish before switching source
            while (isPlaying())
            {
                // Polls in 100 ms steps, so the call blocks the calling thread until MyPlayer no
                // longer reports playing.
                Utilities.sleep(100);
            }
            myPlayer.setDataSource(name);
        }
    }

    public void prepare() throws IllegalStateException, IOException
    {
        if (mediaPlayer != null)
        {
            // On the MyPlayer path this does nothing.
            mediaPlayer.prepare();
        }
    }

    public void setOnCompletionListener(OtrAudioManager otrAudioManager)
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.setOnCompletionListener(otrAudioManager);
        } else
        {
            this.otrAudioManager = otrAudioManager;
        }
    }

    public void setOnErrorListener(OtrAudioManager otrAudioManager)
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.setOnErrorListener(otrAudioManager);
        } else
        {
            this.otrAudioManager = otrAudioManager;
        }
    }

    public void setOnInfoListener(OtrAudioManager otrAudioManager)
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.setOnInfoListener(otrAudioManager);
        } else
        {
            this.otrAudioManager = otrAudioManager;
        }
    }

    public void setOnPreparedListener(OtrAudioManager otrAudioManager)
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.setOnPreparedListener(otrAudioManager);
        } else
        {
            this.otrAudioManager = otrAudioManager;
        }
    }

    public void setOnSeekCompleteListener(OtrAudioManager otrAudioManager)
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.setOnSeekCompleteListener(otrAudioManager);
        } else
        {
            this.otrAudioManager = otrAudioManager;
        }
    }

    /**
     * MyPlayer's start, position, error and play events are ignored; only completion is passed on.
     */
    @Override
    public void onStart(int position)
    {
    }

    @Override
    public void onPositionUpdate(int position, int duration)
    {
    }

    @Override
    public void onError(String errorMessage)
    {
    }

    @Override
    public void onPlaybackCompleted()
    {
        if (otrAudioManager != null)
        {
            // There is no MediaPlayer to hand over, so the listener receives null as its player
            // argument on this path.
            otrAudioManager.onCompletion(null);
        }
    }

    @Override
    public void onPlay()
    {
    }
}
