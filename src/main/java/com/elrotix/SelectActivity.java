/*
 * Lets the user pick a program in three paged tabs, genre, then show, then episode, each a list
 * page that the pager adapter hands out. A genre click sets the catalog's current genre, refreshes
 * the show page and moves to the show tab. A show click parses that show's episode XML into
 * episodeList, fills the episode page and moves to the episode tab. An episode click or the Play
 * menu item hands the episode to the player and closes the activity. The list clicks, the context
 * menu and the HEARD and FAVORITE messages all index episodeList by row position, so it must
 * always match the list the episode page shows.
 */
package com.elrotix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Element;

// This class provides user interface for select a program (genre, show and episode).
// There are 3 tabs: genre, show and episode. Each tab is implemented as a view and 
// added to a viewpager and paged. 
public class SelectActivity extends AppCompatActivity implements Messaging.OnReceivedMessage {
	/**
	 * Receives broadcast messages only between onResume and onPause, and is also passed to
	 * Episode.play.
	 */
	private Messaging messaging;
    private GenreListPage genreListPage;
    private ShowListPage showListPage;
    private EpisodeListPage episodeListPage;
    private SectionsPagerAdapter sectionsPagerAdapter;
    /**
     * Built from the settings string in onCreate; given a show title, it returns the episode title
     * that the episode page is told is current.
     */
    private CurrentEpisodes currentEpisodes; 
    private ViewPager viewPager;

    // Tab positions in the view pager
    private static final int tabIndex_genreList = 0;
    /**
     * These positions must match the cases in SectionsPagerAdapter, whose getCount returns 3.
     */
    private static final int tabIndex_showList = 1;
    private static final int tabIndex_episodeList = 2;

    /**
     * Distinct ids that onContextItemSelected switches on.
     */
    private final int MENU_ITEM_ID_PLAY = 1;
    private final int MENU_ITEM_ID_MARK_ABOVE_AS_HEARD = 2;
    private final int MENU_ITEM_ID_MARK_BELOW_AS_UNHEARD = 3;
    private final int MENU_ITEM_ID_DOWNLOAD = 4;
    /**
     * Replaced by a show click or by the first building of the episode tab. Row positions from the
     * list view, the context menu and the messages are used directly as indexes here.
     */
    private ArrayList<Episode> episodeList = new ArrayList<Episode>();
    
    // Handles click of an item in the episode list view, the item  is the episode and play is initiated.
	private AdapterView.OnItemClickListener episodeOnItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// updateSettings runs before the messages are sent, so whatever it records is in place
			// when they are handled.
			episodeList.get(position).updateSettings(getApplicationContext());
			Messaging.send(getApplicationContext(), Messaging.MessageID.PLAY_SELECTED_EPISODE);
			Messaging.send(getApplicationContext(), Messaging.MessageID.DISPLAY_PLAYER_SCREEN);
			// Closing the picker returns the user to the player screen requested just above.
			finish();
		}
	};

	private AdapterView.OnItemClickListener showOnItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes the catalog's showList, the same list ShowAdapter draws its
			// rows from.
			String showTitle = Catalog.getCatalog().showList.get(position);
	        Element showElement = Catalog.getCatalog().getShowElementByTitle(showTitle);
	        // If no show element matches the title, nothing changes and the pager stays on the
	        // show tab.
	        if (showElement != null) {
				// The show element's "xml" attribute names the episode file to parse; assigning
				// the result here makes later positions refer to this show's episodes.
				episodeList = Episode.parseEpisodeXml(getApplicationContext(), showElement.getAttribute("xml"));
				episodeListPage.setTitle(showTitle);
				String currentEpisodeTitle = currentEpisodes.get(showTitle);
				episodeListPage.setCurrentEpisodeTitle(currentEpisodeTitle);
				episodeListPage.refreshEpisodeListView(episodeList);
				viewPager.setCurrentItem(tabIndex_episodeList);
		        // This hint appears on each show click until the context menu has been opened
		        // once, because onCreateContextMenu sets longClickInform.
		        if (!OtrActivity.settings.longClickInform) {
					Utilities.showToast(getApplicationContext(), getApplicationContext().getString(R.string.long_click_for_more_options), true);
		        }
	        }
		}
	};

	private AdapterView.OnItemClickListener genreOnItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
	    	String genre = Catalog.getCatalog().genreList.get(position);
	    	// For a null genre the show page keeps its old title and list, but the pager still
	    	// moves to the show tab.
	    	if (genre != null) {
	    		Catalog.getCatalog().setCurrentGenre(genre);
	    		showListPage.setTitle(genre);
	    		showListPage.refresh(Catalog.getCatalog().showList);
	    	}
			viewPager.setCurrentItem(tabIndex_showList);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Initialize before using it
	    if (OtrActivity.settings == null) {
	    	OtrActivity.settings = new Settings(getApplicationContext());
	    }
	    if (OtrActivity.settings.isPortrait) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    } else {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    }
		setContentView(R.layout.select_activity);
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);

		// The three pages are created before the adapter, since instantiateItem hands out these
		// same instances.
		messaging = new Messaging(this); 
        genreListPage = new GenreListPage(this, genreOnItemClickListener);
     
        showListPage = new ShowListPage(this, getString(R.string.select_a_show), showOnItemClickListener);

        episodeListPage = new EpisodeListPage(this, getString(R.string.select_an_episode), episodeOnItemClickListener, episodeList);

        // The adapter's constructor sets the catalog's current genre from the stored show, so the
        // show tab opens on that show's genre.
        sectionsPagerAdapter = new SectionsPagerAdapter();

        // Set up viewpager and tabLayout
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // Create current episode list from settings
	    currentEpisodes = new CurrentEpisodes(OtrActivity.settings.currentEpisodes);	    
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (messaging != null) {
			messaging.registerReceiver(this);
		}
		// Restores the tab that onPause stored in settings, so the picker reopens on the last tab
		// used.
		viewPager.setCurrentItem(OtrActivity.settings.selectTabIndex);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (messaging != null) {
			messaging.unregisterReceiver(this);
		}
		// Stored and written out on each pause, for onResume to read back.
		OtrActivity.settings.selectTabIndex = viewPager.getCurrentItem();
		OtrActivity.settings.write(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// DownloadFile callbacks check episodeListPage for null because they can arrive after this
		// point.
		genreListPage = null;
		showListPage = null;
		episodeListPage = null;
	}

	@Override
	public void onReceivedMessage(Messaging.MessageID id, Intent data) {
		switch (id) {
		case HEARD:
			// The "heard" extra carries the episode's present state and is inverted, so the
			// message toggles it: heard=true leads to markAsHeard(episode, false), which removes
			// the mark.
			markAsHeard(episodeList.get(data.getExtras().getInt("position")), !data.getExtras().getBoolean("heard"));
			break;
		case FAVORITE:
			// Toggles the favorite mark the same way, by inverting the "favorite" extra.
			markAsFavorite(episodeList.get(data.getExtras().getInt("position")), !data.getExtras().getBoolean("favorite"));
			break;
		case SHOW_TOAST:
    		String toastMsg = data.getExtras().getString("toastMsg");
    		Utilities.showToast(getApplicationContext(), toastMsg, false);
    		break;
		default:
			break;
		}
	}
	
	// Provide actions for the action bar. Currently only one home button
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // app icon in action bar clicked;  go home
	        	Messaging.send(getApplicationContext(), Messaging.MessageID.DISPLAY_PLAYER_SCREEN);
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	// This adapter handles three different views for three tabs
    class SectionsPagerAdapter extends PagerAdapter {
        /**
         * The genre is looked up from the stored show title, which settings reads back as empty
         * when nothing was stored.
         */
        SectionsPagerAdapter() {
			String currentShowTitle = OtrActivity.settings.showTitle;
			String genre = Catalog.getCatalog().getGenreTitle(currentShowTitle);
			Catalog.getCatalog().setCurrentGenre(genre);
        }

		@Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Each page is itself the view added to the container, so identity comparison is
            // enough.
            return view == obj;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	OtrListPage page;
            switch (position) {
            // Any position other than the show and episode tabs falls through to the genre page.
            default:
            case tabIndex_genreList:
                page = genreListPage;
                break;
            case tabIndex_showList:
            	String title = Catalog.getCatalog().getCurrentGenre();
            	// A null or empty current genre gives the placeholder title instead.
            	if ((title == null) || (title.length() < 1)) {
            		title = getString(R.string.select_a_show);
            	}
            	showListPage.setTitle(title);
                page = showListPage;
                break;
            case tabIndex_episodeList:
            	// Until a show click fills episodeList, the list is rebuilt from the stored show XML
            	// each time this tab is instantiated; a clicked show's list is kept.
            	if (episodeList.isEmpty()) {
            		String showTitle = OtrActivity.settings.showTitle;
            		if ((showTitle == null) || (showTitle.length() < 1)) {
            			showTitle = getString(R.string.select_an_episode);
            		}
            		episodeListPage.setTitle(showTitle);
            		// This path parses the XML file name stored in settings, while a show click
            		// parses the file named by the catalog element.
            		episodeList = Episode.parseEpisodeXml(getApplicationContext(), OtrActivity.settings.showXmlFilename);
            		String currentEpisodeTitle = currentEpisodes.get(showTitle);
            		episodeListPage.setCurrentEpisodeTitle(currentEpisodeTitle);
            		episodeListPage.refreshEpisodeListView(episodeList);
            	}
                page = episodeListPage;
                break;
            }
            // Each position always returns the same page object, which destroyItem detaches again,
            // so a page is never built twice.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((OtrListPage) view);
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are uppercased with the device's default locale.
            Locale locale = Locale.getDefault();
            switch (position) {
            case tabIndex_genreList:
                return getString(R.string.title_genres).toUpperCase(locale);
            case tabIndex_showList:
                return getString(R.string.title_show).toUpperCase(locale);
            case tabIndex_episodeList:
                return getString(R.string.title_episode).toUpperCase(locale);
            }
            // A position outside 0 to 2 has no title.
            return null;
        }
    }
    
	// Implements the context menu in Episode list view
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu info carries the long-pressed row's position, which indexes episodeList.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position;
		Episode episode = episodeList.get(index);
		menu.setHeaderIcon(R.drawable.ic_launcher);
		menu.setHeaderTitle(episode.title);
        menu.add(Menu.NONE, MENU_ITEM_ID_PLAY, Menu.NONE, "Play this episode");
        menu.add(Menu.NONE, MENU_ITEM_ID_MARK_ABOVE_AS_HEARD, Menu.NONE, R.string.mark_above_as_heard);
        menu.add(Menu.NONE, MENU_ITEM_ID_MARK_BELOW_AS_UNHEARD, Menu.NONE, R.string.mark_below_as_not_heard);
        menu.add(Menu.NONE, MENU_ITEM_ID_DOWNLOAD, Menu.NONE, R.string.download);
        // Opening this menu for the first time sets longClickInform and saves it, which stops the
        // hint toast shown after a show click.
        if (!OtrActivity.settings.longClickInform) {
        	OtrActivity.settings.longClickInform = true;
			OtrActivity.settings.write(this);
        }
	}
	
	// Handle context menu actions
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// Recovers the position of the row the menu was opened for.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int index = info.position;
		Episode episode = episodeList.get(index);

		switch(item.getItemId()) {
		case MENU_ITEM_ID_PLAY:
			// The episode plays through the shared messaging object, and the picker then closes.
			episode.play(SelectActivity.this, messaging);
			finish();
			break;
		case MENU_ITEM_ID_MARK_ABOVE_AS_HEARD:
			// Marks rows 0 through index inclusive: a long press on row 2 marks rows 0, 1 and 2 as
			// heard.
			for (int i = 0; i <= index; ++i) {
				episode = episodeList.get(i);
				OtrActivity.heardMarkTable.Add(episode.showTitle, episode.title);
				Utilities.log("marking " + episode.showTitle + "-" + episode.title + " as heard");
			}
			// Redraws the rows so the changed marks appear.
			episodeListPage.listAdapter.notifyDataSetChanged();
    		break;
		case MENU_ITEM_ID_MARK_BELOW_AS_UNHEARD:
			// Unmarks from index to the last row: with 5 rows and index 2, rows 2, 3 and 4 lose
			// their mark.
			for (int i = index; i < episodeListPage.listAdapter.getCount(); ++i) {
				episode = episodeList.get(i);
				OtrActivity.heardMarkTable.Remove(episode.showTitle, episode.title);
			}
			episodeListPage.listAdapter.notifyDataSetChanged();
			break;
		case MENU_ITEM_ID_DOWNLOAD:
			download(episode, index);
			break;
		}
		// Returns true for every item, including unknown ids.
		return true;
	}

	/**
	 * True adds the heard mark and false removes it, keyed by show title and episode title; the
	 * list is redrawn in both cases.
	 */
	private void markAsHeard(Episode episode, boolean value){
		if (value) {
			OtrActivity.heardMarkTable.Add(episode.showTitle, episode.title);
		} else {
			OtrActivity.heardMarkTable.Remove(episode.showTitle, episode.title);
		}
		episodeListPage.listAdapter.notifyDataSetChanged();
	}
	
	private void markAsFavorite(Episode episode, boolean value){
		if (value) {
			// Adding takes the whole episode, while removing takes only the show and episode
			// titles.
			OtrActivity.favoriteMarkTable.add(episode);
		} else {
			OtrActivity.favoriteMarkTable.Remove(episode.showTitle, episode.title);
		}
		episodeListPage.listAdapter.notifyDataSetChanged();
	}
	
	private void download(Episode episode, int index) {
        boolean isConnected;
        // No active network, or one that is not connected, counts as offline.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        isConnected = (networkInfo != null) && networkInfo.isConnected();
        if (isConnected) {
        	// The DownloadFile constructor starts the work itself; the AudioFile it creates holds
        	// it as listener.
        	new DownloadFile(episode);
        } else {
        	 // When offline, the user gets a toast and the episode state is left unchanged.
        	 Messaging.showToast(getApplicationContext(), getString(R.string.cannot_connect_to_server));
        }
	}

	/**
	 * Listens to an AudioFile and moves the episode's downloadState through DOWNLOADING, then
	 * DOWNLOADED or NOT_DOWNLOADED, redrawing the list each time.
	 */
	class DownloadFile implements AudioFile.AudioPlayerListener {
		Episode episode;
		private DownloadFile(Episode episode) {
			this.episode = episode;
			AudioFile audioFile = new AudioFile(episode.showTitle, episode.title, this);
			// The path is showFolder and filename joined directly. When tryToPlay returns true the
			// state is left as it was; otherwise the episode is marked as downloading.
			boolean ok = audioFile.tryToPlay(episode.showFolder + episode.filename);
			if (!ok) {
				episode.downloadState = Episode.DownloadState.EPISODE_DOWNLOADING;
				episodeListPage.listAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void startPlaying() {
			// The state change and redraw are posted to the UI thread, and the list is only
			// refreshed if the page still exists.
			runOnUiThread(new Runnable() {
		           @Override
		           public void run() {
		              episode.downloadState = Episode.DownloadState.EPISODE_DOWNLOADED;
		              if ((episodeListPage != null) && (episodeListPage.listAdapter != null)) {
		            	  episodeListPage.listAdapter.notifyDataSetChanged();
		              }
				}});
		}

		@Override
		public void downloadUpdate(int percentage) {
			// Progress is only printed to standard output; the row does not change.
			System.out.println("percentage:" + percentage);
		}

		@Override
		public void downloadFailed() {
			runOnUiThread(new Runnable() {
				 @Override
		           public void run() {
	              // A failure puts the episode back to not downloaded, redraws the list and shows
	              // a toast.
	              episode.downloadState = Episode.DownloadState.EPISODE_NOT_DOWNLOADED;
	              if ((episodeListPage != null) && (episodeListPage.listAdapter != null)) {
	            	  episodeListPage.listAdapter.notifyDataSetChanged();
	              }
	              Utilities.showToast(getApplicationContext(), R.string.download_failed, false);
			}});
		}
	}
}
