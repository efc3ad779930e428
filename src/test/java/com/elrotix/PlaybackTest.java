/*
 * Drives OtrActivity through RunningApp, which starts the activity, steps the main looper and
 * records every status text and message the app broadcasts. Episodes are played straight from a
 * show's XML, as the app's own lists do, and the tests then press the player's buttons, long-press
 * for dialogs, broadcast media keys or messages, and move the looper clock so the shadow player's
 * position advances. The shared state lives in static OtrActivity.settings and the mark tables,
 * which tests read and set directly. One test swaps in a shadow MediaExtractor and feeds an mp3
 * through a pass-through decoder into AudioTrack to check the new audio player.
 */
package com.elrotix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Every test builds its own RunningApp, and stopApp tears down whichever instance is still running
 * after the test.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * Status lines for episode 0 of inspector_lark.xml: show, episode title and date, each
	 * followed by a newline, with the time line appended after them.
	 */
	private static final String EPISODE = "Inspector Lark\nThe Clockmaker's Key\n05-06-1950\n";

	/**
	 * The running instance under test. Tests that stop it themselves set it to null so that
	 * stopApp does not stop it a second time.
	 */
	private RunningApp app;

	@After
	public void stopApp() {
		if (app != null) {
			app.stop();
		}
	}

	@Test
	public void episodeDownloadsThenPlaysBeforeItsShowImage() {
		app = RunningApp.startLoaded();
		app.play("inspector_lark.xml", 0);
		// During the download the status reads "0:00/0:00" plus a one- or two-digit percentage,
		// e.g. "0:00/0:00 (7%)". statusTexts keeps every broadcast, so this passing text can still
		// be checked after playback has begun.
		assertTrue(app.statusTexts.toString(), app.statusTexts.stream().anyMatch(text -> text.matches("0:00/0:00 \\(\\d\\d?%\\)")));
		// RunningApp's shadow player reports EPISODE_LENGTH, 1,800,000 ms, for every episode,
		// which shows as 30:00.
		RunningApp.waitUntil("status", () -> app.status().equals(EPISODE + "0:00/30:00"));
		assertEquals(RunningApp.EPISODE_LENGTH, app.seekBar().getMax());
		assertEquals(R.drawable.mic_on_the_air, app.drawable(R.id.micImageView));
		assertEquals(R.drawable.pause, app.drawable(R.id.playPauseImageView));

		ImageView background = app.activity.findViewById(R.id.backgroundImageView);
		RunningApp.waitUntil("the show's image", () -> background.getDrawable() != null);
		// The default brightness is 20 percent, so the image alpha is 20*255/100 = 51, using
		// integer division.
		assertEquals(20 * 255 / 100, background.getImageAlpha());
		File image = app.activity.getFileStreamPath("inspector_lark.png");
		long downloaded = image.lastModified();
		// Another episode of the same show leaves the image file's modification time unchanged,
		// which shows the image was not downloaded again.
		app.play("inspector_lark.xml", 1);
		assertEquals(downloaded, image.lastModified());
	}

	@Test
	public void controlsPauseSkipSeekAndVibrate() {
		app = RunningApp.startLoaded();
		app.play("inspector_lark.xml", 0);
		Vibrator vibrator = (Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE);

		// Pausing swaps in the play icon and the off-the-air mic, and vibrates while okToVibrate
		// is on.
		app.activity.findViewById(R.id.playPauseImageView).performClick();
		RunningApp.idle();
		assertEquals(R.drawable.play, app.drawable(R.id.playPauseImageView));
		assertEquals(R.drawable.mic_off_the_air, app.drawable(R.id.micImageView));
		assertTrue(shadowOf(vibrator).isVibrating());
		app.activity.findViewById(R.id.playPauseImageView).performClick();
		app.waitUntilPlaying();

		// After 1:00 of play, forward gives 1:30, so one skip is 30 s; the following back returns
		// to 1:00.
		RunningApp.advance(60 * 1000);
		app.activity.findViewById(R.id.forwardImageView).performClick();
		app.waitForTime("1:30/30:00");
		app.activity.findViewById(R.id.backImageView).performClick();
		app.waitForTime("1:00/30:00");
		// From 1:15, back gives 0:45, then 0:15, then 0:00 rather than a negative time, so back
		// stops at the start.
		RunningApp.advance(15 * 1000);
		app.activity.findViewById(R.id.backImageView).performClick();
		app.waitForTime("0:45/30:00");
		app.activity.findViewById(R.id.backImageView).performClick();
		app.waitForTime("0:15/30:00");
		app.activity.findViewById(R.id.backImageView).performClick();
		app.waitForTime("0:00/30:00");

		SeekBar seekBar = app.seekBar();
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
		// While a drag is in progress, setting the progress rewrites the status time at once.
		// Releasing the drag then seeks the player, and the one-second timer confirms 10:00.
		drag.onStartTrackingTouch(seekBar);
		seekBar.setProgress(10 * 60 * 1000);
		assertEquals(EPISODE + "10:00/30:00", app.status());
		drag.onStopTrackingTouch(seekBar);
		app.waitForTime("10:00/30:00");

		// Clearing the earlier vibration means the next assertion only sees what this forward
		// press does with vibration turned off.
		vibrator.cancel();
		OtrActivity.settings.okToVibrate = false;
		app.activity.findViewById(R.id.forwardImageView).performClick();
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void longPressesRestartOrPlayNext() {
		app = RunningApp.startLoaded();
		// Index 1 of night_desk.xml is "Ink on the Blotter", the title that must survive the
		// restart.
		app.play("night_desk.xml", 1);
		RunningApp.advance(5 * 60 * 1000);
		app.waitForTime("5:00/30:00");

		// performLongClick returns true only when the long press was handled, here by opening a
		// confirmation dialog.
		assertTrue(app.activity.findViewById(R.id.backImageView).performLongClick());
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Restart this episode?", shadowOf(restart).getMessage().toString());
		restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.waitForTime("0:00/30:00");
		assertEquals("Ink on the Blotter", OtrActivity.settings.episodeTitle);

		assertTrue(app.activity.findViewById(R.id.forwardImageView).performLongClick());
		AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Play next episode?", shadowOf(next).getMessage().toString());
		next.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The next episode after index 1 is "Last Edition", index 2 of the same show.
		RunningApp.waitUntil("next episode", () -> app.status().startsWith("The Night Desk\nLast Edition\n"));
		app.waitUntilPlaying();
	}

	@Test
	public void infoOpensTheShowsPageOrSaysThereIsNone() {
		app = RunningApp.startLoaded();
		app.play("night_desk.xml", 0);
		app.activity.findViewById(R.id.infoImageView).performClick();
		RunningApp.idle();
		Intent page = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The info page's address ends in the show XML's name with ".html" in place of ".xml".
		assertEquals("https://otr-catalog.example/ElroTix/Downloads/Info/night_desk.html", page.getDataString());

		app.play("inspector_lark.xml", 0);
		app.activity.findViewById(R.id.infoImageView).performClick();
		RunningApp.idle();
		// inspector_lark.xml has no info page, so only a toast is shown.
		assertEquals(app.activity.getString(R.string.no_show_information), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void progressMarksHeardAndContinuesWithTheNextEpisode() {
		app = RunningApp.startLoaded();
		// With continuous play on, completing an episode moves on instead of stopping.
		OtrActivity.settings.continuousPlay = true;
		app.play("dust_trail.xml", 0);
		RunningApp.advance(60 * 1000);
		app.waitForTime("1:00/30:00");
		RunningApp.waitUntil("the seek bar", () -> app.seekBar().getProgress() == 60 * 1000);
		// At 1:00 of 30:00 the episode is not yet marked heard.
		assertFalse(OtrActivity.heardMarkTable.Contains("Dust Trail Riders", "Ride-Out at Dawn"));

		// Advancing another 26:10 reaches 27:10, past 90 percent of 30:00 (27:00), so the episode
		// becomes marked heard.
		RunningApp.advance(26 * 60 * 1000 + 10 * 1000);
		RunningApp.waitUntil("heard at 90 %", () -> OtrActivity.heardMarkTable.Contains("Dust Trail Riders", "Ride-Out at Dawn"));

		// With the mark removed, running the last 3 minutes to the end marks it heard again on
		// completion. Playback then continues with "Water Rights", index 1 of the show, from
		// position 0.
		OtrActivity.heardMarkTable.Remove("Dust Trail Riders", "Ride-Out at Dawn");
		RunningApp.advance(3 * 60 * 1000);
		assertTrue(OtrActivity.heardMarkTable.Contains("Dust Trail Riders", "Ride-Out at Dawn"));
		RunningApp.waitUntil("next episode", () -> app.status().startsWith("Dust Trail Riders\nWater Rights\n"));
		app.waitUntilPlaying();
		assertEquals(0, OtrActivity.settings.episodePosition);
	}

	@Test
	public void completionPlaysARandomEpisodeWhenThreeShowsAreMarked() {
		app = RunningApp.startLoaded();
		OtrActivity.settings.continuousPlay = true;
		// Three shows marked for random play are enough for completion to pick a random episode.
		for (String show : new String[] {"Jolly Jesters", "Hilltop Family", "Dust Trail Riders"}) {
			OtrActivity.randomMarkTable.Add(show);
		}
		app.play("night_desk.xml", 0);
		// Running night_desk's first episode to its end with continuous play on sends
		// PLAY_RANDOM_EPISODE, and the episode that plays next belongs to one of the three marked
		// shows.
		RunningApp.advance(RunningApp.EPISODE_LENGTH);
		assertTrue(app.messages.contains(Messaging.MessageID.PLAY_RANDOM_EPISODE));
		RunningApp.waitUntil("a random show", () -> OtrActivity.randomMarkTable.Contains(OtrActivity.settings.showTitle));
		app.waitUntilPlaying();
	}

	@Test
	public void restartResumesAtTheSavedPosition() {
		app = RunningApp.startLoaded();
		app.play("night_desk.xml", 2);
		RunningApp.advance(5 * 60 * 1000);
		app.waitForTime("5:00/30:00");
		// Stopping saves the position, 300,000 ms, and a plain start, which does not wait for the
		// catalog, resumes at 5:00 on its own.
		app.stop();
		assertEquals(5 * 60 * 1000, new Settings(app.activity).episodePosition);

		app = RunningApp.start();
		app.waitUntilPlaying();
		app.waitForTime("5:00/30:00");
		assertEquals("The Night Desk\nLast Edition\n10-18-1951\n5:00/30:00", app.status());

		// 5:00 plus 23:40 is 28:40 of 30:00, and a restart from that point begins at 0:00 instead
		// of resuming.
		RunningApp.advance(23 * 60 * 1000 + 40 * 1000);
		app.waitForTime("28:40/30:00");
		app.stop();
		app = RunningApp.start();
		app.waitUntilPlaying();
		app.waitForTime("0:00/30:00");

		// Stopping at 29:45 stores a position of 0.
		RunningApp.advance(29 * 60 * 1000 + 45 * 1000);
		app.waitForTime("29:45/30:00");
		app.stop();
		assertEquals(0, new Settings(app.activity).episodePosition);
		// Already stopped, so stopApp must not stop it again.
		app = null;
	}

	@Test
	public void leavingTheAppSavesPositionAndDuration() {
		app = RunningApp.startLoaded();
		// Stopping is not preceded by waitForTime: the player's position follows the looper clock,
		// so 10 minutes is saved along with the 30-minute duration.
		app.play("jolly_jesters.xml", 1);
		RunningApp.advance(10 * 60 * 1000);
		app.stop();
		Settings saved = new Settings(app.activity);
		assertEquals(10 * 60 * 1000, saved.episodePosition);
		assertEquals(RunningApp.EPISODE_LENGTH, saved.episodeDuration);
		app = null;
	}

	@Test
	public void nextEpisodeIsTheNextStoredOneElseTheNextInTheShow() {
		app = RunningApp.startLoaded();
		// Playing these two episodes leaves their mp3 files stored. The Silent Caller's file is
		// then set older (1,000,000 ms) than The Long Drive's (2,000,000 ms).
		app.play("night_desk.xml", 0);
		app.play("dust_trail.xml", 2);
		new File(AudioFile.baseDirectory + "The Night Desk-The Silent Caller.mp3").setLastModified(1000000);
		new File(AudioFile.baseDirectory + "Dust Trail Riders-The Long Drive.mp3").setLastModified(2000000);
		app.play("night_desk.xml", 0);

		// From The Silent Caller, next goes to the stored file with the next later modification
		// time, The Long Drive, even though it belongs to another show.
		Messaging.send(app.activity, Messaging.MessageID.PLAY_NEXT_EPISODE);
		RunningApp.waitUntil("the next stored episode", () -> app.status().startsWith("Dust Trail Riders\nThe Long Drive\n"));
		// From The Long Drive, a second next leaves the same episode title in place.
		Messaging.send(app.activity, Messaging.MessageID.PLAY_NEXT_EPISODE);
		RunningApp.idle();
		assertEquals("The Long Drive", OtrActivity.settings.episodeTitle);

		// Last Edition is now newly stored, so next falls back to the show's following episode,
		// index 3, "Fog Over Pier Nine".
		app.play("night_desk.xml", 2);
		Messaging.send(app.activity, Messaging.MessageID.PLAY_NEXT_EPISODE);
		RunningApp.waitUntil("the next episode of the show", () -> app.status().startsWith("The Night Desk\nFog Over Pier Nine\n"));
		app.waitUntilPlaying();
	}

	/**
	 * Presses the random button and checks that the latest alert dialog shows the given string
	 * resource.
	 */
	private void assertRandomAlert(int message) {
		app.activity.findViewById(R.id.randomImageView).performClick();
		RunningApp.idle();
		assertEquals(app.activity.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void randomPlayNeedsThreeMarkedShowsWithUnheardEpisodes() {
		app = RunningApp.startLoaded();
		// With no shows marked, random play asks for shows to be selected; two marked shows are
		// still too few.
		assertRandomAlert(R.string.select_random_shows);
		OtrActivity.randomMarkTable.Add("Jolly Jesters");
		OtrActivity.randomMarkTable.Add("Hilltop Family");
		assertRandomAlert(R.string.random_select_more);
		OtrActivity.randomMarkTable.Add("Inspector Lark");
		// Every episode of two of the three marked shows is marked heard, which leaves too few
		// shows with unheard episodes.
		for (Episode episode : Episode.parseEpisodeXml(app.activity, "jolly_jesters.xml")) {
			OtrActivity.heardMarkTable.Add(episode.showTitle, episode.title);
		}
		for (Episode episode : Episode.parseEpisodeXml(app.activity, "hilltop_family.xml")) {
			OtrActivity.heardMarkTable.Add(episode.showTitle, episode.title);
		}
		assertRandomAlert(R.string.random_not_enough_unheard);

		// Unmarking one episode is enough for random play to start. The chosen episode must be
		// Hilltop Family's Snowed In or Inspector Lark's The Clockmaker's Key.
		OtrActivity.heardMarkTable.Remove("Hilltop Family", "Snowed In");
		app.activity.findViewById(R.id.randomImageView).performClick();
		app.waitUntilPlaying();
		String playing = OtrActivity.settings.showTitle + "-" + OtrActivity.settings.episodeTitle;
		assertTrue(playing, playing.equals("Hilltop Family-Snowed In") || playing.equals("Inspector Lark-The Clockmaker's Key"));
	}

	/** The device's extractor: advance fails once the last sample is passed, and seeks are kept. */
	@Implements(MediaExtractor.class)
	public static class DeviceMediaExtractor extends ShadowMediaExtractor {
		/**
		 * Seek targets in microseconds, kept in a list that is safe to read while the player is
		 * still adding to it.
		 */
		static final List<Long> seeks = new CopyOnWriteArrayList<Long>();

		@Implementation
		@Override
		protected boolean advance() {
			// The shadow's advance alone does not report the end of the data. Here a one-byte read
			// of the next sample is also tried, and a negative size, meaning no sample is left,
			// makes advance return false.
			return super.advance() && (readSampleData(ByteBuffer.allocate(1), 0) >= 0);
		}

		@Implementation
		protected void seekTo(long timeUs, int mode) {
			// The seek is only recorded; the shadow's read position does not move.
			seeks.add(timeUs);
		}
	}

	@Test
	@Config(shadows = DeviceMediaExtractor.class)
	public void newAudioPlayerDecodesIntoTheAudioTrack() throws Exception {
		// The setting is written before start, so the activity reads useNewAudioPlayer when it is
		// created.
		Settings settings = new Settings(RuntimeEnvironment.getApplication());
		settings.useNewAudioPlayer = true;
		settings.write(RuntimeEnvironment.getApplication());
		app = RunningApp.startLoaded();
		// the host's part: the device's extractor reads the mp3's frames, its decoder gives PCM
		byte[] mp3 = Files.readAllBytes(new File("stubs/catalog/Shows/HilltopFamily/hilltop_family03.mp3").toPath());
		// A 44,100 Hz mono mpeg track with a duration of 45 minutes, given in microseconds:
		// 45*60*1000*1000 = 2,700,000,000.
		MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 1);
		format.setLong(MediaFormat.KEY_DURATION, 45 * 60 * 1000 * 1000L);
		// The shadow extractor serves the mp3's bytes as the sample data for the file path the app
		// plays Snowed In from.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(AudioFile.baseDirectory + "Hilltop Family-Snowed In.mp3"), format, mp3);
		// The decoder copies each input buffer to its output unchanged, so the bytes written to
		// AudioTrack equal the mp3's bytes. That is why the byte counts below are compared with
		// mp3.length.
		ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// once the first play is done, the device holds each write until the test has paused
		Semaphore pausePressed = new Semaphore(0);
		// Each write is recorded before any waiting, so a write that blocks is already counted in
		// played.
		ShadowAudioTrack.addAudioDataListener((track, data, audioFormat) -> {
			played.write(data, 0, data.length);
			if (played.size() > mp3.length) {
				// Taking the permit and giving it straight back lets every later write through
				// once the permit has been released.
				pausePressed.acquireUninterruptibly();
				pausePressed.release();
			}
		});

		List<Episode> hilltop = Episode.parseEpisodeXml(app.activity, "hilltop_family.xml");
		// Index 2 of hilltop_family.xml is Snowed In.
		hilltop.get(2).play(app.activity, null);
		RunningApp.waitUntil("completion", () -> OtrActivity.heardMarkTable.Contains("Hilltop Family", "Snowed In"));
		// Exactly one copy of the file reached the AudioTrack, so nothing was written twice or
		// dropped.
		assertEquals(mp3.length, played.size());
		assertTrue(app.messages.contains(Messaging.MessageID.PLAYING));
		RunningApp.waitUntil("not playing", () -> app.drawable(R.id.playPauseImageView) == R.drawable.play);

		// played again and paused, then another episode is chosen: it plays from its start
		byte[] next = Files.readAllBytes(new File("stubs/catalog/Shows/HilltopFamily/hilltop_family01.mp3").toPath());
		// The New Fence, index 0, gets its own track for the file it will be played from.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(AudioFile.baseDirectory + "Hilltop Family-The New Fence.mp3"), format, next);
		hilltop.get(2).play(app.activity, null);
		// Snowed In plays again, and its first write beyond the earlier total now blocks inside
		// the listener.
		RunningApp.waitUntil("the first write", () -> played.size() > mp3.length);
		app.activity.findViewById(R.id.playPauseImageView).performClick();
		RunningApp.waitUntil("paused", () -> app.drawable(R.id.playPauseImageView) == R.drawable.play);
		// The total at the pause already includes the blocked write, so every byte written after
		// this point comes from what plays next.
		int pausedAt = played.size();
		pausePressed.release();
		Intent seek = new Intent();
		seek.putExtra("msec", 40 * 60 * 1000);
		// A seek to 40 minutes must reach the extractor in microseconds: 40*60*1000*1000 =
		// 2,400,000,000.
		Messaging.send(app.activity, Messaging.MessageID.SEEK_TO, seek);
		RunningApp.idle();
		assertTrue(DeviceMediaExtractor.seeks.toString(), DeviceMediaExtractor.seeks.contains(40 * 60 * 1000 * 1000L));
		hilltop.get(0).play(app.activity, null);
		RunningApp.waitUntil("completion", () -> OtrActivity.heardMarkTable.Contains("Hilltop Family", "The New Fence"));
		byte[] all = played.toByteArray();
		// Everything written after the pause equals The New Fence's file exactly. So no more of
		// Snowed In was written, and the new episode started at its first byte despite the earlier
		// seek.
		assertArrayEquals(next, Arrays.copyOfRange(all, pausedAt, all.length));
	}

	/**
	 * Broadcasts a media button key-down with the given key code, then runs the main looper so the
	 * app handles it.
	 */
	private void mediaButton(int keyCode) {
		Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON);
		press.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		app.activity.sendBroadcast(press);
		RunningApp.idle();
	}

	@Test
	public void focusLossAndCallsPauseAndMediaButtonsControl() {
		app = RunningApp.startLoaded();
		app.play("jolly_jesters.xml", 0);
		AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
		// A permanent audio focus loss, delivered to the listener of the app's last focus request,
		// pauses playback.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		RunningApp.idle();
		assertEquals(R.drawable.play, app.drawable(R.id.playPauseImageView));

		mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
		app.waitUntilPlaying();
		TelephonyManager telephony = (TelephonyManager) app.activity.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call also pauses playback.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		RunningApp.idle();
		assertEquals(R.drawable.play, app.drawable(R.id.playPauseImageView));
		mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
		app.waitUntilPlaying();

		RunningApp.advance(2 * 60 * 1000);
		// From 2:00, previous restarts the episode at 0:00 rather than stepping back 30 s.
		mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		app.waitForTime("0:00/30:00");
		mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
		// "A Cake for the Mayor" follows index 0 of jolly_jesters.xml.
		RunningApp.waitUntil("the next episode", () -> app.status().startsWith("Jolly Jesters\nA Cake for the Mayor\n"));
		app.waitUntilPlaying();
		// Play/pause and the headset hook each toggle between paused and playing.
		mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(R.drawable.play, app.drawable(R.id.playPauseImageView));
		mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
		app.waitUntilPlaying();

		// after a restart, a call reaches the running app alone
		app.stop();
		app = RunningApp.start();
		app.waitUntilPlaying();
		app.messages.clear();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		RunningApp.idle();
		// The count must be exactly one NOT_PLAYING. A second one would mean the stopped instance
		// still answers call-state changes.
		assertEquals(app.messages.toString(), 1, Collections.frequency(app.messages, Messaging.MessageID.NOT_PLAYING));
	}
}
