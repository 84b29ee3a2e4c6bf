/*
 * Stand-in for the servers the code names (downloads.example, adhost.example, icons.example and
 * a download's own site): serves the files under stubs/server/files/<host>/ over HTTP on port 80
 * and HTTPS on port 443 of this machine. The JVM's jdk.net.hosts.file (stubs/server/hosts, with
 * this machine's own name added by the build) points those names here, and its trust store holds the certificate the build makes.
 * Answers carry Content-Length and honour "Range: bytes=N-", as a download resume asks; a
 * request with the query "stream" is answered without a length, one with "slow" comes in small
 * pieces a little apart, as over a slow line, and one with "hold" sends its first piece and then
 * a byte at a time, so that it can't finish before a test cancels it. Each request has a thread
 * of its own, so a slow or held one keeps no other waiting.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FileServer implements HttpHandler {

	public static final File ROOT = new File("stubs/server/files");

	private static boolean sStarted;

	/** Starts both servers once for this JVM. */
	public static synchronized void start() throws Exception {
		if (sStarted) {
			return;
		}
		FileServer handler = new FileServer();
		ExecutorService threads = Executors.newCachedThreadPool();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
		http.createContext("/", handler);
		http.setExecutor(threads);
		http.start();

		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
		keyStore.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", handler);
		https.setExecutor(threads);
		https.start();
		sStarted = true;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		File file = new File(new File(ROOT, host), exchange.getRequestURI().getPath());
		boolean head = exchange.getRequestMethod().equals("HEAD");
		if (!file.isFile() || !file.getCanonicalPath().startsWith(ROOT.getCanonicalPath())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long length = file.length();
		long start = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		// Only the open-ended form "bytes=N-" is read here. Any other Range, such as "bytes=0-99"
		// or several ranges, is ignored and the whole file comes back with 200. HTTP lets a server
		// do this, but a real host may answer 206.
		if (range != null && range.matches("bytes=\\d+-")) {
			start = Long.parseLong(range.substring(6, range.length() - 1));
			if (start >= length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + start + "-" + (length - 1) + "/" + length);
		}
		int status = start > 0 ? 206 : 200;
		String query = exchange.getRequestURI().getQuery();
		boolean stream = "stream".equals(query);
		boolean slow = "slow".equals(query);
		boolean hold = "hold".equals(query);
		if (head) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(length - start));
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(status, stream ? 0 : length - start);
		RandomAccessFile in = new RandomAccessFile(file, "r");
		OutputStream out = exchange.getResponseBody();
		try {
			in.seek(start);
			byte[] buffer = new byte[slow || hold ? 1024 : 8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				if (slow || hold) {
					out.flush();
					Thread.sleep(100);
				}
				if (hold) {
					buffer = new byte[1];
				}
			}
		} catch (InterruptedException e) {
		} catch (IOException e) {
			// the client stopped reading, as a cancelled download does
		} finally {
			in.close();
			exchange.close();
		}
	}
}
