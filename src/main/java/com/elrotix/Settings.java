package com.elrotix;

import android.content.Context;
import android.content.SharedPreferences;

// The Settings class holds the current player and user preference settings. 
// It can read and write to shared preferences, 
// thus it is usually read at onCreate and write at onDestroy 

public class Settings {
	public String showFolder = "";			// This is the folder on the mp3 file server.
	public String showInfoUrl = "";		    // The url of the website containing the text info about a show +  episode.
	public String showTitle = "";
    public String showXmlFilename = "";     // The name of the xml file where show and episode info is stored in the local phones' private storage.
	public String episodeTitle = "";		// e.g. The Mystery Of the Laughing Gas 	
	public String episodeUrl = "";			// The Url for streaming or downloading this episode. 
	public String episodeAirDate = "";		// e.g. 01-04-1954
	public int episodePosition = 0;			// Last playing position
    public int episodeDuration = 0;         // e.g: 1800000 (30 minutes);
	public String currentEpisodes = "";
	private int xmlZipSize = 0;
	public long lastUpdateCheck = 0;
	private String screenOrientation = "";
	public String backgroundImage = "";
	public int backgroundBrightness = 20;
	public boolean continuousPlay = true;
	public int selectTabIndex = 0;
	public boolean isPortrait = true;
	public boolean okToVibrate = true;
	public boolean longClickInform = false;
	public int maxEpisodeCount = 10;
	public boolean useNewAudioPlayer = false;

	public Settings(Context context){
		read(context);
	}
	
	private SharedPreferences getPreferences(Context context) {
        // The preference file name and the keys in read and write must stay the same, or saved
        // values are lost.
        return context.getSharedPreferences("otrPlayerPreferences", Context.MODE_PRIVATE);		
	}

	private void read(Context context){
		SharedPreferences prefs = getPreferences(context);
        showFolder = prefs.getString("showFolder", "");
        showInfoUrl = prefs.getString("showInfoUrl", "");
        showTitle = prefs.getString("showTitle", "");
        showXmlFilename = prefs.getString("showXmlFilename", "");
        
        episodeTitle = prefs.getString("episodeTitle", "");
        episodeUrl = prefs.getString("episodeUrl", "");
        episodeAirDate = prefs.getString("episodeAirDate", "");
        episodePosition = prefs.getInt("episodePosition", 0);
        // The default is 1800000 ms, which is 30 minutes.
        episodeDuration = prefs.getInt("episodeDuration", 1800000);
        currentEpisodes = prefs.getString("currentEpisodes", "");
        xmlZipSize = prefs.getInt("xmlZipSize", 0);
        lastUpdateCheck = prefs.getLong("lastUpdateCheck", 0);
        screenOrientation = prefs.getString("screenOrientation", "");
        backgroundImage = prefs.getString("backgroundImage", "");
        backgroundBrightness = prefs.getInt("backgroundBrightness", 20);
        continuousPlay = prefs.getBoolean("continuousPlay", false);
        selectTabIndex = prefs.getInt("selectTabIndex", 0);
		// With no stored value, the orientation follows the device's default.
		isPortrait = prefs.getBoolean("isPortrait", Utilities.isDefaultOrientationPortrait(context));
		okToVibrate = prefs.getBoolean("okToVibrate", true);
		longClickInform = prefs.getBoolean("longClickInform", false);
        maxEpisodeCount = prefs.getInt("maxEpisodeCount", 10);
		useNewAudioPlayer = prefs.getBoolean("useNewAudioPlayer", false);
		// The flag is forced off when the new player is unavailable, even if stored true. The next
		// write then stores false.
		if (!OtrAudioManager.isNewPlayerAvailable()) {
			useNewAudioPlayer = false;
		}
	}

	/**
	 * Writes every field under the same keys read uses. commit is synchronous and its result is
	 * ignored.
	 */
	public void write(Context context){		
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor prefEditor = prefs.edit();

        prefEditor.putString("showFolder", showFolder);
        prefEditor.putString("showInfoUrl", showInfoUrl);
        prefEditor.putString("showTitle", showTitle);
        prefEditor.putString("showXmlFilename", showXmlFilename);
        prefEditor.putString("episodeTitle", episodeTitle);
        prefEditor.putString("episodeUrl", episodeUrl);
        prefEditor.putString("episodeAirDate", episodeAirDate);
        prefEditor.putInt("episodePosition", episodePosition);
        prefEditor.putInt("episodeDuration", episodeDuration);
        prefEditor.putString("currentEpisodes", currentEpisodes);
        prefEditor.putInt("xmlZipSize", xmlZipSize);
        prefEditor.putLong("lastUpdateCheck", lastUpdateCheck);
        prefEditor.putString("screenOrientation", screenOrientation);
        prefEditor.putString("backgroundImage", backgroundImage);
        prefEditor.putInt("backgroundBrightness", backgroundBrightness);
        prefEditor.putBoolean("continuousPlay", continuousPlay);
        prefEditor.putInt("selectTabIndex", selectTabIndex);
        prefEditor.putBoolean("isPortrait", isPortrait);
        prefEditor.putBoolean("okToVibrate", okToVibrate);
        prefEditor.putBoolean("longClickInform", longClickInform);
        prefEditor.putInt("maxEpisodeCount", maxEpisodeCount);
        prefEditor.putBoolean("useNewAudioPlayer", useNewAudioPlayer);
        prefEditor.commit();					
	}
}
