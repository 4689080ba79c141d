package stubserver;

import org.json.JSONObject;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/** The stub server's information area: the HTML page of each info type (supported machines, release notes, points rules, help). */
class Info {
	private static JSONObject data;

	static void reset() throws Exception {
		data = new JSONObject(StubServer.data("info.json"));
		StubServer.register("getContentByInfoType.do", Info::contentByInfoType);
	}

	/** The page of the info type sent; a type the server has no page for gets the failure status with its message. */
	private static Response contentByInfoType(Request request) throws Exception {
		String page = data.getJSONObject("pages").optString(request.param("info_type"), null);
		if (page == null) {
			return Response.json(new JSONObject().put("statusCode", "-1").put("msg", data.getString("unknownType")));
		}
		return Response.json(new JSONObject().put("statusCode", "0").put("msg", "").put("content", page));
	}
}
