package stubserver;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * The stub server's click statistics of a unit's manuals (getBookClick): each book's count is the
 * opens recorded before (statistics.json) plus the opens the manual area counted since
 * (addClickCount, Advice); a machine's books are found through the catalogue's data.
 */
class Statistics {
	private static final Map<String, Integer> earlier = new LinkedHashMap<>();
	private static JSONObject catalogue;

	static synchronized void reset() throws Exception {
		earlier.clear();
		JSONObject counts = new JSONObject(StubServer.data("statistics.json")).getJSONObject("clicks");
		for (Iterator<String> ids = counts.keys(); ids.hasNext();) {
			String bookId = ids.next();
			earlier.put(bookId, Integer.parseInt(counts.getString(bookId)));
		}
		catalogue = new JSONObject(StubServer.data("catalogue.json"));
		StubServer.register("getBookClick.do", Statistics::bookClick);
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
					int count = earlier.getOrDefault(book.getString("id"), 0) + Advice.clicks(book.getString("bookName"));
					list.put(new JSONObject().put("bookId", book.getString("id")).put("clickCount", String.valueOf(count)));
				}
			}
		}
		return Response.json(new JSONObject().put("statusCode", "0").put("msg", "").put("bookClickList", list));
	}
}
