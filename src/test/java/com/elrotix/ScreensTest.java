/*
 * Opens the screens reached from the options menu, each inside the same activity in place of the
 * player view: cached episodes, favorite episodes, help, about and settings. Helpers click a menu
 * item and run the looper, build a list row through the adapter, read a row's text and confirm the
 * latest alert dialog. The tests check list contents, order and colours, plays and deletions from
 * the lists, and how home and back return to the player or finish the activity. They also check
 * that settings reach storage at once and take effect on the next start.
 */
package com.elrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private RunningApp app;

	@After
	public void stopApp() {
		if (app != null) {
			app.stop();
		}
	}

	/**
	 * clickMenuItem returns true only when the activity handled the item.
	 */
	private void menu(int itemId) {
		assertTrue(shadowOf(app.activity).clickMenuItem(itemId));
		RunningApp.idle();
	}

	/**
	 * The row is built from the adapter with no view to reuse, so it reflects the adapter's
	 * current state rather than a row already on screen.
	 */
	private View row(int listId, int position) {
		ListView list = app.activity.findViewById(listId);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Presses the positive button of the most recent dialog, then runs the looper so the action
	 * completes.
	 */
	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RunningApp.idle();
	}

	@Test
	public void cachedEpisodesListsPlaysAndDeletes() {
		app = RunningApp.startLoaded();
		// Both plays leave stored mp3 files. The Borrowed Tuba's file is then set older, and row 0
		// shows it, so the list runs from oldest to newest.
		app.play("jolly_jesters.xml", 0);
		app.play("night_desk.xml", 1);
		new File(AudioFile.baseDirectory + "Jolly Jesters-The Borrowed Tuba.mp3").setLastModified(1000000);
		menu(R.id.action_cached);
		assertEquals(app.activity.getString(R.string.cached_episodes), app.activity.getSupportActionBar().getTitle());
		ListView files = app.activity.findViewById(R.id.fileListView);
		assertEquals(2, files.getAdapter().getCount());
		assertEquals("Jolly Jesters", text(row(R.id.fileListView, 0), R.id.text1));
		assertEquals("The Borrowed Tuba", text(row(R.id.fileListView, 0), R.id.text2));
		// Row 0 shows the show title in white, while row 1, Ink on the Blotter, the episode played
		// last, shows it in yellow.
		assertEquals(Color.WHITE, ((TextView) row(R.id.fileListView, 0).findViewById(R.id.text1)).getCurrentTextColor());
		assertEquals(Color.YELLOW, ((TextView) row(R.id.fileListView, 1).findViewById(R.id.text1)).getCurrentTextColor());

		// Clicking a row plays that episode and returns to the player view.
		files.performItemClick(null, 0, 0);
		app.waitUntilPlaying();
		assertEquals("The Borrowed Tuba", OtrActivity.settings.episodeTitle);
		assertNotNull(app.activity.findViewById(R.id.statusTextView));

		menu(R.id.action_cached);
		// The row's right-hand image asks to delete that episode, and confirming leaves one row.
		row(R.id.fileListView, 1).findViewById(R.id.rightImageView).performClick();
		assertEquals("Delete Ink on the Blotter?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertEquals(1, ((ListView) app.activity.findViewById(R.id.fileListView)).getAdapter().getCount());
		// Deleting all, once confirmed, leaves no stored files.
		app.activity.findViewById(R.id.deleteAllEpisodesButton).performClick();
		confirm();
		assertEquals(0, AudioFile.getFileList().length);
	}

	@Test
	public void cachedEpisodesKeepsAtMostTheSettingsNumber() throws Exception {
		app = RunningApp.startLoaded();
		// Files are given modification times of 1,000,000 to 7,000,000 ms in order, and Radio
		// Notes, with no "-" in its name, gets the newest, 8,000,000 ms.
		for (int i = 0; i < 7; i++) {
			File episode = new File(AudioFile.baseDirectory + "Show-Episode " + i + ".mp3");
			episode.createNewFile();
			episode.setLastModified(1000000L * (i + 1));
		}
		File noShow = new File(AudioFile.baseDirectory + "Radio Notes.mp3");
		noShow.createNewFile();
		noShow.setLastModified(8000000L);
		OtrActivity.settings.maxEpisodeCount = 5;
		menu(R.id.action_cached);
		// With a limit of 5, the list holds the five newest of the eight files, oldest first:
		// Episodes 3 to 6, then Radio Notes, shown with its whole name as the episode title.
		assertEquals(5, ((ListView) app.activity.findViewById(R.id.fileListView)).getAdapter().getCount());
		assertEquals("Episode 3", text(row(R.id.fileListView, 0), R.id.text2));
		assertEquals("Radio Notes", text(row(R.id.fileListView, 4), R.id.text2));
	}

	@Test
	public void favoriteEpisodesListPlaysAndRemoves() {
		app = RunningApp.startLoaded();
		OtrActivity.favoriteMarkTable.add(Episode.parseEpisodeXml(app.activity, "night_desk.xml").get(3));
		OtrActivity.favoriteMarkTable.add(Episode.parseEpisodeXml(app.activity, "dust_trail.xml").get(1));
		menu(R.id.action_favorite_episodes);
		// Water Rights is listed first, although it was added after Fog Over Pier Nine.
		assertEquals("Dust Trail Riders", text(row(R.id.episodesListView, 0), R.id.text1));
		assertEquals("Water Rights", text(row(R.id.episodesListView, 0), R.id.text2));
		assertEquals("Fog Over Pier Nine", text(row(R.id.episodesListView, 1), R.id.text2));

		ListView favorites = app.activity.findViewById(R.id.episodesListView);
		// Clicking row 1 plays Fog Over Pier Nine and returns to the player.
		favorites.performItemClick(null, 1, 1);
		app.waitUntilPlaying();
		assertEquals("Fog Over Pier Nine", OtrActivity.settings.episodeTitle);

		menu(R.id.action_favorite_episodes);
		View star = row(R.id.episodesListView, 0).findViewById(R.id.imageView);
		// Tapping a star turns it off at once, and a row built again from the adapter also shows
		// it off.
		star.performClick();
		assertEquals(R.drawable.star_off, shadowOf(((ImageView) star).getDrawable()).getCreatedFromResId());
		// drawn again, as after a scroll, the row keeps its star off
		ImageView drawnAgain = row(R.id.episodesListView, 0).findViewById(R.id.imageView);
		assertEquals(R.drawable.star_off, shadowOf(drawnAgain.getDrawable()).getCreatedFromResId());
		// After back, Water Rights is no longer a favorite and Fog Over Pier Nine still is.
		app.activity.onBackPressed();
		assertFalse(OtrActivity.favoriteMarkTable.Contains("Dust Trail Riders", "Water Rights"));
		assertTrue(OtrActivity.favoriteMarkTable.Contains("The Night Desk", "Fog Over Pier Nine"));

		menu(R.id.action_favorite_episodes);
		// Remove-all, once confirmed, empties both the mark table and the list.
		app.activity.findViewById(R.id.removeAllEpisodesButton).performClick();
		confirm();
		assertEquals(0, OtrActivity.favoriteMarkTable.getCount());
		assertEquals(0, ((ListView) app.activity.findViewById(R.id.episodesListView)).getAdapter().getCount());
	}

	@Test
	public void helpShowsTheHelpPage() {
		app = RunningApp.startLoaded();
		menu(R.id.action_help);
		String help = ((TextView) app.activity.findViewById(R.id.helpTextView)).getText().toString();
		assertTrue(help, help.startsWith("Using the player"));
	}

	@Test
	public void aboutShowsTheVersion() {
		app = RunningApp.startLoaded();
		menu(R.id.action_about);
		String about = ((TextView) app.activity.findViewById(R.id.aboutTextView)).getText().toString();
		// The about text is the about string followed by the version number.
		assertEquals(app.activity.getString(R.string.about) + " 6.2.2", about);
	}

	@Test
	public void menuOpensScreensAndBackOrUpReturnToThePlayer() {
		app = RunningApp.startLoaded();
		Menu menu = ((Toolbar) app.activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
		menu(R.id.action_help);
		assertNull(app.activity.findViewById(R.id.statusTextView));
		assertFalse(menu.findItem(R.id.action_settings).isVisible());
		assertFalse(menu.findItem(R.id.action_cached).isVisible());
		menu(android.R.id.home);
		assertNotNull(app.activity.findViewById(R.id.statusTextView));
		assertTrue(menu.findItem(R.id.action_settings).isVisible());

		menu(R.id.action_about);
		app.activity.onBackPressed();
		assertNotNull(app.activity.findViewById(R.id.statusTextView));
		assertFalse(app.activity.isFinishing());
		app.activity.onBackPressed();
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void settingsAreWrittenAtOnceAndReadOnTheNextStart() {
		// An episode plays first so that the show image is loaded and its alpha can be checked
		// after the brightness change.
		app = RunningApp.startLoaded();
		app.play("night_desk.xml", 0);
		ImageView background = app.activity.findViewById(R.id.backgroundImageView);
		RunningApp.waitUntil("the show's image", () -> background.getDrawable() != null);
		menu(R.id.action_settings);
		assertEquals(app.activity.getString(R.string.action_settings), app.activity.getSupportActionBar().getTitle());
		assertEquals(app.activity.getString(R.string.about) + " 6.2.2",
				((TextView) app.activity.findViewById(R.id.aboutTextView)).getText().toString());

		SeekBar brightness = app.activity.findViewById(R.id.backgroundImageBrightnessSeekBar);
		// The default brightness is 20; releasing the drag at 60 stores the new value.
		assertEquals(20, brightness.getProgress());
		brightness.setProgress(60);
		shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
		app.activity.findViewById(R.id.okToVibrateCheckBox).performClick();
		app.activity.findViewById(R.id.playEpisodesContinuouslyCheckBox).performClick();
		app.activity.findViewById(R.id.useNewAudioPlayerCheckBox).performClick();
		// Turning off portrait shows a toast asking for a restart, because the new orientation
		// only applies on the next start.
		app.activity.findViewById(R.id.isPortraitCheckBox).performClick();
		assertEquals(app.activity.getString(R.string.restart_for_rotation), ShadowToast.getTextOfLatestToast());
		Spinner keep = app.activity.findViewById(R.id.maxEpisodesSpinner);
		assertEquals("Keep up to 10 episodes", keep.getSelectedItem());
		// Choosing entry 3 stores 20 as maxEpisodeCount. Moving the looper on lets the spinner's
		// selection be handled before the settings are read back.
		keep.setSelection(3);
		RunningApp.advance(100);

		// A fresh Settings reads the stored values, showing that each change was written as soon
		// as it was made.
		Settings saved = new Settings(app.activity);
		assertEquals(60, saved.backgroundBrightness);
		assertFalse(saved.okToVibrate);
		assertTrue(saved.continuousPlay);
		assertTrue(saved.useNewAudioPlayer);
		assertFalse(saved.isPortrait);
		assertEquals(20, saved.maxEpisodeCount);
		menu(android.R.id.home);
		// Back at the player, brightness 60 gives an image alpha of 60*255/100 = 153.
		assertEquals(60 * 255 / 100, background.getImageAlpha());
		menu(R.id.action_settings);
		// Unchecking the new audio player writes false straight away as well.
		app.activity.findViewById(R.id.useNewAudioPlayerCheckBox).performClick();
		assertFalse(new Settings(app.activity).useNewAudioPlayer);

		app.stop();
		// On the next start, with portrait off, the activity asks for sensor landscape, lays the
		// player out horizontally and shows help as an action button.
		app = RunningApp.start();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
		FrameLayout content = app.activity.findViewById(R.id.contentFrameLayout);
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) content.getChildAt(0)).getOrientation());
		Menu menu = ((Toolbar) app.activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
		assertTrue(((MenuItemImpl) menu.findItem(R.id.action_help)).requestsActionButton());
	}
}
