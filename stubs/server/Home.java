/*
 * Part of the server stand-in (see StubServer): the home screen's banners and task lists, the app's
 * version and the users' feedback.
 *   GET  banner-host.example/banner.json     the banners of data/banners.json, a JSON array of
 *        {type, url, img, content}: type 1 opens url as a page (data/pages/banner-host.example),
 *        type 2 opens the task whose id is url
 *   GET  banner-host.example/img/<n>.png     a banner picture: a plain image, its colour from n
 *   GET  api.taskhub.example/api/task/list?pageNumber=&pageSize=&type=
 *        base + list (one page of the tasks of that list type, by id) + paginatin {totalPages}.
 *        A task's list type comes from its templateType: 1 (speech) and 2 (calls) are voice, type 1;
 *        3, 7 and 8 are pictures, type 2; any other is type 0
 *   GET  api.taskhub.example/api/task/list/my?taskState=&pageNumber=&pageSize=&type=   (token)
 *        the same for the tasks the user claimed whose part has that status (Tasks.PARTS: 1 taken,
 *        3 finished), each with its participationTime; type is not read (the app sends 0, every type)
 *   GET  api.taskhub.example/api/app/version  base + versionCode, the newest version (data/version.json)
 *   POST api.crowdtask.example/api/feedback {content, email}   keeps it; empty content is refused
 *   GET  api.crowdtask.example/stub/feedback  base + list of the kept feedback, as its reader sees it
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Home {

	static final JsonArray FEEDBACK = new JsonArray();

	static void register() {
		StubServer.route("GET", "banner-host.example", "/banner.json", r -> StubServer.Response.bytes(
				"application/json; charset=utf-8", StubServer.readData("banners.json").getBytes("UTF-8")));
		StubServer.route("GET", "banner-host.example", "/img/*", Home::image);
		StubServer.route("GET", "api.taskhub.example", "/api/task/list", Home::list);
		StubServer.route("GET", "api.taskhub.example", "/api/task/list/my", Home::myList);
		StubServer.route("GET", "api.taskhub.example", "/api/app/version",
				r -> StubServer.ok(JsonParser.parseString(StubServer.readData("version.json")).getAsJsonObject()));
		StubServer.route("POST", "api.crowdtask.example", "/api/feedback", Home::feedback);
		StubServer.route("GET", "api.crowdtask.example", "/stub/feedback", r -> {
			JsonObject reply = StubServer.result(true, "");
			synchronized (FEEDBACK) {
				reply.add("list", FEEDBACK.deepCopy());
			}
			return StubServer.ok(reply);
		});
	}

	static StubServer.Response image(StubServer.Request request) throws Exception {
		int n = Integer.parseInt(request.path.replaceAll("\\D", ""));
		BufferedImage image = new BufferedImage(600, 200, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(n * 0.27f, 0.6f, 0.9f);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return StubServer.Response.bytes("image/png", out.toByteArray());
	}

	/** The list type of a task, from its template type. */
	static int listType(JsonObject task) {
		int template = task.getAsJsonObject("taskInfo").get("templateType").getAsInt();
		return template == 1 || template == 2 ? 1 : template == 3 || template == 7 || template == 8 ? 2 : 0;
	}

	static StubServer.Response list(StubServer.Request request) {
		int type = Integer.parseInt(request.query.getOrDefault("type", "0"));
		List<JsonObject> items = new ArrayList<JsonObject>();
		synchronized (Tasks.TASKS) {
			for (JsonObject task : Tasks.TASKS.values()) {
				if (listType(task) == type) {
					items.add(task.getAsJsonObject("taskInfo").deepCopy());
				}
			}
		}
		return page(request, items);
	}

	static StubServer.Response myList(StubServer.Request request) {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		int state = Integer.parseInt(request.query.getOrDefault("taskState", "1"));
		List<JsonObject> items = new ArrayList<JsonObject>();
		synchronized (Tasks.TASKS) {
			for (Map.Entry<Integer, JsonObject> e : Tasks.TASKS.entrySet()) {
				JsonObject part = Tasks.part(userId, e.getKey());
				if (part != null && part.get("status").getAsInt() == state) {
					JsonObject item = e.getValue().getAsJsonObject("taskInfo").deepCopy();
					item.add("participationTime", part.get("participationTime"));
					items.add(item);
				}
			}
		}
		return page(request, items);
	}

	/** The page of the items that pageNumber (from 1) and pageSize ask for. */
	static StubServer.Response page(StubServer.Request request, List<JsonObject> items) {
		int number = Math.max(1, Integer.parseInt(request.query.getOrDefault("pageNumber", "1")));
		int size = Math.max(1, Integer.parseInt(request.query.getOrDefault("pageSize", "10")));
		JsonArray list = new JsonArray();
		for (int i = (number - 1) * size; i < Math.min(items.size(), number * size); i++) {
			list.add(items.get(i));
		}
		JsonObject reply = StubServer.result(true, "");
		reply.add("list", list);
		JsonObject pages = new JsonObject();
		pages.addProperty("totalPages", (items.size() + size - 1) / size);
		reply.add("paginatin", pages);
		return StubServer.ok(reply);
	}

	static StubServer.Response feedback(StubServer.Request request) {
		JsonObject body = request.json();
		JsonElement content = body.get("content");
		if (content == null || content.getAsString().trim().isEmpty()) {
			return StubServer.ok(StubServer.result(false, "反馈内容为空"));
		}
		JsonObject kept = new JsonObject();
		kept.add("content", content);
		kept.add("email", body.get("email"));
		kept.addProperty("user", request.user());
		synchronized (FEEDBACK) {
			FEEDBACK.add(kept);
		}
		return StubServer.ok(StubServer.result(true, "thank you"));
	}
}
