/*
 * Part of the server stand-in (see StubServer): the corpus (the prompts) of a task.
 *   GET api.crowd.example/api/metadata/get?id=<taskId>   base + fileName + bytes
 * The prompts of task <id> are data/corpus/<id>/prompts.txt, one "key<TAB>text" line each. The reply
 * names them for the caller's series number in the task (the one Tasks handed out at the claim):
 * fileName "G%04d.gcp", bytes the text in base64. A caller who hasn't claimed the task gets
 * success false.
 */
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

public class Corpus {

	static void register() {
		StubServer.route("GET", "api.crowd.example", "/api/metadata/get", Corpus::get);
	}

	static StubServer.Response get(StubServer.Request request) throws Exception {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		JsonObject task = Tasks.task(request);
		File prompts = new File(StubServer.DATA, "corpus/" + request.query.get("id") + "/prompts.txt");
		if (task == null || !prompts.isFile()) {
			return StubServer.fail(404, "该任务没有语料");
		}
		JsonObject part = Tasks.part(userId, Tasks.id(task));
		if (part == null) {
			return StubServer.ok(StubServer.result(false, "尚未领取该任务"));
		}
		JsonObject reply = StubServer.result(true, "");
		reply.addProperty("fileName", String.format("G%04d.gcp", part.get("seriesNumber").getAsInt()));
		reply.addProperty("bytes", Base64.getEncoder().encodeToString(Files.readAllBytes(prompts.toPath())));
		return StubServer.ok(reply);
	}
}
