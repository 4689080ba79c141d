package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * The stub server's notice area: the notices in messages.json (type "1", "2" for one series, or "3"; the series,
 * date, title and HTML content), of which the newest are the recent ones.
 */
class Messages {
	private static JSONObject data;

	static synchronized void reset() throws Exception {
		data = new JSONObject(StubServer.data("messages.json"));
		StubServer.register("getRecentMessages.do", Messages::recent);
	}

	/** The newest notices, newest first, for whoever asks (personId). */
	private static synchronized Response recent(Request request) throws Exception {
		List<JSONObject> notices = newestFirst();
		JSONArray list = new JSONArray();
		for (JSONObject notice : notices.subList(0, Math.min(notices.size(), data.getInt("recentCount")))) {
			list.put(entry(notice));
		}
		return Response.json(new JSONObject().put("statusCode", "0").put("msg", "")
				.put("totalSize", String.valueOf(list.length())).put("messageList", list));
	}

	/** A notice as the app's MessagesEntity reads it. */
	private static JSONObject entry(JSONObject notice) throws JSONException {
		return new JSONObject().put("id", notice.getString("id")).put("msgTitle", notice.getString("title"))
				.put("seriesName", notice.getString("seriesName")).put("date", notice.getString("date"))
				.put("msgContent", notice.getString("content"));
	}

	private static List<JSONObject> newestFirst() throws JSONException {
		JSONArray messages = data.getJSONArray("messages");
		List<JSONObject> notices = new ArrayList<>();
		for (int i = 0; i < messages.length(); i++) {
			notices.add(messages.getJSONObject(i));
		}
		notices.sort(Comparator.comparing((JSONObject notice) -> notice.optString("date")).reversed());
		return notices;
	}
}
