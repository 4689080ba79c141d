package stubserver;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/** The stub server's start-up area: the welcome picture and message, and the login by phone. */
class Welcome {
	private static JSONObject data;

	static void reset() throws Exception {
		data = new JSONObject(StubServer.data("welcome.json"));
		StubServer.register("getLoadingInfo.do", Welcome::loadingInfo);
		StubServer.register("outPicStream.do", Welcome::picture);
		StubServer.register("appLogin.do", Welcome::login);
	}

	private static Response loadingInfo(Request request) throws Exception {
		String id = data.getString("current");
		return Response.json(new JSONObject().put("statusCode", "0").put("id", id)
				.put("message", data.getJSONObject("pictures").getJSONObject(id).getString("message")));
	}

	/** The picture of an id, in the long-screen form for index 5; an unknown or empty id gets the default one. */
	private static Response picture(Request request) throws Exception {
		JSONObject picture = data.getJSONObject("pictures").optJSONObject(request.param("id"));
		String file = picture == null ? data.getString("default")
				: picture.getString("5".equals(request.param("index")) ? "long" : "normal");
		return Response.bytes(Files.readAllBytes(StubServer.DATA.resolve(file)), "image/png");
	}

	/** Logs in a phone the server knows; any other phone gets a refusal with its message. */
	private static Response login(Request request) throws Exception {
		JSONObject person = personOfPhone(request.param("phone"));
		if (person != null) {
			JSONObject result = new JSONObject(person.toString()).put("statusCode", "0").put("loginStatus", "0")
					.put("loginMsg", "");
			result.remove("phone");
			return Response.json(result);
		}
		return Response.json(new JSONObject().put("statusCode", "0").put("loginStatus", "1")
				.put("loginMsg", data.getString("unknownPhone")));
	}

	/** The person a phone belongs to, for the other areas; null when the server doesn't know it. */
	static JSONObject personOfPhone(String phone) throws Exception {
		JSONArray persons = data.getJSONArray("persons");
		for (int i = 0; i < persons.length(); i++) {
			if (persons.getJSONObject(i).getString("phone").equals(phone)) {
				return persons.getJSONObject(i);
			}
		}
		return null;
	}
}
