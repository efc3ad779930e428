package com.elrotix;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last episode chosen in each show, kept in one settings string.
 */
public class CurrentEpisodes {

	private JSONObject episodes;

	public CurrentEpisodes(String serialized) {
		try {
			episodes = new JSONObject(serialized);
		} catch (JSONException e) {
			episodes = new JSONObject();
		}
	}

	/** Records the show's episode in place of its earlier one. */
	public void add(String showTitle, String episodeTitle) {
		try {
			episodes.put(showTitle, episodeTitle);
		} catch (JSONException e) {
			Utilities.log("cannot record " + showTitle + ": " + e);
		}
	}

	/** The show's episode title, or null when the show has none. */
	public String get(String showTitle) {
		return episodes.optString(showTitle, null);
	}

	public String serialize() {
		return episodes.toString();
	}
}
