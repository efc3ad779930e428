/*
 * Round-trips CurrentEpisodes through serialize and its string constructor, using titles that hold
 * quotes, commas, braces, brackets, backslashes, colons and newlines. It also checks that a later
 * add for the same show replaces the earlier episode.
 */
package com.elrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrentEpisodesTest {

	@Test
	public void keepsOneEpisodePerShowWhateverTheTitlesHold() {
		CurrentEpisodes episodes = new CurrentEpisodes("");
		episodes.add("A \"Show\", {1}", "Part 1\nof: [2]");
		episodes.add("Other\\Show", "First");
		// Same show again: only "Second" should survive the round trip.
		episodes.add("Other\\Show", "Second");

		CurrentEpisodes read = new CurrentEpisodes(episodes.serialize());
		assertEquals("Part 1\nof: [2]", read.get("A \"Show\", {1}"));
		assertEquals("Second", read.get("Other\\Show"));
		assertNull(read.get("Unknown"));
		// A string that serialize did not produce yields no entries, and the constructor does not
		// throw.
		assertNull(new CurrentEpisodes("not stored by this program").get("Other\\Show"));
	}
}
