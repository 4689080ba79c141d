package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * The stub server's manual area: advice sent on a chapter (an entry title) or on a whole book, kept by the
 * id it is about, and the count of each manual's openings.
 */
class Advice {
	/** The advice texts, by entry title id or book id, oldest first. */
	private static final Map<String, List<String>> advice = new HashMap<>();
	/** How often each manual was opened, by book name. */
	private static final Map<String, Integer> clicks = new HashMap<>();

	static synchronized void reset() {
		advice.clear();
		clicks.clear();
		StubServer.register("submitChapterSuggest.do", request -> keep(request, "entryTitleId"));
		StubServer.register("submitBookSuggest.do", request -> keep(request, "bookId"));
		StubServer.register("addClickCount.do", Advice::addClick);
	}

	/** Keeps the advice under the id named by key; advice with no text or about nothing is refused. */
	private static synchronized Response keep(Request request, String key) throws Exception {
		String id = request.param(key);
		String content = request.param("content").trim();
		if (id.isEmpty() || content.isEmpty()) {
			return Response.json(new JSONObject().put("statusCode", "1").put("msg", "建议内容不能为空"));
		}
		advice.computeIfAbsent(id, k -> new ArrayList<>()).add(content);
		return Response.json(new JSONObject().put("statusCode", "0").put("msg", ""));
	}

	private static synchronized Response addClick(Request request) throws Exception {
		clicks.merge(request.param("bookName"), 1, Integer::sum);
		return Response.json(new JSONObject().put("statusCode", "0").put("msg", ""));
	}

	/** The advice kept on this entry title or book, oldest first. */
	static synchronized List<String> advice(String id) {
		return new ArrayList<>(advice.getOrDefault(id, List.of()));
	}

	/** How often the manual of this book name was opened. */
	static synchronized int clicks(String bookName) {
		return clicks.getOrDefault(bookName, 0);
	}
}
