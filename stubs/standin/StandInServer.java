/*
 * Stand-in server for the outside servers that the app reads and that can't be had here: one small
 * HTTP server (JDK com.sun.net.httpserver) on localhost:8080, run by the start (StartApp) and by the
 * tests that need it. It serves
 * - the files under stubs/standin/files/ (news, holiday feeds, refill list, template catalogue and
 *   templates, pages), for any host name, so a request sent here through the JVM's HTTP proxy setting
 *   finds its path too;
 * - /fonts/Name.zip: a zip holding Name.ttf (or .otf), made on request from that font of this machine;
 * - the part of Google Drive v2 and Google Tasks v1 that the app calls through the real API clients
 *   (the sign-in stand-in GoogleAccountCredential sends them here). Each account's data is kept in
 *   memory while the server runs; the account is the request's bearer token.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers each request in one synchronized handler, so the Drive and Tasks maps need no other
 * locking; that data lives only in this JVM and is lost when it ends. Unlike the real services, no
 * token is checked: any "Bearer X" header is accepted, and X itself is the account whose data is
 * used.
 */
public class StandInServer {

	public static final int PORT = 8080;
	public static final String BASE_URL = "http://localhost:" + PORT;
	/** Drive's storage per account, in bytes; the run may set it with -Dstandin.driveQuota. */
	private static final long DEFAULT_DRIVE_QUOTA = 15L << 30;
	private static final String FILES = System.getProperty("standin.files", "stubs/standin/files");
	private static final String FONTS = System.getProperty("standin.fonts", "/usr/share/fonts");
	private static final Pattern CLAUSE = Pattern.compile("'([^']*)' in parents|(\\w+) = '?([^']*)'?");

	private static HttpServer sServer;
	private static int sNextId;
	/** Collections by account and path ("drive/v2/files", "tasks/v1/lists/ID/tasks"...), each by id. */
	private static final Map<String, Map<String, JsonObject>> sCollections = new HashMap<String, Map<String, JsonObject>>();
	private static final Map<String, byte[]> sContents = new HashMap<String, byte[]>();
	private static final Map<String, ByteArrayOutputStream> sUploads = new HashMap<String, ByteArrayOutputStream>();

	/**
	 * Starts the server, unless this process runs it already, and returns its address. While another
	 * run holds the port, it waits up to 5 minutes for it. The server stops with the run.
	 */
	public static synchronized String start() {
		long giveUp = System.currentTimeMillis() + 300000;
		while (sServer == null && !isOurs()) {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
				server.createContext("/", StandInServer::handle);
				server.start();
				sServer = server;
			} catch (BindException e) {
				if (System.currentTimeMillis() > giveUp) {
					throw new IllegalStateException("port " + PORT + " stays taken", e);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException stop) {
					throw new IllegalStateException(stop);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return BASE_URL;
	}

	/** True when the server on the port is this process's (started by another Robolectric sandbox). */
	private static boolean isOurs() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + "/standin/pid").openConnection();
			connection.setConnectTimeout(1000);
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), "UTF-8").equals(String.valueOf(ProcessHandle.current().pid()));
			}
		} catch (IOException e) {
			return false;
		}
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String account = exchange.getRequestHeaders().getFirst("Authorization");
			if (path.startsWith("/download/drive/")) {
				path = path.substring(9);
			}
			if (path.startsWith("/drive/") || path.startsWith("/upload/") || path.startsWith("/tasks/")) {
				if (account == null || !account.startsWith("Bearer ")) {
					error(exchange, 401, "no credentials");
				} else if (path.startsWith("/tasks/")) {
					tasks(exchange, account.substring(7), path.substring(1));
				} else {
					drive(exchange, account.substring(7), path.substring(1));
				}
			} else if (path.equals("/standin/pid")) {
				send(exchange, 200, "text/plain", String.valueOf(ProcessHandle.current().pid()).getBytes("UTF-8"));
			} else {
				file(exchange, path);
			}
		} catch (RuntimeException e) {
			error(exchange, 400, String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private static void file(HttpExchange exchange, String path) throws IOException {
		Path file = Paths.get(FILES, path).normalize();
		String name = file.getFileName() == null ? "" : file.getFileName().toString();
		if (!file.startsWith(Paths.get(FILES)) || path.contains("..")) {
			error(exchange, 403, path);
		} else if (Files.isRegularFile(file)) {
			send(exchange, 200, Files.probeContentType(file), Files.readAllBytes(file));
		} else if (path.startsWith("/fonts/") && name.endsWith(".zip") && font(name.replace(".zip", "")) != null) {
			Path font = font(name.replace(".zip", ""));
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				out.putNextEntry(new ZipEntry(font.getFileName().toString()));
				Files.copy(font, out);
			}
			send(exchange, 200, "application/zip", zip.toByteArray());
		} else {
			error(exchange, 404, path);
		}
	}

	/** The font file Name.ttf or Name.otf of this machine, or null. */
	private static Path font(String name) throws IOException {
		if (!new File(FONTS).isDirectory()) {
			return null;
		}
		try (Stream<Path> fonts = Files.walk(Paths.get(FONTS))) {
			return fonts.filter(p -> p.getFileName().toString().matches(Pattern.quote(name) + "\\.(ttf|otf)"))
					.findFirst().orElse(null);
		}
	}

	/** Drive v2: about, files list (q) / insert (with resumable media upload) / get (alt=media). */
	private static void drive(HttpExchange exchange, String account, String path) throws IOException {
		Map<String, String> query = query(exchange);
		Map<String, JsonObject> files = collection(account, "drive/v2/files");
		String method = exchange.getRequestMethod();
		if (path.equals("drive/v2/about")) {
			long used = 0;
			for (byte[] content : contentsOf(files)) {
				used += content.length;
			}
			JsonObject about = new JsonObject();
			about.addProperty("kind", "drive#about");
			// The quota is a fixed figure (15 GiB or the property), not the signed-in user's real
			// quota. Trash use is always reported as 0, since nothing here ever marks a file
			// trashed.
			about.addProperty("quotaBytesTotal", String.valueOf(Long.getLong("standin.driveQuota", DEFAULT_DRIVE_QUOTA)));
			about.addProperty("quotaBytesUsed", String.valueOf(used));
			about.addProperty("quotaBytesUsedAggregate", String.valueOf(used));
			about.addProperty("quotaBytesUsedInTrash", "0");
			json(exchange, 200, about);
		} else if (path.equals("drive/v2/files") && method.equals("GET")) {
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject file : files.values()) {
				if (matches(file, query.get("q"))) {
					found.add(file);
				}
			}
			json(exchange, 200, page("drive#fileList", found, query));
		} else if (path.equals("drive/v2/files") && method.equals("POST")) {
			json(exchange, 200, newFile(files, body(exchange), null));
		} else if (path.equals("upload/drive/v2/files") && method.equals("POST")) {
			// Resumable upload: the metadata now, the content at the returned Location.
			String upload = "u" + (++sNextId);
			sUploads.put(upload, new ByteArrayOutputStream());
			collection(account, "uploads").put(upload, body(exchange));
			exchange.getResponseHeaders().set("Location", BASE_URL + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + upload);
			send(exchange, 200, null, new byte[0]);
		} else if (path.equals("upload/drive/v2/files") && method.equals("PUT")) {
			upload(exchange, files, account, query.get("upload_id"));
		} else if (path.startsWith("drive/v2/files/") && files.containsKey(path.substring(15))) {
			String id = path.substring(15);
			if ("media".equals(query.get("alt"))) {
				send(exchange, 200, files.get(id).get("mimeType").getAsString(), sContents.get(id));
			} else {
				json(exchange, 200, files.get(id));
			}
		} else {
			// Drive's file update, patch, delete, copy and trash calls are not served and fall
			// through to this 404.
			error(exchange, 404, "File not found: " + path);
		}
	}

	/** One chunk (Content-Range bytes a-b/total) of a resumable upload; the last one makes the file. */
	private static void upload(HttpExchange exchange, Map<String, JsonObject> files, String account, String upload)
			throws IOException {
		ByteArrayOutputStream content = sUploads.get(upload);
		if (content == null) {
			error(exchange, 404, "no upload " + upload);
			return;
		}
		content.write(read(exchange));
		String range = exchange.getRequestHeaders().getFirst("Content-Range");
		String total = range == null ? "*" : range.substring(range.indexOf('/') + 1);
		if (!total.equals("*") && content.size() < Long.parseLong(total)) {
			exchange.getResponseHeaders().set("Range", "bytes=0-" + (content.size() - 1));
			send(exchange, 308, null, new byte[0]);
			return;
		}
		sUploads.remove(upload);
		json(exchange, 200, newFile(files, collection(account, "uploads").remove(upload), content.toByteArray()));
	}

	private static JsonObject newFile(Map<String, JsonObject> files, JsonObject file, byte[] content) {
		String id = "f" + (++sNextId);
		String now = now();
		file.addProperty("kind", "drive#file");
		file.addProperty("id", id);
		if (!file.has("parents") || file.getAsJsonArray("parents").size() == 0) {
			JsonObject root = new JsonObject();
			root.addProperty("id", "root");
			root.addProperty("isRoot", true);
			file.add("parents", new JsonArray());
			file.getAsJsonArray("parents").add(root);
		}
		if (!file.has("mimeType")) {
			file.addProperty("mimeType", "application/octet-stream");
		}
		file.addProperty("createdDate", now);
		file.addProperty("modifiedDate", now);
		file.addProperty("lastViewedByMeDate", now);
		JsonObject labels = new JsonObject();
		labels.addProperty("trashed", false);
		file.add("labels", labels);
		if (content != null) {
			file.addProperty("fileSize", String.valueOf(content.length));
			sContents.put(id, content);
		}
		files.put(id, file);
		return file;
	}

	/** The clauses of Drive's q joined by "and": 'ID' in parents, field = 'value', trashed = false. */
	private static boolean matches(JsonObject file, String q) {
		if (q == null) {
			return true;
		}
		// Drive's query language also has or, not, contains and other operators. Here only the
		// forms in CLAUSE joined by " and " are understood, and any other clause ends in a 400
		// from handle.
		for (String clause : q.split(" and ")) {
			Matcher m = CLAUSE.matcher(clause.trim());
			if (!m.matches()) {
				throw new IllegalArgumentException("Invalid query: " + clause);
			}
			boolean match = false;
			if (m.group(1) != null) {
				for (JsonElement parent : file.getAsJsonArray("parents")) {
					match |= m.group(1).equals(parent.getAsJsonObject().get("id").getAsString());
				}
			} else if (m.group(2).equals("trashed")) {
				match = m.group(3).equals(file.getAsJsonObject("labels").get("trashed").getAsString());
			} else {
				match = file.has(m.group(2)) && m.group(3).equals(file.get(m.group(2)).getAsString());
			}
			if (!match) {
				return false;
			}
		}
		return true;
	}

	private static List<byte[]> contentsOf(Map<String, JsonObject> files) {
		List<byte[]> contents = new ArrayList<byte[]>();
		for (String id : files.keySet()) {
			if (sContents.containsKey(id)) {
				contents.add(sContents.get(id));
			}
		}
		return contents;
	}

	/**
	 * Tasks v1: task lists (users/@me/lists) and the tasks of a list (lists/ID/tasks), each listed,
	 * inserted, read, updated and deleted. A new account has one list, as Google gives each user.
	 */
	private static void tasks(HttpExchange exchange, String account, String path) throws IOException {
		Map<String, JsonObject> lists = collection(account, "tasks/v1/users/@me/lists");
		if (lists.isEmpty()) {
			JsonObject list = new JsonObject();
			list.addProperty("title", "My Tasks");
			insert(lists, list, "tasks#taskList", "tasks/v1/users/@me/lists/");
		}
		Matcher m = Pattern.compile("(tasks/v1/(?:users/@me/lists|lists/([^/]+)/tasks))(?:/([^/]+))?").matcher(path);
		if (!m.matches() || (m.group(2) != null && !lists.containsKey(m.group(2)))) {
			error(exchange, 404, "Not Found: " + path);
			return;
		}
		String collectionPath = m.group(1);
		Map<String, JsonObject> items = collection(account, collectionPath);
		String kind = m.group(2) == null ? "tasks#taskList" : "tasks#task";
		String id = m.group(3);
		String method = exchange.getRequestMethod();
		// Listing ignores the filter parameters of the real list calls (showCompleted, showHidden,
		// dueMin and the like) and returns every stored item.
		if (id == null && method.equals("GET")) {
			json(exchange, 200, page(kind.equals("tasks#task") ? "tasks#tasks" : "tasks#taskLists",
					new ArrayList<JsonObject>(items.values()), query(exchange)));
		} else if (id == null && method.equals("POST")) {
			// The parent and previous query parameters that place a task in the real Tasks API are
			// ignored. A new task just gets the next counter value as its position, so it sorts
			// last.
			json(exchange, 200, insert(items, body(exchange), kind, collectionPath + "/"));
		} else if (id == null || !items.containsKey(id)) {
			error(exchange, 404, "Not Found: " + path);
		} else if (method.equals("GET")) {
			json(exchange, 200, items.get(id));
		} else if (method.equals("DELETE")) {
			items.remove(id);
			if (kind.equals("tasks#taskList")) {
				sCollections.remove(account + " tasks/v1/lists/" + id + "/tasks");
			}
			send(exchange, 204, null, null);
		} else {
			JsonObject item = method.equals("PATCH") ? items.get(id) : new JsonObject();
			for (Map.Entry<String, JsonElement> field : body(exchange).entrySet()) {
				item.add(field.getKey(), field.getValue());
			}
			item.addProperty("id", id);
			json(exchange, 200, stamp(items, item, kind, collectionPath + "/"));
		}
	}

	private static JsonObject insert(Map<String, JsonObject> items, JsonObject item, String kind, String selfPath) {
		item.addProperty("id", (kind.equals("tasks#task") ? "t" : "l") + (++sNextId));
		if (kind.equals("tasks#task")) {
			item.addProperty("position", String.format(Locale.US, "%020d", sNextId));
		}
		return stamp(items, item, kind, selfPath);
	}

	private static JsonObject stamp(Map<String, JsonObject> items, JsonObject item, String kind, String selfPath) {
		item.addProperty("kind", kind);
		item.addProperty("updated", now());
		item.addProperty("selfLink", BASE_URL + "/" + selfPath + item.get("id").getAsString());
		if (kind.equals("tasks#task")) {
			if (!item.has("status")) {
				item.addProperty("status", "needsAction");
			}
			if (item.get("status").getAsString().equals("completed") && !item.has("completed")) {
				item.addProperty("completed", now());
			} else if (!item.get("status").getAsString().equals("completed")) {
				item.remove("completed");
			}
		}
		items.put(item.get("id").getAsString(), item);
		return item;
	}

	private static Map<String, JsonObject> collection(String account, String path) {
		String key = account + " " + path;
		if (!sCollections.containsKey(key)) {
			sCollections.put(key, new LinkedHashMap<String, JsonObject>());
		}
		return sCollections.get(key);
	}

	/** One page of items (maxResults, pageToken = index of the first). */
	private static JsonObject page(String kind, List<JsonObject> items, Map<String, String> query) {
		// Page tokens are plain indexes into the current item list, unlike the opaque tokens of
		// the real APIs, so items added or removed between pages shift what the next page holds.
		int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
		int size = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 100;
		int to = Math.min(items.size(), from + size);
		JsonObject page = new JsonObject();
		page.addProperty("kind", kind);
		JsonArray array = new JsonArray();
		for (JsonObject item : items.subList(Math.min(from, to), to)) {
			array.add(item);
		}
		page.add("items", array);
		if (to < items.size()) {
			page.addProperty("nextPageToken", String.valueOf(to));
		}
		return page;
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return query;
	}

	private static JsonObject body(HttpExchange exchange) throws IOException {
		String text = new String(read(exchange), "UTF-8");
		return text.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
	}

	/** The request's body; the API clients gzip theirs. */
	private static byte[] read(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return in.readAllBytes();
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static void error(HttpExchange exchange, int code, String message) throws IOException {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("error", error);
		json(exchange, code, body);
	}

	private static void json(HttpExchange exchange, int code, JsonObject body) throws IOException {
		send(exchange, code, "application/json; charset=UTF-8", body.toString().getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.sendResponseHeaders(code, body == null ? -1 : body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
