/*
 * Part of the server stand-in (see StubServer): the plain HTML pages that the app's WebViews open.
 * A page is the file data/pages/<host><path> (query left aside); every path on those hosts is
 * served from there, unless an area registers its own route for it.
 */
import java.io.File;
import java.nio.file.Files;

public class Pages {

	static final File PAGES = new File(StubServer.DATA, "pages");

	static void register() throws Exception {
		File[] hosts = PAGES.listFiles(File::isDirectory);
		if (hosts == null) {
			return;
		}
		for (File host : hosts) {
			StubServer.route("GET", host.getName(), "/*", Pages::page);
		}
	}

	static StubServer.Response page(StubServer.Request request) throws Exception {
		File file = new File(new File(PAGES, request.host), request.path);
		if (!file.getCanonicalPath().startsWith(PAGES.getCanonicalPath()) || !file.isFile()) {
			return StubServer.fail(404, "没有该页面：" + request.host + request.path);
		}
		return StubServer.Response.bytes("text/html; charset=utf-8", Files.readAllBytes(file.toPath()));
	}
}
