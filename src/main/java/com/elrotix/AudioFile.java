package com.elrotix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Comparator;

/**
 * An episode's mp3 in the media folder, "<show title>-<episode title>.mp3", downloaded on a thread
 * of its own when it is not there yet. The listener is called on the main thread, after the call
 * that started the download has returned.
 */
public class AudioFile {

	public interface AudioPlayerListener {
		void startPlaying();
		void downloadFailed();
		void downloadUpdate(int percentDownloaded);
	}

	/** The media folder, ending in a separator. */
	public static String baseDirectory;

	public String localFilePath;
	public volatile int percentDownloaded = 0;
	private final AudioPlayerListener listener;
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private volatile boolean stopped = false;

	public AudioFile(String showTitle, String episodeTitle, AudioPlayerListener listener) {
		this.listener = listener;
		localFilePath = baseDirectory + showTitle + "-" + episodeTitle + ".mp3";
	}

	public static void createMediaFolder(Context context) {
		File folder = new File(context.getFilesDir(), "media");
		folder.mkdirs();
		baseDirectory = folder.getPath() + File.separator;
	}

	public static String[] getFileList() {
		String[] names = new File(baseDirectory).list();
		return (names == null) ? new String[0] : names;
	}

	/** The files of the media folder, oldest first. */
	public static File[] getFilesSortedByDate() {
		File[] files = new File(baseDirectory).listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files, Comparator.comparingLong(File::lastModified));
		return files;
	}

	public static void removeAllFiles() {
		for (File file : getFilesSortedByDate()) {
			file.delete();
		}
	}

	/** Keeps at most settings.maxEpisodeCount episodes, deleting the oldest. */
	public static void directoryCheck() {
		File[] files = getFilesSortedByDate();
		int episodes = 0;
		for (File file : files) {
			if (file.getName().endsWith(".mp3")) {
				episodes++;
			}
		}
		for (int i = 0; (i < files.length) && (episodes > OtrActivity.settings.maxEpisodeCount); i++) {
			if (files[i].getName().endsWith(".mp3") && files[i].delete()) {
				episodes--;
			}
		}
	}

	/**
	 * Plays the episode when it is in the folder and returns true; else downloads it from url and
	 * returns false, calling startPlaying once the file is whole, or downloadFailed.
	 */
	public boolean tryToPlay(final String url) {
		if (new File(localFilePath).exists()) {
			percentDownloaded = 100;
			listener.startPlaying();
			return true;
		}
		new Thread(() -> download(url)).start();
		return false;
	}

	public void stopDownloading() {
		stopped = true;
	}

	private void download(String url) {
		// Written under another name until whole, so no part of a file is taken for an episode.
		File part = new File(localFilePath.replaceAll("\\.mp3$", ".part"));
		try {
			URLConnection connection = new URL(url).openConnection();
			long length = connection.getContentLength();
			long done = 0;
			InputStream in = connection.getInputStream();
			try (OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[32768];
				int count;
				while (!stopped && (count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					done += count;
					int percent = (length > 0) ? (int) (done * 100 / length) : 0;
					if (percent != percentDownloaded) {
						percentDownloaded = percent;
						mainThread.post(() -> listener.downloadUpdate(percent));
					}
				}
			} finally {
				in.close();
			}
			if (stopped) {
				part.delete();
				return;
			}
			if (((length > 0) && (done < length)) || !part.renameTo(new File(localFilePath))) {
				throw new IOException("incomplete: " + localFilePath);
			}
			percentDownloaded = 100;
			mainThread.post(listener::startPlaying);
		} catch (Exception e) {
			Utilities.log("download failed: " + e);
			part.delete();
			mainThread.post(listener::downloadFailed);
		}
	}
}
