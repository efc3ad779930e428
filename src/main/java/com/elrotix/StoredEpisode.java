package com.elrotix;

import java.io.File;
import java.util.ArrayList;

// This class holds information about one stored, downloaded episode,
// generated from the information stored in the file name.   
class StoredEpisode {
	public String filename;
	public String showTitle;
	public String episodeTitle;
	
	private StoredEpisode(String filename){
		this.filename = filename;
		// It splits at the first '-', so "A-B-1.mp3" gives show "A" and episode "B-1". A name
		// without one gives an empty show title.
		int index = filename.indexOf("-");
		showTitle = filename.substring(0,Math.max(index, 0));
		// Removes every ".mp3" in the remainder, not only the ending.
		episodeTitle = filename.substring(index + 1).replace(".mp3", "");
	}
	
	// Populates the StoredEpisodeList from the downloaded episode folder.
	static public int generateStoredEpisodeList(ArrayList<StoredEpisode> list) {
		list.clear();
    	int currentIndex = 0;
    	// The files come in date order, so the returned index refers to that order.
    	for (File file:AudioFile.getFilesSortedByDate()) {
    		if  (!file.exists() || !file.isFile()){
    			continue;
    		}
    		String filename = file.getName();
    		// filter out files without .mp3 extension
    		if ((filename.indexOf(".mp3")) > 0){
    			StoredEpisode episode = new StoredEpisode(filename);
    			list.add(episode);
    			// The last match wins. The index stays 0 when nothing matches.
    			if (episode.episodeTitle.equals(OtrActivity.settings.episodeTitle)){
    				currentIndex = list.size() - 1;
    			}
    		}
    	}
    	return currentIndex;
	}
}
