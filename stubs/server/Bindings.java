/*
 * Part of the server stand-in (see StubServer): the binding step of tasks of type 4.
 *
 *   GET api.taskhub.example/api/binding/get?id=   (token) binds the user to a task of type 4 and
 *       answers the base fields, the description telling the binding; another type is refused.
 * Bindings live until the server stops.
 */
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Bindings {

	/** "userId/taskId" -> the time of the binding (ms) */
	static final Map<String, Long> BINDINGS = new ConcurrentHashMap<String, Long>();

	static void register() {
		StubServer.route("GET", "api.taskhub.example", "/api/binding/get", Bindings::get);
	}

	static StubServer.Response get(StubServer.Request request) {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		JsonObject task = Tasks.task(request);
		if (task == null) {
			return StubServer.fail(404, "没有该任务");
		}
		int taskId = Tasks.id(task);
		if (task.getAsJsonObject("taskInfo").get("type").getAsInt() != 4) {
			return StubServer.ok(StubServer.result(false, "task " + taskId + " needs no binding"));
		}
		Long since = BINDINGS.putIfAbsent(userId + "/" + taskId, System.currentTimeMillis());
		return StubServer.ok(StubServer.result(true, (since == null ? "bound" : "already bound")
				+ ": user " + userId + ", task " + taskId));
	}
}
