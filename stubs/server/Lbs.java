/*
 * Part of the server stand-in (see StubServer): the map's cloud search of tasks near a point.
 *   GET api.map.baidu.com/geosearch/v3/nearby?ak=&geotable_id=&location=<lon>,<lat>&radius=<m>&...
 *       base + status (0), total, size and contents: [{uid (the task id), title, location: [lon, lat],
 *       distance (m)}], nearest first, of the tasks within the radius whose data file
 *       (data/tasks/<id>.json) places them: "location": [lon, lat]. A location or radius that is not
 *       a number gives status 2 and no contents.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Lbs {

	static final double EARTH_RADIUS = 6371000;

	static void register() {
		StubServer.route("GET", "api.map.baidu.com", "/geosearch/v3/nearby", Lbs::nearby);
	}

	/** Great-circle distance in metres. */
	static double distance(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
	}

	static StubServer.Response nearby(StubServer.Request request) {
		double lon, lat, radius;
		try {
			String[] point = request.query.get("location").split(",");
			lon = Double.parseDouble(point[0]);
			lat = Double.parseDouble(point[1]);
			radius = Double.parseDouble(request.query.get("radius"));
		} catch (Exception e) {
			JsonObject reply = StubServer.result(false, "location 和 radius 必须是数字");
			reply.addProperty("status", 2);
			reply.addProperty("message", "参数错误");
			return StubServer.ok(reply);
		}
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject task : Tasks.TASKS.values()) {
			if (!task.has("location")) {
				continue;
			}
			JsonArray at = task.getAsJsonArray("location");
			double d = distance(lon, lat, at.get(0).getAsDouble(), at.get(1).getAsDouble());
			if (d <= radius) {
				JsonObject content = new JsonObject();
				content.addProperty("uid", Tasks.id(task));
				content.addProperty("title", task.getAsJsonObject("taskInfo").get("title").getAsString());
				content.add("location", at);
				content.addProperty("distance", Math.round(d));
				found.add(content);
			}
		}
		found.sort((a, b) -> Long.compare(a.get("distance").getAsLong(), b.get("distance").getAsLong()));
		JsonArray contents = new JsonArray();
		found.forEach(contents::add);
		JsonObject reply = StubServer.result(true, "");
		reply.addProperty("status", 0);
		reply.addProperty("total", found.size());
		reply.addProperty("size", found.size());
		reply.add("contents", contents);
		return StubServer.ok(reply);
	}
}
