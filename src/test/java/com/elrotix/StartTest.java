/*
 * Checks app start-up under Robolectric. A first start shows the player, the welcome dialog and a
 * catalog fetch. A failed first fetch is reported and retried ten seconds later on the main
 * looper. A later start resumes the episode and looks for new content only when the last check is
 * more than 72 hours old. Each test stops its app afterwards.
 */
package com.elrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private RunningApp app;

	@After
	public void stopApp() {
		if (app != null) {
			app.stop();
		}
	}

	@Test
	public void firstStartShowsPlayerWelcomeAndFetchesCatalog() {
		// the catalog fetch waits until the player has been read
		List<Runnable> fetches = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		app = RunningApp.start();
		assertNotNull(app.activity.findViewById(R.id.micImageView));
		assertNotNull(app.activity.findViewById(R.id.playPauseImageView));
		assertNotNull(app.activity.findViewById(R.id.positionSeekBar));
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.activity.getString(R.string.welcome_message), shadowOf(welcome).getMessage().toString());
		assertEquals(app.activity.getString(R.string.retrieving_content_xml), app.status());
		fetches.forEach(Runnable::run);
		app.waitForCatalog();
		assertTrue(Catalog.getCatalog().isValid());
	}

	@Test
	public void failedFirstDownloadShowsTheErrorAndRetriesTenSecondsLater() throws Exception {
		// The server is down before launch, so the first fetch fails.
		CatalogServer.stop();
		app = RunningApp.launch();
		app.waitForStatus(R.string.cannot_connect_to_server);
		assertFalse(Catalog.getCatalog().isValid());

		CatalogServer.start();
		// Advancing the main looper ten seconds lets the scheduled retry run against the restarted
		// server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		app.waitForCatalog();
		// The status shows retrieving, then the error, then retrieving again, and finally the mic
		// prompt once the catalog loads.
		assertEquals(Arrays.asList(app.activity.getString(R.string.retrieving_content_xml),
				app.activity.getString(R.string.cannot_connect_to_server),
				app.activity.getString(R.string.retrieving_content_xml),
				app.activity.getString(R.string.touch_the_mic)), app.statusTexts);
	}

	@Test
	public void laterStartResumesAndLooksForNewContentAfter72Hours() throws Exception {
		app = RunningApp.startLoaded();
		app.stop();
		// the stored catalog lacks a show, and was last checked 73 hours ago
		File content = app.activity.getFileStreamPath("content.xml");
		String xml = new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8);
		// Removing that show's start tag from the stored catalog makes the downloaded catalog
		// report it as new.
		Files.write(content.toPath(), xml.replaceAll("<show title=\"Dust Trail Riders\"[^>]*>", "").getBytes(StandardCharsets.UTF_8));
		Settings settings = new Settings(app.activity);
		// The time is in seconds: 73 × 60 × 60 = 262800 seconds before now, just past the 72-hour
		// limit.
		long lastCheck = System.currentTimeMillis() / 1000 - 73 * 60 * 60;
		settings.lastUpdateCheck = lastCheck;
		settings.write(app.activity);

		app = RunningApp.start();
		assertTrue(app.messages.contains(Messaging.MessageID.RESUME_PLAYING_EPISODE));
		assertEquals(app.activity.getString(R.string.checking_for_new_content), ShadowToast.getTextOfLatestToast());
		RunningApp.waitUntil("new content alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals(app.activity.getString(R.string.new_content)));
		// The new-content alert lists each added show with its genre in parentheses.
		assertEquals("Dust Trail Riders (Western)\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The check stores a newer time, so the restart below, well within 72 hours, resumes
		// without any checking toast.
		assertTrue(OtrActivity.settings.lastUpdateCheck > lastCheck);
		app.stop();

		ShadowToast.reset();
		app = RunningApp.start();
		assertTrue(app.messages.contains(Messaging.MessageID.RESUME_PLAYING_EPISODE));
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
