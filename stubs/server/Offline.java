/*
 * Part of the server stand-in (see StubServer): tasks that can be done offline, and the two archives
 * the app downloads for one. A task is offline when its data file (data/tasks/<id>.json) has
 * "offline": true.
 *   GET api.taskhub.example/api/task/list/offline?pageNumber=&pageSize=&type=
 *       one page (Home.page) of the offline tasks' taskInfo (of that "type" when type is not 0)
 *   GET upload.example/AudioRecordUpload/home/DownloadMetaData?projectId=&startCodeNo=&endCodeNo=
 *       a zip of G%04d.gcp for each code number from start to end: the task's prompts,
 *       data/corpus/<id>/prompts.txt ("key<TAB>text" lines); 404 when the task is not offline or
 *       has no prompts
 *   GET upload.example/AudioRecordUpload/home/DownloadConfig?projectId=
 *       a zip of task.info (the taskInfo) and stepJson.txt: a byte-order mark, then {Steps,
 *       RecordConfigure, isOnce, taskHandler, templates} from the task's formJson (Steps its "url",
 *       RecordConfigure its "configuration" as text); 404 when the task is not offline
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Offline {

	static void register() {
		StubServer.route("GET", "api.taskhub.example", "/api/task/list/offline", Offline::list);
		StubServer.route("GET", "upload.example", "/AudioRecordUpload/home/DownloadMetaData", Offline::metaData);
		StubServer.route("GET", "upload.example", "/AudioRecordUpload/home/DownloadConfig", Offline::config);
	}

	static boolean isOffline(JsonObject task) {
		return task != null && task.has("offline") && task.get("offline").getAsBoolean();
	}

	static int number(String text, int orElse) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return orElse;
		}
	}

	static StubServer.Response list(StubServer.Request request) {
		int type = number(request.query.get("type"), 0);
		List<JsonObject> tasks = new ArrayList<JsonObject>();
		for (JsonObject task : Tasks.TASKS.values()) {
			JsonObject info = task.getAsJsonObject("taskInfo");
			if (isOffline(task) && (type == 0 || info.get("type").getAsInt() == type)) {
				tasks.add(info);
			}
		}
		return Home.page(request, tasks);
	}

	static JsonObject task(StubServer.Request request) {
		JsonObject task = Tasks.TASKS.get(number(request.query.get("projectId"), -1));
		return isOffline(task) ? task : null;
	}

	static StubServer.Response zip(String[] names, byte[][] contents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < names.length; i++) {
				zip.putNextEntry(new ZipEntry(names[i]));
				zip.write(contents[i]);
				zip.closeEntry();
			}
		}
		return StubServer.Response.bytes("application/zip", bytes.toByteArray());
	}

	static StubServer.Response metaData(StubServer.Request request) throws Exception {
		JsonObject task = task(request);
		File prompts = new File(StubServer.DATA, "corpus/" + request.query.get("projectId") + "/prompts.txt");
		int start = number(request.query.get("startCodeNo"), 0);
		int end = number(request.query.get("endCodeNo"), -1);
		if (task == null || !prompts.isFile() || start < 1 || end < start) {
			return StubServer.fail(404, "没有这些编号的语料");
		}
		byte[] text = Files.readAllBytes(prompts.toPath());
		String[] names = new String[end - start + 1];
		byte[][] contents = new byte[names.length][];
		for (int n = start; n <= end; n++) {
			names[n - start] = String.format("G%04d.gcp", n);
			contents[n - start] = text;
		}
		return zip(names, contents);
	}

	static StubServer.Response config(StubServer.Request request) throws Exception {
		JsonObject task = task(request);
		if (task == null) {
			return StubServer.fail(404, "没有该离线任务");
		}
		JsonObject form = task.getAsJsonObject("formJson");
		JsonObject step = new JsonObject();
		step.addProperty("Steps", form.has("url") ? form.get("url").getAsString() : "");
		JsonElement configuration = form.get("configuration");
		step.addProperty("RecordConfigure", configuration == null ? "" : configuration.isJsonPrimitive()
				? configuration.getAsString() : configuration.toString());
		step.add("isOnce", form.get("isOnce"));
		step.add("taskHandler", form.get("taskHandler"));
		step.add("templates", form.get("templates"));
		return zip(new String[] { "task.info", "stepJson.txt" }, new byte[][] {
				task.get("taskInfo").toString().getBytes(StandardCharsets.UTF_8),
				("\uFEFF" + step).getBytes(StandardCharsets.UTF_8) });
	}
}
