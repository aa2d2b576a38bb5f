/*
 * Part of the server stand-in (see StubServer): the quality checks of call recordings.
 *   POST api.example/microservices/device_adapter.ashx   JSON {personId, taskId, device, status}: records the
 *        result of a check made on the phone (status 3 = passed) for the token's user
 *   GET  api.example/microservices/device_adapter.ashx?taskId=   base + "checks": that user's results for the task
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallRecords {

	static final String PATH = "/microservices/device_adapter.ashx";

	/** "userId/taskId" -> the checks reported, oldest first */
	static final Map<String, List<JsonObject>> CHECKS = new ConcurrentHashMap<String, List<JsonObject>>();

	static void register() {
		StubServer.route("POST", "api.example", PATH, CallRecords::check);
		StubServer.route("GET", "api.example", PATH, CallRecords::checks);
	}

	static StubServer.Response check(StubServer.Request request) {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		JsonObject body = request.json();
		if (!body.has("taskId") || !body.has("status") || !body.has("personId")) {
			return StubServer.fail(400, "缺少参数 taskId、personId 或 status");
		}
		if (!userId.equals(body.get("personId").getAsString())) {
			return StubServer.fail(403, "personId 与登录用户不符");
		}
		String key = userId + "/" + body.get("taskId").getAsInt();
		CHECKS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<JsonObject>()).add(body);
		boolean passed = body.get("status").getAsInt() == 3;
		JsonObject reply = StubServer.result(true, passed ? "recording passed" : "recording failed");
		reply.addProperty("checks", CHECKS.get(key).size());
		return StubServer.ok(reply);
	}

	static StubServer.Response checks(StubServer.Request request) {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		JsonArray list = new JsonArray();
		for (JsonObject check : CHECKS.getOrDefault(userId + "/" + request.query.get("taskId"), List.of())) {
			list.add(check);
		}
		JsonObject reply = StubServer.result(true, "");
		reply.add("checks", list);
		return StubServer.ok(reply);
	}
}
