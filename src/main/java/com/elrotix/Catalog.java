package com.elrotix;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The show catalog: content.xml from XML.zip, which also holds one XML file per show. Its
 * genre elements hold show elements (title, xml, img).
 */
public class Catalog {

	private static final String CATALOG_URL = "https://otr-catalog.example/ElroTix/Downloads/XML/XML.zip";
	private static final String ZIP_FILENAME = "XML.zip";
	private static final String CONTENT_FILENAME = "content.xml";

	private static final Catalog catalog = new Catalog();

	private Document content;
	private String currentGenre;
	public List<String> genreList = new ArrayList<String>();
	public List<String> showList = new ArrayList<String>();
	/** After a download over an earlier catalog, the shows it added; empty otherwise. */
	public String newShowContent = "";

	public static Catalog getCatalog() {
		return catalog;
	}

	public boolean isValid() {
		return !genreList.isEmpty();
	}

	/**
	 * Reads the stored content.xml. Returns true when it holds a catalog.
	 */
	public boolean loadFromFile(Context context) {
		String xml = Utilities.LoadXmlFile(context, CONTENT_FILENAME);
		Document document = (xml == null) ? null : Utilities.ParseXml(xml);
		List<String> genres = new ArrayList<String>();
		if (document != null) {
			for (Element genre : elements(document.getDocumentElement(), "genre")) {
				genres.add(genre.getAttribute("name"));
			}
		}
		content = document;
		genreList = genres;
		setCurrentGenre(currentGenre);
		return isValid();
	}

	/**
	 * Fetches XML.zip, replaces the stored XML files with its content and loads it.
	 * @return 0 on success, else the id of a string saying what failed
	 */
	public int download(Context context) {
		List<String> oldShows = showTitles();
		boolean hadCatalog = isValid();
		try {
			Utilities.GetRemoteFile(context, CATALOG_URL, ZIP_FILENAME);
		} catch (Exception e) {
			Utilities.log("catalog download failed: " + e);
			return R.string.cannot_connect_to_server;
		}
		Utilities.RemoveAllXmlFiles(context);
		Utilities.UnZip(context, ZIP_FILENAME);
		if (!loadFromFile(context)) {
			return R.string.cannot_connect_to_server;
		}

		StringBuilder newShows = new StringBuilder();
		for (Element show : elements(content.getDocumentElement(), "show")) {
			String title = show.getAttribute("title");
			if (hadCatalog && !oldShows.contains(title)) {
				newShows.append(title).append(" (").append(getGenreTitle(title)).append(")\n");
			}
		}
		newShowContent = newShows.toString();
		return 0;
	}

	/**
	 * Fills showList with the show titles of the genre; an unknown or null genre leaves it empty.
	 */
	public void setCurrentGenre(String genre) {
		currentGenre = genre;
		List<String> shows = new ArrayList<String>();
		Element genreElement = getGenreElement(genre);
		if (genreElement != null) {
			for (Element show : elements(genreElement, "show")) {
				shows.add(show.getAttribute("title"));
			}
		}
		showList = shows;
	}

	public String getCurrentGenre() {
		return currentGenre;
	}

	/**
	 * The name of the genre that holds the show, or null.
	 */
	public String getGenreTitle(String showTitle) {
		Element show = getShowElementByTitle(showTitle);
		return (show == null) ? null : ((Element) show.getParentNode()).getAttribute("name");
	}

	public Element getShowElementByTitle(String title) {
		if (content != null) {
			for (Element show : elements(content.getDocumentElement(), "show")) {
				if (show.getAttribute("title").equals(title)) {
					return show;
				}
			}
		}
		return null;
	}

	/**
	 * The image file of the show, or "" when it has none.
	 */
	public String getBackgroundImage(String showTitle) {
		Element show = getShowElementByTitle(showTitle);
		return (show == null) ? "" : show.getAttribute("img");
	}

	private Element getGenreElement(String name) {
		if ((content != null) && (name != null)) {
			for (Element genre : elements(content.getDocumentElement(), "genre")) {
				if (genre.getAttribute("name").equals(name)) {
					return genre;
				}
			}
		}
		return null;
	}

	private List<String> showTitles() {
		List<String> titles = new ArrayList<String>();
		if (content != null) {
			for (Element show : elements(content.getDocumentElement(), "show")) {
				titles.add(show.getAttribute("title"));
			}
		}
		return titles;
	}

	private static List<Element> elements(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}
}
