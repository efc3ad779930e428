/*
 * Fetches XML and zip data from the network or the app's private file storage, unzips archives
 * into that storage, parses XML strings into DOM documents, and offers small UI and display
 * helpers. GetRemoteFile stores a download under a private file name. UnZip then writes each entry
 * of that file back as its own private file through SaveXmlFile, and LoadXmlFile reads one back as
 * a UTF-8 string that ParseXml turns into a Document. The file helpers catch their errors and pass
 * them to log, so callers get null, false or nothing instead of an exception.
 */
package com.elrotix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * WHAT:   Random useful functions.
 * WHERE: Old Time Radio.
 * FILES: none.
 * 
 */
class Utilities {

	/**
	 * Created when the class is first initialized, so it binds to the Looper of that thread, and
	 * showAlert's dialog code runs there.
	 */
	private final static Handler handler = new Handler();
	public static String baseDirectory;


	/**
	 * Reads the whole private file in one read sized by available(). It returns null if the read
	 * comes up short or anything throws, and try-with-resources closes the file either way.
	 */
	public static String LoadXmlFile(Context pContext, String fileName) {

	    String fileContents = null;

		try (FileInputStream fis =  pContext.openFileInput(fileName)) {

		    int length = fis.available();
		    byte[] bytes = new byte[length];

		    if (fis.read(bytes, 0, length) == length) {

		        // The files are UTF-8, as ParseXml encodes them again.
		        fileContents = new String(bytes, "UTF-8");
		    }
		} catch (Exception ex) {
		    log(ex.toString());
		}

		return fileContents;
	}

    /**
     * Copies the response body of xmlUrl into a private file, replacing any earlier one, and
     * returns the bytes written. For example, a 70000-byte body needs at least three reads of up
     * to 32768 bytes and returns 70000. Failures propagate to the caller.
     */
    public static int GetRemoteFile(Context pContext, String xmlUrl, String filename) throws Exception {

        int length = 0;
        URL url = new URL(xmlUrl);

        URLConnection ucon = url.openConnection();
        ucon.connect();
        InputStream inputStream = ucon.getInputStream();
        if (inputStream == null) {
            throw new RuntimeException("stream is null");
        }
        // Both streams close when the copy ends or throws.
        try (inputStream; FileOutputStream fos = pContext.openFileOutput(filename, Context.MODE_PRIVATE)) {
            byte data[] = new byte[32768];
            int current;
            // The loop stops when read returns -1 at end of stream.
            while ((current = inputStream.read(data)) > 0) {
                fos.write(data, 0, current);
                length+=current;
            }
        }

        return length;
    }

	/**
	 * Uses the same download loop as GetRemoteFile, but buffers the body in memory and returns it
	 * instead of storing it.
	 */
	public static String GetRemoteXmlFile(String xmlUrl) throws Exception {

		URL url = new URL(xmlUrl);
		URLConnection ucon = url.openConnection();
		ucon.connect();
		InputStream inputStream = ucon.getInputStream();
		if (inputStream == null) {
			throw new RuntimeException("stream is null");
		}

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte data[] = new byte[32768];
		int current;
		try (inputStream) {
			while ((current = inputStream.read(data)) > 0) {
				content.write(data, 0, current);
			}
		}

		// decoded as UTF-8, like LoadXmlFile
		return content.toString("UTF-8");
	}

	/**
	 * Writes the bytes to a private file, replacing any existing one. Any exception goes to log
	 * and becomes false.
	 */
	private static boolean SaveXmlFile(Context pContext, String fileName, byte [] fileContents) {

		try {
			FileOutputStream fos = pContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(fileContents, 0, fileContents.length);
			fos.close();
		} catch (Exception ex) {
		    log(ex.toString());
		    return false;
		}

		return true;
	}

	private static void DeleteFile (Context pContext, String fileName) {
		pContext.deleteFile(fileName);
	}

	/**
	 * Deletes each private file whose name contains ".xml" after its first character, such as
	 * "show.xml" or "a.xml.bak". A file named ".xml" itself is kept, because indexOf returns 0 for
	 * it.
	 */
	public static void RemoveAllXmlFiles (Context pContext) {

		String files[] = pContext.fileList();

		for (int i=0; i<files.length; i++) {
			if (files[i].indexOf(".xml") > 0) {
				DeleteFile(pContext, files[i]);
			}
		}
	}

	/**
	 * Writes each entry of the stored zip to a separate private file named after the entry. An
	 * exception skips the remaining entries and is only logged.
	 */
	public static void UnZip(Context pContext, String unzipFileName) {

		String fileName;

		try {
			// open the zip file stream
			InputStream theFile = pContext.openFileInput(unzipFileName);
			ZipInputStream stream = new ZipInputStream(new BufferedInputStream(theFile));
			try {
				ZipEntry entry;
				// now iterate through each item in the stream. The
				// get next
				// entry call will return a ZipEntry for each item in
				// the
				// stream
				while ((entry = stream.getNextEntry()) != null) {
					fileName = entry.getName();
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();

					int count;
					byte data[] = new byte[1024];
					// read returns -1 at the end of the current entry, so each buffer holds
					// exactly one entry.
					while ((count = stream.read(data)) != -1) {
						buffer.write(data, 0, count);
					}

					// The result is ignored, so a failed write does not stop later entries.
					SaveXmlFile(pContext, fileName, buffer.toByteArray());
				}
			} finally {
				theFile.close();
				stream.close();
			}
		} catch (Exception ex) {
			log("unzip failed: " + ex.toString());
		}
	}

	/**
	 * Safe to call from any thread, because the dialog is built later on the handler's thread. The
	 * OK listener is empty, so the button only dismisses the dialog.
	 */
	public static void showAlert(final Context pContext, final String caption, final String message) {

		handler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
				builder.setTitle(caption);
				builder.setMessage(message);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
			}
		});
	}

	public static void showToast (Context pContext, String message, boolean longSize) {
		if (longSize) {
			Toast.makeText(pContext, message, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(pContext, message, Toast.LENGTH_SHORT).show();
		}
	}

	public static void showToast (Context pContext, int msgid, boolean longSize) {
		showToast (pContext, pContext.getString(msgid), longSize);
	}

	/**
	 * Encodes the string as UTF-8 bytes before parsing. Returns null if the parser cannot be
	 * created or the text is not well-formed.
	 */
	public static Document ParseXml(String xml) {
			Document doc = null;
			try { 
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// keep external entities from being resolved
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// parser does not support these features
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
				doc = builder.parse(is);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		return doc;
	}


	/**
	 * Truncates to whole seconds and never wraps into hours. For example, 125400 gives "2:05", and
	 * 3723000 gives 3723 seconds, shown as "62:03".
	 */
	public static String minSec(int milliseconds) {

		String s;
		int seconds = milliseconds/1000;
		int minutes = seconds/60;

		if ((seconds % 60) < 10) {
			s	= minutes + ":0" + (seconds % 60);
		} else {
			s = minutes + ":" + (seconds % 60);
		}
		return s;
	}



	/**
	 * Lock the display orientation to portrait or landscape.
	 *
	 * @param isPortrait true to lock in portrait, false for landscape
	 * @return true if the display was at rotation 0 or 180 before the lock
	 */
	public static boolean lockOrientation (Activity act, boolean isPortrait) {

		boolean	rc = false;

		Display display = ((WindowManager)act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Rotation 0 or 180 means the display is in its natural orientation or upside down.
		if((display.getRotation() == Surface.ROTATION_0
				|| display.getRotation() == Surface.ROTATION_180)) {
			rc = true;
		} else {
			rc = false;
		}

		if (! isPortrait) {
			// orient in landscape mode (either direction, by sensor)
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else {
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		return rc;
	}


	/**
	 * Returns true for a diagonal above 6 inches. If measuring fails, the size is 0 and the device
	 * does not count as a tablet.
	 */
	public static boolean isTablet (Context pContext) {

		return tabletSize(pContext) > 6;
	}


	private static double tabletSize (Context pContext) {
		double size = 0;
		try {
			// Compute screen size (diagonal, in inches)
			DisplayMetrics dm = pContext.getResources().getDisplayMetrics();
			// Pixels divided by dots per inch gives inches. For example, 1080 by 1920 px at 400
			// dpi is 2.7 by 4.8 in, a diagonal of about 5.51.
			float screenWidth  = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			size = Math.sqrt( Math.pow( screenWidth, 2) + Math.pow( screenHeight, 2));
		} catch(Throwable t) {
		}
		return size;
	}




	/**
	 * Reads the current configuration, so the answer reflects how the device is held now.
	 */
	public static boolean isDefaultOrientationPortrait (Context pContext) {
		return pContext.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_PORTRAIT;
	}


	/**
	 * An interrupt ends the sleep early, and the caller is not told.
	 */
	public static void sleep(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false without using the message, so log calls produce no output.
	 */
	public static boolean log(String message) {
        return false;
	}
}
