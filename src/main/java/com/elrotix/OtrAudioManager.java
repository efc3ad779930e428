/*
 * Plays episodes in response to app messages. The constructor creates the media player, registers
 * for messages, and either loads the episode catalog from file or downloads it. Incoming messages
 * such as play, pause, skip and seek drive the player, which then sends status text, seek bar and
 * button-state messages back out. Playback position, duration, titles and the last catalog check
 * live in the shared OtrActivity.settings object and are saved with write(context) so a later
 * start can resume. A one-second timer reports progress and marks an episode as heard, while
 * call-state and audio-focus listeners pause playback.
 */
package com.elrotix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

/**
 * OtrAudioManager owns the media player and handles playback, audio focus and the
 * playback related messages.
 */
public class OtrAudioManager implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        Messaging.OnReceivedMessage {
    /**
     * Used for sending messages, looking up strings and getting system services.
     */
    private Context context;
    /**
     * Read on the Timer thread as well as the main thread, and set to null by releaseMediaPlayer,
     * which is why the timer task and several handlers check for null first.
     */
    private volatile OtrMediaPlayer otrMediaPlayer;
    /**
     * Suffix added to the status time text, such as " (42%)" while an episode downloads; it is
     * empty when no download is in progress.
     */
    private String percentageDownloaded = "";
    /**
     * Set by onCompletion and cleared when playback starts; while it is true, play/pause restarts
     * the episode from the beginning instead of resuming.
     */
    private boolean episodePlaybackCompleted = false;
    private Timer timer;
    private Messaging messaging;
    private Random random = new Random();
    /**
     * Set once the timer has added the episode to heardMarkTable, or at start when the episode is
     * already there, so the timer adds each playback only once.
     */
    private boolean markedAsHeard = false;
    /**
     * Created on the constructing thread and used to delay the catalog download retry by 10
     * seconds.
     */
    private Handler handler = new Handler();
    private int lastKnownPosition = 0;
    /**
     * The episode currently downloading or playing; it is null until the first play and after
     * PLAY_SELECTED_EPISODE abandons a partial download.
     */
    private AudioFile audioFile;
    /**
     * Kept so that releaseAudioFocus unregisters the same component that requestAudioFocus
     * registered.
     */
    private ComponentName remoteControlReceiver;
    /**
     * Kept so that onDestroy can stop listening by passing it with LISTEN_NONE.
     */
    private PhoneStateListener phoneListener;

    public OtrAudioManager(Context context, boolean useNewMediaPlayer) {
        this.context = context;

        Utilities.log("creating media player object");
        // This object is registered as every listener, so completion and error callbacks arrive in
        // the methods below.
        otrMediaPlayer = new OtrMediaPlayer(useNewMediaPlayer);
        otrMediaPlayer.setOnCompletionListener(this);
        otrMediaPlayer.setOnErrorListener(this);
        otrMediaPlayer.setOnInfoListener(this);
        otrMediaPlayer.setOnPreparedListener(this);
        otrMediaPlayer.setOnSeekCompleteListener(this);

        // set up to receive messages
        messaging = new Messaging(this);
        // Registered before the catalog step so that the RESUME_PLAYING_EPISODE message sent there
        // can reach onReceivedMessage.
        messaging.registerReceiver(context);

        // obtain the catalog
        AudioFile.createMediaFolder(context);
        // The media folder is created before the catalog is read from storage.
        Catalog catalog = Catalog.getCatalog();
        // If no catalog can be loaded from file, it is downloaded and the status view shows the
        // retrieving message; nothing resumes until a catalog exists.
        if (!catalog.loadFromFile(context)) {
            downloadCatalog();
            sendUpdateStatusViewMessage(context.getString(R.string.retrieving_content_xml));
        } else {
            // With a catalog on hand, the saved episode is resumed through the message handler,
            // which calls playEpisode(false).
            Messaging.send(context, Messaging.MessageID.RESUME_PLAYING_EPISODE);
            long now = System.currentTimeMillis() / 1000L;
            // now is in seconds, so 60 * 60 * 72 = 259200 seconds is three days; a check older
            // than that downloads the catalog again in the background.
            if (now - OtrActivity.settings.lastUpdateCheck > ((60 * 60 * 72))) {
                Toast.makeText(context, R.string.checking_for_new_content, Toast.LENGTH_SHORT).show();
                downloadCatalog();
            }
        }

        timer = new Timer();
        // The first tick comes after 1000 ms, and a tick follows every 1000 ms after that.
        timer.schedule(timertask, 1000, 1000);
        setupIncomingCallListener();
        // When focus is granted, this also registers the media button receiver.
        requestAudioFocus();
    }

    /**
     * called by the UI
     */
    public void onDestroy(Context context) {
        // Saves the player's duration and position so that the next start can resume at the same
        // point.
        if (otrMediaPlayer != null) {
            OtrActivity.settings.episodeDuration = otrMediaPlayer.getDuration();
            OtrActivity.settings.episodePosition = otrMediaPlayer.getCurrentPosition();
        }
        // If fewer than 30000 ms remain, the episode restarts next time; for example, duration
        // 1800000 and position 1780000 leave 20000, so the position becomes 0.
        if (OtrActivity.settings.episodeDuration - OtrActivity.settings.episodePosition < 30000) {
            OtrActivity.settings.episodePosition = 0; // The episode is almost wrapping up so restart it from the beginning
        }
        OtrActivity.settings.write(context);
        // Stops further progress ticks before the player is released below.
        timer.cancel();
        messaging.unregisterReceiver(context);
        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        releaseMediaPlayer();
        releaseAudioFocus();
    }

    /**
     * Reset and then release the player; afterwards the field is null, and any later use depends
     * on the null checks elsewhere.
     */
    private void releaseMediaPlayer() {
        otrMediaPlayer.reset();
        otrMediaPlayer.release();
        otrMediaPlayer = null;
    }

    /**
     * Returns the player to its idle state so a new data source can be set; it does nothing once
     * the player has been released.
     */
    private void resetMediaPlayer() {
        if (otrMediaPlayer != null) {
            otrMediaPlayer.reset();
        }
    }

    private void downloadCatalog() {
        // The download runs on a background thread, and its result is handled in onPostExecute on
        // the main thread.
        new DownloadTask().execute();
    }

    /**
     * DownloadTask is the async task for downloading the content.xml file that describes all shows and their episodes
     */
    private class DownloadTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // Returns 0 on success, or otherwise a string resource id that onPostExecute shows as
            // the failure text.
            return Catalog.getCatalog().download(context);
        }

        @Override
        protected void onPostExecute(Integer messageId) {
            // this is the Activity thread so it's okay to update the UI
            if (messageId != 0) {
                // A retry happens only when no catalog has ever been downloaded; once one has, a
                // failed refresh is silent and the existing catalog stays in use.
                if (OtrActivity.settings.lastUpdateCheck == 0) {
                    // Retry the download if they have never received content.xml
                    sendUpdateStatusViewMessage(context.getString(messageId));
                    // Each failure schedules another attempt after 10000 ms, so the first download
                    // keeps retrying until it succeeds.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            downloadCatalog();
                            sendUpdateStatusViewMessage(context.getString(R.string.retrieving_content_xml));
                        }
                    }, 10000);
                }
            } else {
                if (OtrActivity.settings.lastUpdateCheck == 0) {
                    // After the very first successful download, the status view prompts the user
                    // to pick something.
                    sendUpdateStatusViewMessage(context.getString(R.string.touch_the_mic));
                }

                long now = System.currentTimeMillis() / 1000L;
                // Stored in seconds, matching the three-day comparison in the constructor.
                OtrActivity.settings.lastUpdateCheck = now;
                OtrActivity.settings.write(context);

                String newShowContent = Catalog.getCatalog().newShowContent;
                // Texts of 10 characters or fewer are treated as no new content, and no alert is
                // shown.
                if ((newShowContent != null) && (newShowContent.length() > 10)) {
                    // show the "New Shows Added" message
                    Intent intent = new Intent();
                    intent.putExtra("caption", context.getString(R.string.new_content));
                    intent.putExtra("message", newShowContent);
                    Messaging.send(context, Messaging.MessageID.SHOW_ALERT, intent);
                }
            }
        }
    }

    /**
     * Runs on the Timer's own thread, not the main thread.
     */
    private TimerTask timertask = new TimerTask() {

        @Override
        public void run() {
            if ((otrMediaPlayer != null) && otrMediaPlayer.isPlaying()) {
                try {
                    updateStatusTextWithEpisodeTime();
                    updateSeekBar(otrMediaPlayer.getCurrentPosition(), otrMediaPlayer.getDuration());
                    lastKnownPosition = otrMediaPlayer.getCurrentPosition();
                    // Dividing before multiplying keeps the value in int range; for example,
                    // duration 1805000 gives 18050 * 90 = 1624500 ms, and passing that point marks
                    // the episode as heard.
                    if ((lastKnownPosition > ((otrMediaPlayer.getDuration() / 100) * 90)) && !markedAsHeard) {
                        OtrActivity.heardMarkTable.Add(OtrActivity.settings.showTitle, OtrActivity.settings.episodeTitle);
                        markedAsHeard = true;
                    }

                } catch (Exception ex) {
                    // The exception is caught so it cannot escape run(), because an uncaught
                    // exception would end the Timer thread and stop all later ticks.
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * OnCompletionListener interface
     *
     * called by the run-time; @see android.media.MediaPlayer.OnCompletionListener#onCompletion
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        updateMicAndPlayPauseButton(false);
        episodePlaybackCompleted = true;
        // Resetting the position makes the next play start at the beginning.
        OtrActivity.settings.episodePosition = 0;
        OtrActivity.settings.write(context);
        // we ended the episode so it shouldn't show up under Heard-It> CONTINUE
        OtrActivity.heardMarkTable.Add(OtrActivity.settings.showTitle, OtrActivity.settings.episodeTitle);
        if (OtrActivity.settings.continuousPlay) {
            // Three or more shows marked for random play put this in random mode; with fewer, the
            // next episode in sequence plays.
            if (OtrActivity.randomMarkTable.getCount() >= 3) {
                // in random play mode.  need to mostly play different shows.
                Messaging.send(context, Messaging.MessageID.PLAY_RANDOM_EPISODE);
            } else {
                Messaging.send(context, Messaging.MessageID.PLAY_NEXT_EPISODE);
            }
        }
        // Sends the reset position of 0, so the seek bar shows the start.
        updateSeekBar(OtrActivity.settings.episodePosition, OtrActivity.settings.episodeDuration);
        updateStatusTextWithEpisodeTime();
    }

    /**
     * called by the run-time; @see android.media.MediaPlayer.OnInfoListener#onInfo
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
        Utilities.log("MediaPlayer onInfo: arg1=" + arg1 + " arg2:" + arg2);
        // Returning false leaves the info event unhandled; it is only logged.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int arg1, int arg2) {
        Utilities.log("MediaPlayer onError: arg1=" + arg1 + " arg2:" + arg2);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    /**
     * The UI updates its mic and play/pause button when it receives PLAYING or NOT_PLAYING.
     */
    private void updateMicAndPlayPauseButton(boolean playing) {
        if (playing) {
            Messaging.send(context, Messaging.MessageID.PLAYING);
        } else {
            Messaging.send(context, Messaging.MessageID.NOT_PLAYING);
        }
    }

    /**
     * AudioFile calls startPlaying when the local file is ready, downloadUpdate with progress, and
     * downloadFailed when the download stops.
     */
    private AudioFile.AudioPlayerListener audioPlayerListener =
            new AudioFile.AudioPlayerListener() {
                @Override
                public void startPlaying() {
                    try {
                        // Reset first because a player that already has a data source cannot take
                        // a new one; prepare runs synchronously before start.
                        resetMediaPlayer();
                        otrMediaPlayer.setDataSource(audioFile.localFilePath);
                        otrMediaPlayer.prepare();
                        int startPosition = 0;
                        // Resumes only from a saved point before 95 percent; for example, with
                        // duration 1800000 the limit is 1710000, so 600000 resumes while 1750000
                        // restarts at 0.
                        if ((OtrActivity.settings.episodePosition == 0)
                                || (OtrActivity.settings.episodePosition >= (OtrActivity.settings.episodeDuration * 95 / 100))) {
                            // at the start or end of the episode - results in starting the episode from the beginning
                            OtrActivity.settings.episodePosition = 0;
                        } else {
                            startPosition = OtrActivity.settings.episodePosition;
                        }
                        OtrActivity.settings.write(context);
                        otrMediaPlayer.start(startPosition);

                        episodePlaybackCompleted = false;
                        // If the episode was already heard, the timer will not add it to
                        // heardMarkTable again.
                        markedAsHeard = OtrActivity.heardMarkTable.Contains(OtrActivity.settings.showTitle, OtrActivity.settings.episodeTitle);
                        updateSeekBar(OtrActivity.settings.episodePosition, OtrActivity.settings.episodeDuration);
                        updateMicAndPlayPauseButton(true);
                        Messaging.send(context, Messaging.MessageID.UPDATE_BACKGROUND_IMAGE);
                    } catch (Exception e) {
                        // Any failure in preparing or starting resets the seek bar to 0/0 and
                        // shows the player as stopped.
                        Utilities.log("Could not play episode.");
                        e.printStackTrace();

                        sendUpdateStatusViewMessage(context.getString(R.string.could_not_play_episode));
                        updateSeekBar(0, 0);
                        updateMicAndPlayPauseButton(false);
                    }
                }

                @Override
                public void downloadFailed() {
                    // Clears the download suffix so the status text no longer shows a percentage.
                    percentageDownloaded = "";
                    if (messaging != null) {
                        Messaging.send(context, Messaging.MessageID.EPISODE_DOWNLOAD_FAILED);
                    }
                    resetMediaPlayer();
                }

                @Override
                public void downloadUpdate(int percentDownloaded) {
                    // For example, 42 gives " (42%)"; at 99 or more the suffix is dropped before
                    // the status text is rebuilt.
                    percentageDownloaded = " (" + percentDownloaded + "%)";
                    if (percentDownloaded >= 99) {
                        percentageDownloaded = "";
                    }
                    updateStatusTextWithEpisodeTime();
                }
            };

    /**
     * startFromBeginning clears the saved position and duration before AudioFile.tryToPlay is
     * called with the saved episode URL. playback itself starts later in
     * audioPlayerListener.startPlaying.
     */
    private void playEpisode(boolean startFromBeginning) {
        resetMediaPlayer();

        if (startFromBeginning) {
            OtrActivity.settings.episodePosition = 0;
            OtrActivity.settings.episodeDuration = 0;
            OtrActivity.settings.write(context);
        }

        // An empty episode title means nothing has been selected yet.
        if (OtrActivity.settings.episodeTitle.length() > 0) {
            audioFile = new AudioFile(OtrActivity.settings.showTitle, OtrActivity.settings.episodeTitle, audioPlayerListener);
            if (audioFile.tryToPlay(OtrActivity.settings.episodeUrl)) {
                updateStatusTextWithEpisodeTime();
                updateSeekBar(OtrActivity.settings.episodePosition, OtrActivity.settings.episodeDuration);
                updateMicAndPlayPauseButton(true);
            } else {
                // When tryToPlay returns false, the saved position and duration are cleared and
                // the UI shows the player as stopped.
                sendUpdateStatusViewMessage(context.getString(R.string.contacting_server));
                OtrActivity.settings.episodePosition = 0;
                OtrActivity.settings.episodeDuration = 0;
                OtrActivity.settings.write(context);
                updateSeekBar(0, 0);
                updateMicAndPlayPauseButton(false);
            }
        } else {
            Utilities.log("nothing to play");
            sendUpdateStatusViewMessage(context.getString(R.string.touch_the_mic));
        }
    }

    @Override
    public void onReceivedMessage(Messaging.MessageID messageId, Intent intent) {
        switch (messageId) {
            case PLAY_SELECTED_EPISODE:
                // A partial download is stopped and dropped, and the same message is sent again;
                // on that second delivery audioFile is null, so the episode plays from the start.
                if ((audioFile != null) && (audioFile.percentDownloaded < 100)) {
                    audioFile.stopDownloading();
                    audioFile = null;
                    percentageDownloaded = "";
                    Messaging.send(context, Messaging.MessageID.PLAY_SELECTED_EPISODE);
                } else {
                    playEpisode(true);
                }
                break;

            case RESUME_PLAYING_EPISODE:
                playEpisode(false);
                break;

            case BUTTON_SKIP_BACK:
                if ((otrMediaPlayer != null) && (audioFile != null)) {
                    // Skips back 15000 * 2 = 30000 ms without going below zero; for example,
                    // position 20000 seeks to 0.
                    otrMediaPlayer.seekTo(Math.max(0, otrMediaPlayer.getCurrentPosition() - 15000 * 2));
                    updateStatusTextWithEpisodeTime();
                    updateSeekBar(otrMediaPlayer.getCurrentPosition(), otrMediaPlayer.getDuration());
                }
                break;

            case BUTTON_SKIP_AHEAD:
                if ((otrMediaPlayer != null) && (audioFile != null)) {
                    // Skips ahead 30000 ms without passing the duration; for example, 1790000 of
                    // 1800000 seeks to 1800000.
                    otrMediaPlayer.seekTo(Math.min(otrMediaPlayer.getCurrentPosition() + 15000 * 2, otrMediaPlayer.getDuration()));
                    updateStatusTextWithEpisodeTime();
                    updateSeekBar(otrMediaPlayer.getCurrentPosition(), otrMediaPlayer.getDuration());
                }
                break;

            case BUTTON_PLAY_PAUSE:
                // After an episode completes, play restarts it from the beginning instead of
                // calling start on the finished player.
                if (episodePlaybackCompleted) {
                    playEpisode(true);
                } else if (otrMediaPlayer.isPlaying()) {
                    otrMediaPlayer.pause();
                    updateMicAndPlayPauseButton(false);
                } else {
                    // AUDIOFOCUS_LOSS clears hasAudioFocus and releases focus, so focus is
                    // requested again before playback resumes.
                    if (!hasAudioFocus) {
                        // audio focus may have been lost to another app
                        requestAudioFocus();
                    }
                    otrMediaPlayer.start();
                    // The button state reflects whether playback actually started.
                    updateMicAndPlayPauseButton(otrMediaPlayer.isPlaying());
                }
                break;

            case SEEK_TO: {
                if ((otrMediaPlayer != null) && (audioFile != null)) {
                    // The target position is in milliseconds and comes from the "msec" extra.
                    int selected = intent.getExtras().getInt("msec");
                    // only allow seeking within the part that has been downloaded
                    long maxDownloaded = (long) audioFile.percentDownloaded * otrMediaPlayer.getDuration() / 100;
                    // The math uses long so the product cannot overflow int; for example, 40
                    // percent of 1800000 allows up to 720000, so a request for 900000 seeks to
                    // 720000.
                    otrMediaPlayer.seekTo((int) (Math.min(maxDownloaded, selected)));
                }
                break;
            }

            case EPISODE_DOWNLOAD_FAILED:
                if (otrMediaPlayer != null) {
                    otrMediaPlayer.stop();
                }
                updateMicAndPlayPauseButton(false);
                // The server connection message replaces the status text, so the time display is
                // not shown.
                sendUpdateStatusViewMessage(context.getString(R.string.cannot_connect_to_server));
                break;

            case PLAY_NEXT_EPISODE:
                playNextEpisode();
                break;

            case PLAY_RANDOM_EPISODE:
                playRandomEpisode();
                break;

            case UPDATE_STATUS_TEXT_WITH_TIME:
                updateStatusTextWithEpisodeTime();
                break;

            default:
                break;
        }
    }

    /**
     * Joins Utilities.minSec of the position and the duration with a slash, appends the download
     * suffix, and sends the result as the status text.
     */
    private void updateStatusTextWithEpisodeTime() {
        String playerPositionTime = "";
        String playerDurationTime = "";

        if (otrMediaPlayer != null) {
            int position = otrMediaPlayer.getCurrentPosition();
            if (otrMediaPlayer != null) {
                int duration = otrMediaPlayer.getDuration();
                playerPositionTime = Utilities.minSec(position);
                playerDurationTime = Utilities.minSec(duration);
                sendUpdateStatusViewMessage(playerPositionTime + "/" + playerDurationTime + percentageDownloaded);
            }
        }
    }

    /**
     * Both values are in milliseconds and are sent to the UI as the "progress" and "duration"
     * extras.
     */
    private void updateSeekBar(int progress, int duration) {
        Intent intent = new Intent();
        intent.putExtra("progress", progress);
        intent.putExtra("duration", duration);
        Messaging.send(context, Messaging.MessageID.UPDATE_SEEK_BAR, intent);
    }

    private void sendUpdateStatusViewMessage(String message) {
        Intent intent = new Intent();
        intent.putExtra("statusText", message);
        Messaging.send(context, Messaging.MessageID.UPDATE_STATUS_VIEW, intent);
    }

    // Listener for incoming calls so we can pause if necessary.
    private void setupIncomingCallListener() {
        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing and off-hook both pause playback; no call state resumes it, so playback
                // stays paused after a call.
                if ((state == TelephonyManager.CALL_STATE_RINGING) || (state == TelephonyManager.CALL_STATE_OFFHOOK)) {
                    try {
                        updateMicAndPlayPauseButton(false);
                        // Any exception from pausing is only logged, so the listener keeps
                        // working.
                        otrMediaPlayer.pause();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        mgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Does nothing when no episode is selected. Otherwise it picks the episode after the current
     * one and plays it by updating settings and sending PLAY_SELECTED_EPISODE.
     */
    private void playNextEpisode() {
        if ((OtrActivity.settings.episodeTitle == null) || (OtrActivity.settings.episodeTitle.length() <= 0)) {
            return;
        }

        // use the heard/continue stored episode list
        ArrayList<StoredEpisode> storedEpisodes = new ArrayList<StoredEpisode>();
        // The returned index is treated as the current entry in the stored list, so the entry
        // after it is the one to play.
        int selectedIndex = StoredEpisode.generateStoredEpisodeList(storedEpisodes);
        int nextEpisodeIndex = selectedIndex + 1;
        // Past the end of the stored list, the next episode is taken from the current show's own
        // episode file instead.
        if (nextEpisodeIndex >= storedEpisodes.size()) {
            // try grabbing the next episode from the xml file
            boolean markNext = false;
            ArrayList<Episode> episodes =
                    Episode.parseEpisodeXml(context, OtrActivity.settings.showXmlFilename);
            // Finds the current title and plays the episode after it; if the current episode is
            // last or is not found, nothing is sent.
            for (Episode episode : episodes) {
                if (markNext) {
                    episode.updateSettings(context);
                    Messaging.send(context, Messaging.MessageID.PLAY_SELECTED_EPISODE);
                    break;
                }
                if (episode.title.equals(OtrActivity.settings.episodeTitle)) {
                    markNext = true;
                }
            }
        } else {
            StoredEpisode nextEpisode = storedEpisodes.get(nextEpisodeIndex);
            if (nextEpisode != null) {
                // The stored entry's show is looked up in the catalog, and its "xml" attribute
                // names the file that holds its episodes.
                Element show = Catalog.getCatalog().getShowElementByTitle(nextEpisode.showTitle);
                if (show != null) {
                    String xmlFileName = show.getAttribute("xml");
                    if (xmlFileName != null) {
                        Episode episode =
                                Episode.findEpisode(context, xmlFileName, nextEpisode.episodeTitle);
                        if (episode != null) {
                            episode.updateSettings(context);
                            Messaging.send(context, Messaging.MessageID.PLAY_SELECTED_EPISODE);
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private void playRandomEpisode() {
        // Iterates the titles of the shows marked for random play.
        Iterator<String> it = OtrActivity.randomMarkTable.getIterator();
        if (!it.hasNext()) {
            Utilities.showAlert(context, context.getString(R.string.random_play), context.getString(R.string.select_random_shows));
        } else {
            ArrayList<Episode> randomList = new ArrayList<Episode>();
            int showCount = 0;
            while (it.hasNext()) {
                String showTitle = it.next();
                // Every marked show is counted, even if the catalog has no element for it.
                showCount++;
                Utilities.log("random show enabled: " + showTitle);
                Element showElement = Catalog.getCatalog().getShowElementByTitle(showTitle);
                if (showElement != null) {
                    String xmlFileName = showElement.getAttribute("xml");
                    ArrayList<Episode> episodes = Episode.parseEpisodeXml(context, xmlFileName);

                    /*
                      * Add the first un-heard episode of this program.
                      */
                    for (Episode episode : episodes) {
                        // Only the first unheard episode of each show is considered; if that is
                        // the episode already selected, the show adds nothing, because the loop
                        // still breaks.
                        if (!OtrActivity.heardMarkTable.Contains(showTitle, episode.title)) {
                            if (!OtrActivity.settings.showTitle.equals(showTitle) ||
                                    !OtrActivity.settings.episodeTitle.equals(episode.title)) {
                                randomList.add(episode);
                            }
                            break;
                        }
                    }
                }
            }

            // Needs at least 3 marked shows and 2 candidates; for example, 4 shows with only one
            // unheard episode between them gives the not-enough-unheard alert.
            if (showCount < 3) {
                Utilities.log("showCount:" + showCount);
                Utilities.showAlert(context, context.getString(R.string.random_play), context.getString(R.string.random_select_more));
            } else if (randomList.size() < 2) {
                Utilities.log("randomList.size:" + randomList.size());
                Utilities.showAlert(context, context.getString(R.string.random_play), context.getString(R.string.random_not_enough_unheard));
            } else {
                // select one of the enabled episodes at random
                int index = random.nextInt(randomList.size());
                // The chosen episode becomes the current one in settings, and
                // PLAY_SELECTED_EPISODE starts it from the beginning.
                Episode nextEpisode = randomList.get(index);
                nextEpisode.updateSettings(context);

                Messaging.send(context, Messaging.MessageID.PLAY_SELECTED_EPISODE);
            }
        }
    }

    public static boolean isNewPlayerAvailable() {
        // JELLY_BEAN is API level 16.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
    }

    // Request audio focus so Android knows an app is playing audio.
    private boolean requestAudioFocus() {
        AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Requests long-term focus for the music stream, with this object receiving focus changes.
        int result = audioMgr.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        Utilities.log("requested audio focus");
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // could not get audio focus.
            Utilities.log("could not get audio focus");
            hasAudioFocus = false;
            return false;
        }
        // The media button receiver is registered only when focus is granted, and
        // releaseAudioFocus unregisters it.
        remoteControlReceiver = new ComponentName(context.getPackageName(),
                RemoteControlReceiver.class.getName());
        audioMgr.registerMediaButtonEventReceiver(remoteControlReceiver);
        Utilities.log("audio focus granted");
        hasAudioFocus = true;
        return true;
    }

    // Let go of audio focus
    private void releaseAudioFocus() {
        AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioMgr.unregisterMediaButtonEventReceiver(remoteControlReceiver);
        audioMgr.abandonAudioFocus(this);
        Utilities.log("releaseAudioFocus");
    }

    /**
     * Checked by BUTTON_PLAY_PAUSE before resuming; it is set by requestAudioFocus and cleared on
     * AUDIOFOCUS_LOSS.
     */
    private boolean hasAudioFocus = false;

    @Override
    public void onAudioFocusChange(int focusChange) {
        Utilities.log("onAudioFocusChange: focusChange=" + focusChange);
        switch (focusChange) {
            // On a permanent loss, focus is released; if audio is playing, BUTTON_PLAY_PAUSE is
            // sent so the message handler pauses the player and updates the button.
            case AudioManager.AUDIOFOCUS_LOSS:
                // Stop playback and clean up resources
                hasAudioFocus = false;
                releaseAudioFocus();
                if (otrMediaPlayer.isPlaying()) {
                    Messaging.send(context, Messaging.MessageID.BUTTON_PLAY_PAUSE);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                otrMediaPlayer.isPlaying();
                break;

            // A transient loss pauses without changing the button. No case handles a focus gain,
            // so playback stays paused until play is pressed.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (otrMediaPlayer.isPlaying()) {
                    otrMediaPlayer.pause();
                }
                break;
        }
    }

    private class OtrBinder extends Binder {
        OtrAudioManager getService() {
            return OtrAudioManager.this;
        }
    }
}
