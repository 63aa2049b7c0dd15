// Replacement for the custom maps server, which can't be had here: a small HTTP server on
// 127.0.0.1 serving <base>/index.json, built on each request from the map zips in a folder
// (each zip's map.json gives name, title and bounds; the zip's file name is the zipfile),
// and <base>/<zipfile>, the zip's bytes; anything else, or index.json of a missing folder, is a
// 404 with a short text. Sets "buddyfinder.custommaps.url" to its base.
package stubserver.custommaps;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CustomMapsServer {
	private static final String URL_PROPERTY = "buddyfinder.custommaps.url";
	private static final String PATH = "/custom-maps/";
	private static final String MAP_JSON_FILE = "map.json";
	private static CustomMapsServer sInstance;

	private final HttpServer mServer;
	private volatile File mFolder;

	private CustomMapsServer(File folder) throws IOException {
		mFolder = folder;
		// The port of the URL that the run's settings give (pom.xml), else any free one.
		String url = System.getProperty(URL_PROPERTY);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", url == null ? 0 : URI.create(url).getPort()), 0);
		mServer.createContext(PATH, this::handle);
		mServer.start();
	}

	/** Starts the server once per JVM; later calls serve from the given folder instead. */
	public static synchronized CustomMapsServer start(File folder) {
		if (sInstance == null) {
			try {
				sInstance = new CustomMapsServer(folder);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		sInstance.mFolder = folder;
		System.setProperty(URL_PROPERTY, sInstance.baseUrl());
		return sInstance;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
	}

	public void stop() {
		synchronized (CustomMapsServer.class) {
			mServer.stop(0);
			if (sInstance == this)
				sInstance = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(PATH.length());
		File folder = mFolder;
		byte[] body = null;
		String type = null;
		boolean get = "GET".equals(exchange.getRequestMethod());
		if (get && name.equals("index.json") && folder.isDirectory()) {
			body = buildIndex(folder).getBytes(StandardCharsets.UTF_8);
			type = "application/json; charset=utf-8";
		} else if (get && name.endsWith(".zip") && name.indexOf('/') < 0 && new File(folder, name).isFile()) {
			body = Files.readAllBytes(new File(folder, name).toPath());
			type = "application/zip";
		}
		int status = 200;
		if (body == null) {
			status = 404;
			body = ("Not found: " + name).getBytes(StandardCharsets.UTF_8);
			type = "text/plain; charset=utf-8";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String buildIndex(File folder) {
		JsonArray maps = new JsonArray();
		File[] zips = folder.listFiles((dir, n) -> n.endsWith(".zip"));
		if (zips != null) {
			Arrays.sort(zips);
			for (File zip : zips) {
				JsonObject map = readMapJson(zip);
				if (map == null)
					continue;
				JsonObject entry = new JsonObject();
				entry.add("name", map.get("name"));
				entry.add("title", map.get("title"));
				entry.addProperty("zipfile", zip.getName());
				entry.add("bounds", map.get("bounds"));
				maps.add(entry);
			}
		}
		JsonObject index = new JsonObject();
		index.addProperty("success", true);
		index.add("maps", maps);
		return new Gson().toJson(index);
	}

	/** The zip's map.json, or null when the zip has none or can't be read. */
	private static JsonObject readMapJson(File zip) {
		try (ZipFile zf = new ZipFile(zip)) {
			ZipEntry entry = zf.getEntry(MAP_JSON_FILE);
			if (entry == null)
				return null;
			return JsonParser.parseReader(new InputStreamReader(zf.getInputStream(entry), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception e) {
			return null;
		}
	}
}
