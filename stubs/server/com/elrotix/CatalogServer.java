package com.elrotix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

/**
 * Stand-in for the catalog server, which can't be had here. It serves the sample catalog kept as
 * plain files in stubs/catalog over HTTPS on 127.0.0.1:443, for both otr-catalog.example and
 * images.example: /ElroTix/Downloads/XML/XML.zip is zipped on each request from stubs/catalog/XML,
 * every other /ElroTix/Downloads/ path is the file under stubs/catalog. make-cert.sh beside it
 * makes its certificate, and the hosts file and trust store that point the app at it.
 */
public final class CatalogServer {

	private static final File ROOT = new File("stubs/catalog");
	private static final String PREFIX = "/ElroTix/Downloads/";
	private static HttpsServer server;

	private CatalogServer() {
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("target/catalog-keys.p12")) {
			keys.load(in, "catalog".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "catalog".toCharArray());
		// Conscrypt, as the host's client side: the JDK's own TLS fails under Robolectric, whose
		// Conscrypt provider it then meets.
		SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", CatalogServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals(PREFIX + "XML/XML.zip")) {
			body = zip(new File(ROOT, "XML"));
		} else if (path.startsWith(PREFIX)) {
			File file = new File(ROOT, path.substring(PREFIX.length()));
			if (file.isFile() && file.getCanonicalPath().startsWith(ROOT.getCanonicalPath() + File.separator)) {
				body = Files.readAllBytes(file.toPath());
			}
		}
		exchange.sendResponseHeaders((body == null) ? 404 : 200, (body == null) ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}

	/** The folder's files as a flat zip. */
	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File file : folder.listFiles()) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
