package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * The stub server's catalogue area: series with their child series, machines, columns, book types and
 * books, the data version code, the column icons and the book files. A zip book is built from its title
 * tree in catalogue.json: the book's text file in GBK plus the pictures its entries name.
 */
class Catalogue {
	/** A picture named in an entry's HTML: BOOKID=<dir>&ID=<file>. */
	private static final Pattern PICTURE = Pattern.compile("BOOKID=([^&\"]+)&ID=([^\"]+)");
	/** Every zip entry gets this time, so a book's zip and its size stay the same from call to call. */
	private static final long ZIP_TIME = 1709251200000L;

	private static JSONObject data;

	static synchronized void reset() throws Exception {
		data = new JSONObject(StubServer.data("catalogue.json"));
		StubServer.register("getAllSeries.do", Catalogue::series);
		StubServer.register("getAllMachines.do", Catalogue::machines);
		StubServer.register("getAllColumns.do", Catalogue::columns);
		StubServer.register("getAllBooks.do", Catalogue::books);
		StubServer.register("getAllBooktypes.do", Catalogue::booktypes);
		StubServer.register("getDataVersionCode.do", Catalogue::dataVersionCode);
		StubServer.register("getBookZipStream.do", Catalogue::bookFile);
		StubServer.register("getBookTypeColumnPic.do", Catalogue::columnPicture);
	}

	/** Changes the catalogue as an editor on the server would: the first book gets its next version, and so does the data. */
	static synchronized void bump() throws JSONException {
		JSONObject book = data.getJSONArray("books").getJSONObject(0);
		book.put("versionCode", String.valueOf(Long.parseLong(book.getString("versionCode")) + 1));
		data.put("versionCode", String.valueOf(Long.parseLong(data.getString("versionCode")) + 1));
	}

	private static synchronized Response series(Request request) throws Exception {
		JSONArray series = new JSONArray();
		for (JSONObject serie : objects(data.getJSONArray("series"))) {
			series.put(new JSONObject().put("id", serie.getString("id")).put("name", serie.getString("name"))
					.put("seriesType", serie.getString("seriesType")));
		}
		return ok("series", series);
	}

	private static synchronized Response machines(Request request) throws Exception {
		JSONArray machines = new JSONArray();
		for (JSONObject machine : objects(data.getJSONArray("machines"))) {
			machines.put(new JSONObject(machine.toString())
					.put("seriesId", childSeries(machine.getString("childSeriesId")).getString("seriesId")));
		}
		return ok("machines", machines);
	}

	private static synchronized Response columns(Request request) throws Exception {
		JSONArray columns = new JSONArray();
		for (JSONObject column : objects(data.getJSONArray("columns"))) {
			columns.put(new JSONObject().put("id", column.getString("id")).put("name", column.getString("name")));
		}
		return ok("columns", columns);
	}

	private static synchronized Response booktypes(Request request) throws Exception {
		return ok("booktypes", data.getJSONArray("booktypes"));
	}

	private static synchronized Response dataVersionCode(Request request) throws Exception {
		return Response.json(new JSONObject().put("statusCode", "0").put("msg", "")
				.put("versionCode", data.getString("versionCode")));
	}

	/**
	 * The whole catalogue, whoever asks (personId) and whatever type is named: the books with their sizes
	 * taken from their files, each machine's book ids and each child series' book ids.
	 */
	private static synchronized Response books(Request request) throws Exception {
		JSONArray books = new JSONArray();
		for (JSONObject book : objects(data.getJSONArray("books"))) {
			long size = file(book).length;
			JSONObject childSeries = childSeries(book.getJSONArray("childSeries").getString(0));
			books.put(new JSONObject().put("id", book.getString("id")).put("bookName", book.getString("bookName"))
					.put("displayName", book.getString("displayName")).put("booktypeId", book.getString("booktypeId"))
					.put("booktypeName", find("booktypes", book.getString("booktypeId")).getString("name"))
					.put("versionCode", book.getString("versionCode")).put("columnId", book.getString("columnId"))
					.put("bookFileSize", String.format(Locale.ROOT, "%.2fK", size / 1024.0))
					.put("bookFileLongSize", String.valueOf(size)).put("suffix", book.optString("suffix", "zip"))
					.put("seriesId", childSeries.getString("seriesId"))
					.put("childSeriesId", childSeries.getString("id")).put("childSeriesName", childSeries.getString("name")));
		}
		JSONArray machineBooks = new JSONArray();
		for (JSONObject machine : objects(data.getJSONArray("machines"))) {
			machineBooks.put(new JSONObject().put("machineId", machine.getString("id"))
					.put("machineBookIdList", bookIds("machines", machine.getString("id"))));
		}
		JSONArray childSeriesBooks = new JSONArray();
		for (JSONObject serie : objects(data.getJSONArray("series"))) {
			for (JSONObject child : objects(serie.getJSONArray("childSeries"))) {
				childSeriesBooks.put(new JSONObject().put("seriesId", serie.getString("id"))
						.put("childSeriesId", child.getString("id")).put("childSeriesName", child.getString("name"))
						.put("childSeriesBookIdList", bookIds("childSeries", child.getString("id"))));
			}
		}
		return Response.json(new JSONObject().put("statusCode", "0").put("msg", "").put("books", books)
				.put("machineBooks", machineBooks).put("childSeriesBooks", childSeriesBooks));
	}

	/** The file of the book with this bookName: its zip, or the document it is stored as. */
	private static synchronized Response bookFile(Request request) throws Exception {
		for (JSONObject book : objects(data.getJSONArray("books"))) {
			if (book.getString("bookName").equals(request.param("bookName"))) {
				return Response.bytes(file(book), book.has("file") ? "application/" + book.getString("suffix") : "application/zip");
			}
		}
		return Response.status(404);
	}

	private static synchronized Response columnPicture(Request request) throws Exception {
		JSONObject column = find("columns", request.param("bookTypeColumnId"));
		return column == null ? Response.status(404)
				: Response.bytes(Files.readAllBytes(StubServer.DATA.resolve(column.getString("icon"))), "image/png");
	}

	private static byte[] file(JSONObject book) throws Exception {
		return book.has("file") ? Files.readAllBytes(StubServer.DATA.resolve(book.getString("file"))) : zip(book);
	}

	/** <BOOKID>.txt in GBK with the book's titles and entries, and <dir>/<file> for each picture the entries name. */
	private static byte[] zip(JSONObject book) throws Exception {
		String id = book.getString("id");
		JSONArray titles = new JSONArray();
		JSONArray entries = new JSONArray();
		addTitles(id, "0", 1, book.getJSONArray("titles"), titles, entries);
		Set<String> pictures = new TreeSet<>();
		for (JSONObject entry : objects(entries)) {
			Matcher matcher = PICTURE.matcher(entry.getString("contents"));
			while (matcher.find()) {
				pictures.add(matcher.group(1) + "/" + matcher.group(2));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			String text = new JSONObject().put("entryTitleList", titles).put("entryList", entries).toString();
			put(zip, id.toUpperCase() + ".txt", text.getBytes("GBK"));
			for (String picture : pictures) {
				put(zip, picture, Files.readAllBytes(StubServer.DATA.resolve("catalogue-" + picture.substring(picture.indexOf('/') + 1))));
			}
		}
		return bytes.toByteArray();
	}

	/** Flattens a title tree; a title's id is its parent's (or the book's) id plus its place, and its HTML becomes its entry. */
	private static void addTitles(String bookId, String parentId, int level, JSONArray list, JSONArray titles, JSONArray entries)
			throws JSONException {
		int place = 0;
		for (JSONObject title : objects(list)) {
			String id = (level == 1 ? bookId : parentId) + "-" + ++place;
			titles.put(new JSONObject().put("id", id).put("bookId", bookId).put("parentId", parentId)
					.put("level", String.valueOf(level)).put("titleContents", title.getString("title")));
			if (title.has("html")) {
				entries.put(new JSONObject().put("entryTitleId", id).put("contents", title.getString("html")));
			}
			if (title.has("children")) {
				addTitles(bookId, id, level + 1, title.getJSONArray("children"), titles, entries);
			}
		}
	}

	private static void put(ZipOutputStream zip, String name, byte[] content) throws Exception {
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(ZIP_TIME);
		zip.putNextEntry(entry);
		zip.write(content);
		zip.closeEntry();
	}

	/** The ids of the books whose list under key holds the id. */
	private static JSONArray bookIds(String key, String id) throws JSONException {
		JSONArray ids = new JSONArray();
		for (JSONObject book : objects(data.getJSONArray("books"))) {
			JSONArray list = book.getJSONArray(key);
			for (int i = 0; i < list.length(); i++) {
				if (list.getString(i).equals(id)) {
					ids.put(book.getString("id"));
				}
			}
		}
		return ids;
	}

	/** A child series with the id of its series under seriesId. */
	private static JSONObject childSeries(String id) throws JSONException {
		for (JSONObject serie : objects(data.getJSONArray("series"))) {
			for (JSONObject child : objects(serie.getJSONArray("childSeries"))) {
				if (child.getString("id").equals(id)) {
					return new JSONObject(child.toString()).put("seriesId", serie.getString("id"));
				}
			}
		}
		throw new JSONException("no child series " + id);
	}

	/** The element of a top-level list with this id, or null. */
	private static JSONObject find(String list, String id) throws JSONException {
		for (JSONObject item : objects(data.getJSONArray(list))) {
			if (item.getString("id").equals(id)) {
				return item;
			}
		}
		return null;
	}

	/** The objects of a JSON array, in order; the other areas read their lists with it too. */
	static List<JSONObject> objects(JSONArray array) throws JSONException {
		List<JSONObject> objects = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			objects.add(array.getJSONObject(i));
		}
		return objects;
	}

	private static Response ok(String key, JSONArray list) throws JSONException {
		return Response.json(new JSONObject().put("statusCode", "0").put("msg", "").put(key, list));
	}
}
