/*
 * Loads, refreshes and queries a catalog of genres, shows and episodes held in the shared genres
 * list. loadCatalog parses the local content.xml first; if that yields no genres, it keeps
 * downloading the remote zip until parsing succeeds, then allowAppUsage publishes an episode or a
 * ready message. updateCatalog downloads and extracts the zip only when its remote length differs
 * from the stored copy, then reparses. The lookup helpers search genres by title or by a
 * three-line media id, so they see whatever the last parse left.
 */
package com.briravik.otr_kotlin

import android.content.Context
import java.io.StringReader
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * The image and XML folders are this base with a subfolder appended, e.g. remoteXmlFolder ends in
 * "Downloads/XML/".
 */
const val remoteDownloadFolder = "https://otr-catalog.example/ElroTix/Downloads/"
const val remoteImageFolder = remoteDownloadFolder + "Images/"
const val remoteXmlFolder = remoteDownloadFolder + "XML/"
const val contentZipFilename = "XML.zip"
const val contentXmlFilename = "content.xml"

/**
 * parseCatalog clears and refills this list on an IO coroutine, while the lookup functions read
 * it.
 */
var genres: MutableList<Genre> = mutableListOf()

fun loadCatalog(context: Context) {
	GlobalScope.launch(Dispatchers.IO) {
		otrObservableData.infoTextMsg = R.string.loading
		parseCatalog(context)
		if (genres.size > 0) {
			allowAppUsage(context)
			return@launch
		}
		// Loops until a download parses. Each failed pass waits one second, shows the failure
		// message, then waits five more, so there are about six seconds between attempts.
		while (true) {
			otrObservableData.infoTextMsg = R.string.downloading_catalog
			updateCatalog(context)
			if (genres.size > 0) {
				allowAppUsage(context)
				return@launch
			}
			delay(1000)
			otrObservableData.infoTextMsg = R.string.failed_to_connect
			delay(5000)
		}
	}
}

fun checkForCatalogUpdates(context: Context) {
	// at most once a day (seconds)
	if ((now() - getLastCatalogUpdate(context)) > (24 * 60 * 60)){
		setLastCatalogUpdate(context, now())
		GlobalScope.launch(Dispatchers.IO) {
			var newShows = updateCatalog(context)
			// Only 1 to 9 new shows produce a dialog. Zero, or ten or more, stay silent.
			if (newShows.count() > 0 && newShows.count() < 10) {
				var msg = "There is new content:\n\n"
				for (s in newShows) {
					msg += "In ${s.genre.title} ${s.title} has ${s.episodes.count()} episodes.\n"
				}
				showDialog(context, R.string.new_content, msg)
			}
		}
	}
}

fun updateCatalog(context: Context): List<Show> {
	try {
		val url = URL("${remoteXmlFolder}${contentZipFilename}")
		val connection = url.openConnection()
		val remoteZipFileLength = connection.contentLength
		(connection as? java.net.HttpURLConnection)?.disconnect()
		log("remoteZipFileLength = ${remoteZipFileLength}")

		// contentLength is -1 when the server gives no length, so any length that is not positive
		// is treated as a failure.
		if (remoteZipFileLength <= 0) {
			log("couldn't get the zip file size")
			return listOf()
		}

		// Length alone decides. A changed zip of the same byte size counts as unchanged.
		if (remoteZipFileLength == getFileSize(context, contentZipFilename)) {
			log("remote zip file size unchanged")
			return listOf()
		}

		var zipData = url.readBytes()
		log("downloaded ${zipData.count()} bytes")
		saveFile(context, contentZipFilename, zipData)
		setLastCatalogUpdate(context, now())

		val zipFile = getFile(context, contentZipFilename)
		val baseDir = zipFile.canonicalFile.parentFile
		// Entries are written beside the zip under their own names, and entries whose names
		// contain MACOSX are ignored.
		java.util.zip.ZipFile(zipFile).use { zip ->
			zip.entries().asSequence().forEach { entry ->
				if (!entry.name.contains("MACOSX")) {
					val target = getFile(context, entry.name)
					// Skips names such as "../x" that would resolve outside the zip's folder.
					if (!isInsideFolder(baseDir, target)) {
						log("skipping zip entry outside the content folder: ${entry.name}")
						return@forEach
					}
					zip.getInputStream(entry).use { input ->
						target.outputStream().use { output ->
							input.copyTo(output)
						}
					}
				}
			}
		}
		return parseCatalog(context)
	} catch (e: Exception) {
		log(e.toString())
		// Deleting the zip means the next size check cannot match, so the next run downloads
		// again.
		removeFile(context, contentZipFilename)
		return listOf()
	}
}

private fun isInsideFolder(baseDir: java.io.File?, target: java.io.File): Boolean {
	if (baseDir == null) return false
	val basePath = baseDir.canonicalPath
	val targetPath = target.canonicalPath
	// The appended separator keeps a sibling such as "/data/files2" from matching "/data/files". A
	// target equal to the folder itself also fails.
	return targetPath.startsWith(basePath.trimEnd(java.io.File.separatorChar) + java.io.File.separator)
}

fun allowAppUsage(context: Context) {
	val eps = getCurrentEpisodes(context)
	// If current episodes exist, the first one becomes the observed episode, and the ready message
	// is not set.
	if (eps.size > 0) {
		otrObservableData.episode = eps[0]
	} else {
		otrObservableData.infoTextMsg = R.string.ready
	}
}

fun parseCatalog(context: Context): List<Show> {
	// Titles from the previous parse are gathered before genres is cleared. A show is new only if
	// its title was absent last time, so on the first parse every show is new.
	val oldShowTitles: MutableList<String> = mutableListOf()
	for (genre in genres) {
		for (show in genre.shows) {
			oldShowTitles += show.title
		}
	}	
	
	var newShows: MutableList<Show> = mutableListOf()
	try {
		if (!fileExists(context, contentXmlFilename)){
			return newShows
		}
	    val contentDoc = readXml(context, contentXmlFilename)
		// An exception in a later show file leaves genres partly rebuilt, and the catch still
		// returns the new shows found so far.
		genres.clear()
		
		val genresElement = contentDoc.getElementsByTagName("genre")
		for (i in 0 until genresElement.length) {
			val genreElement = genresElement.item(i) as Element
			val genre = Genre(genreElement.getAttribute("name"), mutableListOf())
			genres.add(genre)
			val showsElement = genreElement.getElementsByTagName("show")
			for (j in 0 until showsElement.length) {
				val showElement = showsElement.item(j) as Element
				val show = Show(
					showElement.getAttribute("title"),
					showElement.getAttribute("xml"),
					showElement.getAttribute("img"),
					genre,
					mutableListOf())
				genre.shows.add(show)
				if (!oldShowTitles.contains(show.title)) {
					newShows.add(show)
				}
				// show.xml names a local file, so each show's XML must have been extracted next to
				// content.xml.
				val xmlDoc = readXml(context, show.xml)
				val xmlRoot = xmlDoc.getDocumentElement()
				// old catalog entries still point at the former server address
				show.folder = xmlRoot.getAttribute("folder").replace("http://203.0.113.20/", "https://otr-catalog.example/")
				show.info = xmlRoot.getAttribute("info")
				val episodesElement = xmlRoot.getElementsByTagName("episode")
				for (k in 0 until episodesElement.length) {
					val episodeElement = episodesElement.item(k) as Element
					val episode = Episode(
						"${k+1}. ${episodeElement.getAttribute("title")}",
						episodeElement.getAttribute("filename"),
						episodeElement.getAttribute("airdate"),
						show,
						k)
                    
					show.episodes.add(episode)
				}
			}
		}
		log("all XML is parsed")	
	} catch (e: Exception) {
		log(e.toString())
	}
	
	return newShows
}

fun getGenre(title: String): Genre {
	for (g in genres) {
		if (g.title == title) return g
	}
	
	// Unlike getShow, a missing title throws instead of returning null.
	throw Exception("genre" + title + " not found")
}

fun getShow(title: String): Show? {
    for (genre in genres) {
		for (show in genre.shows) {
			if (show.title == title) return show
		}
	}
	
	return null
}

fun getEpisodeLocalFilename(episode: Episode): String {
    // The hash is formatted in hex, so a hash of 255 gives "ff.mp3".
    return String.format("%x.mp3", episode.mediaId.hashCode())
}

fun dumpCatalog() {
    var numberOfShows = 0
    var numberOfEpisodes = 0
	for (genre in genres) {
        log(" ")
        log("${genre.title} has ${genre.shows.size} shows")
        for (show in genre.shows) {
		    numberOfShows++
			log("${show.title} has ${show.episodes.size} episodes")
            numberOfEpisodes += show.episodes.size
		}
	}	
    log("there are ${numberOfShows} shows and ${numberOfEpisodes} episodes")
}

fun readXml(context: Context, filename: String): Document {
    val file = getFile(context, filename)
    val builderFactory = DocumentBuilderFactory.newInstance()
    // refuse external entities where the parser supports these features
    try {
        // If the parser rejects these features, the error is logged and parsing goes ahead with
        // its defaults.
        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    } catch (e: ParserConfigurationException) {
        log(e.toString())
    }
    val builder = builderFactory.newDocumentBuilder()
    return builder.parse(InputSource(StringReader(file.readText())))
}

fun getEpisodeFromMediaId(mediaId: String): Episode? {
    // A media id holds the genre title, show title and episode index, separated by newlines.
    // "Drama\nX\n2" gives episodes[2]. A bad index throws instead of returning null.
    var parts = mediaId.split("\n")
    if (parts.size == 3) {
        for (genre in genres) {
            if (genre.title == parts[0]) {
				for (show in genre.shows) {
				    if (show.title == parts[1]) {
                        var i = parts[2].toInt()
						return show.episodes[i]
					}
				}
			}
        }
    }
    
    return null
}
