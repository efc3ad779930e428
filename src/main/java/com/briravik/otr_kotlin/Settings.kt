/*
 * Stores the player's preferences and its list of recently played episodes in one private
 * SharedPreferences file. Each typed getter and setter delegates to an overloaded readSetting or
 * writeSetting, and the overload is chosen by the type of the default or new value. Every
 * writeSetting overload commits synchronously. The recent list is saved as a JSON array string of
 * records holding a show title, an episode index and a last access time. getCurrentEpisodesArray
 * parses that string and sorts it newest first, getCurrentEpisodes turns each record into an
 * Episode through getShow, and updateCurrentEpisodes replaces a show's record and saves the list
 * again.
 */
package com.briravik.otr_kotlin

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Field names inside each JSON record of the recent-episodes array; the writer in
 * updateCurrentEpisodes and both readers must use the same names.
 */
val JSON_KEY_EPISODE_INDEX = "episodeIndex"
val JSON_KEY_LAST_ACCESS_TIME = "lastAccessTime"
val JSON_KEY_SHOW_TITLE = "showTitle"

val SETTING_KEY_SLEEP_TIMER_SECONDS = "SETTING_KEY_SLEEP_TIMER_SECONDS"
val SETTING_KEY_CONTINUOUS_PLAY= "SETTING_KEY_CONTINUOUS_PLAY"
val SETTING_KEY_DOWNLOAD_THEN_PLAY= "SETTING_KEY_DOWNLOAD_THEN_PLAY"
val SETTING_KEY_LATEST_IMAGE= "SETTING_KEY_LATEST_IMAGE"
val SETTING_LAST_CATALOG_UPDATE= "SETTING_LAST_CATALOG_UPDATE"

/**
 * The stored key string differs from the constant's name, and changing the string would leave
 * lists saved under the old key unread.
 */
val SETTING_KEY_CURRENT_EPISODES_JSON_ARRAY = "SETTING_KEY_CURRENT_EPISODE_JSON"

// SLEEP TIMER SECONDS
fun getSleepTimerSeconds(context: Context): Int
{
  // Returns 0 when nothing is stored; the settings screen shows 0 as disabled.
  return readSetting(context, SETTING_KEY_SLEEP_TIMER_SECONDS, 0)
}

fun setSleepTimerSeconds(context: Context, newValue: Int)
{
  log("setSleepTimeMinutes: $newValue")
  writeSetting(context, SETTING_KEY_SLEEP_TIMER_SECONDS, newValue)
}

// CONTINUOUS PLAY
fun getContinousPlay(context: Context): Boolean
{
  return readSetting(context, SETTING_KEY_CONTINUOUS_PLAY, false)
}

fun setContinousPlay(context: Context, newValue: Boolean)
{
  writeSetting(context, SETTING_KEY_CONTINUOUS_PLAY, newValue)
}

// DOWNLOAD THEN PLAY
fun getDownloadThenPlay(context: Context): Boolean
{
  return readSetting(context, SETTING_KEY_DOWNLOAD_THEN_PLAY, false)
}

fun setDownloadThenPlay(context: Context, newValue: Boolean)
{
  writeSetting(context, SETTING_KEY_DOWNLOAD_THEN_PLAY, newValue)
}

// LATEST IMAGE
fun getLatestImageFilename(context: Context): String?
{
  // Returns null when no filename has been saved.
  return readSetting(context, SETTING_KEY_LATEST_IMAGE, null)
}

fun setLatestImageFilename(context: Context, newValue: String)
{
  writeSetting(context, SETTING_KEY_LATEST_IMAGE, newValue)
}

// LAST CATALOG UPDATE
fun getLastCatalogUpdate(context: Context): Long
{
  // Returns 0L when no update time has been recorded.
  return readSetting(context, SETTING_LAST_CATALOG_UPDATE, 0L)
}

fun setLastCatalogUpdate(context: Context, newValue: Long)
{
  log("setSleepTimeMinutes: $newValue")

  writeSetting(context, SETTING_LAST_CATALOG_UPDATE, newValue)
}

fun getPreferences(context: Context): SharedPreferences {
	// Every helper opens this same private file by name, so all settings share one store.
	return context.getSharedPreferences("otrPlayerPreferences", Context.MODE_PRIVATE)
}

/**
 * A null default can only match this String? overload, which is why getCurrentEpisodesArray passes
 * a plain null here.
 */
fun readSetting(context: Context, key: String, defaultValue: String?): String? {
  val settings = getPreferences(context)
  return settings.getString(key, defaultValue)
}

fun writeSetting(context: Context, key: String, value: String) {
  val editor = getPreferences(context).edit()
  editor.putString(key, value)
  // commit writes to disk before it returns, so a read that follows sees the new value.
  editor.commit()
}

fun readSetting(context: Context, key: String, defaultValue: Int): Int {

  val settings = getPreferences(context)

  // SharedPreferences throws ClassCastException if the key holds a value that is not an Int.
  val settingValue = settings.getInt(key, defaultValue)
  log("getSetting: $key is $settingValue")

  return settingValue
}

fun writeSetting(context: Context, key: String, value: Int) {
  val editor = getPreferences(context).edit()
  editor.putInt(key, value)
  editor.commit()
  log("putSetting: $key is now $value")
}


fun readSetting(context: Context, key: String, defaultValue: Long): Long {

  val settings = getPreferences(context)

  val settingValue = settings.getLong(key, defaultValue)
  log("getSetting: $key is $settingValue")

  return settingValue
}

fun writeSetting(context: Context, key: String, value: Long) {
  val editor = getPreferences(context).edit()
  editor.putLong(key, value)
  editor.commit()
  log("putSetting: $key is now $value")
}

fun readSetting(context: Context, key: String, defaultValue: Boolean): Boolean {

  val settings = getPreferences(context)
  val settingValue = settings.getBoolean(key, defaultValue)
  log("getSetting: $key $settingValue")

  return settingValue
}


fun writeSetting(context: Context, key: String, value: Boolean) {
  val editor = getPreferences(context).edit()
  editor.putBoolean(key, value)
  editor.commit()
}

/**
 * Returns the most recently accessed episode, because getCurrentEpisodes keeps the newest-first
 * order. Returns null when the list is empty.
 */
fun getCurrentEpisode(context: Context): Episode? {

  val episodes = getCurrentEpisodes(context)
  if (episodes.size < 1){
    return null
  }
  return episodes[0]
}

/**
 * The list is sorted newest first, so the first title match is this show's latest record. Returns
 * 0 when the show has never been played.
 */
fun getRecentEpisodeIndex(context: Context, show: Show): Int {

  for (episode in getCurrentEpisodes(context)) {
    if (episode.show.title == show.title) {
      return episode.index
    }
  }
  return 0
}

fun getCurrentEpisodes(context: Context): List<Episode> {

  val currentEpisodes = ArrayList<Episode>()

  for (jsonObject in getCurrentEpisodesArray(context)) {
    val showTitle = jsonObject.getString(JSON_KEY_SHOW_TITLE)
    val episodeIndex = jsonObject.getInt(JSON_KEY_EPISODE_INDEX)

    // Records whose show title getShow cannot resolve are dropped from the result.
    val show = getShow(showTitle)
    if (show != null) {
      currentEpisodes.add(show.episodes[episodeIndex])
    }
  }

  return currentEpisodes
}

/**
 * Keeps at most one record per show title: the old record is removed and a fresh, timestamped one
 * is put first. For example, [A at 5, B at 3] updated with B becomes [B now, A at 5].
 */
fun updateCurrentEpisodes(context: Context, episode: Episode) {

  // remove episode of this show from list
  val jsonRecords = getCurrentEpisodesArray(context)

  var indexToRemove = -1
  for ((index, jsonRecord) in jsonRecords.withIndex()) {
    if (jsonRecord.getString(JSON_KEY_SHOW_TITLE) == episode.show.title) {
      indexToRemove = index

      break
    }
  }

  if (indexToRemove != -1) {
    jsonRecords.removeAt(indexToRemove)
  }

  val jsonObject = JSONObject()
  jsonObject.put(JSON_KEY_SHOW_TITLE, episode.show.title)
  jsonObject.put(JSON_KEY_EPISODE_INDEX, episode.index)
  jsonObject.put(JSON_KEY_LAST_ACCESS_TIME, now())

  jsonRecords.add(0, jsonObject)


  writeSetting(context, SETTING_KEY_CURRENT_EPISODES_JSON_ARRAY, jsonRecords.toString())
}

/**
 * Insertion sort, newest lastAccessTime first. Because the test is a strict >, a record with an
 * equal time goes after the existing ones. For example, stored times 3, 7, 5 give [3], then [7,3],
 * then [7,5,3].
 */
@Throws(JSONException::class)
private fun getCurrentEpisodesArray(context: Context): MutableList<JSONObject> {

  val orderedRecords = ArrayList<JSONObject>()

  // When nothing has been saved, the let block is skipped and an empty list is returned.
  val jsonString = readSetting(context, SETTING_KEY_CURRENT_EPISODES_JSON_ARRAY, null)
  jsonString?.let {
    val jsonRecords = JSONArray(it)
    // When the array has length 0, the range 0..-1 is empty and the loop does not run.
    for (index in 0..jsonRecords.length() - 1) {
      val jsonRecord = jsonRecords.getJSONObject(index)
      val indexTime = jsonRecord.getLong(JSON_KEY_LAST_ACCESS_TIME)

      // working from most recent to least recent
      var insertionIndex = 0
      while (insertionIndex < orderedRecords.size) {
        val accessTime = orderedRecords[insertionIndex].getLong(JSON_KEY_LAST_ACCESS_TIME)
        if (indexTime > accessTime) {

          break
        }

        insertionIndex++
      }

      orderedRecords.add(insertionIndex, jsonRecords.getJSONObject(index))
    }
  }
  return orderedRecords
}
