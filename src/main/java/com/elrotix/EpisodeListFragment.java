/*
 * Shows a titled list of episodes and scrolls it so the row whose title matches the current
 * episode title sits near the top. setValues must run before the view is created, because
 * onCreateView builds the adapter from the stored list. The current title is passed to the adapter
 * and is also used for the scroll. refreshEpisodeListView replaces the list after the view exists
 * and depends on listView having been set by onCreateView.
 */
package com.elrotix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public class EpisodeListFragment extends OtrListFragment {

	List<Episode> episodeList;

	private String currentEpisodeTitle = "";

	//-------------------------------------------------------------------------

	public void setValues(String title, List<Episode> episodeList, 
					AdapterView.OnItemClickListener listItemClicklistener) {

		super.setValues(title, listItemClicklistener);

		this.episodeList = episodeList;
	}

	//-------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
								Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		// The adapter is built here, after the base layout is inflated, from the list given to
		// setValues; if setValues was never called the list is null and the scroll below fails on
		// it.
		listAdapter = new EpisodeAdapter(episodeList, currentEpisodeTitle);

		listView = v.findViewById(R.id.listView);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(listItemClicklistener);
		registerForContextMenu(listView);

		scrollToLastHeardEpisode();

		return v;
	}

	//-------------------------------------------------------------------------

	public void refreshEpisodeListView(List<Episode> episodeList) {
		
		this.episodeList = episodeList;
		
		// A new adapter is built rather than reusing the old one, so the title most recently given
		// to setCurrentEpisodeTitle also reaches the adapter.
		listAdapter = new EpisodeAdapter(episodeList, currentEpisodeTitle);
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();

		scrollToLastHeardEpisode();
	}

	//-------------------------------------------------------------------------

	public void setCurrentEpisodeTitle(String episodeTitle) {

		// Only stored; the new title takes effect the next time the adapter is rebuilt, in
		// onCreateView or refreshEpisodeListView.
		currentEpisodeTitle = episodeTitle;
	}

	//-------------------------------------------------------------------------

	private void scrollToLastHeardEpisode() {

		//scroll to last heard episode
		
		for (int i=0; i<episodeList.size(); i++) {
			// Titles are compared exactly and the first match wins; a match at index 5 selects row
			// 2, leaving three rows visible above it.
			if (episodeList.get(i).title.equals(currentEpisodeTitle)) {
				//show a few rows above the last heard episode
				listView.setSelection(i - 3); 
				break;
			}
		}
	}
}
