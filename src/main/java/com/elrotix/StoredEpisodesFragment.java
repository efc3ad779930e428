/*
 * Lists the episode files stored on the device, highlights the one currently playing, and lets the
 * user play, delete one or delete all. updateStoredEpisodesListView refills storedEpisodeList and
 * the playing index from StoredEpisode.generateStoredEpisodeList, then attaches a new
 * StoredEpisodesAdapter that reads that list. Every delete path calls it again so the rows match
 * the files on disk. Playing maps a stored filename back to a catalog show and episode, updates
 * settings and sends messages for playback and the player screen. A Messaging receiver is
 * registered for each created view and unregistered in onDestroyView.
 */
package com.elrotix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Element;

public class StoredEpisodesFragment extends Fragment implements Messaging.OnReceivedMessage {
	
	/**
	 * Shared with StoredEpisodesAdapter, which reads it by position; each update refills it in
	 * place.
	 */
	ArrayList<StoredEpisode> storedEpisodeList = new ArrayList<StoredEpisode>();

	ListView filenamesListView;
	
	/**
	 * Row index drawn in yellow, taken from the return value of generateStoredEpisodeList.
	 */
	int currentlyPlayingEpisodeIndex;
	
	/**
	 * Messaging module. Provides a message facility among fragments.
	 */
	Messaging messaging;


	
	public StoredEpisodesFragment() {
		currentlyPlayingEpisodeIndex = 0;
		
		// Retaining the instance keeps the list and the playing index across configuration changes
		// while the view is rebuilt.
		setRetainInstance(true);
	}


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stored_episodes, container, false);
		filenamesListView = view.findViewById(R.id.fileListView);
		AudioFile.directoryCheck();
		
		registerForContextMenu(filenamesListView);

		// On click, pop up the context menu
		filenamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View listItem, 
					int itemIndex, long id) {
				listItem.showContextMenu();
			};
		});

		// Runs after filenamesListView is assigned, because the update sets its adapter; it also
		// replaces the item click listener set just above.
		updateStoredEpisodesListView();

		//
		// Deal with delete all button
		//
		Button deleteAllEpisodesButton = view.findViewById(R.id.deleteAllEpisodesButton);
		deleteAllEpisodesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener dialogClickListener = 
						new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){ 
				        // Only the Yes button acts; No matches no case, and the dialog simply
				        // closes.
				        case DialogInterface.BUTTON_POSITIVE:
				            AudioFile.removeAllFiles();
							updateStoredEpisodesListView();
				            break;
				        }
				    }
				};
				makeSure(getString(R.string.delete_all_stored_episodes), dialogClickListener);
			}
		});

		messaging = new Messaging(this);
		messaging.registerReceiver(getActivity());

		//
		// Return created view
		//
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView registers a new receiver each time
		messaging.unregisterReceiver(getActivity());
	}

	
	
	/**
	 * Make sure of an action.
	 * @param prompt
	 * @param dialogClickListener
	 */
	private void makeSure(String prompt, 
			DialogInterface.OnClickListener dialogClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The same listener serves both buttons, so callers must check which button was pressed to
		// tell Yes from No.
		builder.setMessage(prompt)
				.setPositiveButton(android.R.string.yes, dialogClickListener)
				.setNegativeButton(android.R.string.no, dialogClickListener)
				.show();
	}
	
	
	class StoredEpisodesAdapter extends BaseAdapter {
		public int getCount() {
			return storedEpisodeList.size();
		}
		
		public Object getItem(int position) {
			return storedEpisodeList.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their old colour and listeners, so every field below is set again
			// on each call.
			if (convertView == null)  {
				convertView = View.inflate(parent.getContext(), R.layout.episode_list_row, null);
			}
			
			final StoredEpisode storedEpisode = storedEpisodeList.get(position);
			int textColor = Color.WHITE;
			if (currentlyPlayingEpisodeIndex == position) {
				// Turn on yellow highlight
				textColor = Color.YELLOW;
			}
			
			TextView showTitleTextView = convertView.findViewById(R.id.text1);
			showTitleTextView.setText(storedEpisode.showTitle);
			showTitleTextView.setTextColor(textColor);
			TextView episodeTitleTextView = convertView.findViewById(R.id.text2);
			episodeTitleTextView.setText(storedEpisode.episodeTitle);
			episodeTitleTextView.setTextColor(textColor);

			//
			// Handle the delete button
			//
			ImageView deleteImageView = convertView.findViewById(R.id.rightImageView);
			deleteImageView.setImageResource(R.drawable.delete);
			deleteImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DialogInterface.OnClickListener dialogClickListener = 
							new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){ 
					        case DialogInterface.BUTTON_POSITIVE:
					        	// The path joins the base directory string directly to the stored
					        	// filename; after the delete, the list is rebuilt from storage.
					        	File file = new File(AudioFile.baseDirectory + storedEpisode.filename);
					        	file.delete();
								updateStoredEpisodesListView();
					            break;
					        }
					    }
					};
					makeSure(getString(R.string.delete) + " " + storedEpisode.episodeTitle + "?", 
							dialogClickListener);
				}
			});
			
			//
			// Handle the play button
			//
			ImageView playImageView = convertView.findViewById(R.id.centerImageView);
			
			playImageView.setImageResource(R.drawable.play_green);
			playImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					playEpisode(storedEpisode.filename);
				}
			});
			
			return convertView;
		}
	}


	
	private void playEpisode(String episodeFilename) {
		//
		// Convert filename saved on disk back into episode and play it
		//
		for (int index = 0; true; ++index) {
			// Find the next hyphen in the filename
			index = episodeFilename.indexOf('-', index);
			
			// Stops when no hyphen is left (-1) or the filename starts with one (0), and returns
			// without playing.
			if (index <= 0) {
				break;
			}
			
			String showTitle = episodeFilename.substring(0, index);
			String episodeTitle = episodeFilename.substring(index + 1);
			// Strips the extension so the remaining text can be looked up as an episode title.
			episodeTitle = episodeTitle.replace(".mp3", "");
			
			Element showElement = Catalog.getCatalog().getShowElementByTitle(showTitle);
			
			if (showElement != null) {
				//
				// We have the right element. See if we can find the episode.
				//
				String xmlFilename = showElement.getAttribute("xml");
				Episode episode = Episode.findEpisode(getActivity(), xmlFilename, episodeTitle);
				
				if (episode != null) {
					//
					// We have the correct episode: play it.
					//
					episode.updateSettings(getActivity());
            		Messaging.send(getActivity(), Messaging.MessageID.PLAY_SELECTED_EPISODE);
            		Messaging.send(getActivity(), Messaging.MessageID.DISPLAY_PLAYER_SCREEN);
            		return;
				}
			}
		}
	}


	
	public void updateStoredEpisodesListView() {
		currentlyPlayingEpisodeIndex = 
				StoredEpisode.generateStoredEpisodeList(storedEpisodeList);
		
		filenamesListView.setAdapter(new StoredEpisodesAdapter());
		
		//
		// The currently playing episode is highlighted in yellow.
		// Make sure that it is in view.
		//
		filenamesListView.setSelection(Math.max(0, currentlyPlayingEpisodeIndex - 3));

		//
		// On item click, play the episode stored under that filename.
		//
		filenamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i,
					long l) {
				playEpisode(storedEpisodeList.get(i).filename);
			}
		});
	}


	
	@Override
	public void onReceivedMessage(Messaging.MessageID msgId, Intent msgIntent) {
		// No message ID has a case here, so every received message is ignored.
		switch (msgId) {
		default:
			break;
		}
	}

}
