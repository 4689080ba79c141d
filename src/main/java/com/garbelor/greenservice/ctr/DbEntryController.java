/*
 * Stores a book's title tree and per-title text in the entryTitleList and entryList tables, then
 * reads them back either as a catalog tree up to four levels deep or as text assembled into HTML.
 * Titles point to their parent through parentId and are scoped by bookId, and each text row points
 * to its title through entryTitleId. Writes go through insert(BookZipTxtEntity, String), which
 * runs a per-row existence check and insert for every row inside one transaction on the shared
 * adapter. Catalog reads start from one root query (level '1' rows, one title's children, or a
 * LIKE search) and then descend with one parentId query per node. Text reads fetch a title's own
 * text and append headed text from its children and grandchildren; on the normal path every cursor
 * is closed before the method returns.
 */
package com.garbelor.greenservice.ctr;

import android.app.Activity;
import android.database.Cursor;

import com.garbelor.greenservice.db.DbEntryAdapter;
import com.garbelor.greenservice.model.BookListEntity.BookEntity;
import com.garbelor.greenservice.model.BookZipTxtEntity;
import com.garbelor.greenservice.model.BookZipTxtEntity.EntryEntity;
import com.garbelor.greenservice.model.BookZipTxtEntity.EntryTitleEntity;
import com.garbelor.greenservice.model.EntryCatalogEntity;
import com.garbelor.greenservice.model.EntryCatalogEntity.EntryLevel1Entity;
import com.garbelor.greenservice.model.EntryCatalogEntity.EntryLevel1Entity.EntryLevel2Entity;
import com.garbelor.greenservice.model.EntryCatalogEntity.EntryLevel1Entity.EntryLevel2Entity.EntryLevel3Entity;
import com.garbelor.greenservice.model.EntryCatalogEntity.EntryLevel1Entity.EntryLevel2Entity.EntryLevel3Entity.EntryLevel4Entity;
import com.garbelor.greenservice.model.SerieListEntity.ChildSerieEntity;
import com.garbelor.greenservice.service.HctApplication;

import java.util.ArrayList;

/**
 * Keeps no state besides the adapter, so every call reads the database afresh and nothing is
 * cached between calls.
 */
public class DbEntryController {
	/**
	 * Every query, insert and transaction call in this class goes through this adapter, so the
	 * transaction begun in the bulk insert covers the per-row inserts and checks made through it.
	 */
	private DbEntryAdapter mDbAdapter;

	public DbEntryController(Activity context) {
		// The activity's Application object must be an HctApplication, otherwise this cast throws
		// ClassCastException; the adapter it hands out is shared with other users of that
		// application.
		mDbAdapter = ((HctApplication) context.getApplication()).getDbEntryAdapter();
	}

	public DbEntryController(DbEntryAdapter dbAdapter) {
		// Lets a caller supply the adapter directly, for example from code that has no Activity to
		// pass.
		this.mDbAdapter = dbAdapter;
	}

	/***
	 * 批量插入数据
	 * 
	 * @param bean
	 * @return
	 */
	public boolean insert(BookZipTxtEntity bean, String bookId) {
		// Becomes true as soon as any single title or text row is newly inserted, so false means
		// every row was already present or both lists were empty.
		boolean bState = false;
		// Titles and texts are written in one transaction, so a failure part way through rolls
		// back every row of this call rather than leaving a partial book.
		this.mDbAdapter.beginTransaction();
		try {
			// Both entryTitleList and entryList must be non-null, because the enhanced for loop
			// dereferences each one; titles are inserted before texts.
			for (EntryTitleEntity entity : bean.entryTitleList) {
				if (insert(entity)) {
					bState = true;
				}
			}
			for (EntryEntity entity : bean.entryList) {
				if (insert(entity, bookId)) {
					bState = true;
				}
			}
			// Marks the transaction for commit only when both loops finish; if an exception skips
			// this line, endTransaction in the finally block rolls everything back.
			this.mDbAdapter.setTransactionSuccessful();
		} finally {
			this.mDbAdapter.endTransaction();
		}
		return bState;
	}

	/***
	 * 将entryTitleEntity对象数据添加到数据库
	 * 
	 * @param entryTitleEntity
	 * @return 如果插入数据成功则返回true，反之返回false
	 */
	public boolean insert(EntryTitleEntity entryTitleEntity) {
		boolean bState = false;
		// Duplicates are detected by id within the title's book, so a title id already stored for
		// another book is still added for this one.
		if (!isExists(entryTitleEntity)) {
			// The column order here must match the order of the values in the array on the next
			// line, because the placeholders are bound by position.
			String sql = "insert into entryTitleList (id,parentId,level,bookId,titleContents) values (?,?,?,?,?);";
			mDbAdapter.execSQL(sql, new Object[] { entryTitleEntity.id, entryTitleEntity.parentId, entryTitleEntity.level, entryTitleEntity.bookId, entryTitleEntity.titleContents });
			bState = true;
		}
		return bState;
	}

	/***
	 * 将EntryEntity对象数据添加到数据库
	 * 
	 * @param entryEntity
	 * @return 如果插入数据成功则返回true，反之返回false
	 */
	public boolean insert(EntryEntity entryEntity, String bookId) {
		boolean bState = false;
		// Existence is checked by entryTitleId and bookId, so at most one text row per title id
		// is added for each book.
		if (!isExists(entryEntity, bookId)) {
			// Unlike the title insert, the bookId stored comes from the argument and not from the
			// entity, so a text row is always filed under the book that was passed in.
			String sql = "insert into entryList (entryTitleId,bookId,contents) values (?,?,?);";
			mDbAdapter.execSQL(sql, new Object[] { entryEntity.entryTitleId, bookId, entryEntity.contents });
			bState = true;
		}
		return bState;
	}

	/***
	 * 判断需要添加的EntryEntity对象是否存在
	 * 
	 * @param entryEntity
	 * @param bookId
	 * @return 如果存在返回true，反之返回false
	 */
	public boolean isExists(EntryEntity entryEntity, String bookId) {
		boolean bState = false;
		// count(*) always returns exactly one row, even when nothing matches, so moveToFirst and
		// getInt(0) below always have a row to read.
		String sql = "select count(*) from entryList where entryTitleId=? and bookId=?";
		// String.valueOf turns each argument into the text form that the query binds; the same
		// pairing of entryTitleId and bookId is what the insert uses for this row.
		Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(entryEntity.entryTitleId), String.valueOf(bookId) });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		if (count > 0) {
			cursor.close();
			bState = true;
		} else {
			cursor.close();
		}
		return bState;
	}

	/***
	 * 判断需要添加的EntryTitleEntity对象是否存在
	 * 
	 * @param entryTitleEntity
	 * @return 如果存在返回true,反之返回false
	 */
	public boolean isExists(EntryTitleEntity entryTitleEntity) {
		boolean bState = false;
		// A title counts as present only when both its id and its own bookId match, so the same id
		// may appear once per book.
		String sql = "select count(*) from entryTitleList where id=? and bookId=?";
		Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(entryTitleEntity.id), String.valueOf(entryTitleEntity.bookId) });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		if (count > 0) {
			cursor.close();
			bState = true;
		} else {
			cursor.close();
		}
		return bState;
	}

	/***
	 * 模糊搜索EntryLevel1EntityLst
	 * 
	 * @param bookId
	 * @param sSearchKey
	 * @return
	 */
	private EntryCatalogEntity fuzzySearchEntryCatalogEntityLst(String bookId, String sSearchKey) {
		// The result keeps dataList null when no title matches, so callers must check for null
		// before reading it.
		EntryCatalogEntity bean = new EntryCatalogEntity();
		// Matches any title of the book whose text contains the key, whatever its level, so a
		// level-3 title that matches becomes a root here and its own children are loaded beneath
		// it.
		Cursor cursor = searchEntryTitleLevel1EntityLstCursor(bookId, sSearchKey);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			EntryLevel1Entity entity = new EntryLevel1Entity();
			int _idIndex = cursor.getColumnIndex("_id");
			int idIndex = cursor.getColumnIndex("id");
			int bookIdIndex = cursor.getColumnIndex("bookId");
			int parentIdIndex = cursor.getColumnIndex("parentId");
			int levelIndex = cursor.getColumnIndex("level");
			int titleContentsIndex = cursor.getColumnIndex("titleContents");

			entity._id = cursor.getInt(_idIndex);
			entity.id = cursor.getString(idIndex);
			entity.bookId = cursor.getString(bookIdIndex);
			entity.parentId = cursor.getString(parentIdIndex);
			entity.level = cursor.getString(levelIndex);
			entity.titleContents = cursor.getString(titleContentsIndex);
			if (bean.dataList == null) {
				bean.dataList = new ArrayList<EntryLevel1Entity>();
			}
			// Children are loaded without any filter on the key: each matching title brings its
			// whole subtree, three levels deep, and a matching child also shows up again as its
			// own root.
			bean.dataList.add(searchAddEntryLevel2Lst(entity, sSearchKey));
			cursor.moveToNext();
		}
		cursor.close();
		return bean;
	}

	/***
	 * 模糊搜索EntryCatalogEntity
	 * 
	 * @param bookId
	 * @param sSearchKey
	 * @return
	 */
	public EntryCatalogEntity fuzzySearchEntryCatalogEntity(String bookId, String sSearchKey) {
		// Searches a single book; see getEntryMultiLevelCatalogEntity for the same search across
		// every book of a series.
		EntryCatalogEntity bean = fuzzySearchEntryCatalogEntityLst(bookId, sSearchKey);
		return bean;
	}

	/***
	 * 根据childSerieEntity中的书本循环查找出所有(level=
	 * "1",level="2",level="3",level="4")试图内容(模糊查找bookId,titleContents,sSearchKey,查找结果数只要不为0，就放入集合)
	 * 
	 * @param childSerieEntity
	 * @return
	 */
	private EntryCatalogEntity searchEntryMultiLevel1Lst(ChildSerieEntity childSerieEntity, String sSearchKey) {
		EntryCatalogEntity bean = new EntryCatalogEntity();
		EntryLevel1Entity entity;
		// Results from all books are merged into one flat list of roots, in book order, and within
		// each book in _id order; childSerieEntity.dataList must be non-null.
		for (BookEntity bookEntity : childSerieEntity.dataList) {
			Cursor cursor = searchEntryTitleLevel1EntityLstCursor(bookEntity.id, sSearchKey);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				entity = new EntryLevel1Entity();
				int _idIndex = cursor.getColumnIndex("_id");
				int idIndex = cursor.getColumnIndex("id");
				int bookIdIndex = cursor.getColumnIndex("bookId");
				int parentIdIndex = cursor.getColumnIndex("parentId");
				int levelIndex = cursor.getColumnIndex("level");
				int titleContentsIndex = cursor.getColumnIndex("titleContents");

				entity._id = cursor.getInt(_idIndex);
				entity.id = cursor.getString(idIndex);
				entity.bookId = cursor.getString(bookIdIndex);
				entity.parentId = cursor.getString(parentIdIndex);
				entity.level = cursor.getString(levelIndex);
				entity.titleContents = cursor.getString(titleContentsIndex);
				if (bean.dataList == null) {
					bean.dataList = new ArrayList<EntryLevel1Entity>();
				}
				// Each root gets the same key-free subtree expansion as in the single-book search.
				bean.dataList.add(searchAddEntryLevel2Lst(entity, sSearchKey));
				cursor.moveToNext();
			}
			cursor.close();
		}

		return bean;
	}

	/***
	 * 得到目录中的EntryLevel2EntityLst数据
	 * 
	 * @param bean
	 * @return
	 */
	private EntryLevel1Entity searchAddEntryLevel2Lst(EntryLevel1Entity bean, String searchKey) {
		// The search key is passed on but does not filter the children, because the query behind
		// this cursor only uses bookId and parentId.
		Cursor cursor = searchEntryTitleLevel2EntityLstCursor(bean.bookId, searchKey, bean.id);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			EntryLevel2Entity entity = new EntryLevel2Entity();
			int _idIndex = cursor.getColumnIndex("_id");
			int idIndex = cursor.getColumnIndex("id");
			int bookIdIndex = cursor.getColumnIndex("bookId");
			int parentIdIndex = cursor.getColumnIndex("parentId");
			int levelIndex = cursor.getColumnIndex("level");
			int titleContentsIndex = cursor.getColumnIndex("titleContents");

			entity._id = cursor.getInt(_idIndex);
			entity.id = cursor.getString(idIndex);
			entity.bookId = cursor.getString(bookIdIndex);
			entity.parentId = cursor.getString(parentIdIndex);
			entity.level = cursor.getString(levelIndex);
			entity.titleContents = cursor.getString(titleContentsIndex);
			if (bean.dataList == null) {
				bean.dataList = new ArrayList<EntryLevel2Entity>();
			}
			bean.dataList.add(searchAddEntryLevel3Lst(entity, searchKey));
			cursor.moveToNext();
		}
		cursor.close();
		return bean;
	}

	/***
	 * 得到目录中的EntryLevel3EntityLst数据
	 * 
	 * @param bean
	 * @return
	 */
	private EntryLevel2Entity searchAddEntryLevel3Lst(EntryLevel2Entity bean, String searchKey) {
		// Uses the same bookId and parentId query as the level-2 step, since a node's depth in the
		// result comes from how far down the recursion it sits, not from its level column.
		Cursor cursor = searchEntryTitleLevel2EntityLstCursor(bean.bookId, searchKey, bean.id);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			EntryLevel3Entity entity = new EntryLevel3Entity();
			int _idIndex = cursor.getColumnIndex("_id");
			int idIndex = cursor.getColumnIndex("id");
			int bookIdIndex = cursor.getColumnIndex("bookId");
			int parentIdIndex = cursor.getColumnIndex("parentId");
			int levelIndex = cursor.getColumnIndex("level");
			int titleContentsIndex = cursor.getColumnIndex("titleContents");

			entity._id = cursor.getInt(_idIndex);
			entity.id = cursor.getString(idIndex);
			entity.bookId = cursor.getString(bookIdIndex);
			entity.parentId = cursor.getString(parentIdIndex);
			entity.level = cursor.getString(levelIndex);
			entity.titleContents = cursor.getString(titleContentsIndex);
			if (bean.dataList == null) {
				bean.dataList = new ArrayList<EntryLevel3Entity>();
			}
			bean.dataList.add(searchAddEntryLevel4Lst(entity, searchKey));
			cursor.moveToNext();
		}
		cursor.close();
		return bean;
	}

	/***
	 * 得到目录中的EntryLevel4EntityLst数据
	 * 
	 * @param bean
	 * @return
	 */
	private EntryLevel3Entity searchAddEntryLevel4Lst(EntryLevel3Entity bean, String searchKey) {
		// Last level of the search tree: rows found here are added without looking further down,
		// so titles nested more than four levels below a root are not returned.
		Cursor cursor = searchEntryTitleLevel2EntityLstCursor(bean.bookId, searchKey, bean.id);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			EntryLevel4Entity entity = new EntryLevel4Entity();
			int _idIndex = cursor.getColumnIndex("_id");
			int idIndex = cursor.getColumnIndex("id");
			int bookIdIndex = cursor.getColumnIndex("bookId");
			int parentIdIndex = cursor.getColumnIndex("parentId");
			int levelIndex = cursor.getColumnIndex("level");
			int titleContentsIndex = cursor.getColumnIndex("titleContents");

			entity._id = cursor.getInt(_idIndex);
			entity.id = cursor.getString(idIndex);
			entity.bookId = cursor.getString(bookIdIndex);
			entity.parentId = cursor.getString(parentIdIndex);
			entity.level = cursor.getString(levelIndex);
			entity.titleContents = cursor.getString(titleContentsIndex);
			if (bean.dataList == null) {
				bean.dataList = new ArrayList<EntryLevel4Entity>();
			}
			// Level-4 entities are added as they are, with no further query for their children.
			bean.dataList.add(entity);
			cursor.moveToNext();
		}
		cursor.close();
		return bean;
	}

	/***
	 * 查找出所有(level="1",level="2",level="3",level="4")试图内容(模糊查找bookId,titleContents,sSearchKey)
	 * 
	 * @param childSerieEntity
	 * @return
	 */
	public EntryCatalogEntity getEntryMultiLevelCatalogEntity(ChildSerieEntity childSerieEntity, String sSearchKey) {
		// With an empty key, LIKE '%%' matches every title of every book that has non-null text,
		// so each one becomes a root.
		EntryCatalogEntity bean = searchEntryMultiLevel1Lst(childSerieEntity, sSearchKey);
		return bean;
	}

	/***
	 * 根据bookId titleId查询内容
	 * 
	 * @param bookId
	 *            书本ID
	 * @param entryTitleId
	 *            标题ID
	 * @return 内容
	 */
	public String getEntryEntityContents(String bookId, String entryTitleId) {
		// Returns an empty string, not null, when the title has no text row; the empty string is
		// what the HTML builders below test to decide whether a title has its own text.
		Cursor cursor = getEntryEntityCursor(bookId, entryTitleId);
		String contents = "";
		cursor.moveToFirst();
		// Only the first row is read, and the cursor is ordered by _id descending, so the most
		// recently inserted text for this title wins.
		if (!cursor.isAfterLast()) {
			int contentsIndex = cursor.getColumnIndex("contents");
			contents = cursor.getString(contentsIndex);
		}
		cursor.close();
		return contents;
	}

	/***
	 * 根据bookId titleId查询EntryEntity
	 * 
	 * @param bookId
	 * @param entryTitleId
	 * @return
	 */
	public EntryEntity getEntryEntity(String bookId, String entryTitleId) {
		Cursor cursor = getEntryEntityCursor(bookId, entryTitleId);
		// When no text row exists the caller gets this new entity with its default fields, not
		// null.
		EntryEntity bean = new EntryEntity();
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			int _idIndex = cursor.getColumnIndex("_id");
			int entryTitleIdIndex = cursor.getColumnIndex("entryTitleId");
			int bookIdIndex = cursor.getColumnIndex("bookId");
			int contentsIndex = cursor.getColumnIndex("contents");

			bean._id = cursor.getInt(_idIndex);
			bean.entryTitleId = cursor.getString(entryTitleIdIndex);
			bean.bookId = cursor.getString(bookIdIndex);
			// Appends the headed text of the title's children and grandchildren to its own text;
			// for example, own text "a" plus one child C with text "c" gives "a<p ...>C</p>c".
			bean.contents = cursor.getString(contentsIndex) + getMultiContentsUseParentTitleId(bookId, bean.entryTitleId);
		}
		cursor.close();
		return bean;
	}

	/***
	 * 根据parentId查询出当前层的所用内容
	 * 
	 * @param bookId
	 * @param parentTitleId
	 * @return
	 */
	public String getMultiContentsUseParentTitleId(String bookId, String parentTitleId) {
		// Walks only the direct children of parentTitleId in _id order and builds one HTML string
		// from them, starting from an empty string so no children yields "".
		Cursor cursor = getChildEntryTitleEntityLstCursor(bookId, parentTitleId);
		EntryEntity entity;
		String contents = "";
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String tmpContent = "";
			entity = new EntryEntity();
			int idIndex = cursor.getColumnIndex("id");
			int bookIdIndex = cursor.getColumnIndex("bookId");
			int titleContentsIndex = cursor.getColumnIndex("titleContents");

			entity.entryTitleId = cursor.getString(idIndex);
			entity.bookId = cursor.getString(bookIdIndex);
			entity.titleContents = cursor.getString(titleContentsIndex);
			// Worked case: children A with text "x" and B without text, where B has a child C with
			// text "y", give "<p ...>A</p>x<p ...>B</p><p ...>C</p>y".
			tmpContent = getEntryEntityContents(bookId, entity.entryTitleId);
			// A child that has its own text gets a bold heading paragraph followed by that text,
			// and its own children are then not visited.
			if (!tmpContent.equals("")) {
				contents += "<p align=left style=font-size:12pt;font-weight:bold;color:black>" + entity.titleContents + "</p>" + tmpContent;
			} else if (tmpContent.equals("")) {
				// A child without text contributes only through its children: its heading is
				// written only if at least one of them has text, so titles with nothing beneath
				// them leave no empty headings.
				String lastContent = lastGetMultiContentsUseParentTitleId(bookId, entity.entryTitleId);
				if (!lastContent.equals("")) {
					contents += "<p align=left style=font-size:12pt;font-weight:bold;color:black>" + entity.titleContents + "</p>" + lastContent;
				}
			}
			cursor.moveToNext();
		}
		cursor.close();
		return contents;
	}

	/***
	 * 根据parentId查询下一层中有内容的条目并拼接
	 * 
	 * @param bookId
	 * @param parentTitleId
	 * @return
	 */
	public String lastGetMultiContentsUseParentTitleId(String bookId, String parentTitleId) {
		// Goes one level below parentTitleId only, without descending further, which caps text
		// gathering at grandchildren of the title that started the walk.
		Cursor cursor = getChildEntryTitleEntityLstCursor(bookId, parentTitleId);
		EntryEntity entity;
		String contents = "";
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String tmpContent = "";
			entity = new EntryEntity();
			int idIndex = cursor.getColumnIndex("id");
			int bookIdIndex = cursor.getColumnIndex("bookId");
			int titleContentsIndex = cursor.getColumnIndex("titleContents");

			entity.entryTitleId = cursor.getString(idIndex);
			entity.bookId = cursor.getString(bookIdIndex);
			entity.titleContents = cursor.getString(titleContentsIndex);
			tmpContent = getEntryEntityContents(bookId, entity.entryTitleId);
			// Children without text are skipped entirely here, heading included.
			if (!tmpContent.equals("")) {
				contents += "<p align=left style=font-size:12pt;font-weight:bold;color:black>" + entity.titleContents + "</p>" + tmpContent;
			}
			cursor.moveToNext();
		}
		cursor.close();
		return contents;
	}

	/***
	 * 封装多层数据
	 * 
	 * @param bookId
	 * @param entryTitleId
	 * @return
	 */
	public BookZipTxtEntity getMultiEntryEntityLst(String bookId, String entryTitleId) {
		// Produces one EntryEntity per direct child of entryTitleId in _id order; entryList stays
		// null when the title has no children.
		Cursor cursor = getChildEntryTitleEntityLstCursor(bookId, entryTitleId);
		BookZipTxtEntity bean = new BookZipTxtEntity();
		EntryEntity entity;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			entity = new EntryEntity();
			int idIndex = cursor.getColumnIndex("id");
			int bookIdIndex = cursor.getColumnIndex("bookId");
			int titleContentsIndex = cursor.getColumnIndex("titleContents");

			entity.entryTitleId = cursor.getString(idIndex);
			entity.bookId = cursor.getString(bookIdIndex);
			entity.titleContents = cursor.getString(titleContentsIndex);
			// Each child's contents are its own text followed by the headed text of its children
			// and grandchildren, built the same way getEntryEntity does it.
			entity.contents = getEntryEntityContents(bookId, entity.entryTitleId) + getMultiContentsUseParentTitleId(bookId, entity.entryTitleId);
			if (bean.entryList == null) {
				bean.entryList = new ArrayList<EntryEntity>();
			}
			bean.entryList.add(entity);
			cursor.moveToNext();
		}
		cursor.close();
		return bean;
	}

	/***
	 * @param bookId
	 * @return
	 */
	public EntryCatalogEntity getEntryCatalogEntity(String bookId, String titleContents) {
		// An empty titleContents returns the whole catalog of the book; a non-empty one returns
		// only the subtree under the title with that exact text.
		EntryCatalogEntity bean = getEntryLevel1Lst(bookId, titleContents);
		return bean;
	}

	/***
	 * 执行查询EntryLevel1EntityLst操作
	 * 
	 * @param bookId
	 * @return
	 */
	private EntryCatalogEntity getEntryLevel1Lst(String bookId, String titleContents) {
		EntryCatalogEntity bean;
		// titleContents must be non-null, since equals is called on it directly.
		if (titleContents.equals("")) {
			// Roots are the rows whose level column is '1'; everything below them is found by
			// parentId, up to three levels deeper.
			Cursor cursor = getEntryLevel1EntityLstCursor(bookId);
			bean = new EntryCatalogEntity();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				EntryLevel1Entity entity = new EntryLevel1Entity();
				int _idIndex = cursor.getColumnIndex("_id");
				int idIndex = cursor.getColumnIndex("id");
				int bookIdIndex = cursor.getColumnIndex("bookId");
				int parentIdIndex = cursor.getColumnIndex("parentId");
				int levelIndex = cursor.getColumnIndex("level");
				int titleContentsIndex = cursor.getColumnIndex("titleContents");

				entity._id = cursor.getInt(_idIndex);
				entity.id = cursor.getString(idIndex);
				entity.bookId = cursor.getString(bookIdIndex);
				entity.parentId = cursor.getString(parentIdIndex);
				entity.level = cursor.getString(levelIndex);
				entity.titleContents = cursor.getString(titleContentsIndex);
				if (bean.dataList == null) {
					bean.dataList = new ArrayList<EntryLevel1Entity>();
				}
				bean.dataList.add(addEntryLevel2Lst(entity));
				cursor.moveToNext();
			}
			cursor.close();
		} else if (!titleContents.equals("")) {
			// Takes the first title, by _id, whose text equals titleContents exactly; the match is
			// not a LIKE search.
			EntryTitleEntity titleEntity = getEntryTitleEntityUseTitleContents(bookId, titleContents);
			if (titleEntity == null) {
				// If no title matches, a blank EntryTitleEntity is used so its default id is
				// queried as the parent id instead of dereferencing null.
				titleEntity = new EntryTitleEntity();
			}
			// The matched title's direct children are put in the level-1 list, so the tree
			// returned starts one level below that title and the title itself is not included.
			Cursor cursor = getEntryLevel2EntityLstCursor(bookId, titleEntity.id);
			bean = new EntryCatalogEntity();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				EntryLevel1Entity entity = new EntryLevel1Entity();
				int _idIndex = cursor.getColumnIndex("_id");
				int idIndex = cursor.getColumnIndex("id");
				int bookIdIndex = cursor.getColumnIndex("bookId");
				int parentIdIndex = cursor.getColumnIndex("parentId");
				int levelIndex = cursor.getColumnIndex("level");
				int titleContentsIndex = cursor.getColumnIndex("titleContents");

				entity._id = cursor.getInt(_idIndex);
				entity.id = cursor.getString(idIndex);
				entity.bookId = cursor.getString(bookIdIndex);
				entity.parentId = cursor.getString(parentIdIndex);
				entity.level = cursor.getString(levelIndex);
				entity.titleContents = cursor.getString(titleContentsIndex);
				if (bean.dataList == null) {
					bean.dataList = new ArrayList<EntryLevel1Entity>();
				}
				bean.dataList.add(addEntryLevel2Lst(entity));
				cursor.moveToNext();
			}
			cursor.close();
		} else {
			bean = null;
		}
		return bean;
	}

	/***
	 * 根据titleContents查询EntryTitleEntity
	 * 
	 * @param titleContents
	 * @return
	 */
	public EntryTitleEntity getEntryTitleEntityUseTitleContents(String bookId, String titleContents) {
		// Returns null when the book has no title with exactly this text.
		Cursor cursor = getEntryTitleEntityCursor(bookId, titleContents);
		EntryTitleEntity titleEntity = null;
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			// Only _id and id are filled in; parentId, level, bookId and titleContents stay at
			// their defaults.
			titleEntity = new EntryTitleEntity();
			int _idIndex = cursor.getColumnIndex("_id");
			int idIndex = cursor.getColumnIndex("id");
			titleEntity._id = cursor.getInt(_idIndex);
			titleEntity.id = cursor.getString(idIndex);
		}
		cursor.close();
		return titleEntity;
	}

	/***
	 * 得到目录中的EntryLevel2EntityLst数据
	 * 
	 * @param bean
	 * @return
	 */
	private EntryLevel1Entity addEntryLevel2Lst(EntryLevel1Entity bean) {
		// Adds this node's children in _id order; a node without children keeps dataList null.
		Cursor cursor = getEntryLevel2EntityLstCursor(bean.bookId, bean.id);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			EntryLevel2Entity entity = new EntryLevel2Entity();
			int _idIndex = cursor.getColumnIndex("_id");
			int idIndex = cursor.getColumnIndex("id");
			int bookIdIndex = cursor.getColumnIndex("bookId");
			int parentIdIndex = cursor.getColumnIndex("parentId");
			int levelIndex = cursor.getColumnIndex("level");
			int titleContentsIndex = cursor.getColumnIndex("titleContents");

			entity._id = cursor.getInt(_idIndex);
			entity.id = cursor.getString(idIndex);
			entity.bookId = cursor.getString(bookIdIndex);
			entity.parentId = cursor.getString(parentIdIndex);
			entity.level = cursor.getString(levelIndex);
			entity.titleContents = cursor.getString(titleContentsIndex);
			if (bean.dataList == null) {
				bean.dataList = new ArrayList<EntryLevel2Entity>();
			}
			bean.dataList.add(addEntryLevel3Lst(entity));
			cursor.moveToNext();
		}
		cursor.close();
		return bean;
	}

	/***
	 * 得到目录中的EntryLevel3EntityLst数据
	 * 
	 * @param bean
	 * @return
	 */
	private EntryLevel2Entity addEntryLevel3Lst(EntryLevel2Entity bean) {
		// Same step one level down, with each level-3 child expanded in turn before the next one
		// is read.
		Cursor cursor = getEntryLevel3EntityLstCursor(bean.bookId, bean.id);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			EntryLevel3Entity entity = new EntryLevel3Entity();
			int _idIndex = cursor.getColumnIndex("_id");
			int idIndex = cursor.getColumnIndex("id");
			int bookIdIndex = cursor.getColumnIndex("bookId");
			int parentIdIndex = cursor.getColumnIndex("parentId");
			int levelIndex = cursor.getColumnIndex("level");
			int titleContentsIndex = cursor.getColumnIndex("titleContents");

			entity._id = cursor.getInt(_idIndex);
			entity.id = cursor.getString(idIndex);
			entity.bookId = cursor.getString(bookIdIndex);
			entity.parentId = cursor.getString(parentIdIndex);
			entity.level = cursor.getString(levelIndex);
			entity.titleContents = cursor.getString(titleContentsIndex);
			if (bean.dataList == null) {
				bean.dataList = new ArrayList<EntryLevel3Entity>();
			}
			bean.dataList.add(addEntryLevel4Lst(entity));
			cursor.moveToNext();
		}
		cursor.close();
		return bean;
	}

	/***
	 * 得到目录中的EntryLevel4EntityLst数据
	 * 
	 * @param bean
	 * @return
	 */
	private EntryLevel3Entity addEntryLevel4Lst(EntryLevel3Entity bean) {
		// Last level of the catalog tree: children found here are added without looking for their
		// own children.
		Cursor cursor = getEntryLevel4EntityLstCursor(bean.bookId, bean.id);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			EntryLevel4Entity entity = new EntryLevel4Entity();
			int _idIndex = cursor.getColumnIndex("_id");
			int idIndex = cursor.getColumnIndex("id");
			int bookIdIndex = cursor.getColumnIndex("bookId");
			int parentIdIndex = cursor.getColumnIndex("parentId");
			int levelIndex = cursor.getColumnIndex("level");
			int titleContentsIndex = cursor.getColumnIndex("titleContents");

			entity._id = cursor.getInt(_idIndex);
			entity.id = cursor.getString(idIndex);
			entity.bookId = cursor.getString(bookIdIndex);
			entity.parentId = cursor.getString(parentIdIndex);
			entity.level = cursor.getString(levelIndex);
			entity.titleContents = cursor.getString(titleContentsIndex);
			if (bean.dataList == null) {
				bean.dataList = new ArrayList<EntryLevel4Entity>();
			}
			bean.dataList.add(entity);
			cursor.moveToNext();
		}
		cursor.close();
		return bean;
	}

	/***
	 * 模糊搜索EntryLevel1EntityLst
	 * 
	 * @param bookId
	 * @param sSearchKey
	 * @return
	 */
	private Cursor searchEntryTitleLevel1EntityLstCursor(String bookId, String searchKey) {
		// The key is wrapped in % on both sides, so it matches anywhere in titleContents; % or _
		// inside the key also act as LIKE wildcards.
		String sql = "select * from entryTitleList where " + "bookId=? and titleContents like ?" + " order by _id asc";
		// The key is bound as a parameter rather than spliced into the SQL, so quotes in it do not
		// change the statement.
		Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(bookId), "%" + searchKey + "%" });
		return cursor;
	}

	/***
	 * 搜索时根据parentId查询下一层EntryTitleEntityLst(searchKey未使用)
	 * 
	 * @param bookId
	 * @param searchKey
	 * @param parentId
	 * @return
	 */
	private Cursor searchEntryTitleLevel2EntityLstCursor(String bookId, String searchKey, String parentId) {
		// Returns the direct children of parentId in insertion order; the searchKey parameter is
		// accepted but not bound into the query.
		String sql = "select * from entryTitleList where " + "bookId=? and parentId=? order by _id asc";
		Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(bookId), String.valueOf(parentId) });
		return cursor;
	}

	/***
	 * 根据parentId查询EntryTitleEntityLst
	 * 
	 * @param parentId
	 * @return
	 */
	private Cursor getChildEntryTitleEntityLstCursor(String bookId, String parentId) {
		// Children come back in _id order, which is the order they were inserted, and the HTML
		// builders rely on this order for the order of paragraphs.
		String sql = "select * from entryTitleList where " + "bookId=? and " + "parentId=? order by _id asc";
		Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(bookId), String.valueOf(parentId) });
		return cursor;
	}

	/***
	 * 根据EntryTitleId查询Contents
	 * 
	 * @param entryTitleId
	 * @return
	 */
	private Cursor getEntryEntityCursor(String bookId, String entryTitleId) {
		// Sorted newest first so callers that read only the first row get the latest text for the
		// title.
		String sql = "select * from entryList where " + "entryTitleId=? and bookId=? order by _id desc";
		Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(entryTitleId), String.valueOf(bookId) });
		return cursor;
	}

	/***
	 * 根据titleContents查询EntryTitleEntity
	 * 
	 * @param titleContents
	 * @return
	 */
	private Cursor getEntryTitleEntityCursor(String bookId, String titleContents) {
		// Exact, case-sensitive equality on titleContents, ordered by _id so the earliest inserted
		// title wins when several share the same text.
		String sql = "select * from entryTitleList where " + "bookId=? and titleContents=? order by _id asc";
		Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(bookId), String.valueOf(titleContents) });
		return cursor;
	}

	/***
	 * 查询level1EntityLst数据
	 * 
	 * @param bookId
	 * @return
	 */
	private Cursor getEntryLevel1EntityLstCursor(String bookId) {
		// level is compared as the text '1', matching the string form in which the level is read
		// back from the cursor.
		String sql = "select * from entryTitleList where bookId=?" + " and level='1' order by _id asc";
		Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(bookId) });
		return cursor;
	}

	/***
	 * 查询Level2EntityLst数据
	 * 
	 * @param bookId
	 * @param parentId
	 * @return
	 */
	private Cursor getEntryLevel2EntityLstCursor(String bookId, String parentId) {
		// Selects direct children by parentId within one book; the level-3 and level-4 helpers run
		// this same query.
		String sql = "select * from entryTitleList where bookId=?" + " and parentId=? order by _id asc";
		Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(bookId), String.valueOf(parentId) });
		return cursor;
	}

	/***
	 * 查询Level3EntityLst数据
	 * 
	 * @param bookId
	 * @param parentId
	 * @return
	 */
	private Cursor getEntryLevel3EntityLstCursor(String bookId, String parentId) {
		String sql = "select * from entryTitleList where bookId=?" + " and parentId=? order by _id asc";
		Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(bookId), String.valueOf(parentId) });
		return cursor;
	}

	/***
	 * 查询Level4EntityLst数据
	 * 
	 * @param bookId
	 * @param parentId
	 * @return
	 */
	private Cursor getEntryLevel4EntityLstCursor(String bookId, String parentId) {
		String sql = "select * from entryTitleList where bookId=?" + " and parentId=? order by _id asc";
		Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(bookId), String.valueOf(parentId) });
		return cursor;
	}
}
