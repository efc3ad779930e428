/*
 * Checks catalog parsing from XML files copied into the app's files directory: the first parse
 * returns five entries, a second parse of the same files returns an empty result, and three genres
 * are held afterwards.
 */
package com.briravik.otr_kotlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	@Test
	public void aCatalogParsedAgainReplacesTheGenresItHeld() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		for (File xml : new File("stubs/catalog/XML").listFiles()) {
			Files.copy(xml.toPath(), new File(context.getFilesDir(), xml.getName()).toPath());
		}
		assertEquals(5, CatalogKt.parseCatalog(context).size());
		// The second parse sees no new entries, yet the genres held from the first parse remain
		// three.
		assertTrue(CatalogKt.parseCatalog(context).isEmpty());
		assertEquals(3, CatalogKt.getGenres().size());
	}
}
