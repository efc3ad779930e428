/*
 * Lists the favorites held in the shared OtrActivity.favoriteMarkTable, where each entry is a
 * description with one field per line. Tapping a row opens a context menu to play the episode or
 * remove it, and a button clears every favorite after a yes/no dialog. After each change
 * updateListView re-reads the descriptions and installs a fresh adapter. A Messaging receiver is
 * registered when the view is created and unregistered when it is destroyed; it is also handed to
 * Episode.play. Incoming messages are ignored.
 */
package com.elrotix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class FavoriteEpisodesFragment extends Fragment 
								implements Messaging.OnReceivedMessage {
	
	//=========================================================================

	final int PLAY_MENU_ITEM_ID = 1;
	/**
	 * These ids tell the two context menu entries apart in onContextItemSelected.
	 */
	final int REMOVE_MENU_ITEM_ID = 2;

	/**
	 * Snapshot used only for the row count; getView reads the table directly by position, so the
	 * two match only while updateListView runs after every change to the table.
	 */
	String[] favoritesArray = null;

	ListView episodesListView;

	Messaging messaging;

	//-------------------------------------------------------------------------

	public FavoriteEpisodesFragment() {

		// The instance is kept across configuration changes, so fields survive while the views are
		// rebuilt through onCreateView.
		setRetainInstance(true);
	}

	//-------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
											Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.favorite_episodes, 
																container, false);

		// A new receiver is made for each created view and is paired with the unregister call in
		// onDestroyView.
		messaging = new Messaging(this);
		messaging.registerReceiver(getActivity());
		
		//------

		episodesListView = view.findViewById(R.id.episodesListView);

		registerForContextMenu(episodesListView);

		//-----

		//This will allow a single click to display the context menu

		updateListView();
		
		// Together with registerForContextMenu, this makes a single tap open the same menu that a
		// long press opens.
		episodesListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, 
								View listItem, int itemIndex, long id) {
							
							listItem.showContextMenu();
						}
			});
		
		//-------

		Button removeAllEpisodesButton = 
					view.findViewById(R.id.removeAllEpisodesButton);
		
		removeAllEpisodesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					makeSure();
				}
		});
				
		//-------

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView registers a new receiver each time
		messaging.unregisterReceiver(getActivity());
	}

	//=========================================================================

	@Override  //for the context menu when the user clicks
	//  a list item.
	public void onCreateContextMenu(ContextMenu menu, View v, 
									ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderIcon(R.drawable.ic_launcher);

		//The id is the 0-based index of the selected item

		int index = (int) ((AdapterView.AdapterContextMenuInfo)menuInfo).id;

		// The menu info id is the row position, because the adapter's getItemId returns pos, so it
		// indexes the table directly.
		menu.setHeaderTitle(OtrActivity.favoriteMarkTable.Get(index));

		menu.add(Menu.NONE, PLAY_MENU_ITEM_ID, Menu.NONE, R.string.play_episode);
		menu.add(Menu.NONE, REMOVE_MENU_ITEM_ID, Menu.NONE, 
														R.string.remove_from_favorites);
	}

	//-------------------------------------------------------------------------

	@Override  //this event handler gets called from the context menu
	//   that's displayed after the user clicks on a list item.
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo menuInfo = 
							(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Same position-as-id mapping as in onCreateContextMenu.
		int selectedItemIndex = (int) menuInfo.id;

		String selectedItemDescription = 
							OtrActivity.favoriteMarkTable.Get(selectedItemIndex);

		//The description holds one field per line

		String[] parsedDescription = selectedItemDescription.split("\n");

		// Play uses fields 2 and 1 of the description and Remove uses fields 0 and 1, so Play
		// needs an entry with at least three lines.
		if (item.getItemId() == PLAY_MENU_ITEM_ID) {

			Episode episode = Episode.findEpisode(getActivity(), 
															parsedDescription[2], parsedDescription[1]);
			if (episode != null) {

				// findEpisode returning null leaves the choice with no effect.
				episode.play(getActivity(), messaging);
			}
		}
		else if (item.getItemId() == REMOVE_MENU_ITEM_ID) {

			OtrActivity.favoriteMarkTable.Remove(parsedDescription[0], 
																					parsedDescription[1]);

			// Rebuilding the adapter keeps the row count in step with the shortened table.
			updateListView();
		}

		// Every item is reported as handled, including ids this menu did not add.
		return true;
	}

	//-------------------------------------------------------------------------

	private void updateListView() {

		//Get a list of favorites

		favoritesArray = OtrActivity.favoriteMarkTable.GetDescriptions();

		//And display the list in the list view

		FavoriteAdapter favoriteEpisodesAdapter = new FavoriteAdapter();

		episodesListView.setAdapter(favoriteEpisodesAdapter);
		favoriteEpisodesAdapter.notifyDataSetChanged();
	}

	//-------------------------------------------------------------------------

	private void makeSure() {
		
		//Create a dialog box and ask the user if he REALLY wants to remove all 
		//  favorites?
		
		DialogInterface.OnClickListener dialogClickListener = 
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				switch (which) {
					
					case DialogInterface.BUTTON_POSITIVE:
						
						// The table is cleared first, so the refresh below shows an empty list.
						OtrActivity.favoriteMarkTable.Clear();
						updateListView();
						
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
						
						// Choosing No only dismisses the dialog.
						break;
				}
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setMessage(getActivity().getString(R.string.delete_all_favorites))
				.setPositiveButton(android.R.string.yes, dialogClickListener)
				.setNegativeButton(android.R.string.no, dialogClickListener)
				.show();
	}
	
	//=========================================================================

	class FavoriteAdapter extends BaseAdapter {

		//---------------------------------------------------------------------

		@Override
		public int getCount() {

			// Relies on updateListView having filled favoritesArray before this adapter was
			// attached.
			return favoritesArray.length;
		}

		//---------------------------------------------------------------------

		@Override
		public Object getItem(int pos) {

			return favoritesArray[pos];
		}

		//---------------------------------------------------------------------

		@Override
		public long getItemId(int pos) {

			// The position doubles as the id, which the context menu code uses as the table index.
			return pos;
		}

		//---------------------------------------------------------------------

		@Override
		public View getView(int pos, View view, ViewGroup parent) {

			if (view == null) {
				// A recycled row is reused as is; a row is inflated only when none is supplied.
				view = View.inflate(parent.getContext(), 
								R.layout.list_row_with_icon, null);
			}

			//Only the first two fields of the description are shown

			String[] list = OtrActivity.favoriteMarkTable.Get(pos).split("\n");

			// Field 0 goes in the first line and field 1 in the second, so every entry needs at
			// least two lines.
			TextView text1 = view.findViewById(R.id.text1);
			text1.setText(list[0]);

			TextView text2 = view.findViewById(R.id.text2);
			text2.setText(list[1]);

			return view;
		}
	}

	//=========================================================================

	@Override
	public void onReceivedMessage(Messaging.MessageID msgId, Intent intent) { 
    	
    	// No message id has a case, so every received message falls through to default and is
    	// ignored.
    	switch (msgId) {

    		default:
    			break;
    	}
    }
}
