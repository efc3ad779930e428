/*
 * Builds Episode objects from a show's XML file, one for each episode element, and copies the
 * show-level attributes into each one. An episode is marked downloaded when its stored MP3 name
 * appears in AudioFile's file list. findEpisode parses the whole file again to look up one episode
 * by title. play first copies the episode's data into OtrActivity.settings and saves them, then
 * broadcasts a play message followed by a message to show the player screen.
 */
package com.elrotix;

import android.app.Activity;
import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Episode implements Serializable
{
	
	/**
	 * Java serialization checks this value when reading an Episode back, so changing it makes
	 * previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1681682284539651111L;

	enum DownloadState
	{
		EPISODE_NOT_DOWNLOADED,
		EPISODE_QUEUED,
		EPISODE_DOWNLOADING,
		EPISODE_DOWNLOADED,
	};

	public String title;
	public String filename;
	public String airDate;
	/**
	 * parseEpisodeXml only ever changes this to EPISODE_DOWNLOADED; the queued and downloading
	 * states are not set anywhere in this class.
	 */
	public DownloadState downloadState = DownloadState.EPISODE_NOT_DOWNLOADED;
	
	public String showFolder = "";
	public String showInfoUrl = "";
	public String showTitle = "";
	public String showXmlFilename = "";
	
	private int index;
	
	
	/**
	 * The constructor is private, so episodes come only from parseEpisodeXml. Under the DOM
	 * getAttribute contract, a missing attribute is read as an empty string.
	 */
	private Episode(Element element, int xmlIndex, String showTitle,  String showFolder, String showXmlFilename, String showInfoUrl)
	{
		this.title    = element.getAttribute("title");
		this.filename = element.getAttribute("filename"); 
		this.airDate  = element.getAttribute("airdate");
		
		this.index = xmlIndex;
		// additional info from the Show info
		this.showTitle = showTitle;
		this.showFolder = showFolder;
		this.showXmlFilename = showXmlFilename; 
		this.showInfoUrl     = showInfoUrl;
	}
	
	
	
	public static ArrayList<Episode> parseEpisodeXml(Context context, String showXmlFilename)
	{
		ArrayList<Episode> episodes = new ArrayList<Episode>();
		
		final String[] fileList = AudioFile.getFileList();

		// A null or empty name returns an empty list before the file is loaded or parsed.
		if (showXmlFilename == null || showXmlFilename.length() <= 0)
			return episodes;
		
		final String showTitle; 
		final String folder; 
		final String showInfoUrl; 
		final Document showXmlDoc;
		
    	String xml = Utilities.LoadXmlFile(context, showXmlFilename);

    	showXmlDoc = Utilities.ParseXml(xml);
    	// Only the first show element is used, and its title, folder and info attributes are
    	// copied into every episode built below.
    	final Element top = (Element) showXmlDoc.getElementsByTagName("show").item(0);

    	showTitle  = top.getAttribute("title");
    	folder     = top.getAttribute("folder");
    	showInfoUrl = top.getAttribute("info");
    	
    	final NodeList nodeList = top.getElementsByTagName("episode");

		int count = nodeList.getLength();
		

		for (int i=0; i < count; i++) 
		{
			Element element = (Element) showXmlDoc.getElementsByTagName("episode").item(i);

			Episode episode = new Episode(element, i, showTitle, folder, showXmlFilename, showInfoUrl);

			// check if the episode has been downloaded.
			final String storedFilename = showTitle + "-" + episode.title + ".mp3";

			// The match is exact and case-sensitive against the name built above: show 'Show A'
			// with episode 'Pilot' needs 'Show A-Pilot.mp3' in the list. The first hit ends the
			// scan.
			for (String filename : fileList)
			{
				if (filename.equals(storedFilename)){
					episode.downloadState =	DownloadState.EPISODE_DOWNLOADED;
					break;
				}
			}
			
			episodes.add(episode);
		}
		
		return episodes;
	}
	
	
	/**
	 * Parses the show file again on each call and returns the first episode whose title equals the
	 * given one, or null if none does.
	 */
	public static Episode findEpisode(Context context, String showXmlFilename, String title)
	{
		ArrayList<Episode> episodes = parseEpisodeXml(context, showXmlFilename);
		
		for (Episode episode : episodes)
		{
			if ( episode.title.equals(title) )
				return episode;
		}
		
		return null;
	}
	
	
	
	public void updateSettings(final Context context)
	{
		// update settings
		final Catalog catalog = Catalog.getCatalog();
		
		OtrActivity.settings.showFolder       = showFolder;
		OtrActivity.settings.showInfoUrl      = showInfoUrl;
		OtrActivity.settings.showTitle        = showTitle;
		OtrActivity.settings.showXmlFilename  = showXmlFilename;
		 	
		OtrActivity.settings.backgroundImage  = catalog.getBackgroundImage(OtrActivity.settings.showTitle);
		OtrActivity.settings.episodeTitle     = title;
		OtrActivity.settings.episodeAirDate   = airDate;
		// This is a plain concatenation, so folder 'shows/a/' and filename 'ep1.mp3' give
		// 'shows/a/ep1.mp3'.
		OtrActivity.settings.episodeUrl       = showFolder + filename;
		
		// A newly chosen episode starts from the beginning and has no known length yet.
		OtrActivity.settings.episodePosition  = 0;
		OtrActivity.settings.episodeDuration  = 0;
	
		// add this episode to the current episodes list.
		CurrentEpisodes currentEpisodes = new CurrentEpisodes(OtrActivity.settings.currentEpisodes);
		// The serialized list is parsed, this show and episode pair is added, and the result is
		// stored back before write(), so a single save persists the list together with the fields
		// above.
		currentEpisodes.add(OtrActivity.settings.showTitle, OtrActivity.settings.episodeTitle);
	
		OtrActivity.settings.currentEpisodes = currentEpisodes.serialize();
		OtrActivity.settings.write(context);
	}
	
	
	/**
	 * Settings are written and saved before either broadcast is sent. The messaging argument is
	 * not used.
	 */
	public void play(Activity activity, Messaging messaging)
	{
		updateSettings(activity);
		// tell OTR activity to play it
		Messaging.send (activity, Messaging.MessageID.PLAY_SELECTED_EPISODE);
		Messaging.send (activity, Messaging.MessageID.DISPLAY_PLAYER_SCREEN);
	}
	
	
}
