package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * The stub server's boot-password area: the water tanks that go with a hot-water unit, and the start-up
 * password of installed units. A unit is known by the first five characters of its barcode, the
 * barcode prefix of a catalogue machine; each password is worked out from its barcode, and every
 * granted request is kept with its passwords.
 */
class Boot {
	private static JSONObject data;
	/** The barcode prefixes of the catalogue's machines. */
	private static final Set<String> prefixes = new HashSet<>();
	/** Every granted request: its parameters and the passwords given. */
	private static final List<JSONObject> granted = new ArrayList<>();

	static synchronized void reset() throws Exception {
		data = new JSONObject(StubServer.data("boot.json"));
		prefixes.clear();
		JSONArray machines = new JSONObject(StubServer.data("catalogue.json")).getJSONArray("machines");
		for (int i = 0; i < machines.length(); i++) {
			prefixes.add(machines.getJSONObject(i).getString("barcode"));
		}
		granted.clear();
		StubServer.register("getMachineAttr.do", Boot::machineAttr);
		StubServer.register("getBootPwd.do", Boot::bootPwd);
	}

	/** The water tanks of the unit with that barcode prefix; a unit with none gets a failure. */
	private static synchronized Response machineAttr(Request request) throws Exception {
		JSONArray tanks = data.getJSONObject("tanks").optJSONArray(request.param("barcode"));
		if (tanks == null) {
			return Response.json(new JSONObject().put("statusCode", "-1").put("msg", data.getString("noTanks")));
		}
		return Response.json(new JSONObject().put("statusCode", "0").put("msg", "").put("attrs", tanks));
	}

	/**
	 * One password per comma-separated entry of machineId (a "/" group shares one), for a phone the
	 * server knows and barcodes of known units only.
	 */
	private static synchronized Response bootPwd(Request request) throws Exception {
		if (Welcome.personOfPhone(request.param("phone")) == null) {
			return refuse(data.getString("unknownPhone"));
		}
		JSONArray passwords = new JSONArray();
		for (String entry : request.param("machineId").split(",")) {
			for (String barcode : entry.split("/")) {
				if (barcode.length() < 5 || !prefixes.contains(barcode.substring(0, 5))) {
					return refuse(String.format(data.getString("unknownBarcode"), barcode));
				}
			}
			passwords.put(password(entry));
		}
		JSONObject kept = new JSONObject();
		for (Map.Entry<String, String> param : request.params.entrySet()) {
			kept.put(param.getKey(), param.getValue());
		}
		granted.add(kept.put("bootPwd", passwords));
		return Response.json(new JSONObject().put("statusCode", "0").put("msg", "").put("bootStatus", "0")
				.put("bootMsg", "").put("bootPwd", passwords));
	}

	/** The six-digit password of a barcode (or of a "/" group): its CRC-32 checksum, last six digits. */
	static String password(String barcode) {
		CRC32 crc = new CRC32();
		crc.update(barcode.getBytes(StandardCharsets.UTF_8));
		return String.format("%06d", crc.getValue() % 1000000);
	}

	/** The last granted request with its passwords, as JSON text; "" when none was granted. */
	static synchronized String lastGranted() {
		return granted.isEmpty() ? "" : granted.get(granted.size() - 1).toString();
	}

	private static Response refuse(String message) throws Exception {
		return Response.json(new JSONObject().put("statusCode", "-1").put("msg", "").put("bootStatus", "1")
				.put("bootMsg", message));
	}
}
