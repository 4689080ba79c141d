package stubserver;

import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * The stub server's notice area: the latest notices, the notices of a type (and series) since a date page
 * by page, one notice with its HTML, and the pictures the notices show. A notice's date is so many days
 * before today (messages.json), so the period filters keep finding the same notices.
 */
class Messages {
	/** Where the notices' pictures are served; the app loads them as http:// URLs from its own hosts. */
	private static final String PICTURE_URL = "http://aftersales.example:7008/app/sale-message-mobile!getMessagePic.do?name=";

	private static JSONObject data;
	/** The notices, newest first, each with its date ("yyyy-MM-dd HH:mm"). */
	private static List<JSONObject> notices;

	static synchronized void reset() throws Exception {
		data = new JSONObject(StubServer.data("messages.json"));
		notices = new ArrayList<>();
		JSONArray list = data.getJSONArray("notices");
		for (int i = 0; i < list.length(); i++) {
			JSONObject notice = list.getJSONObject(i);
			String day = LocalDate.now().minusDays(Long.parseLong(notice.getString("daysAgo"))).toString();
			notices.add(notice.put("date", day + " " + notice.getString("time")));
		}
		notices.sort(Comparator.comparing((JSONObject notice) -> notice.optString("date")).reversed());
		StubServer.register("getRecentMessages.do", Messages::recent);
		StubServer.register("getMessagesFromDate.do", Messages::fromDate);
		StubServer.register("getMessageById.do", Messages::byId);
		StubServer.register("getMessagePic.do", Messages::picture);
	}

	/** The newest notices of every type, as many as recentCount says. */
	private static synchronized Response recent(Request request) throws Exception {
		int count = Math.min(Integer.parseInt(data.getString("recentCount")), notices.size());
		return list(notices.subList(0, count), count);
	}

	/**
	 * The notices of the type, of the series when one is given, dated on or after dateFrom when one is given,
	 * newest first; the page pageNum (from 1) of pageSize of them.
	 */
	private static synchronized Response fromDate(Request request) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject notice : notices) {
			if (notice.getString("type").equals(request.param("type"))
					&& (request.param("seriesId").isEmpty() || notice.getString("seriesId").equals(request.param("seriesId")))
					&& notice.getString("date").compareTo(request.param("dateFrom")) >= 0) {
				found.add(notice);
			}
		}
		int size = Integer.parseInt(request.param("pageSize"));
		int from = Math.min((Integer.parseInt(request.param("pageNum")) - 1) * size, found.size());
		return list(found.subList(from, Math.min(from + size, found.size())), found.size());
	}

	/** One notice with its HTML content, flat at the top level; an unknown id gets a failure. */
	private static synchronized Response byId(Request request) throws Exception {
		for (JSONObject notice : notices) {
			if (notice.getString("id").equals(request.param("id"))) {
				return Response.json(item(notice).put("statusCode", "0").put("msg", "").put("msgContent", content(notice)));
			}
		}
		return Response.json(new JSONObject().put("statusCode", "-1").put("msg", "该公告不存在"));
	}

	/** A picture one of the notices shows; any other name is not found. */
	private static synchronized Response picture(Request request) throws Exception {
		for (JSONObject notice : notices) {
			if (request.param("name").equals(notice.optString("picture"))) {
				return Response.bytes(Files.readAllBytes(StubServer.DATA.resolve(notice.getString("picture"))), "image/png");
			}
		}
		return Response.status(404);
	}

	private static Response list(List<JSONObject> page, int total) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject notice : page) {
			list.put(item(notice));
		}
		return Response.json(new JSONObject().put("statusCode", "0").put("msg", "").put("totalSize", String.valueOf(total))
				.put("messageList", list));
	}

	private static JSONObject item(JSONObject notice) throws Exception {
		return new JSONObject().put("id", notice.getString("id")).put("msgTitle", notice.getString("msgTitle"))
				.put("seriesName", notice.getString("seriesName")).put("date", notice.getString("date"));
	}

	/** The notice's HTML, followed by its picture when it has one. */
	private static String content(JSONObject notice) throws Exception {
		String content = notice.getString("content");
		if (notice.has("picture")) {
			content += "<p><img src=\"" + PICTURE_URL + notice.getString("picture") + "\"/></p>";
		}
		return content;
	}
}
