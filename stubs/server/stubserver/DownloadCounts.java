package stubserver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/** The stub server's download statistics: how often each book (by bookName) was downloaded. */
class DownloadCounts {
	private static final Map<String, Integer> COUNTS = new HashMap<>();

	static synchronized void reset() {
		COUNTS.clear();
		StubServer.register("addDownloadCount.do", DownloadCounts::add);
	}

	/** The count of a book so far. */
	static synchronized int count(String bookName) {
		return COUNTS.getOrDefault(bookName, 0);
	}

	private static synchronized Response add(Request request) throws Exception {
		COUNTS.merge(request.param("bookName"), 1, Integer::sum);
		return Response.json(new JSONObject().put("statusCode", "0").put("msg", ""));
	}
}
