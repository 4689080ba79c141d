package stubserver;

import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * The stub server's version area: each app kind's releases in versions.json, the check of the version an app
 * sends against them, and the newest app's package file.
 */
class Versions {
	private static JSONObject data;

	static synchronized void reset() throws Exception {
		data = new JSONObject(StubServer.data("versions.json"));
		StubServer.register("checkVersion.do", Versions::checkVersion);
		StubServer.register("getNewApp.do", Versions::newApp);
	}

	/** Releases the next version of every app kind: the newest version's last number plus one, with the given flag. */
	static synchronized void release(String updateFlag) throws JSONException {
		JSONObject apps = data.getJSONObject("apps");
		for (Iterator<String> kinds = apps.keys(); kinds.hasNext();) {
			JSONObject app = apps.getJSONObject(kinds.next());
			JSONArray releases = app.getJSONArray("releases");
			String newest = releases.getJSONObject(releases.length() - 1).getString("versionName");
			int dot = newest.lastIndexOf('.');
			String next = newest.substring(0, dot + 1) + (Integer.parseInt(newest.substring(dot + 1)) + 1);
			releases.put(new JSONObject().put("versionName", next).put("updateFlag", updateFlag));
		}
	}

	/**
	 * Compares the sent version with the app's releases: isNew is "true" when none is newer; otherwise the
	 * strongest flag among the newer releases decides (a skipped Enforce release enforces the update).
	 */
	private static synchronized Response checkVersion(Request request) throws Exception {
		JSONArray releases = app(request).getJSONArray("releases");
		String flag = "Ignore";
		for (int i = 0; i < releases.length(); i++) {
			JSONObject release = releases.getJSONObject(i);
			if (compare(release.getString("versionName"), request.param("versionCode")) > 0
					&& rank(release.getString("updateFlag")) > rank(flag)) {
				flag = release.getString("updateFlag");
			}
		}
		String newest = releases.getJSONObject(releases.length() - 1).getString("versionName");
		boolean isNew = compare(newest, request.param("versionCode")) <= 0;
		return Response.json(new JSONObject().put("statusCode", "0").put("msg", "")
				.put("isNew", String.valueOf(isNew)).put("theNewVersionCode", newest).put("updateFlag", flag));
	}

	/** The newest package of the app kind asked for. */
	private static synchronized Response newApp(Request request) throws Exception {
		JSONObject app = app(request);
		return app == null ? Response.status(404) : Response.bytes(
				Files.readAllBytes(StubServer.DATA.resolve(app.getString("file"))), "application/vnd.android.package-archive");
	}

	/** The app kind named by appKind; the sales app when none is sent. */
	private static JSONObject app(Request request) throws JSONException {
		String kind = request.param("appKind");
		return data.getJSONObject("apps").optJSONObject(kind.isEmpty() ? "saleApp" : kind);
	}

	private static int rank(String flag) {
		return flag.equals("Enforce") ? 2 : flag.equals("Recommend") ? 1 : 0;
	}

	/** Compares dotted version names number by number ("1.10" is newer than "1.9"); a missing or bad number counts as 0. */
	private static int compare(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int diff = Integer.compare(number(x, i), number(y, i));
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
