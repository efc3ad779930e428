/*
 * Drives the three-page selection screen under Robolectric. Each test starts the app with its
 * catalog loaded and opens the selection activity. It then walks the genre, show and episode pages
 * by clicking rows through the helpers, and checks row text, colors, icons, toasts, and the mark
 * tables and settings held statically on OtrActivity. The helpers find a page's ListView by
 * scanning the pager's children for that page type, and build each row fresh from the adapter, so
 * every check sees the adapter's current data. After each test, stopApp shuts down the selection
 * activity if it is still alive, then the app.
 */
package com.elrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectTest {

	/**
	 * Set by each test; stopApp reads both, and either may still be null if a test failed before
	 * assigning it.
	 */
	private RunningApp app;
	private ActivityController<SelectActivity> select;

	@After
	public void stopApp() {
		// Skips a controller whose activity is already destroyed, so the lifecycle is walked down
		// only once.
		if ((select != null) && !select.get().isDestroyed()) {
			select.pause().stop().destroy();
		}
		if (app != null) {
			app.stop();
		}
	}

	private ViewPager pager() {
		return select.get().findViewById(R.id.pager);
	}

	/** The list on the pager's page of that type. */
	private ListView list(Class<? extends OtrListPage> type) {
		ViewPager pager = pager();
		// Only pages the pager has attached as children are searched; a page type not among them
		// ends in the AssertionError below instead of a null list.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (type.isInstance(pager.getChildAt(i))) {
				return ((OtrListPage) pager.getChildAt(i)).listView;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " page");
	}

	private static View row(ListView list, int position) {
		// A null convert view makes the adapter build a new row from its current data; the row is
		// detached, not one of the ListView's on-screen children.
		return list.getAdapter().getView(position, null, list);
	}

	private static TextView text(View row, int id) {
		return row.findViewById(id);
	}

	private static int image(View row, int id) {
		// Icons are compared by the resource id Robolectric's shadow recorded when the drawable
		// was created, not by pixels.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void click(Class<? extends OtrListPage> type, int position) {
		ListView list = list(type);
		// The position doubles as the row id, and the row passed is a freshly built one rather
		// than the list's own child.
		list.performItemClick(row(list, position), position, position);
		// Runs work posted by the click, such as a page switch or toast, before the caller's
		// assertions.
		RunningApp.idle();
	}

	@Test
	public void genreTabListsGenresAndAGenreClickListsItsShows() {
		app = RunningApp.startLoaded();
		app.play("night_desk.xml", 0);
		select = app.openSelect();

		ListView genres = list(GenreListPage.class);
		// Yellow marks the genre and show holding the episode started by play above, here the
		// second genre and The Night Desk; other rows are white.
		assertEquals(3, genres.getAdapter().getCount());
		assertEquals("Comedy", text(row(genres, 0), R.id.text).getText().toString());
		assertEquals(Color.WHITE, text(row(genres, 0), R.id.text).getCurrentTextColor());
		assertEquals(Color.YELLOW, text(row(genres, 1), R.id.text).getCurrentTextColor());

		click(GenreListPage.class, 1);
		// Clicking a genre moves the pager to the show page at index 1.
		assertEquals(1, pager().getCurrentItem());
		ListView shows = list(ShowListPage.class);
		assertEquals(2, shows.getAdapter().getCount());
		assertEquals("The Night Desk", text(row(shows, 0), R.id.text).getText().toString());
		assertEquals(Color.YELLOW, text(row(shows, 0), R.id.text).getCurrentTextColor());
		assertEquals("Inspector Lark", text(row(shows, 1), R.id.text).getText().toString());
		assertEquals(Color.WHITE, text(row(shows, 1), R.id.text).getCurrentTextColor());
	}

	@Test
	public void showClickListsEpisodesMarkedAndTheTabIsKept() {
		app = RunningApp.startLoaded();
		app.play("night_desk.xml", 1);
		// Marking an episode heard before the screen opens makes its row come out gray below.
		OtrActivity.heardMarkTable.Add("The Night Desk", "The Silent Caller");
		select = app.openSelect();
		click(GenreListPage.class, 1);
		click(ShowListPage.class, 0);

		// Clicking a show moves to the episode page at index 2 and shows the long-click hint
		// toast.
		assertEquals(2, pager().getCurrentItem());
		assertEquals(select.get().getString(R.string.long_click_for_more_options), ShadowToast.getTextOfLatestToast());
		ListView episodes = list(EpisodeListPage.class);
		assertEquals(4, episodes.getAdapter().getCount());
		View heard = row(episodes, 0);
		// Episode titles are numbered in list order, and text2 holds the date.
		assertEquals("1. The Silent Caller", text(heard, R.id.text1).getText().toString());
		assertEquals("10-04-1951", text(heard, R.id.text2).getText().toString());
		assertEquals(Color.GRAY, text(heard, R.id.text1).getCurrentTextColor());
		// Row 1 is the episode play chose with index 1, so it is yellow and carries the save icon
		// on its left; row 2 has no left icon.
		View current = row(episodes, 1);
		assertEquals(Color.YELLOW, text(current, R.id.text1).getCurrentTextColor());
		assertEquals(android.R.drawable.ic_menu_save, image(current, R.id.leftImageView));
		View other = row(episodes, 2);
		assertEquals(Color.WHITE, text(other, R.id.text1).getCurrentTextColor());
		assertEquals(View.GONE, other.findViewById(R.id.leftImageView).getVisibility());

		// another show's list, its titles as the file spells them, stays when the tabs are swiped
		click(ShowListPage.class, 1);
		// Jumping to the first tab and back without smooth scrolling, idling after each jump,
		// checks that the second show's list survives the page being swiped away.
		pager().setCurrentItem(0, false);
		RunningApp.idle();
		pager().setCurrentItem(2, false);
		RunningApp.idle();
		assertEquals("2. Tea at the Café", text(row(list(EpisodeListPage.class), 1), R.id.text1).getText().toString());

		// After the activity is destroyed and reopened, it comes back on the episode tab with the
		// same four-row list.
		select.pause().stop().destroy();
		select = app.openSelect();
		assertEquals(2, pager().getCurrentItem());
		assertEquals(4, list(EpisodeListPage.class).getAdapter().getCount());
	}

	@Test
	public void episodeClickRecordsItClosesAndPlays() {
		app = RunningApp.startLoaded();
		select = app.openSelect();
		// Third genre, its first show, then that show's third episode.
		click(GenreListPage.class, 2);
		click(ShowListPage.class, 0);
		click(EpisodeListPage.class, 2);

		// An episode click closes the selection screen and records the title both as the current
		// episode and in the per-show current-episode record.
		assertTrue(select.get().isFinishing());
		assertEquals("The Long Drive", OtrActivity.settings.episodeTitle);
		assertEquals("The Long Drive", new CurrentEpisodes(OtrActivity.settings.currentEpisodes).get("Dust Trail Riders"));
		app.waitUntilPlaying();
		// Waits for the status to read show, title, date and position over length, since playback
		// starts after the click returns.
		RunningApp.waitUntil("the time", () -> app.status().equals("Dust Trail Riders\nThe Long Drive\n07-21-1953\n0:00/30:00"));
	}

	@Test
	public void homeReturnsToThePlayer() {
		app = RunningApp.startLoaded();
		select = app.openSelect();
		shadowOf(select.get()).clickMenuItem(android.R.id.home);
		RunningApp.idle();
		assertTrue(select.get().isFinishing());
		// Leaving by the home item posts the message that shows the player screen.
		assertTrue(app.messages.contains(Messaging.MessageID.DISPLAY_PLAYER_SCREEN));
	}

	@Test
	public void heardAndFavoriteIconsToggleTheirMarks() {
		app = RunningApp.startLoaded();
		select = app.openSelect();
		click(GenreListPage.class, 0);
		click(ShowListPage.class, 1);
		ListView episodes = list(EpisodeListPage.class);

		// The right icon toggles the heard mark for that show and episode; a second click removes
		// it again. The row is rebuilt each time so its icon reflects the table.
		row(episodes, 1).findViewById(R.id.rightImageView).performClick();
		RunningApp.idle();
		assertTrue(OtrActivity.heardMarkTable.Contains("Hilltop Family", "Grandpa's Radio"));
		assertEquals(R.drawable.heard, image(row(episodes, 1), R.id.rightImageView));
		row(episodes, 1).findViewById(R.id.rightImageView).performClick();
		RunningApp.idle();
		assertFalse(OtrActivity.heardMarkTable.Contains("Hilltop Family", "Grandpa's Radio"));

		// The center icon toggles the favorite mark. The stored entry joins show, title, catalog
		// file, info page and audio URL with newlines.
		row(episodes, 2).findViewById(R.id.centerImageView).performClick();
		RunningApp.idle();
		assertEquals(R.drawable.star, image(row(episodes, 2), R.id.centerImageView));
		assertEquals("Hilltop Family\nSnowed In\nhilltop_family.xml\n"
				+ "https://otr-catalog.example/ElroTix/Downloads/Info/hilltop_family.html\n"
				+ "https://otr-catalog.example/ElroTix/Downloads/Shows/HilltopFamily/hilltop_family03.mp3",
				OtrActivity.favoriteMarkTable.Get(0));
		row(episodes, 2).findViewById(R.id.centerImageView).performClick();
		RunningApp.idle();
		assertFalse(OtrActivity.favoriteMarkTable.Contains("Hilltop Family", "Snowed In"));
	}

	/** Long-presses the row and picks the item of the context menu that opens. */
	private void contextMenu(ListView list, int position, int item) {
		// Unlike row(), this needs the ListView's real on-screen child for the long-press, so the
		// position is offset by the first visible position.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue(child.performLongClick());
		// The context menu is taken to be the latest dialog shown.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(item);
	}

	@Test
	public void contextMenuMarksAboveAndBelowAndPlays() {
		app = RunningApp.startLoaded();
		select = app.openSelect();
		click(GenreListPage.class, 1);
		click(ShowListPage.class, 0);
		ListView episodes = list(EpisodeListPage.class);

		// Menu item 1 on row 2 marks that row and every row above it heard, leaving row 3
		// unmarked, and sets the long-click flag in settings.
		contextMenu(episodes, 2, 1);
		RunningApp.idle();
		assertTrue(OtrActivity.settings.longClickInform);
		assertTrue(OtrActivity.heardMarkTable.Contains("The Night Desk", "The Silent Caller"));
		assertTrue(OtrActivity.heardMarkTable.Contains("The Night Desk", "Last Edition"));
		assertFalse(OtrActivity.heardMarkTable.Contains("The Night Desk", "Fog Over Pier Nine"));
		// Menu item 2 on row 1 clears the marks from that row down, leaving row 0 heard.
		contextMenu(episodes, 1, 2);
		RunningApp.idle();
		assertTrue(OtrActivity.heardMarkTable.Contains("The Night Desk", "The Silent Caller"));
		assertFalse(OtrActivity.heardMarkTable.Contains("The Night Desk", "Ink on the Blotter"));
		assertFalse(OtrActivity.heardMarkTable.Contains("The Night Desk", "Last Edition"));

		// Menu item 0 plays the row, closing the screen as a click does.
		contextMenu(episodes, 3, 0);
		RunningApp.idle();
		assertTrue(select.get().isFinishing());
		assertEquals("Fog Over Pier Nine", OtrActivity.settings.episodeTitle);
		app.waitUntilPlaying();
	}

	@Test
	public void downloadOnlyKeepsTheEpisodeOrSaysWhyNot() {
		app = RunningApp.startLoaded();
		select = app.openSelect();
		click(GenreListPage.class, 0);
		click(ShowListPage.class, 0);
		ListView episodes = list(EpisodeListPage.class);
		ConnectivityManager connectivity = select.get().getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		// With no active network, a download request only shows the cannot-connect toast.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		contextMenu(episodes, 0, 3);
		RunningApp.idle();
		assertEquals(select.get().getString(R.string.cannot_connect_to_server), ShadowToast.getTextOfLatestToast());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// With the network restored, the left icon shows the download icon at once. It turns into
		// the save icon once the file, named show-title.mp3 under the base directory, has been
		// written.
		contextMenu(episodes, 0, 3);
		assertEquals(R.drawable.download, image(row(episodes, 0), R.id.leftImageView));
		RunningApp.waitUntil("downloaded", () -> image(row(episodes, 0), R.id.leftImageView) == android.R.drawable.ic_menu_save);
		assertTrue(new File(AudioFile.baseDirectory + "Jolly Jesters-The Borrowed Tuba.mp3").isFile());

		// With the server stopped, the download fails: the left icon is hidden, a failure toast
		// shows, and only the earlier file remains.
		CatalogServer.stop();
		contextMenu(episodes, 1, 3);
		RunningApp.waitUntil("failure", () -> row(episodes, 1).findViewById(R.id.leftImageView).getVisibility() == View.GONE);
		assertEquals(select.get().getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(1, AudioFile.getFileList().length);
	}

	@Test
	public void randomIconOnAShowRowTogglesItsSavedMark() {
		app = RunningApp.startLoaded();
		select = app.openSelect();
		click(GenreListPage.class, 0);
		ListView shows = list(ShowListPage.class);
		// A show starts with the random icon off. Each click toggles the show's entry in
		// random.mt, keyed by show title alone, and the first click shows the enabled toast.
		assertEquals(R.drawable.random_off, image(row(shows, 1), R.id.imageView));

		row(shows, 1).findViewById(R.id.imageView).performClick();
		assertEquals(select.get().getString(R.string.random_show_enabled), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.random, image(row(shows, 1), R.id.imageView));
		assertTrue(new MarkTable("random.mt").Contains("Hilltop Family"));
		row(shows, 1).findViewById(R.id.imageView).performClick();
		assertFalse(new MarkTable("random.mt").Contains("Hilltop Family"));
	}

	@Test
	public void beforeAnyEpisodeTheShowAndEpisodeTabsPrompt() {
		app = RunningApp.startLoaded();
		select = app.openSelect();
		// Going to the episode tab before choosing a genre or show leaves both later lists empty,
		// and the episode page title prompts for an episode.
		pager().setCurrentItem(2);
		RunningApp.idle();
		assertEquals(0, list(ShowListPage.class).getAdapter().getCount());
		assertEquals(0, list(EpisodeListPage.class).getAdapter().getCount());
		// The page is reached as the grandparent of its ListView.
		OtrListPage episodes = (OtrListPage) list(EpisodeListPage.class).getParent().getParent();
		assertEquals(select.get().getString(R.string.select_an_episode),
				((TextView) episodes.findViewById(R.id.titleTextView)).getText().toString());
	}
}
