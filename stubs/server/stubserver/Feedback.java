package stubserver;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * The stub server's feedback area: each person's feedback threads, paged, with the support phone; their pictures;
 * replies and praise or stamp on a thread; new feedback sent as a multipart form with its photos and video, which
 * then shows in the list; the ratings of support calls and the opinions on the app, kept for later queries.
 */
class Feedback {
	private static JSONObject data;
	/** The files sent with new feedback, by "<feedback id>/<name>". */
	private static Map<String, byte[]> files;

	static synchronized void reset() throws Exception {
		data = new JSONObject(StubServer.data("feedback.json"));
		files = new HashMap<>();
		StubServer.register("getFeedBackJsonByPersonId.do", Feedback::list);
		StubServer.register("getFeedbackPicByName.do", Feedback::picture);
		StubServer.register("addFeedbackMessage.do", Feedback::reply);
		StubServer.register("submitScore.do", Feedback::score);
		StubServer.register("submitFeedBack.do", Feedback::submit);
		StubServer.register("submitPhoneFeedBack.do", Feedback::rateCall);
		StubServer.register("submitReport.do", Feedback::report);
	}

	/** What the area has kept under that key ("calls", "reports"), as JSON. */
	static synchronized String kept(String key) throws Exception {
		return data.getJSONArray(key).toString();
	}

	/** One page of the person's feedback, newest first, with the support phone and the person's total. */
	private static synchronized Response list(Request request) throws Exception {
		JSONArray mine = new JSONArray();
		for (JSONObject feedback : feedbacks()) {
			if (feedback.getString("personId").equals(request.param("personId"))) {
				JSONObject shown = new JSONObject(feedback.toString());
				shown.remove("personId");
				mine.put(shown);
			}
		}
		int size = request.param("pageSize").isEmpty() ? 10 : Integer.parseInt(request.param("pageSize"));
		int from = (Integer.parseInt(request.param("pageNum")) - 1) * size;
		JSONArray page = new JSONArray();
		for (int i = from; i < Math.min(from + size, mine.length()); i++) {
			page.put(mine.get(i));
		}
		return Response.json(result("0", "").put("phone", data.getString("phone"))
				.put("totalSize", String.valueOf(mine.length())).put("feedbacks", page));
	}

	/** A picture of a feedback: one sent with it, or one of the first data. */
	private static synchronized Response picture(Request request) throws Exception {
		String id = request.param("id");
		String name = request.param("picName");
		byte[] sent = files.get(id + "/" + name);
		if (sent != null) {
			return Response.bytes(sent, "image/jpeg");
		}
		if (!Files.exists(StubServer.DATA.resolve("feedback-" + id + "-" + name))) {
			return Response.status(404);
		}
		return Response.bytes(Files.readAllBytes(StubServer.DATA.resolve("feedback-" + id + "-" + name)), "image/png");
	}

	/** The person's reply joins the thread of their feedback. */
	private static synchronized Response reply(Request request) throws Exception {
		JSONObject feedback = feedback(request.param("feedbackId"));
		if (feedback == null || !feedback.getString("personId").equals(request.param("personId"))) {
			return error("unknownFeedback");
		}
		if (request.param("msg").trim().isEmpty()) {
			return error("emptyReply");
		}
		feedback.getJSONArray("messages").put(new JSONObject().put("messageType", "1")
				.put("messageContent", request.param("msg")).put("messageDate", now()).put("messagePicPath", ""));
		return Response.json(result("0", ""));
	}

	/** Praise ("0") or stamp ("1"), once per feedback. */
	private static synchronized Response score(Request request) throws Exception {
		JSONObject feedback = feedback(request.param("feedbackId"));
		if (feedback == null) {
			return error("unknownFeedback");
		}
		String score = request.param("score");
		if (!feedback.getString("score").isEmpty() || !(score.equals("0") || score.equals("1"))) {
			return error("badScore");
		}
		feedback.put("score", score);
		return Response.json(result("0", ""));
	}

	/** New feedback of a known person on a series, with subject and content; its photos and video are kept. */
	private static synchronized Response submit(Request request) throws Exception {
		String series = seriesName(request.param("seriesId"));
		if (person(request.param("personId")) == null) {
			return error("unknownPerson");
		}
		if (series == null || request.param("topic").trim().isEmpty() || request.param("content").trim().isEmpty()) {
			return error("incomplete");
		}
		String id = String.format("F%03d", data.getJSONArray("feedbacks").length() + 1);
		JSONArray picNames = new JSONArray();
		for (int i = 1; request.files.containsKey("pic_file" + i); i++) {
			picNames.put("pic_file" + i + ".jpg");
			files.put(id + "/pic_file" + i + ".jpg", request.files.get("pic_file" + i));
		}
		JSONObject feedback = new JSONObject().put("id", id).put("personId", request.param("personId"))
				.put("seriesName", series).put("submitDate", now()).put("title", request.param("topic"))
				.put("content", request.param("content")).put("answerName", "").put("answerContent", "")
				.put("score", "").put("picNames", picNames).put("messages", new JSONArray());
		if (request.files.containsKey("video")) {
			files.put(id + "/video", request.files.get("video"));
			feedback.put("videoSize", String.valueOf(request.files.get("video").length));
		}
		JSONArray all = new JSONArray().put(feedback);
		for (JSONObject older : feedbacks()) {
			all.put(older);
		}
		data.put("feedbacks", all);
		return Response.json(result("0", ""));
	}

	/** The rating of a support call: a score 1 to 5, a comment and the call's length in seconds. */
	private static synchronized Response rateCall(Request request) throws Exception {
		if (person(request.param("personId")) == null) {
			return error("unknownPerson");
		}
		if (!request.param("score").matches("[1-5]") || request.param("scoreContent").trim().isEmpty()
				|| !request.param("timeLength").matches("\\d+")) {
			return error("badRating");
		}
		data.getJSONArray("calls").put(new JSONObject().put("personId", request.param("personId"))
				.put("score", request.param("score")).put("scoreContent", request.param("scoreContent"))
				.put("timeLength", request.param("timeLength")));
		return Response.json(result("0", ""));
	}

	/** An opinion on the app. */
	private static synchronized Response report(Request request) throws Exception {
		if (person(request.param("personId")) == null) {
			return error("unknownPerson");
		}
		if (request.param("content").trim().isEmpty()) {
			return error("emptyReport");
		}
		data.getJSONArray("reports").put(new JSONObject().put("personId", request.param("personId"))
				.put("content", request.param("content")).put("date", now()));
		return Response.json(result("0", ""));
	}

	private static List<JSONObject> feedbacks() throws Exception {
		JSONArray all = data.getJSONArray("feedbacks");
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < all.length(); i++) {
			list.add(all.getJSONObject(i));
		}
		return list;
	}

	private static JSONObject feedback(String id) throws Exception {
		for (JSONObject feedback : feedbacks()) {
			if (feedback.getString("id").equals(id)) {
				return feedback;
			}
		}
		return null;
	}

	/** The person of that id in the welcome area's data, or null. */
	private static JSONObject person(String personId) throws Exception {
		JSONArray persons = new JSONObject(StubServer.data("welcome.json")).getJSONArray("persons");
		for (int i = 0; i < persons.length(); i++) {
			if (persons.getJSONObject(i).getString("personId").equals(personId)) {
				return persons.getJSONObject(i);
			}
		}
		return null;
	}

	/** The name of a series of the catalogue, or null. */
	private static String seriesName(String seriesId) throws Exception {
		JSONArray series = new JSONObject(StubServer.data("catalogue.json")).getJSONArray("series");
		for (int i = 0; i < series.length(); i++) {
			if (series.getJSONObject(i).getString("id").equals(seriesId)) {
				return series.getJSONObject(i).getString("name");
			}
		}
		return null;
	}

	private static JSONObject result(String statusCode, String msg) throws Exception {
		return new JSONObject().put("statusCode", statusCode).put("msg", msg);
	}

	private static Response error(String key) throws Exception {
		return Response.json(result("-1", data.getJSONObject("errors").getString(key)));
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
