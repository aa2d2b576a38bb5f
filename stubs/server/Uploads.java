/*
 * Part of the server stand-in (see StubServer): blob storage and the registration of uploaded files.
 *
 * Blob storage, on each host of BLOB_HOSTS (the app's storage account, see stubs/hosts); no storage
 * credentials are in the app, so the blob hosts take every request:
 *   PUT  /<container>/<blob>?comp=block&blockid=<id>   keeps the body as an uncommitted block -> 201
 *   PUT  /<container>/<blob>?comp=blocklist            body <BlockList><Latest>id</Latest>...</BlockList>:
 *        the blob becomes those blocks in that order (each one uncommitted, else of the blob as it
 *        was); x-ms-meta-<name> headers (name and value url-encoded) become its metadata, names in
 *        lower case -> 201; an unknown block id -> 400 InvalidBlockList
 *   GET  /<container>/<blob>                           the bytes, with the metadata as x-ms-meta-*
 * Registration:
 *   POST api.taskhub.example/api/file/upload (token) multipart/form-data, part "json":
 *        {taskId, type, title, md5, dataJson, file_name: the blob's https URL}. The blob must be
 *        stored and its MD5 match; the file is then recorded for the task and the user (a file
 *        registered again replaces its record) -> base fields.
 * Other modules read the records through files(taskId) / files(taskId, userId): each record is the
 * "json" object plus "userId", "size" (bytes) and "time" (ms).
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Uploads {

	/** The storage account's hosts (China cloud, global cloud). */
	static final String[] BLOB_HOSTS = { "calvavikdata.blob.core.chinacloudapi.cn",
			"calvavikdata.blob.core.windows.net" };

	static class Blob {
		byte[] data = new byte[0];
		Map<String, String> metadata = new LinkedHashMap<String, String>();
		/** committed block id -> bytes */
		Map<String, byte[]> blocks = new LinkedHashMap<String, byte[]>();
	}

	/** "host/container/blob" -> committed blob */
	static final Map<String, Blob> BLOBS = new ConcurrentHashMap<String, Blob>();

	/** "host/container/blob" -> uncommitted block id -> bytes */
	static final Map<String, Map<String, byte[]>> UNCOMMITTED = new ConcurrentHashMap<String, Map<String, byte[]>>();

	/** task id -> registered files */
	static final Map<Integer, List<JsonObject>> FILES = new ConcurrentHashMap<Integer, List<JsonObject>>();

	static void register() {
		for (String host : BLOB_HOSTS) {
			StubServer.route("PUT", host, "/*", Uploads::put);
			StubServer.route("GET", host, "/*", Uploads::get);
		}
		StubServer.route("POST", "api.taskhub.example", "/api/file/upload", Uploads::registerFile);
	}

	/** The files registered for the task, oldest first. */
	static List<JsonObject> files(int taskId) {
		List<JsonObject> list = FILES.get(taskId);
		if (list == null) {
			return new ArrayList<JsonObject>();
		}
		synchronized (list) {
			return new ArrayList<JsonObject>(list);
		}
	}

	/** The files the user registered for the task. */
	static List<JsonObject> files(int taskId, String userId) {
		List<JsonObject> mine = new ArrayList<JsonObject>();
		for (JsonObject f : files(taskId)) {
			if (userId.equals(f.get("userId").getAsString())) {
				mine.add(f);
			}
		}
		return mine;
	}

	static String key(StubServer.Request request) {
		return request.host.toLowerCase() + request.path;
	}

	static StubServer.Response created() {
		StubServer.Response r = new StubServer.Response();
		r.status = 201;
		return r;
	}

	static StubServer.Response put(StubServer.Request request) throws Exception {
		String key = key(request);
		String comp = request.query.get("comp");
		if ("block".equals(comp)) {
			String id = request.query.get("blockid");
			if (id == null || id.isEmpty()) {
				return StubServer.fail(400, "InvalidQueryParameterValue");
			}
			UNCOMMITTED.computeIfAbsent(key, k -> new ConcurrentHashMap<String, byte[]>()).put(id, request.body);
			return created();
		}
		if (!"blocklist".equals(comp)) {
			return StubServer.fail(400, "UnsupportedQueryParameter");
		}
		synchronized (Uploads.class) {
			Map<String, byte[]> uncommitted = UNCOMMITTED.getOrDefault(key, new ConcurrentHashMap<String, byte[]>());
			Blob old = BLOBS.get(key);
			Blob blob = new Blob();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			Matcher m = Pattern.compile("<(Latest|Uncommitted|Committed)>([^<]*)</").matcher(request.text());
			while (m.find()) {
				String id = m.group(2).trim();
				byte[] bytes = uncommitted.get(id);
				if (bytes == null && old != null) {
					bytes = old.blocks.get(id);
				}
				if (bytes == null) {
					return StubServer.fail(400, "InvalidBlockList");
				}
				blob.blocks.put(id, bytes);
				data.write(bytes);
			}
			blob.data = data.toByteArray();
			for (Map.Entry<String, List<String>> h : request.headers.entrySet()) {
				String name = h.getKey() == null ? "" : h.getKey().toLowerCase();
				if (name.startsWith("x-ms-meta-") && !h.getValue().isEmpty()) {
					blob.metadata.put(URLDecoder.decode(name.substring(10), StandardCharsets.UTF_8),
							URLDecoder.decode(h.getValue().get(0), StandardCharsets.UTF_8));
				}
			}
			BLOBS.put(key, blob);
			UNCOMMITTED.remove(key);
		}
		return created();
	}

	static StubServer.Response get(StubServer.Request request) {
		Blob blob = BLOBS.get(key(request));
		if (blob == null) {
			return StubServer.fail(404, "BlobNotFound");
		}
		StubServer.Response r = StubServer.Response.bytes("application/octet-stream", blob.data);
		for (Map.Entry<String, String> e : blob.metadata.entrySet()) {
			r.headers.put("x-ms-meta-" + URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8),
					URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		return r;
	}

	static StubServer.Response registerFile(StubServer.Request request) throws Exception {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		String text = part(request, "json");
		if (text == null) {
			return StubServer.fail(400, "缺少 json 部分");
		}
		JsonObject json = JsonParser.parseString(text).getAsJsonObject();
		if (!json.has("taskId") || !json.has("file_name") || !json.has("md5")) {
			return StubServer.fail(400, "缺少参数 taskId、md5 或 file_name");
		}
		String url = json.get("file_name").getAsString();
		String address = url.replaceFirst("^https?://", "");
		int slash = address.indexOf('/');
		Blob blob = slash < 0 ? null : BLOBS.get(address.substring(0, slash).toLowerCase() + address.substring(slash));
		if (blob == null) {
			return StubServer.fail(404, "存储中没有该文件");
		}
		if (!md5(blob.data).equalsIgnoreCase(json.get("md5").getAsString())) {
			return StubServer.fail(400, "md5 与存储的文件不符");
		}
		int taskId = json.get("taskId").getAsInt();
		json.addProperty("userId", userId);
		json.addProperty("size", blob.data.length);
		json.addProperty("time", System.currentTimeMillis());
		List<JsonObject> list = FILES.computeIfAbsent(taskId, k -> new ArrayList<JsonObject>());
		synchronized (list) {
			list.removeIf(f -> userId.equals(f.get("userId").getAsString()) && url.equals(f.get("file_name").getAsString()));
			list.add(json);
		}
		return StubServer.ok(StubServer.result(true, "file registered"));
	}

	/** The text of a part of a multipart/form-data body, or null. */
	static String part(StubServer.Request request, String name) {
		String type = request.header("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		String boundary = "--" + type.substring(b + 9).replaceFirst(";.*", "").replace("\"", "").trim();
		// ISO-8859-1 keeps one char per byte, so the parts can be cut and turned back into bytes
		String body = new String(request.body, StandardCharsets.ISO_8859_1);
		for (String p : body.split(Pattern.quote(boundary))) {
			int end = p.indexOf("\r\n\r\n");
			if (end < 0) {
				continue;
			}
			String headers = p.substring(0, end);
			if (headers.matches("(?is).*content-disposition:[^\r\n]*[; ]name=\"" + Pattern.quote(name) + "\".*")) {
				String content = p.substring(end + 4).replaceFirst("\r\n$", "");
				return new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", x));
		}
		return hex.toString();
	}
}
