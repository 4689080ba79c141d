package stubserver;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * The stub server's statistics area: how often each manual was opened. The counts start from
 * statistics.json; addClickCount raises a book's count (named by its bookName), and getBookClick
 * gives the counts of a machine's books, found through the catalogue's data.
 */
class Statistics {
	private static final Map<String, Integer> clicks = new LinkedHashMap<>();
	private static JSONObject catalogue;

	static synchronized void reset() throws Exception {
		clicks.clear();
		JSONObject counts = new JSONObject(StubServer.data("statistics.json")).getJSONObject("clicks");
		for (Iterator<String> ids = counts.keys(); ids.hasNext();) {
			String bookId = ids.next();
			clicks.put(bookId, Integer.parseInt(counts.getString(bookId)));
		}
		catalogue = new JSONObject(StubServer.data("catalogue.json"));
		StubServer.register("addClickCount.do", Statistics::addClickCount);
		StubServer.register("getBookClick.do", Statistics::bookClick);
	}

	/** One more open of the book with this bookName; an unknown name is refused. */
	private static synchronized Response addClickCount(Request request) throws Exception {
		JSONArray books = catalogue.getJSONArray("books");
		for (int i = 0; i < books.length(); i++) {
			JSONObject book = books.getJSONObject(i);
			if (book.getString("bookName").equals(request.param("bookName"))) {
				clicks.merge(book.getString("id"), 1, Integer::sum);
				return Response.json(new JSONObject().put("statusCode", "0").put("msg", ""));
			}
		}
		return Response.json(new JSONObject().put("statusCode", "1").put("msg", "no such book"));
	}

	/** The click count of each book of the machine named by machineId (none for an unknown machine). */
	private static synchronized Response bookClick(Request request) throws Exception {
		JSONArray list = new JSONArray();
		JSONArray books = catalogue.getJSONArray("books");
		for (int i = 0; i < books.length(); i++) {
			JSONObject book = books.getJSONObject(i);
			JSONArray machines = book.getJSONArray("machines");
			for (int j = 0; j < machines.length(); j++) {
				if (machines.getString(j).equals(request.param("machineId"))) {
					list.put(new JSONObject().put("bookId", book.getString("id"))
							.put("clickCount", String.valueOf(clicks.getOrDefault(book.getString("id"), 0))));
				}
			}
		}
		return Response.json(new JSONObject().put("statusCode", "0").put("msg", "").put("bookClickList", list));
	}
}
