package com.briravik.otr_kotlin

/** The catalog as Catalog.kt builds it: genres hold shows, shows hold episodes. */
class Genre(val title: String, val shows: MutableList<Show>)

class Show(
	val title: String,
	val xml: String,
	val img: String,
	val genre: Genre,
	val episodes: MutableList<Episode>) {
	var folder = ""
	var info = ""
}

class Episode(val title: String, val filename: String, val airdate: String, val show: Show, val index: Int) {
	/** "genre\nshow\nindex", as getEpisodeFromMediaId reads it back. */
	val mediaId: String
		get() = "${show.genre.title}\n${show.title}\n$index"
}

/** What the player's views show: a status text id, the episode, the sleep timer. */
class OtrObservableData {
	@Volatile var infoTextMsg: Int = 0
	@Volatile var episode: Episode? = null
	@Volatile var sleepTimerSeconds: Int = 0
}
