package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * The stub server's training-video area: the video types with a few videos each, a type's videos and a
 * search by name a page at a time, one video with its parts, the play and download counts, the covers and
 * the part files. A part's file is made from its id at the size videos.json gives it, and a video's count
 * is its count in videos.json plus the plays reported for its parts.
 */
class Videos {
	private static final String FILES = "http://aftersales.example:7008/app/video-mobile!";
	/** The page size the app asks for when a request names none (HctConstants.PAGE_SIZE). */
	private static final int PAGE_SIZE = 10;

	private static JSONObject data;
	private static final Map<String, Integer> plays = new HashMap<>();
	private static final Map<String, Integer> downloads = new HashMap<>();

	static synchronized void reset() throws Exception {
		data = new JSONObject(StubServer.data("videos.json"));
		plays.clear();
		downloads.clear();
		StubServer.register("getAllVideos.do", Videos::types);
		StubServer.register("getAllVideosByTypeId.do", Videos::videosOfType);
		StubServer.register("searchVideoByCriteria.do", Videos::search);
		StubServer.register("getVideoDetailById.do", Videos::detail);
		StubServer.register("addVideoPlayCount.do", request -> count(plays, request));
		StubServer.register("addVideoDownloadCount.do", request -> count(downloads, request));
		StubServer.register("getVideoPic.do", Videos::picture);
		StubServer.register("getVideoFile.do", Videos::file);
	}

	/** Every type with its first few videos. */
	private static synchronized Response types(Request request) throws Exception {
		JSONArray types = new JSONArray();
		for (JSONObject type : objects(data.getJSONArray("types"))) {
			List<JSONObject> videos = objects(type.getJSONArray("videos"));
			types.put(type(type.getString("id"), type.getString("name"),
					videos.subList(0, Math.min(data.getInt("preview"), videos.size()))));
		}
		return list(types);
	}

	/** One page of a type's videos. */
	private static synchronized Response videosOfType(Request request) throws Exception {
		for (JSONObject type : objects(data.getJSONArray("types"))) {
			if (type.getString("id").equals(request.param("typeId"))) {
				return list(new JSONArray().put(type(type.getString("id"), type.getString("name"),
						page(objects(type.getJSONArray("videos")), request))));
			}
		}
		return Response.json(new JSONObject().put("statusCode", "-1").put("msg", "没有这个视频分类")
				.put("videoTypeList", new JSONArray()));
	}

	/** One page of the videos whose name holds the search name, of any type. */
	private static synchronized Response search(Request request) throws Exception {
		String name = request.param("searchName").trim().toLowerCase(Locale.ROOT);
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject type : objects(data.getJSONArray("types"))) {
			for (JSONObject video : objects(type.getJSONArray("videos"))) {
				if (video.getString("name").toLowerCase(Locale.ROOT).contains(name)) {
					found.add(video);
				}
			}
		}
		return list(new JSONArray().put(type("", request.param("searchName"), page(found, request))));
	}

	/** A video with its parts, flat at the top level. */
	private static synchronized Response detail(Request request) throws Exception {
		JSONObject video = video(request.param("videoId"));
		if (video == null) {
			return result("-1", "没有这个视频");
		}
		JSONObject detail = summary(video).put("statusCode", "0").put("msg", "");
		JSONArray parts = new JSONArray();
		JSONArray sizes = video.getJSONArray("parts");
		for (int i = 0; i < sizes.length(); i++) {
			String id = video.getString("id") + "-" + (i + 1);
			parts.put(new JSONObject().put("id", id).put("part", String.valueOf(i + 1))
					.put("picUrl", FILES + "getVideoPic.do?id=" + video.getString("id"))
					.put("videoUrl", FILES + "getVideoFile.do?id=" + id)
					.put("fileSize", String.format(Locale.ROOT, "%.1fK", sizes.getInt(i) / 1024.0)));
		}
		return Response.json(detail.put("videoPartList", parts));
	}

	/** Adds one to a part's plays or downloads. */
	private static synchronized Response count(Map<String, Integer> counts, Request request) throws Exception {
		String id = request.param("id");
		if (size(id) < 0) {
			return result("-1", "没有这个视频分集");
		}
		counts.merge(id, 1, Integer::sum);
		return result("0", "");
	}

	/** A video's cover: its type's picture. */
	private static synchronized Response picture(Request request) throws Exception {
		for (JSONObject type : objects(data.getJSONArray("types"))) {
			for (JSONObject video : objects(type.getJSONArray("videos"))) {
				if (video.getString("id").equals(request.param("id"))) {
					return Response.bytes(Files.readAllBytes(StubServer.DATA.resolve(type.getString("cover"))), "image/png");
				}
			}
		}
		return Response.status(404);
	}

	/** A part's file: its id over and over, to the part's size. */
	private static synchronized Response file(Request request) throws Exception {
		String id = request.param("id");
		int size = size(id);
		if (size < 0) {
			return Response.status(404);
		}
		byte[] unit = (id + "\n").getBytes(StandardCharsets.US_ASCII);
		byte[] body = new byte[size];
		for (int i = 0; i < size; i++) {
			body[i] = unit[i % unit.length];
		}
		return Response.bytes(body, "video/mp4");
	}

	/** The size of the part with this id (<video id>-<part>), or -1 when there is none. */
	private static int size(String partId) throws JSONException {
		int dash = partId.lastIndexOf('-');
		JSONObject video = dash < 0 ? null : video(partId.substring(0, dash));
		if (video == null) {
			return -1;
		}
		try {
			return video.getJSONArray("parts").getInt(Integer.parseInt(partId.substring(dash + 1)) - 1);
		} catch (NumberFormatException | JSONException e) {
			return -1;
		}
	}

	private static JSONObject video(String id) throws JSONException {
		for (JSONObject type : objects(data.getJSONArray("types"))) {
			for (JSONObject video : objects(type.getJSONArray("videos"))) {
				if (video.getString("id").equals(id)) {
					return video;
				}
			}
		}
		return null;
	}

	/** A video as the lists show it; its count takes in the plays of its parts. */
	private static JSONObject summary(JSONObject video) throws JSONException {
		String id = video.getString("id");
		int count = Integer.parseInt(video.getString("count"));
		for (int part = 1; part <= video.getJSONArray("parts").length(); part++) {
			count += plays.getOrDefault(id + "-" + part, 0);
		}
		return new JSONObject().put("id", id).put("name", video.getString("name"))
				.put("picUrl", FILES + "getVideoPic.do?id=" + id).put("count", String.valueOf(count))
				.put("introduce", video.getString("introduce")).put("detail", video.getString("detail"))
				.put("parts", String.valueOf(video.getJSONArray("parts").length()));
	}

	private static JSONObject type(String id, String name, List<JSONObject> videos) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject video : videos) {
			list.put(summary(video));
		}
		return new JSONObject().put("typeId", id).put("typeName", name).put("videos", list);
	}

	/** The page pageNum (from 1) of pageSize videos; past the last page, none. */
	private static List<JSONObject> page(List<JSONObject> videos, Request request) {
		int size = request.param("pageSize").isEmpty() ? PAGE_SIZE : Integer.parseInt(request.param("pageSize"));
		int from = (Integer.parseInt(request.param("pageNum")) - 1) * size;
		return from >= videos.size() ? new ArrayList<>() : videos.subList(from, Math.min(from + size, videos.size()));
	}

	private static List<JSONObject> objects(JSONArray array) throws JSONException {
		List<JSONObject> objects = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			objects.add(array.getJSONObject(i));
		}
		return objects;
	}

	private static Response list(JSONArray types) throws JSONException {
		return Response.json(new JSONObject().put("statusCode", "0").put("msg", "").put("videoTypeList", types));
	}

	private static Response result(String code, String msg) throws JSONException {
		return Response.json(new JSONObject().put("statusCode", code).put("msg", msg));
	}
}
