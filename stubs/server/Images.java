/*
 * Part of the server stand-in (see StubServer): what the server knows of a user's pictures for a
 * sample-image task (template 7), for the app's redo screen.
 *   GET api.taskhub.example/api/metadata/getgather?taskId=&personID=        (token)
 *       base + List: [{Title}], the titles of the files the person registered for the task
 *       (Uploads), each once
 *   GET api.taskhub.example/api/task/unqualifiedData?projectId=&personID=   (token)
 *       base + List: [{DataTitle, CheckResult}], those of the person's registered titles that the
 *       task's data file marks as failing the check: "unqualified": {title: check result} in
 *       data/tasks/<id>.json
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class Images {

	static void register() {
		StubServer.route("GET", "api.taskhub.example", "/api/metadata/getgather", Images::gather);
		StubServer.route("GET", "api.taskhub.example", "/api/task/unqualifiedData", Images::unqualified);
	}

	/** The titles the person registered for the task, or null when the ids are not numbers. */
	static Set<String> titles(String taskId, String personId) {
		Set<String> titles = new LinkedHashSet<String>();
		try {
			for (JsonObject f : Uploads.files(Integer.parseInt(taskId), String.valueOf(Long.parseLong(personId)))) {
				if (f.has("title")) {
					titles.add(f.get("title").getAsString());
				}
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return titles;
	}

	static StubServer.Response gather(StubServer.Request request) {
		if (request.user() == null) {
			return StubServer.unauthorized();
		}
		Set<String> titles = titles(request.query.get("taskId"), request.query.get("personID"));
		if (titles == null) {
			return StubServer.fail(400, "缺少参数 taskId 或 personID");
		}
		JsonArray list = new JsonArray();
		for (String title : titles) {
			JsonObject o = new JsonObject();
			o.addProperty("Title", title);
			list.add(o);
		}
		JsonObject reply = StubServer.result(true, "");
		reply.add("List", list);
		return StubServer.ok(reply);
	}

	static StubServer.Response unqualified(StubServer.Request request) {
		if (request.user() == null) {
			return StubServer.unauthorized();
		}
		String taskId = request.query.get("projectId");
		Set<String> titles = titles(taskId, request.query.get("personID"));
		if (titles == null) {
			return StubServer.fail(400, "缺少参数 projectId 或 personID");
		}
		JsonObject task = Tasks.TASKS.get(Integer.parseInt(taskId));
		JsonObject checks = task != null && task.has("unqualified") ? task.getAsJsonObject("unqualified") : new JsonObject();
		JsonArray list = new JsonArray();
		for (String title : titles) {
			if (checks.has(title)) {
				JsonObject o = new JsonObject();
				o.addProperty("DataTitle", title);
				o.addProperty("CheckResult", checks.get(title).getAsString());
				list.add(o);
			}
		}
		JsonObject reply = StubServer.result(true, "");
		reply.add("List", list);
		return StubServer.ok(reply);
	}
}
