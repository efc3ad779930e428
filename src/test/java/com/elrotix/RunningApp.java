package com.elrotix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts OtrActivity under Robolectric as the host does, with the catalog stand-in running, and
 * steps the main looper while the app's own threads (catalog and episode downloads, the
 * one-second timer) do their work. It keeps every status text and message the app sends.
 */
final class RunningApp {

	static final int EPISODE_LENGTH = 30 * 60 * 1000;
	private static final DataSource NO_MEDIA = DataSource.toDataSource("no media");

	final ActivityController<OtrActivity> controller;
	final OtrActivity activity;
	final List<String> statusTexts = new CopyOnWriteArrayList<String>();
	final List<Messaging.MessageID> messages = new CopyOnWriteArrayList<Messaging.MessageID>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			messages.add((Messaging.MessageID) intent.getSerializableExtra("MessageID"));
			if (intent.hasExtra("statusText")) {
				statusTexts.add(intent.getStringExtra("statusText"));
			}
		}
	};

	private RunningApp() {
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter("OtrEvent"));
		controller = Robolectric.buildActivity(OtrActivity.class).setup();
		activity = controller.get();
		idle();
	}

	/**
	 * The host's part: the catalog stand-in runs, and the audio device knows every episode as 30
	 * minutes long; a player with no media yet has no duration.
	 */
	static RunningApp start() {
		try {
			CatalogServer.start();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return launch();
	}

	/** The same, once the first catalog download has been shown. */
	static RunningApp startLoaded() {
		RunningApp app = start();
		app.waitForCatalog();
		return app;
	}

	/** The same, with the catalog stand-in as it is. */
	static RunningApp launch() {
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> new ShadowMediaPlayer.MediaInfo(source.equals(NO_MEDIA) ? 0 : EPISODE_LENGTH, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(NO_MEDIA));
		return new RunningApp();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Steps the main looper until the condition holds, for at most 20 s. */
	static void waitUntil(String what, BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** Moves the device's clock on, running what falls due; the player's position moves with it. */
	static void advance(int milliseconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	/** Waits for the one-second timer to show the time. */
	void waitForTime(String time) {
		waitUntil("time " + time + " in status " + status(), () -> status().endsWith("\n" + time));
	}

	SeekBar seekBar() {
		return activity.findViewById(R.id.positionSeekBar);
	}

	String status() {
		return ((TextView) activity.findViewById(R.id.statusTextView)).getText().toString();
	}

	void waitForStatus(int stringId) {
		String text = activity.getString(stringId);
		waitUntil("status \"" + text + "\"", () -> status().contains(text));
	}

	void waitForCatalog() {
		waitForStatus(R.string.touch_the_mic);
	}

	/** The mic button: SelectActivity, started as the app asks. */
	ActivityController<SelectActivity> openSelect() {
		activity.findViewById(R.id.micImageView).performClick();
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertTrue("SelectActivity not started", (intent != null)
				&& intent.getComponent().getClassName().equals(SelectActivity.class.getName()));
		return Robolectric.buildActivity(SelectActivity.class, intent).setup();
	}

	/** Plays an episode as the program's own lists do, and waits until it plays. */
	void play(String showXml, int index) {
		Episode.parseEpisodeXml(activity, showXml).get(index).play(activity, null);
		waitUntilPlaying();
	}

	void waitUntilPlaying() {
		waitUntil("playing, status " + statusTexts, () -> drawable(R.id.playPauseImageView) == R.drawable.pause);
	}

	/** The resource the image view shows. */
	int drawable(int imageViewId) {
		return shadowOf(((ImageView) activity.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
	}

	void stop() {
		controller.pause().stop().destroy();
		idle();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
	}
}
