/*
 * Parses a book-list response into up to three lists (books, per-machine book id lists and child
 * series) and maps a book's download URL to a local file path. The outer parse fills each list
 * only when its key is present and passes each array element to BookEntity.parse,
 * MachineBooksEntity.parse or SerieListEntity.ChildSerieEntity.parse. BookEntity.parse derives
 * download_url from bookName, and makeBookFileName turns that URL plus a suffix into a path under
 * the books root taken from HctConstants. localCopyFileName and inDbCopyFileName both build on
 * makeBookFileName: the first adds a file-existence check, the second a zip-state check.
 */
package com.garbelor.greenservice.model;

import android.content.Context;

import com.garbelor.greenservice.utils.HctConstants;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListEntity extends BaseEntity
{
	private static final long			serialVersionUID		= 425934856380145828L;
	public static final String			STATUS_CODE				= "statusCode";
	public static final String			MSG						= "msg";
	private static final String			BOOKS					= "books";
	private static final String			MACHINE_BOOKS			= "machineBooks";
	private static final String			CHILD_SERIES_BOOKS		= "childSeriesBooks";
	
	/**
	 * Each of these lists stays null when its key is missing from the response, and becomes an
	 * empty list when the array is empty.
	 */
	public List<BookEntity>				dataList				= null;
	public List<MachineBooksEntity>		machineBooksList		= null;
	public List<SerieListEntity.ChildSerieEntity>		childSeriesBooksList	= null;
	public String						statusCode				= "";
	public String						msg						= "";
	
	public BookListEntity()
	{
	}
	
	/**
	 * 通用解析接口
	 * 
	 * @param jsonObj
	 * @return
	 */
	public static BookListEntity parse(JSONObject jsonObj) throws JSONException
	{
		BookListEntity bean = new BookListEntity();
		
		if(jsonObj.has(STATUS_CODE))
		{
			bean.statusCode = jsonObj.getString(STATUS_CODE);
		}
		
		if(jsonObj.has(MSG))
		{
			bean.msg = jsonObj.getString(MSG);
		}
		
		if(jsonObj.has(BOOKS))
		{
			// The three array blocks are independent, but a JSONException in any element stops the
			// parse and no bean is returned.
			JSONArray jsonArray = jsonObj.getJSONArray(BOOKS);
			bean.dataList = new ArrayList<BookEntity>();
			for(int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject item = jsonArray.getJSONObject(i);
				BookEntity info = BookEntity.parse(item);
				bean.dataList.add(info);
			}
		}
		
		if(jsonObj.has(MACHINE_BOOKS))
		{
			JSONArray jsonArray = jsonObj.getJSONArray(MACHINE_BOOKS);
			bean.machineBooksList = new ArrayList<MachineBooksEntity>();
			for(int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject item = jsonArray.getJSONObject(i);
				MachineBooksEntity info = MachineBooksEntity.parse(item);
				bean.machineBooksList.add(info);
			}
		}
		
		if(jsonObj.has(CHILD_SERIES_BOOKS))
		{
			JSONArray jsonArray = jsonObj.getJSONArray(CHILD_SERIES_BOOKS);
			bean.childSeriesBooksList = new ArrayList<SerieListEntity.ChildSerieEntity>();
			for(int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject item = jsonArray.getJSONObject(i);
				SerieListEntity.ChildSerieEntity info = SerieListEntity.ChildSerieEntity.parse(item);
				bean.childSeriesBooksList.add(info);
			}
		}
		
		return bean;
	}
	
	/**
	 * One book record: fields that parse fills from JSON, plus client-side state (progress,
	 * selection, zip state, notification id) that parse leaves at its defaults.
	 */
	public static class BookEntity extends BaseEntity
	{
		/**
		 * Characters that makeBookFileName replaces with '_' in the path and query parts of a
		 * local file name.
		 */
		private static final String		TOESCAPE					= "<>:\"|?*\\";
		
		public static final String		BOOK_FILE_SIZE				= "bookFileSize";
		private static final long		serialVersionUID			= 1047724853306222162L;
		public static final String		BOOK_TYPE_ID				= "booktypeId";
		public static final String		ID							= "id";
		public static final String		BOOK_NAME					= "bookName";
		public static final String		VERSION_CODE				= "versionCode";
		public static final String		BOOK_TYPE_NAME				= "booktypeName";
		@Deprecated
		public static final String		SERIES_ID					= "seriesId";
		@Deprecated
		public static final String		CHILD_SERIES_ID				= "childSeriesId";
		public static final String		COLUMN_ID					= "columnId";
		public static final String		DISPLAY_NAME				= "displayName";
		@Deprecated
		public static final String		CHILD_SERIES_NAME			= "childSeriesName";
		public static final String		BOOK_FILE_LONG_SIZE			= "bookFileLongSize";
		
		public String					booktypeId					= "";
		public String					id							= "";
		public String					bookName					= "";
		public String					download_url				= "";
		/**
		 * Default extension used when the JSON has no "suffix" key; makeBookFileName strips and
		 * re-appends it as the file extension.
		 */
		public String					suffix						= "zip";
		public String					versionCode					= "";
		public String					booktypeName				= "";
		@Deprecated
		public String					seriesId					= "";
		public String					bookFileSize				= "";
		@Deprecated
		public String					childSeriesId				= "";
		@Deprecated
		public String					childSeriesName				= "";
		public String					columnId					= "";
		public String					displayName					= "";
		public String					bookFileLongSize			= "";
		public int						progress					= 0;
		public String					bookZipState				= "";
		public boolean					isSelected					= false;
		public String					bCanUpdate					= "";
		public int						notificationId				= -1;

		public interface Format
		{
			public static final int	NONE	= 0;
			public static final int	DOC		= 1;
			public static final int	PDF		= 2;
			public static final int	PPT		= 3;
			public static final int	ZIP		= 4;
			public static final int	XLS		= 5;
			public static final int	XLSX	= 6;
		}

		public String					doWhatClick					= "";

		public String					currentBookFileLongSize		= "";
		public String					currentBookId				= "";
		/**
		 * Defaults to "-1"; parse does not fill clickCount, currentBookId, currentBookFileLongSize
		 * or notificationId.
		 */
		public String					clickCount					= "-1";
		public BookEntity()
		{
		}
		
		/**
		 * 通用解析接口
		 * 
		 * @param jsonObj
		 * @return
		 */
		public static BookEntity parse(JSONObject jsonObj) throws JSONException
		{
			BookEntity bean = new BookEntity();
			
			if(jsonObj.has(BOOK_TYPE_ID))
			{
				bean.booktypeId = jsonObj.getString(BOOK_TYPE_ID);
			}
			
			if(jsonObj.has(ID))
			{
				bean.id = jsonObj.getString(ID);
			}
			
			if(jsonObj.has(BOOK_NAME))
			{
				bean.bookName = jsonObj.getString(BOOK_NAME);
				// The download URL is set only when bookName is present; without it, download_url
				// stays "" and makeBookFileName returns null for it.
				bean.download_url = buildDownloadUrl(bean.bookName);
			}
			
			if(jsonObj.has("suffix")) {
				bean.suffix = jsonObj.getString("suffix");
			}
			
			if(jsonObj.has(VERSION_CODE))
			{
				bean.versionCode = jsonObj.getString(VERSION_CODE);
			}
			
			if(jsonObj.has(BOOK_TYPE_NAME))
			{
				bean.booktypeName = jsonObj.getString(BOOK_TYPE_NAME);
			}
			
			// The deprecated series keys are still read whenever they are present.
			if(jsonObj.has(SERIES_ID))
			{
				bean.seriesId = jsonObj.getString(SERIES_ID);
			}
			
			if(jsonObj.has(BOOK_FILE_SIZE))
			{
				bean.bookFileSize = jsonObj.getString(BOOK_FILE_SIZE);
			}
			
			if(jsonObj.has(CHILD_SERIES_ID))
			{
				bean.childSeriesId = jsonObj.getString(CHILD_SERIES_ID);
			}
			
			if(jsonObj.has(CHILD_SERIES_NAME))
			{
				bean.childSeriesName = jsonObj.getString(CHILD_SERIES_NAME);
			}
			
			if(jsonObj.has(COLUMN_ID))
			{
				bean.columnId = jsonObj.getString(COLUMN_ID);
			}
			
			if(jsonObj.has(DISPLAY_NAME))
			{
				bean.displayName = jsonObj.getString(DISPLAY_NAME);
			}
			
			if(jsonObj.has(BOOK_FILE_LONG_SIZE))
			{
				bean.bookFileLongSize = jsonObj.getString(BOOK_FILE_LONG_SIZE);
			}
						
			return bean;
		}

		/**
		 * Appends bookName to a fixed endpoint as the bookName query value. In makeBookFileName
		 * this shows up as "_bookName=<name>" in the file name, and is dropped entirely when
		 * bookName is empty, because "bookName=" ends with '='.
		 */
		private static String buildDownloadUrl(String bookName) {
			String url = null;
			url = "http://aftersales.vendor.example:7008/service/sale-source-mobile!getBookZipStream.do?bookName=" + bookName;
			return url;
		}

		/***
		 * 已解析完成的说明书对应的本地文件名,否则返回null
		 *
		 * @param book
		 * @param context
		 * @return
         */
		public static String inDbCopyFileName(BookEntity book, int format, Context context) {
			// Returns null unless the zip state equals this exact literal; unlike
			// localCopyFileName, the resulting path is not checked on disk.
			if(!book.bookZipState.equals("book.zip.state.analisis.done"))
				return null;

			return makeBookFileName(book.download_url, book.suffix, context);
		}

		/**
		 * 这个bookId对应的本地拷贝的绝对路径,拿不到返回null.
		 * @param bookFileName
		 * @param context
         * @return not null case is file exists.
         */
		public static String localCopyFileName(String bookFileName, String extName, Context context)
		{
			// Null or empty input short-circuits to null before any URI parsing.
			if(bookFileName == null || bookFileName.equals(""))
			{
				return null;
			}
			String fileName = makeBookFileName(bookFileName, extName, context);
			
			if(fileName != null)
			{
				// The path is kept only when a file already exists there, so null means either
				// that the name could not be parsed or that nothing is stored at that path.
				if(!(new File(fileName)).exists())
				{
					fileName = null;
				}
			}
			return fileName;
		}
		
		
		/**
		 * 这个bookid对应本地拷贝的绝对路径,构造它的规则是根据bookid对应的downlaod url,
		 * 
		 * @param bookFileName
		 * @param context
		 * @return
		 */
		public static String makeBookFileName(String bookFileName, String extName, Context context)
		{
			// Null or empty input returns null without reaching the URI parser.
			if(bookFileName == null || bookFileName.equals(""))
			{
				return null;
			}
			
			URI uri = null;
			// Any parse failure, such as an illegal character in the string, returns null instead
			// of throwing.
			try
			{
				uri = new URI(bookFileName);
			}
			catch(Throwable tr)
			{
				return null;
			}
			
			String host = uri.getHost();
			StringBuilder str = new StringBuilder(host);
			
			// trim off "www" from host name.
			if(host.startsWith("www."))
			{
				str.delete(0, "www.".length());
			}
			
			// Both inserts go at index 0, so the later one ends up first: the string becomes root
			// + "/Books" + separator + host.
			str.insert(0, File.separator);
			str.insert(0, HctConstants.getBooksRootPath(context)+"/Books");
			
			// front marks where escaping starts, so the root path and the host are never
			// rewritten.
			int front = str.length();
			
			// path:
			str.append(uri.getPath());
			
			// Walks only the appended path: reserved characters become '_', each '/' becomes the
			// platform separator, and a trailing '/' is dropped, so a path of "/a/b/" ends up as
			// "/a/b" after the host.
			for(int j = front; j < str.length(); j++)
			{
				char c = str.charAt(j);
				if(TOESCAPE.indexOf(c) != -1)
				{
					str.setCharAt(j, '_');
				}
				
				if(c == '/')
				{
					if(j + 1 == str.length())
					{
						str.deleteCharAt(j);
					}
					else
					{
						str.setCharAt(j, File.separatorChar);
					}
				}
			}
			String sufffix = "."+extName;
			String bsufffix = sufffix;
			// A path that already ends in "." + extName loses it here, so the extension appears
			// exactly once, at the very end after any query parts; with extName "zip", "/a/b.zip"
			// becomes "/a/b".
			if(str.length() > bsufffix.length() && str.substring(str.length() - bsufffix.length()).equals(bsufffix)) {
				str.delete(str.length() - bsufffix.length(), str.length());
			}
			
			String query = uri.getQuery();
			{
				if(query != null)
				{
					int nextAttrStart = 0;
					// Splits the query on '&'. A trailing '&' simply ends the loop, because
					// nextAttrStart then equals the length, while an empty piece between two '&'
					// still appends a lone '_'.
					while(nextAttrStart < query.length())
					{
						int nextAt = query.indexOf("&", nextAttrStart);
						if(nextAt == -1)
						{
							nextAt = query.length();
						}
						
						String attr = query.substring(nextAttrStart, nextAt);
						
						// Skips pairs named username or password and any pair with an empty value;
						// every other pair is appended as "_name=value", with reserved characters
						// and '/' turned into '_'.
						if(!(attr.startsWith("username=") || attr.startsWith("password=") || attr.endsWith("=")))
						{
							front = str.length();
							
							str.append("_").append(attr);
							
							for(int j = front; j < str.length(); j++)
							{
								char c = str.charAt(j);
								if(TOESCAPE.indexOf(c) != -1 || c == '/')
								{
									str.setCharAt(j, '_');
								}
							}
						}
						
						nextAttrStart = nextAt + 1;
					}
				}
			}
			
			str.append(sufffix);

			return str.toString();
		}
	} // end of class BookEntity
	
	/**
	 * Maps one machine id to the list of book ids sent for it; parse never fills dataList, which
	 * starts null.
	 */
	public static class MachineBooksEntity extends BaseEntity
	{
		private static final long		serialVersionUID		= 6143893352271914696L;
		public static final String		MACHINE_ID				= "machineId";
		public static final String		MACHINE_BOOK_ID_LIST	= "machineBookIdList";
		
		public String					machineId				= "";
		/**
		 * Starts as an empty list, so it is non-null even when the key is absent; a present array
		 * replaces it with a fresh list of the ids as text.
		 */
		public ArrayList<String>		machineBookIdList		= new ArrayList<String>();
		public List<BookEntity>			dataList				= null;
		
		public MachineBooksEntity() {
			
		}
		
		/**
		 * 通用解析接口
		 * 
		 * @param jsonObj
		 * @return
		 */
		public static MachineBooksEntity parse(JSONObject jsonObj) throws JSONException
		{
			MachineBooksEntity bean = new MachineBooksEntity();
			
			if(jsonObj.has(MACHINE_ID))
			{
				bean.machineId = jsonObj.getString(MACHINE_ID);
			}
			
			if(jsonObj.has(MACHINE_BOOK_ID_LIST))
			{
				JSONArray jsonArray = jsonObj.getJSONArray(MACHINE_BOOK_ID_LIST);
				bean.machineBookIdList = new ArrayList<String>();
				for(int i = 0; i < jsonArray.length(); i++)
				{
					String item = jsonArray.getString(i);
					bean.machineBookIdList.add(item);
				}
			}

			return bean;
		}
	}
}
