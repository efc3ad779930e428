package com.elrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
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
		app = RunningApp.start();
		assertNotNull(app.activity.findViewById(R.id.micImageView));
		assertNotNull(app.activity.findViewById(R.id.playPauseImageView));
		assertNotNull(app.activity.findViewById(R.id.positionSeekBar));
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.activity.getString(R.string.welcome_message), shadowOf(welcome).getMessage().toString());
		assertEquals(app.activity.getString(R.string.retrieving_content_xml), app.statusTexts.get(0));
		app.waitForCatalog();
		assertTrue(Catalog.getCatalog().isValid());
		System.out.println("now " + System.currentTimeMillis() + " last " + OtrActivity.settings.lastUpdateCheck);
	}
}
