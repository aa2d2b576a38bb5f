/*
 * Part of the server stand-in (see StubServer): tasks and each user's part in them.
 *
 * Tasks are seeded from data/tasks/<id>.json, one file a task:
 *   {"taskInfo": {...the fields TaskInfo.parse reads: id, title, image, type, templateType, templateId,
 *                 price, participants, intro, cycleType, singleCount; and for the lists: integral,
 *                 money, memberCount, status...},
 *    "formJson": {...url, configuration, isOnce, taskHandler, templates...},
 *    "seriesNumbers": how many series numbers the task hands out (default 100)}
 * A user's part (claim, series number, state) is kept per user and task:
 *   GET  api.taskhub.example/api/task/get?id=           base + taskInfo + formJson (as text) + implementation
 *   GET  api.taskhub.example/api/task/claim?id=&inviteCode=   claims the task, gives the next series number
 *   GET  api.taskhub.example/api/task/seriesNumber?id=  base + userSeriesNumber (0 when not claimed)
 *   GET  api.taskhub.example/api/task/finish?id=        marks the user's part finished (status 3)
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class Tasks {

	/** task id -> task */
	static final Map<Integer, JsonObject> TASKS = new TreeMap<Integer, JsonObject>();

	/** "userId/taskId" -> {personInProjectId, seriesNumber, status, myInviteCode, participationTime} */
	static final Map<String, JsonObject> PARTS = new ConcurrentHashMap<String, JsonObject>();

	/** task id -> series numbers handed out */
	static final Map<Integer, Integer> SERIES = new ConcurrentHashMap<Integer, Integer>();

	static int nextPersonInProjectId = 5000;

	static void register() throws Exception {
		File[] files = new File(StubServer.DATA, "tasks").listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(".json")) {
					JsonObject task = JsonParser.parseString(StubServer.readData("tasks/" + f.getName())).getAsJsonObject();
					TASKS.put(task.getAsJsonObject("taskInfo").get("id").getAsInt(), task);
				}
			}
		}
		StubServer.route("GET", "api.taskhub.example", "/api/task/get", Tasks::get);
		StubServer.route("GET", "api.taskhub.example", "/api/task/claim", Tasks::claim);
		StubServer.route("GET", "api.taskhub.example", "/api/task/seriesNumber", Tasks::seriesNumber);
		StubServer.route("GET", "api.taskhub.example", "/api/task/finish", Tasks::finish);
	}

	static JsonObject task(StubServer.Request request) {
		try {
			return TASKS.get(Integer.parseInt(request.query.get("id")));
		} catch (Exception e) {
			return null;
		}
	}

	/** The user's part in the task, or null when the user hasn't claimed it. */
	static JsonObject part(String userId, int taskId) {
		return userId == null ? null : PARTS.get(userId + "/" + taskId);
	}

	static int id(JsonObject task) {
		return task.getAsJsonObject("taskInfo").get("id").getAsInt();
	}

	static StubServer.Response get(StubServer.Request request) {
		JsonObject task = task(request);
		if (task == null) {
			return StubServer.fail(404, "没有该任务");
		}
		JsonObject reply = StubServer.result(true, "");
		reply.add("taskInfo", task.get("taskInfo"));
		reply.addProperty("formJson", task.has("formJson") ? task.get("formJson").toString() : "");
		JsonObject part = part(request.user(), id(task));
		JsonObject implementation = new JsonObject();
		implementation.addProperty("myInviteCode", part == null ? "" : part.get("myInviteCode").getAsString());
		implementation.addProperty("personInProjectId", part == null ? 0 : part.get("personInProjectId").getAsInt());
		implementation.addProperty("status", part == null ? 0 : part.get("status").getAsInt());
		reply.add("implementation", implementation);
		return StubServer.ok(reply);
	}

	static synchronized StubServer.Response claim(StubServer.Request request) {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		JsonObject task = task(request);
		if (task == null) {
			return StubServer.fail(404, "没有该任务");
		}
		int taskId = id(task);
		if (part(userId, taskId) != null) {
			return StubServer.ok(StubServer.result(true, "already claimed"));
		}
		int handedOut = SERIES.getOrDefault(taskId, 0);
		int limit = task.has("seriesNumbers") ? task.get("seriesNumbers").getAsInt() : 100;
		if (handedOut >= limit) {
			return StubServer.ok(StubServer.result(false, "该任务已没有名额"));
		}
		SERIES.put(taskId, handedOut + 1);
		JsonObject part = new JsonObject();
		part.addProperty("personInProjectId", nextPersonInProjectId++);
		part.addProperty("seriesNumber", handedOut + 1);
		part.addProperty("status", 1);
		part.addProperty("myInviteCode", "I" + userId + taskId);
		part.addProperty("participationTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
		PARTS.put(userId + "/" + taskId, part);
		return StubServer.ok(StubServer.result(true, "claimed"));
	}

	static StubServer.Response seriesNumber(StubServer.Request request) {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		JsonObject task = task(request);
		if (task == null) {
			return StubServer.fail(404, "没有该任务");
		}
		JsonObject part = part(userId, id(task));
		JsonObject reply = StubServer.result(part != null, part == null ? "尚未领取该任务" : "");
		reply.addProperty("userSeriesNumber", part == null ? 0 : part.get("seriesNumber").getAsInt());
		return StubServer.ok(reply);
	}

	static StubServer.Response finish(StubServer.Request request) {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		JsonObject task = task(request);
		if (task == null) {
			return StubServer.fail(404, "没有该任务");
		}
		JsonObject part = part(userId, id(task));
		if (part == null) {
			return StubServer.ok(StubServer.result(false, "尚未领取该任务"));
		}
		part.addProperty("status", 3);
		return StubServer.ok(StubServer.result(true, "task finished"));
	}
}
