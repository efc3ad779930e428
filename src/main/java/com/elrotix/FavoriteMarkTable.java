/*
 * Keeps favorite episodes in the mark file 'favorite.mt' as strings of five newline-separated
 * fields: show title, episode title, show XML file name, show info URL and episode URL. Lookup and
 * removal compare only the first two fields. Listing sorts the raw strings, so the index passed to
 * Get refers to the same order as GetDescriptions.
 */
package com.elrotix;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FavoriteMarkTable extends MarkTable
{
	public FavoriteMarkTable()
	{
		super("favorite.mt");
	}
	
	private String GenerateDescription(String showTitle, String episodeTitle)
	{
		return showTitle + " - " + episodeTitle;
	}

	public void Add(String showTitle, String episodeTitle, String xmlFilename, String info, String url)
	{
		// Builds the same five-field layout as add(Episode), with the URL passed in already
		// joined.
		this.Add(showTitle + "\n" + episodeTitle + "\n" + xmlFilename + "\n" + info + "\n" + url);
	}

	public void add(Episode episode)
	{
		this.Add(episode.showTitle + "\n" + episode.title + "\n" + episode.showXmlFilename + "\n" + episode.showInfoUrl + "\n" + episode.showFolder + episode.filename);
	}
	
	@Override
	public boolean Contains(String showTitle, String episodeTitle)
	{
		for (String line : set)
		{
			String[] lines = line.split("\n");
			// Overrides the base lookup, which needs the whole entry to equal 'show\nepisode';
			// here the trailing fields are ignored.
			if ( showTitle.equals( lines[0] ) && episodeTitle.equals( lines[1] ) )
			{
				return true;
			}
				
		}
		
		return false;
	}
	
	@Override
	public void Remove(String showTitle, String episodeTitle)
	{
		for (Iterator<String> i = set.iterator(); i.hasNext(); )
		{
			String line = i.next(); // must be called before you can call i.remove()
			String[] lines = line.split("\n");

			if ( showTitle.equals( lines[0] ) )
			{
				if ( episodeTitle.equals( lines[1] ) )
				{
					// Only the first matching entry is removed and saved; later entries with the
					// same titles stay in the set.
					i.remove();
					Save();
					break;
				}
			}
				
		}
		
	}

	private String[] GetArray()
	{
		String[] entries = new String[ set.size() ];
	    entries = set.toArray(entries);
	    
	    // transfer to arrayList and sort it
	    List<String> list = Arrays.asList(entries);
	    // Arrays.asList is backed by entries, so the sort reorders the array itself, and the
	    // toArray below returns that same array because it fits.
	    Collections.sort(list);

	    // and write it back into entries
	    entries = list.toArray(entries);

	    return entries;
	}
	
	public String[] GetDescriptions()
	{
		String[] entries = GetArray();

	    for (int i =0; i < entries.length; i++)
	    {
	    	String line = entries[i];
	    	
	    	String[] lines = line.split("\n");
	    	entries[i] = GenerateDescription(lines[0], lines[1]);
	    }
		
		return entries;
	}

	public String Get(int index)
	{
		return GetArray()[index];
	}

}
