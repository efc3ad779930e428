/*
 * Shows a show's episodes in an OtrListPage and scrolls so the current episode appears near the
 * top. The adapter copies the current title when it is built, so setCurrentEpisodeTitle only takes
 * effect on the next refreshEpisodeListView, which builds a new adapter.
 */
package com.elrotix;

import android.app.Activity;
import android.widget.AdapterView;

import java.util.List;

public class EpisodeListPage extends OtrListPage {

	private List<Episode> episodeList;
	private String currentEpisodeTitle = "";

	public EpisodeListPage(Activity activity, String title, AdapterView.OnItemClickListener listener, List<Episode> episodes) {
		super(activity, title, listener, true);
		episodeList = episodes;

		listAdapter = new EpisodeAdapter(episodeList, currentEpisodeTitle);
		setListAdapter(listAdapter);
		listView.setOnItemClickListener(listener);

		scrollToLastHeardEpisode();
	}

	public void refreshEpisodeListView(List<Episode> episodes) {
		episodeList = episodes;
		listAdapter = new EpisodeAdapter(episodeList, currentEpisodeTitle);

		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();

		scrollToLastHeardEpisode();
	}

	public void setCurrentEpisodeTitle(String title) {
		currentEpisodeTitle = title;
	}

	/**
	 * Uses the first row whose title matches; with no match, the scroll position is left as it is.
	 * For a match at row 10, row 7 is selected.
	 */
	private void scrollToLastHeardEpisode() {
		for (int i = 0; i < episodeList.size(); i++) {
			if (episodeList.get(i).title.equals(currentEpisodeTitle)) {
				listView.setSelection(i - 3);  // keep a few rows above the current episode visible
				break;
			}
		}
	}
}
