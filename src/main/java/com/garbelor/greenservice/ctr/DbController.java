/*
 * Maps six local SQLite tables (books, series, childSeriesBooks, machines, machineBooks and
 * book_types) to and from the model entities, sending every statement through one DbAdapter. The
 * bulk insert methods each run inside a transaction. For most tables they first delete stored rows
 * whose key is missing from the incoming list, then insert or update each incoming entity, so the
 * table follows the latest list. A single-entity write chooses insert or update by counting rows
 * that share the table's natural key, and a delete looks up the row's _id when the entity has
 * none. The read methods copy cursor rows into entities; comma-joined id lists link child series
 * and machines to books, which are then loaded one query per id.
 */
package com.garbelor.greenservice.ctr;

import android.app.Activity;
import android.database.Cursor;

import com.garbelor.greenservice.db.DbAdapter;
import com.garbelor.greenservice.model.BookListEntity;
import com.garbelor.greenservice.model.BookListEntity.BookEntity;
import com.garbelor.greenservice.model.BookListEntity.MachineBooksEntity;
import com.garbelor.greenservice.model.BookTypeListEntity;
import com.garbelor.greenservice.model.MachineListEntity;
import com.garbelor.greenservice.model.SerieListEntity;
import com.garbelor.greenservice.model.SerieListEntity.ChildSerieEntity;
import com.garbelor.greenservice.service.HctApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state except the adapter, so any number of instances can share one database. The
 * private cursor helpers return open cursors; the public readers close them after copying the rows
 * into entities.
 */
public class DbController {

    /**
     * Every query and write goes through this adapter. A constructor sets it once and nothing in
     * the class replaces it.
     */
    private DbAdapter mDbAdapter;

    /**
     * Takes the adapter owned by the application object. The activity's application must be an
     * HctApplication, or the cast throws ClassCastException.
     */
    public DbController(Activity activity) {
        mDbAdapter = ((HctApplication) activity.getApplication()).getDbAdapter();
    }

    /**
     * Uses an adapter supplied by the caller, so code that has no Activity can still reach the
     * same tables.
     */
    public DbController(DbAdapter dbAdapter) {
        mDbAdapter = dbAdapter;
    }

    // ////////////////////////////delete(dbEntity)/////////////////////////////////
    public boolean delete(BookListEntity.MachineBooksEntity entity) {
        // An _id of 0 means the row key is not yet known, so it is looked up by machineId and
        // written back into the entity. A lookup result of -1 means no row matched; the method
        // then returns false without running any SQL.
        boolean bState = false;
        if (entity._id == 0) {
            entity._id = get_idFromDb(entity);
        }
        if (entity._id != -1) {
            /* 机型明细表(数据类型) */
            String sql = "delete from machineBooks where _id=?";
            mDbAdapter.execSQL(sql, new Object[] { entity._id });
            bState = true;
        }
        return bState;
    }

    /**
     * Same pattern as the machineBooks delete, but the row is found by childSeriesId. A true
     * result only means the delete statement was issued, not that a row was actually removed.
     */
    public boolean delete(SerieListEntity.ChildSerieEntity entity) {
        boolean bState = false;
        if (entity._id == 0) {
            entity._id = get_idFromDb(entity);
        }
        if (entity._id != -1) {
            /* 资料中心列表(数据类型) */
            String sql = "delete from childSeriesBooks where _id=?";
            mDbAdapter.execSQL(sql, new Object[] { entity._id });
            bState = true;
        }
        return bState;
    }

    /**
     * The book row is found by bookName when _id is 0. Entities read from the table by
     * deleteDeprecatedBookListEntity already carry the _id of their row, so the lookup is skipped
     * for them unless that _id is 0.
     */
    public boolean delete(BookListEntity.BookEntity entity) {
        boolean bState = false;
        if (entity._id == 0) {
            entity._id = get_idFromDb(entity);
        }
        if (entity._id != -1) {
            /* 资料明细表(数据类型) */
            String sql = "delete from books where _id=?";
            mDbAdapter.execSQL(sql, new Object[] { entity._id });
            bState = true;
        }
        return bState;
    }

    /**
     * The series row is found by id when _id is 0. deleteDbSerieListEntity calls this once for
     * every stored row, passing entities that already hold their _id.
     */
    public boolean delete(SerieListEntity.SerieEntity entity) {
        boolean bState = false;
        if (entity._id == 0) {
            entity._id = get_idFromDb(entity);
        }
        if (entity._id != -1) {
            /* 资料中心列表(产品系列) */
            String sql = "delete from series where _id=?";
            mDbAdapter.execSQL(sql, new Object[] { entity._id });
            bState = true;
        }
        return bState;
    }

    /**
     * The row is found by id for the lookup, while deleteDeprecatedMachineListEntity chooses which
     * machines to remove by barcode. The final delete always targets the single _id.
     */
    public boolean delete(MachineListEntity.MachineEntity entity) {
        boolean bState = false;
        if (entity._id == 0) {
            entity._id = get_idFromDb(entity);
        }
        if (entity._id != -1) {
            /* 机型列表(数据类型) */
            String sql = "delete from machines where _id=?";
            mDbAdapter.execSQL(sql, new Object[] { entity._id });
            bState = true;
        }
        return bState;
    }

    /**
     * The book_types row is found by id when _id is 0. No bulk method in this class calls this
     * delete.
     */
    public boolean delete(BookTypeListEntity.BookTypeEntity entity) {
        boolean bState = false;
        if (entity._id == 0) {
            entity._id = get_idFromDb(entity);
        }
        if (entity._id != -1) {
            /* 资料类型列表(数据类型) */
            String sql = "delete from book_types where _id=?";
            mDbAdapter.execSQL(sql, new Object[] { entity._id });
            bState = true;
        }
        return bState;
    }

    // ////////////////////////////insertOrUpdate(dbEntity)/////////////////////////////////
    public boolean insertOrUpdate(SerieListEntity.SerieEntity entity) {
        // Returns true on either branch. An existing row with the same id gets a new name and
        // seriesTypeName; otherwise a new series row is inserted.
        if (isExists(entity)) {
            update(entity);
        } else {
            insert(entity);
        }
        return true;
    }

    /**
     * Existence and the update are both keyed on the machine id. The update rewrites name,
     * seriesId, childSeriesId and barcode, and leaves _id unchanged.
     */
    public boolean insertOrUpdate(MachineListEntity.MachineEntity entity) {
        if (isExists(entity)) {
            update(entity);
        } else {
            insert(entity);
        }
        return true;
    }

    /**
     * Book types are matched by id; an update rewrites only the name.
     */
    public boolean insertOrUpdate(BookTypeListEntity.BookTypeEntity entity) {
        if (isExists(entity)) {
            update(entity);
        } else {
            insert(entity);
        }
        return true;
    }

    /**
     * Matched by childSeriesId. The update branch merges the stored book ids into the entity's
     * list before writing, so this path never drops ids from a stored child series.
     */
    public boolean insertOrUpdate(SerieListEntity.ChildSerieEntity entity) {
        if (isExists(entity)) {
            update(entity);
        } else {
            insert(entity);
        }
        return true;
    }

    /**
     * Matched by machineId. The update branch replaces the whole stored machineBookIdList with the
     * entity's list, so ids missing from the incoming copy are dropped.
     */
    public boolean insertOrUpdate(BookListEntity.MachineBooksEntity entity) {
        if (isExists(entity)) {
            update(entity);
        } else {
            insert(entity);
        }
        return true;
    }

    public boolean insertOrUpdate(BookListEntity.BookEntity entity) {
        if (isExists(entity)) {
            // Loads the stored row with the same bookName so that its versionCode and its
            // pending-update fields can be compared with the incoming copy.
            BookListEntity.BookEntity inDbEntity = getBookEntityUseBookName(entity.bookName);
            // 判断是否有新版本
            if (!inDbEntity.versionCode.equals(entity.versionCode)) {
                // 1、给bookEntity附加一些属性
                entity.bCanUpdate = "true";
                // 2、将之前的文件大小和id记录起来
                if (inDbEntity.currentBookFileLongSize.equals("") && inDbEntity.currentBookId.equals("")) {
                    // Only when no update is pending (both current fields empty) are the stored
                    // size and id saved as the current copy. Example: stored versionCode "2", id
                    // "A", bookFileLongSize "1000", current fields empty. The incoming versionCode
                    // "3" entity gets currentBookFileLongSize "1000", currentBookId "A" and
                    // bCanUpdate "true", and all of these are written.
                    entity.currentBookFileLongSize = inDbEntity.bookFileLongSize;
                    entity.currentBookId = inDbEntity.id;

                    update(entity, true);
                } else {
                    // An update is already pending. The single-argument update does not write the
                    // current fields, so the stored ones still point at the first saved copy,
                    // while the version, size, id and bCanUpdate "true" are refreshed. A second
                    // newer version therefore keeps the original pre-update record.
                    update(entity);
                }
            } else if (inDbEntity.versionCode.equals(entity.versionCode)) {
                // Same version. This update form leaves bCanUpdate, bookFileLongSize and both
                // current fields untouched, so a refresh of the list does not clear an update flag
                // that is already pending.
                update(entity, false);
            }
        } else {
            // New bookName: inserted with whatever bCanUpdate and current fields the incoming
            // entity already carries.
            insert(entity);
        }
        // Always true; callers cannot tell from the result which branch ran.
        return true;
    }

    // ////////////////////////////insert(listEntity)/////////////////////////////////
    public boolean insert(BookListEntity listEntity, String booktypeId) {
        // Because every insertOrUpdate overload returns true, the result is true exactly when at
        // least one of the three incoming lists has an element.
        boolean bState = false;
        // All pruning and all writes share one transaction. If an exception escapes, the finally
        // block ends the transaction without setTransactionSuccessful having been called.
        mDbAdapter.beginTransaction();
        try {
            // Books are pruned by bookName within the stored set selected by booktypeId. When
            // booktypeId is empty or null, all books are candidates.
            deleteDeprecatedBookListEntity(listEntity, booktypeId == null ? "" : booktypeId);
            for (BookListEntity.BookEntity entity : listEntity.dataList) {
                if (insertOrUpdate(entity)) {
                    bState = true;
                }
            }
            // Child series are pruned only when booktypeId is null. An empty string skips this
            // step, unlike the machine-book pruning below, which also runs for empty or blank ids.
            if (booktypeId == null) {
                deleteDeprecatedChildSeriesBooksListEntity(listEntity);
            }
            // Existing child series merge their stored book ids with the incoming ones (see
            // update(ChildSerieEntity)); new ones are inserted.
            for (SerieListEntity.ChildSerieEntity entity : listEntity.childSeriesBooksList) {
                if (insertOrUpdate(entity)) {
                    bState = true;
                }
            }
            // Runs for a null, empty or whitespace-only booktypeId. A sync filtered by a real type
            // id leaves machineBooks rows that are absent from the incoming list in place.
            if (booktypeId == null || booktypeId.trim().length() == 0) {
                deleteDeprecatedMachineBooksListEntity(listEntity);
            }
            // Each existing machineId gets its stored id list replaced by the incoming list; new
            // machineIds are inserted.
            for (BookListEntity.MachineBooksEntity entity : listEntity.machineBooksList) {
                if (insertOrUpdate(entity)) {
                    bState = true;
                }
            }
            // Marked successful only after all three prune-and-write phases have finished without
            // an exception.
            mDbAdapter.setTransactionSuccessful();
        } finally {
            mDbAdapter.endTransaction();
        }
        return bState;
    }
    /**
     * Deletes stored childSeriesBooks rows whose childSeriesId is not in the incoming
     * childSeriesBooksList. The empty seriesId makes the reader return every row. Stale rows are
     * collected first and deleted after the scan. The inner loop does not stop at a match, so the
     * cost is stored rows times incoming rows.
     */
    private void deleteDeprecatedChildSeriesBooksListEntity(BookListEntity listEntity) {
        List<ChildSerieEntity> inDbList =  getChildSerieListEntityUseSerieId("");
        List<ChildSerieEntity> deprecatedList =  new ArrayList<ChildSerieEntity>();
        // The reader returns null instead of an empty list when the table has no rows, so there is
        // nothing to prune.
        if(inDbList==null) {
            return;
        }
        boolean bDeprecated;
        for(ChildSerieEntity inDbEntity : inDbList) {
            bDeprecated = true;
            for(ChildSerieEntity inNetEntity : listEntity.childSeriesBooksList) {
                if(inDbEntity.childSeriesId.equals(inNetEntity.childSeriesId)) {
                    bDeprecated = false;
                }
            }
            if(bDeprecated) {
                deprecatedList.add(inDbEntity);
            }
        }
        for(ChildSerieEntity entity : deprecatedList) {
            delete(entity);
        }
    }
    /**
     * Deletes stored machineBooks rows whose machineId is not in the incoming machineBooksList,
     * using the same collect-then-delete scan as the child-series pruning.
     */
    private void deleteDeprecatedMachineBooksListEntity(BookListEntity listEntity) {
        List<MachineBooksEntity> inDbList =  getMachineBooksListEntity();
        List<MachineBooksEntity> deprecatedList =  new ArrayList<MachineBooksEntity>();
        // getMachineBooksListEntity returns null when machineBooks is empty.
        if(inDbList==null) {
            return;
        }
        boolean bDeprecated;
        for(MachineBooksEntity inDbEntity : inDbList) {
            bDeprecated = true;
            for(MachineBooksEntity inNetEntity : listEntity.machineBooksList) {
                if(inDbEntity.machineId.equals(inNetEntity.machineId)) {
                    bDeprecated = false;
                }
            }
            if(bDeprecated) {
                deprecatedList.add(inDbEntity);
            }
        }
        for(MachineBooksEntity entity : deprecatedList) {
            delete(entity);
        }
    }
    /**
     * Deletes stored books whose bookName is not in the incoming dataList. The candidates come
     * from the V2 reader with an empty seriesId, so only the booktypeId filter applies. Example:
     * booktypeId "001" considers only stored books of type 001, so books of other types stay even
     * when absent from the incoming list.
     */
    private void deleteDeprecatedBookListEntity(BookListEntity listEntity, String booktypeId) {
        BookListEntity inDbListEntity =  getBookListEntityUseSerieIdV2("", booktypeId);
        List<BookEntity> deprecatedList =  new ArrayList<BookEntity>();
        // The V2 reader leaves dataList null when no stored book matches the filter.
        if(inDbListEntity.dataList==null) {
            return;
        }
        boolean bDeprecated;
        for(BookEntity inDbEntity : inDbListEntity.dataList) {
            bDeprecated = true;
            for(BookEntity inNetEntity : listEntity.dataList) {
                if(inDbEntity.bookName.equals(inNetEntity.bookName)) {
                    bDeprecated = false;
                }
            }
            if(bDeprecated) {
                deprecatedList.add(inDbEntity);
            }
        }
        for(BookEntity entity : deprecatedList) {
            delete(entity);
        }
    }
    /**
     * Rebuilds the series table: every stored row is deleted first, then each incoming entity is
     * inserted. A later entity that repeats an id already inserted from this list is skipped by
     * insert. The result is true when at least one row was inserted.
     */
    public boolean insert(SerieListEntity listEntity) {
        boolean bState = false;
        mDbAdapter.beginTransaction();
        try {
            deleteDbSerieListEntity();
            for (SerieListEntity.SerieEntity entity : listEntity.dataList) {
                if (insert(entity)) {
                    bState = true;
                }
            }
            mDbAdapter.setTransactionSuccessful();
        } finally {
            mDbAdapter.endTransaction();
        }
        return bState;
    }
    /**
     * Deletes stored series one row at a time through delete(SerieEntity), which reuses the _id
     * read from each row. getSerieEntityLst returns an empty list rather than null, so no null
     * check is needed.
     */
    private void deleteDbSerieListEntity() {
        List<SerieListEntity.SerieEntity> inDbList =  getSerieEntityLst();
        for(SerieListEntity.SerieEntity entity : inDbList) {
            delete(entity);
        }
    }
    /**
     * Deletes stored series whose id is not in the incoming dataList, using the same
     * collect-then-delete scan as the other pruning methods. The bulk series insert clears the
     * whole table instead of calling this.
     */
    @Deprecated
    private void deleteDeprecatedSerieListEntity(SerieListEntity listEntity) {
        List<SerieListEntity.SerieEntity> inDbList =  getSerieEntityLst();
        List<SerieListEntity.SerieEntity> deprecatedList =  new ArrayList<SerieListEntity.SerieEntity>();
        if(inDbList==null) {
            return;
        }
        boolean bDeprecated;
        for(SerieListEntity.SerieEntity inDbEntity : inDbList) {
            bDeprecated = true;
            for(SerieListEntity.SerieEntity inNetEntity : listEntity.dataList) {
                if(inDbEntity.id.equals(inNetEntity.id)) {
                    bDeprecated = false;
                }
            }
            if(bDeprecated) {
                deprecatedList.add(inDbEntity);
            }
        }
        for(SerieListEntity.SerieEntity entity : deprecatedList) {
            delete(entity);
        }
    }
    /**
     * Stored machines are pruned by barcode, then each incoming machine is inserted or updated by
     * id. Example: a stored row with barcode "X1" and id "7" survives pruning when an incoming
     * machine has barcode "X1" and id "8"; that incoming machine is then inserted as a second row
     * because isExists checks id.
     */
    public boolean insert(MachineListEntity listEntity) {
        boolean bState = false;
        mDbAdapter.beginTransaction();
        try {
            deleteDeprecatedMachineListEntity(listEntity);
            for (MachineListEntity.MachineEntity entity : listEntity.dataList) {
                if (insertOrUpdate(entity)) {
                    bState = true;
                }
            }
            mDbAdapter.setTransactionSuccessful();
        } finally {
            mDbAdapter.endTransaction();
        }
        return bState;
    }
    /**
     * Deletes stored machines whose barcode does not appear among the incoming machines.
     */
    private void deleteDeprecatedMachineListEntity(MachineListEntity listEntity) {
        // The empty seriesId reads every machine. getMachineEntityLst never returns null, so the
        // null check never returns early.
        List<MachineListEntity.MachineEntity> inDbList =  getMachineEntityLst("");
        List<MachineListEntity.MachineEntity> deprecatedList = new ArrayList<MachineListEntity.MachineEntity>();
        if(inDbList==null) {
            return;
        }
        boolean bDeprecated;
        for(MachineListEntity.MachineEntity inDbEntity : inDbList) {
            bDeprecated = true;
            for(MachineListEntity.MachineEntity inNetEntity : listEntity.dataList) {
                if(inDbEntity.barcode.equals(inNetEntity.barcode)) {
                    bDeprecated = false;
                }
            }
            if(bDeprecated) {
                deprecatedList.add(inDbEntity);
            }
        }
        for(MachineListEntity.MachineEntity entity : deprecatedList) {
            delete(entity);
        }
    }
    /**
     * Book types are neither pruned nor updated. Only ids not yet stored are inserted, so the
     * result is true only when at least one new id was added.
     */
    public boolean insert(BookTypeListEntity listEntity) {
        boolean bState = false;
        mDbAdapter.beginTransaction();
        try {
            for (BookTypeListEntity.BookTypeEntity entity : listEntity.dataList) {
                if (insert(entity)) {
                    bState = true;
                }
            }
            mDbAdapter.setTransactionSuccessful();
        } finally {
            mDbAdapter.endTransaction();
        }
        return bState;
    }

    // ////////////////////////////insert(dbEntity)/////////////////////////////////
    public boolean insert(BookListEntity.BookEntity entity) {
        // Inserts only when no stored row has the same bookName; otherwise the stored row is left
        // unchanged and the result is false. The 19 placeholders follow the column list in order,
        // and columnId is stored in the column named "column".
        boolean bState = false;
        if (!isExists(entity)) {
            /* 资料明细表(数据类型) */
            String sql = "insert into books (id,bookName,booktypeId,booktypeName,seriesId,bookFileSize,versionCode,download_url,childSeriesId,bookZipState,progress,childSeriesName,bCanUpdate,column,displayName,bookFileLongSize,suffix,currentBookFileLongSize,currentBookId) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
            mDbAdapter.execSQL(
                    sql,
                    new Object[] { entity.id, entity.bookName, entity.booktypeId, entity.booktypeName,
                                    entity.seriesId, entity.bookFileSize, entity.versionCode, entity.download_url,
                                    entity.childSeriesId, entity.bookZipState, entity.progress, entity.childSeriesName,
                                    entity.bCanUpdate, entity.columnId, entity.displayName, entity.bookFileLongSize,
                                    entity.suffix, entity.currentBookFileLongSize, entity.currentBookId });
            bState = true;
        }
        return bState;
    }

    /**
     * Inserts a series only when no row has the same id; an existing row keeps its stored name and
     * type.
     */
    public boolean insert(SerieListEntity.SerieEntity entity) {
        boolean bState = false;
        if (!isExists(entity)) {
            /* 资料中心列表(产品系列) */
            String sql = "insert into series (id,seriesTypeName,name) values (?,?,?);";
            mDbAdapter.execSQL(sql, new Object[] { entity.id, entity.seriesTypeName, entity.name });
            bState = true;
        }
        return bState;
    }

    /**
     * Inserts a machine only when its id is new. The column order differs from the other tables
     * but matches the bind array.
     */
    public boolean insert(MachineListEntity.MachineEntity entity) {
        boolean bState = false;
        if (!isExists(entity)) {
            /* 机型列表(数据类型) */
            String sql = "insert into machines (seriesId,barcode,childSeriesId,id,name) values (?,?,?,?,?);";
            mDbAdapter.execSQL(
                    sql,
                    new Object[] { entity.seriesId, entity.barcode, entity.childSeriesId, entity.id, entity.name });
            bState = true;
        }
        return bState;
    }

    /**
     * Inserts a book type only when its id is new.
     */
    public boolean insert(BookTypeListEntity.BookTypeEntity entity) {
        boolean bState = false;
        if (!isExists(entity)) {
            /* 资料类型列表(数据类型) */
            String sql = "insert into book_types (id,name) values (?,?);";
            mDbAdapter.execSQL(sql, new Object[] { entity.id, entity.name });
            bState = true;
        }
        return bState;
    }

    /**
     * Inserts only when the childSeriesId is new. The book ids are joined with commas into one
     * text column, for example ["a","b","c"] becomes "a,b,c". Whether a comma follows an id is
     * decided by comparing it with the list's last element, and addBookIdList later splits the
     * text back into a list.
     */
    public boolean insert(SerieListEntity.ChildSerieEntity entity) {
        boolean bState = false;
        if (!isExists(entity)) {
            /* 资料中心列表(数据类型) */
            StringBuffer sb = new StringBuffer();
            for (String bookId : entity.childSeriesBookIdList) {
                sb.append(bookId);
                if (!entity.childSeriesBookIdList.get(entity.childSeriesBookIdList.size() - 1).equals(bookId)) {
                    sb.append(",");
                }
            }
            String sql = "insert into childSeriesBooks (childSeriesId,childSeriesName,seriesId,childSeriesBookIdList) values (?,?,?,?);";
            mDbAdapter.execSQL(sql, new Object[] { entity.childSeriesId, entity.childSeriesName, entity.seriesId,
                            sb.toString() });
            bState = true;
        }
        return bState;
    }

    /**
     * Inserts only when the machineId is new, storing the book ids as one comma-joined text value,
     * for example ["1","2"] becomes "1,2".
     */
    public boolean insert(BookListEntity.MachineBooksEntity entity) {
        boolean bState = false;
        if (!isExists(entity)) {
            /* 机型明细表(数据类型) */
            StringBuffer sb = new StringBuffer();
            for (String bookId : entity.machineBookIdList) {
                sb.append(bookId);
                if (!entity.machineBookIdList.get(entity.machineBookIdList.size() - 1).equals(bookId)) {
                    sb.append(",");
                }
            }
            String sql = "insert into machineBooks (machineId,machineBookIdList) values (?,?);";
            mDbAdapter.execSQL(sql, new Object[] { entity.machineId, sb.toString() });
            bState = true;
        }
        return bState;
    }

    // ////////////////////////////is exists/////////////////////////////////
    /*
     * exists
     */
    public boolean isExists(BookListEntity.BookEntity entity) {
        // A count(*) query always returns exactly one row, so getInt(0) after moveToFirst reads
        // the number of books with this bookName. String.valueOf turns a null name into the text
        // "null".
        boolean bState = false;
        // 判断表中是否存在这个bookName
        String sql = "select count(*) from books where bookName=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(entity.bookName) });
        cursor.moveToFirst();
        if (cursor.getInt(0) > 0) {
            bState = true;
            cursor.close();
        } else {
            bState = false;
            cursor.close();
        }
        return bState;
    }

    /**
     * Counts series rows with the entity's id; a count above zero means the row exists.
     */
    public boolean isExists(SerieListEntity.SerieEntity entity) {
        boolean bState = false;
        // 判断表中是否存在这个id
        String sql = "select count(*) from series where id=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(entity.id) });
        cursor.moveToFirst();
        if (cursor.getInt(0) > 0) {
            bState = true;
            cursor.close();
        } else {
            bState = false;
            cursor.close();
        }
        return bState;
    }

    /**
     * Counts machines by id, not by barcode, so two machines with the same barcode but different
     * ids are both treated as new.
     */
    public boolean isExists(MachineListEntity.MachineEntity entity) {
        boolean bState = false;
        // 判断表中是否存在这个id
        String sql = "select count(*) from machines where id=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(entity.id) });
        cursor.moveToFirst();
        if (cursor.getInt(0) > 0) {
            bState = true;
            cursor.close();
        } else {
            bState = false;
            cursor.close();
        }
        return bState;
    }

    /**
     * Counts machineBooks rows by machineId, the key used by insert, update and pruning for this
     * table.
     */
    public boolean isExists(MachineBooksEntity entity) {
        boolean bState = false;
        // 判断表中是否存在这个machineId
        String sql = "select count(*) from machineBooks where machineId=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(entity.machineId) });
        cursor.moveToFirst();
        if (cursor.getInt(0) > 0) {
            bState = true;
            cursor.close();
        } else {
            bState = false;
            cursor.close();
        }
        return bState;
    }

    /**
     * Counts childSeriesBooks rows by childSeriesId, the key that both insert and update rely on.
     */
    public boolean isExists(SerieListEntity.ChildSerieEntity entity) {
        boolean bState = false;
        // 判断表中是否存在这个childSeriesId
        String sql = "select count(*) from childSeriesBooks where childSeriesId=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(entity.childSeriesId) });
        cursor.moveToFirst();
        if (cursor.getInt(0) > 0) {
            bState = true;
            cursor.close();
        } else {
            bState = false;
            cursor.close();
        }
        return bState;
    }

    /**
     * Counts book_types rows by id.
     */
    public boolean isExists(BookTypeListEntity.BookTypeEntity entity) {
        boolean bState = false;
        // 判断表中是否存在这个id
        String sql = "select count(*) from book_types where id=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(entity.id) });
        cursor.moveToFirst();
        if (cursor.getInt(0) > 0) {
            bState = true;
            cursor.close();
        } else {
            bState = false;
            cursor.close();
        }
        return bState;
    }

    // ////////////////////////////get(dbEntity)/////////////////////////////////
    /**
     * 根据用户输入的，模糊查询对应的字段数据
     * 
     * @param keyWord
     * @return
     */
    public MachineListEntity fuzzySearchMachineListEntity(String keyWord) {
        // Returns an empty container whose dataList stays null when no machine matches. Because
        // the query groups by barcode, each barcode appears at most once. Example: keyWord "AB"
        // becomes the pattern "%AB%". A % or _ typed by the user acts as a LIKE wildcard.
        Cursor cursor = fuzzySearchMachineListEntityCursor(keyWord);
        MachineListEntity listEntity = new MachineListEntity();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MachineListEntity.MachineEntity entity = new MachineListEntity.MachineEntity();
            /* 机型表(数据类型) */
            int _idIndex = cursor.getColumnIndex("_id");
            int seriesIdIndex = cursor.getColumnIndex("seriesId");
            int nameIndex = cursor.getColumnIndex("name");
            int barcodeIndex = cursor.getColumnIndex("barcode");
            int childSeriesIdIndex = cursor.getColumnIndex("childSeriesId");
            int idIndex = cursor.getColumnIndex("id");
            entity._id = cursor.getInt(_idIndex);
            entity.seriesId = cursor.getString(seriesIdIndex);
            entity.name = cursor.getString(nameIndex);
            entity.barcode = cursor.getString(barcodeIndex);
            entity.childSeriesId = cursor.getString(childSeriesIdIndex);
            entity.id = cursor.getString(idIndex);
            if (listEntity.dataList == null) {
                listEntity.dataList = new ArrayList<MachineListEntity.MachineEntity>();
            }
            listEntity.dataList.add(entity);
            cursor.moveToNext();
        }
        cursor.close();
        return listEntity;
    }

    /**
     * 只取第一条数据，按名称或条码(输入的前5位)匹配
     * 
     * @param sUserInput
     * @return
     */
    public MachineListEntity.MachineEntity getMachineEntity(String sUserInput) {
        // Example: input "ABCDE123" searches name "ABCDE123" or barcode "ABCDE". The input must
        // not be null, because length() is called on it.
        String name = sUserInput;
        String barCode = "";
        // Input shorter than five characters leaves the barcode empty, so only an exact name match
        // or a row whose barcode is empty can match.
        if (sUserInput.length() >= 5) {
            barCode = sUserInput.substring(0, 5);
        }

        Cursor cursor = getMachineEntityCursor(name, barCode);
        MachineListEntity.MachineEntity entity = null;
        // Only the first row by ascending _id is read; null is returned when nothing matches.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            entity = new MachineListEntity.MachineEntity();
            /* 机型列表(数据类型) */
            int _idIndex = cursor.getColumnIndex("_id");
            int seriesIdIndex = cursor.getColumnIndex("seriesId");
            int nameIndex = cursor.getColumnIndex("name");
            int barcodeIndex = cursor.getColumnIndex("barcode");
            int childSeriesIdIndex = cursor.getColumnIndex("childSeriesId");
            int idIndex = cursor.getColumnIndex("id");
            entity._id = cursor.getInt(_idIndex);
            entity.seriesId = cursor.getString(seriesIdIndex);
            entity.name = cursor.getString(nameIndex);
            entity.barcode = cursor.getString(barcodeIndex);
            entity.childSeriesId = cursor.getString(childSeriesIdIndex);
            entity.id = cursor.getString(idIndex);
        }
        cursor.close();
        return entity;
    }

    /**
     * Returns a blank entity rather than null when no book has the name. If several rows share the
     * name, the one with the lowest _id is returned.
     */
    public BookListEntity.BookEntity getBookEntityUseBookName(String bookName) {
        Cursor cursor = getBookEntityCursorUseBookName(bookName);
        BookListEntity.BookEntity entity = initBookEntity(cursor);
        cursor.close();
        return entity;
    }

    /**
     * Looks up a book by its id field. Callers such as addBookEntityList treat a returned entity
     * with an empty id as "not stored".
     */
    public BookListEntity.BookEntity getBookEntity(String id) {
        Cursor cursor = getBookEntityCursor(id);
        BookEntity entity = initBookEntity(cursor);
        cursor.close();
        return entity;
    }
    /**
     * Finds the book whose currentBookId equals the given id, which insertOrUpdate sets to the id
     * of the copy stored before a newer version arrived.
     */
    public BookListEntity.BookEntity getBookEntityUseCurrentId(String currentBookId) {
        Cursor cursor = getBookEntityUseCurrentIdCursor(currentBookId);
        BookEntity entity = initBookEntity(cursor);
        cursor.close();
        return entity;
    }
    /**
     * Reads only the first row. An empty cursor yields a new entity with default fields. Unlike
     * the list readers further down, this one also fills suffix and doWhatClick.
     */
    private BookListEntity.BookEntity initBookEntity(Cursor cursor) {
        BookListEntity.BookEntity entity = new BookListEntity.BookEntity();
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            int _idIndex = cursor.getColumnIndex("_id");
            int idIndex = cursor.getColumnIndex("id");
            int booktypeIdIndex = cursor.getColumnIndex("booktypeId");
            int bookNameIndex = cursor.getColumnIndex("bookName");
            int booktypeNameIndex = cursor.getColumnIndex("booktypeName");
            int seriesIdIndex = cursor.getColumnIndex("seriesId");
            int bookFileSizeIndex = cursor.getColumnIndex("bookFileSize");
            int versionCodeIndex = cursor.getColumnIndex("versionCode");
            int download_urlIndex = cursor.getColumnIndex("download_url");
            int childSeriesIdIndex = cursor.getColumnIndex("childSeriesId");
            int childSeriesNameIndex = cursor.getColumnIndex("childSeriesName");
            int bookZipStateIndex = cursor.getColumnIndex("bookZipState");
            int progressIndex = cursor.getColumnIndex("progress");
            int bCanUpdateIndex = cursor.getColumnIndex("bCanUpdate");
            int columnIndex = cursor.getColumnIndex("column");
            int displayNameIndex = cursor.getColumnIndex("displayName");
            int bookFileLongSizeIndex = cursor.getColumnIndex("bookFileLongSize");
            int currentBookFileLongSizeIndex = cursor.getColumnIndex("currentBookFileLongSize");
            int currentBookIdIndex = cursor.getColumnIndex("currentBookId");
            int doWhatClickIndex = cursor.getColumnIndex("doWhatClick");
            int suffixIndex = cursor.getColumnIndex("suffix");
            entity._id = cursor.getInt(_idIndex);
            entity.id = cursor.getString(idIndex);
            entity.bookName = cursor.getString(bookNameIndex);
            entity.booktypeId = cursor.getString(booktypeIdIndex);
            entity.booktypeName = cursor.getString(booktypeNameIndex);
            entity.seriesId = cursor.getString(seriesIdIndex);
            entity.bookFileSize = cursor.getString(bookFileSizeIndex);
            entity.versionCode = cursor.getString(versionCodeIndex);
            entity.download_url = cursor.getString(download_urlIndex);
            entity.childSeriesId = cursor.getString(childSeriesIdIndex);
            entity.childSeriesName = cursor.getString(childSeriesNameIndex);
            entity.bookZipState = cursor.getString(bookZipStateIndex);
            entity.progress = cursor.getInt(progressIndex);
            entity.bCanUpdate = cursor.getString(bCanUpdateIndex);
            entity.columnId = cursor.getString(columnIndex);
            entity.displayName = cursor.getString(displayNameIndex);
            entity.bookFileLongSize = cursor.getString(bookFileLongSizeIndex);
            entity.currentBookFileLongSize = cursor.getString(currentBookFileLongSizeIndex);
            entity.currentBookId = cursor.getString(currentBookIdIndex);
            entity.doWhatClick = cursor.getString(doWhatClickIndex);
            entity.suffix = cursor.getString(suffixIndex);
        }
        return entity;
    }

    /**
     * Linear scan that compares only the id field and stops at the first match.
     */
    private boolean contains(List<BookEntity> entities, BookEntity entity) {
        boolean bContain = false;
        for (BookEntity entity2 : entities) {
            if (entity2.id.equals(entity.id)) {
                bContain = true;
                break;
            }
        }
        return bContain;
    }

    /**
     * An empty seriesId returns every child series, sorted by childSeriesName. The result is null,
     * not an empty list, when no row matches. Only the book id lists are filled; no book entities
     * are loaded.
     */
    public List<ChildSerieEntity> getChildSerieListEntityUseSerieId(String seriesId) {
        Cursor cursor = getChildSeriesBooksLstCursor(seriesId);
        List<ChildSerieEntity> childSeriesBooksList = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SerieListEntity.ChildSerieEntity entity = new SerieListEntity.ChildSerieEntity();
            /* 获取数据列表(数据类型) */
            int _idIndex = cursor.getColumnIndex("_id");
            int seriesIdIndex = cursor.getColumnIndex("seriesId");
            int childSeriesIdIndex = cursor.getColumnIndex("childSeriesId");
            int childSeriesNameIndex = cursor.getColumnIndex("childSeriesName");
            int childSeriesBookIdListIndex = cursor.getColumnIndex("childSeriesBookIdList");
            entity._id = cursor.getInt(_idIndex);
            entity.seriesId = cursor.getString(seriesIdIndex);
            entity.childSeriesId = cursor.getString(childSeriesIdIndex);
            entity.childSeriesName = cursor.getString(childSeriesNameIndex);
            addBookIdList(cursor, entity, childSeriesBookIdListIndex);
            if (childSeriesBooksList == null) {
                childSeriesBooksList = new ArrayList<SerieListEntity.ChildSerieEntity>();
            }
            childSeriesBooksList.add(entity);
            cursor.moveToNext();
        }
        cursor.close();
        return childSeriesBooksList;
    }

    /**
     * Reads only the first matching row. update(ChildSerieEntity) uses it to fetch the stored id
     * list that it merges into the incoming entity.
     */
    public ChildSerieEntity getChildSerieEntityById(String childSeriesId) {
        // Returns a blank entity, never null, when no row matches. The cursor is closed before returning.
        String sql = "select * from childSeriesBooks where childSeriesId=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(childSeriesId) });

        cursor.moveToFirst();
        ChildSerieEntity entity = new ChildSerieEntity();
        if (!cursor.isAfterLast()) {
            /* 获取数据列表(数据类型) */
            int _idIndex = cursor.getColumnIndex("_id");
            int seriesIdIndex = cursor.getColumnIndex("seriesId");
            int childSeriesIdIndex = cursor.getColumnIndex("childSeriesId");
            int childSeriesNameIndex = cursor.getColumnIndex("childSeriesName");
            int childSeriesBookIdListIndex = cursor.getColumnIndex("childSeriesBookIdList");
            entity._id = cursor.getInt(_idIndex);
            entity.seriesId = cursor.getString(seriesIdIndex);
            entity.childSeriesId = cursor.getString(childSeriesIdIndex);
            entity.childSeriesName = cursor.getString(childSeriesNameIndex);
            addBookIdList(cursor, entity, childSeriesBookIdListIndex);
        }
        cursor.close();
        return entity;
    }

    /**
     * Like getChildSerieListEntityUseSerieId, but each child series also gets its stored books of
     * type "001" loaded into dataList, at the cost of one books query per id.
     */
    public List<ChildSerieEntity> getChildSerieListEntityAndTechDataBooksUseSerieId(String seriesId) {
        Cursor cursor = getChildSeriesBooksLstCursor(seriesId);
        List<ChildSerieEntity> childSeriesBooksList = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SerieListEntity.ChildSerieEntity entity = new SerieListEntity.ChildSerieEntity();
            /* 获取数据列表(数据类型) */
            int _idIndex = cursor.getColumnIndex("_id");
            int seriesIdIndex = cursor.getColumnIndex("seriesId");
            int childSeriesIdIndex = cursor.getColumnIndex("childSeriesId");
            int childSeriesNameIndex = cursor.getColumnIndex("childSeriesName");
            int childSeriesBookIdListIndex = cursor.getColumnIndex("childSeriesBookIdList");
            entity._id = cursor.getInt(_idIndex);
            entity.seriesId = cursor.getString(seriesIdIndex);
            entity.childSeriesId = cursor.getString(childSeriesIdIndex);
            entity.childSeriesName = cursor.getString(childSeriesNameIndex);

            addBookIdList(cursor, entity, childSeriesBookIdListIndex);

            addTechDataBookEntityList(entity);

            if (childSeriesBooksList == null) {
                childSeriesBooksList = new ArrayList<SerieListEntity.ChildSerieEntity>();
            }
            childSeriesBooksList.add(entity);
            cursor.moveToNext();
        }
        cursor.close();
        return childSeriesBooksList;
    }

    /**
     * Like getChildSerieListEntityUseSerieId, but each child series also gets every book from its
     * id list that is present in the books table loaded into dataList.
     */
    public List<ChildSerieEntity> getChildSerieListEntityAndBooksUseSerieId(String seriesId) {
        Cursor cursor = getChildSeriesBooksLstCursor(seriesId);
        List<ChildSerieEntity> childSeriesBooksList = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SerieListEntity.ChildSerieEntity entity = new SerieListEntity.ChildSerieEntity();
            /* 获取数据列表(数据类型) */
            int _idIndex = cursor.getColumnIndex("_id");
            int seriesIdIndex = cursor.getColumnIndex("seriesId");
            int childSeriesIdIndex = cursor.getColumnIndex("childSeriesId");
            int childSeriesNameIndex = cursor.getColumnIndex("childSeriesName");
            int childSeriesBookIdListIndex = cursor.getColumnIndex("childSeriesBookIdList");
            entity._id = cursor.getInt(_idIndex);
            entity.seriesId = cursor.getString(seriesIdIndex);
            entity.childSeriesId = cursor.getString(childSeriesIdIndex);
            entity.childSeriesName = cursor.getString(childSeriesNameIndex);

            addBookIdList(cursor, entity, childSeriesBookIdListIndex);

            addBookEntityList(entity);

            if (childSeriesBooksList == null) {
                childSeriesBooksList = new ArrayList<SerieListEntity.ChildSerieEntity>();
            }
            childSeriesBooksList.add(entity);
            cursor.moveToNext();
        }
        cursor.close();
        return childSeriesBooksList;
    }
    /**只添加技术资料*/
    private void addTechDataBookEntityList(ChildSerieEntity entity) {
        // Runs one books query per id. An id with no stored book yields an entity with an empty
        // id, which is skipped, and only booktypeId "001" is kept. dataList is created at the
        // first id even if nothing is added, so it ends up empty rather than null whenever ids
        // exist.
        for (String bookId : entity.childSeriesBookIdList) {
            BookEntity inDbEntity = getBookEntity(bookId);
            if (entity.dataList == null) {
                entity.dataList = new ArrayList<BookEntity>();
            }
            if (!inDbEntity.id.equals("") && inDbEntity.booktypeId.equals("001")) { // 过滤掉数据库中没有这个数据
                entity.dataList.add(inDbEntity);
            }
        }
    }
    private void addBookEntityList(ChildSerieEntity entity) {
        // Same as the technical-data variant but with no type filter: every id that resolves to a
        // stored book is added, in id-list order.
        for (String bookId : entity.childSeriesBookIdList) {
            BookEntity inDbEntity = getBookEntity(bookId);
            if (entity.dataList == null) {
                entity.dataList = new ArrayList<BookEntity>();
            }
            if (!inDbEntity.id.equals("")) { // 过滤掉数据库中没有这个数据
                entity.dataList.add(inDbEntity);
            }
        }
    }

    /**
     * Turns the comma-joined text into ids, for example "a,b,c" gives a, b and c. String.split
     * drops trailing empty pieces, so "a,b," also gives a and b, while an empty string gives one
     * empty id. The ids are appended to the entity's list, not written over it.
     */
    private void addBookIdList(Cursor cursor, ChildSerieEntity entity, int childSeriesBookIdListIndex) {
        String[] childSeriesBookIdArray = cursor.getString(childSeriesBookIdListIndex).split(",");
        if (childSeriesBookIdArray == null) {
            return;
        }
        for (String bookId : childSeriesBookIdArray) {
            entity.childSeriesBookIdList.add(bookId);
        }
    }

    /**
     * Reads only the first child series matching both ids, using a ChildSerieEntity as a holder.
     * Its book list is resolved through addBookEntityList. When no row matches, the fresh entity's
     * dataList is returned as constructed.
     */
    public List<BookListEntity.BookEntity> getBooksUseChildSeriesId(String seriesId, String childSeriesId) {
        Cursor cursor = getChildSeriesBooksLstCursor(seriesId, childSeriesId);
        // 利用ChildSerieEntity这个数据库List实体做中间数据保存
        SerieListEntity.ChildSerieEntity entity = new SerieListEntity.ChildSerieEntity();
        /* 获取数据列表(数据类型) */
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            int _idIndex = cursor.getColumnIndex("_id");
            int seriesIdIndex = cursor.getColumnIndex("seriesId");
            int childSeriesIdIndex = cursor.getColumnIndex("childSeriesId");
            int childSeriesNameIndex = cursor.getColumnIndex("childSeriesName");
            int childSeriesBookIdListIndex = cursor.getColumnIndex("childSeriesBookIdList");
            entity._id = cursor.getInt(_idIndex);
            entity.seriesId = cursor.getString(seriesIdIndex);
            entity.childSeriesId = cursor.getString(childSeriesIdIndex);
            entity.childSeriesName = cursor.getString(childSeriesNameIndex);

            addBookIdList(cursor, entity, childSeriesBookIdListIndex);

            addBookEntityList(entity);
        }
        cursor.close();
        return entity.dataList;
    }

    /**
     * 根据seriesId和childSeriesId获取其下所有bookEntity数据
     * 
     * @param seriesId
     * @param childSeriesId
     * @return
     */
    public BookListEntity getBookListEntityUseSerieId(String seriesId, String childSeriesId) {
        // Returns every book with both the given seriesId and childSeriesId, ordered by _id.
        // dataList stays null when none match. Unlike initBookEntity, suffix and doWhatClick are
        // not read, so those fields keep their defaults.
        Cursor cursor = getBookLstCursor(seriesId, childSeriesId);
        BookListEntity listEntity = new BookListEntity();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BookListEntity.BookEntity entity = new BookListEntity.BookEntity();
            /* 资料明细表(数据类型) */
            int _idIndex = cursor.getColumnIndex("_id");
            int idIndex = cursor.getColumnIndex("id");
            int booktypeIdIndex = cursor.getColumnIndex("booktypeId");
            int booktypeNameIndex = cursor.getColumnIndex("booktypeName");
            int seriesIdIndex = cursor.getColumnIndex("seriesId");
            int bookFileSizeIndex = cursor.getColumnIndex("bookFileSize");
            int versionCodeIndex = cursor.getColumnIndex("versionCode");
            int download_urlIndex = cursor.getColumnIndex("download_url");
            int childSeriesIdIndex = cursor.getColumnIndex("childSeriesId");
            int childSeriesNameIndex = cursor.getColumnIndex("childSeriesName");
            int bookZipStateIndex = cursor.getColumnIndex("bookZipState");
            int progressIndex = cursor.getColumnIndex("progress");
            int bCanUpdateIndex = cursor.getColumnIndex("bCanUpdate");
            int bookNameIndex = cursor.getColumnIndex("bookName");
            int columnIndex = cursor.getColumnIndex("column");
            int displayNameIndex = cursor.getColumnIndex("displayName");
            int bookFileLongSizeIndex = cursor.getColumnIndex("bookFileLongSize");
            int currentBookFileLongSizeIndex = cursor.getColumnIndex("currentBookFileLongSize");
            int currentBookIdIndex = cursor.getColumnIndex("currentBookId");

            entity._id = cursor.getInt(_idIndex);
            entity.id = cursor.getString(idIndex);
            entity.booktypeId = cursor.getString(booktypeIdIndex);
            entity.booktypeName = cursor.getString(booktypeNameIndex);
            entity.seriesId = cursor.getString(seriesIdIndex);
            entity.bookFileSize = cursor.getString(bookFileSizeIndex);
            entity.versionCode = cursor.getString(versionCodeIndex);
            entity.download_url = cursor.getString(download_urlIndex);
            entity.childSeriesId = cursor.getString(childSeriesIdIndex);
            entity.childSeriesName = cursor.getString(childSeriesNameIndex);
            entity.bookZipState = cursor.getString(bookZipStateIndex);
            entity.progress = cursor.getInt(progressIndex);
            entity.bCanUpdate = cursor.getString(bCanUpdateIndex);
            entity.bookName = cursor.getString(bookNameIndex);
            entity.columnId = cursor.getString(columnIndex);
            entity.displayName = cursor.getString(displayNameIndex);
            entity.bookFileLongSize = cursor.getString(bookFileLongSizeIndex);
            entity.currentBookFileLongSize = cursor.getString(currentBookFileLongSizeIndex);
            entity.currentBookId = cursor.getString(currentBookIdIndex);
            if (listEntity.dataList == null) {
                listEntity.dataList = new ArrayList<BookListEntity.BookEntity>();
            }
            listEntity.dataList.add(entity);
            cursor.moveToNext();
        }
        cursor.close();
        return listEntity;
    }
    /**
     * 根据机型ID获取本机型下所有书籍信息
     * @param machineId
     * @return
     */
    private List<BookEntity> getBooksListUseMachineId(String machineId) {
        // Returns null when the machine has no machineBooks row. Otherwise it returns the stored
        // books named in that row's id list, in list order; ids with no stored book are left out.
        // Only the first matching row is read.
        List<BookEntity> list=null;
        Cursor cursor = getMachineBooksLstCursor(machineId);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            BookListEntity.MachineBooksEntity entity = new BookListEntity.MachineBooksEntity();
            int _idIndex = cursor.getColumnIndex("_id");
            int machineIdIndex = cursor.getColumnIndex("machineId");
            int machineBookIdListIndex = cursor.getColumnIndex("machineBookIdList");

            // The id list is parsed before _id and machineId are set. The order does not matter,
            // because addBookIdList reads only the cursor column.
            addBookIdList(cursor, entity, machineBookIdListIndex);

            entity._id = cursor.getInt(_idIndex);
            entity.machineId = cursor.getString(machineIdIndex);

            addBookEntityList(entity);

            list= entity.dataList;
        } 
        cursor.close();
        return list;
    }
    /**
     * Resolves each machine book id with a separate query and keeps only books found in the table,
     * creating dataList at the first id so that a machine with ids gets an empty list rather than
     * null.
     */
    private void addBookEntityList(MachineBooksEntity entity) {
        for (String bookId : entity.machineBookIdList) {
            BookEntity inDbEntity = getBookEntity(bookId);
            if (entity.dataList == null) {
                entity.dataList = new ArrayList<BookEntity>();
            }
            if (!inDbEntity.id.equals("")) { // 过滤掉数据库中没有这个数据
                entity.dataList.add(inDbEntity);
            }
        }
    }
    /**
     * Returns every machineBooks row with its id list filled but no book entities loaded, or null
     * when the table is empty. The pruning during the book-list sync relies on that null.
     */
    public List<MachineBooksEntity> getMachineBooksListEntity() {
        Cursor cursor = getMachineBooksLstCursor("");
        List<MachineBooksEntity> machineBooksList = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BookListEntity.MachineBooksEntity entity = new BookListEntity.MachineBooksEntity();
            int _idIndex = cursor.getColumnIndex("_id");
            int machineIdIndex = cursor.getColumnIndex("machineId");
            int machineBookIdListIndex = cursor.getColumnIndex("machineBookIdList");
            entity._id = cursor.getInt(_idIndex);
            entity.machineId = cursor.getString(machineIdIndex);

            addBookIdList(cursor, entity, machineBookIdListIndex);

            if (machineBooksList == null) {
                machineBooksList = new ArrayList<MachineBooksEntity>();
            }
            machineBooksList.add(entity);
            cursor.moveToNext();
        }
        cursor.close();
        return machineBooksList;
    }
    
    /**
     * Same splitting rules as the child-series variant: trailing empty pieces are dropped, and the
     * ids are appended to the entity's existing list.
     */
    private void addBookIdList(Cursor cursor, MachineBooksEntity entity, int machineBookIdListIndex) {
        String[] machineBookIdArray = cursor.getString(machineBookIdListIndex).split(",");
        if (machineBookIdArray == null) {
            return;
        }
        for (String bookId : machineBookIdArray) {
            entity.machineBookIdList.add(bookId);
        }
    }
    /**
     * 根据serieId获取其下所有bookEntity数据，booktypeId不参与检索
     * @param seriesId
     * @param booktypeId
     * @return
     */
    public BookListEntity getBookListEntityUseSerieIdV3(String seriesId,String booktypeId) {
        // Only seriesId is used; booktypeId is passed on but ignored by the cursor helper. An
        // empty seriesId returns every book. dataList stays null when no row matches.
        Cursor cursor = getBookLstCursorV3(seriesId,booktypeId);
        BookListEntity listEntity = new BookListEntity();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BookListEntity.BookEntity entity = new BookListEntity.BookEntity();
            /* 资料明细表(数据类型) */
            int _idIndex = cursor.getColumnIndex("_id");
            int idIndex = cursor.getColumnIndex("id");
            int booktypeIdIndex = cursor.getColumnIndex("booktypeId");
            int booktypeNameIndex = cursor.getColumnIndex("booktypeName");
            int seriesIdIndex = cursor.getColumnIndex("seriesId");
            int bookFileSizeIndex = cursor.getColumnIndex("bookFileSize");
            int versionCodeIndex = cursor.getColumnIndex("versionCode");
            int download_urlIndex = cursor.getColumnIndex("download_url");
            int childSeriesIdIndex = cursor.getColumnIndex("childSeriesId");
            int childSeriesNameIndex = cursor.getColumnIndex("childSeriesName");
            int bookZipStateIndex = cursor.getColumnIndex("bookZipState");
            int progressIndex = cursor.getColumnIndex("progress");
            int bCanUpdateIndex = cursor.getColumnIndex("bCanUpdate");
            int bookNameIndex = cursor.getColumnIndex("bookName");
            int columnIndex = cursor.getColumnIndex("column");
            int displayNameIndex = cursor.getColumnIndex("displayName");
            int bookFileLongSizeIndex = cursor.getColumnIndex("bookFileLongSize");
            int currentBookFileLongSizeIndex = cursor.getColumnIndex("currentBookFileLongSize");
            int currentBookIdIndex = cursor.getColumnIndex("currentBookId");
            entity._id = cursor.getInt(_idIndex);
            entity.id = cursor.getString(idIndex);
            entity.booktypeId = cursor.getString(booktypeIdIndex);
            entity.booktypeName = cursor.getString(booktypeNameIndex);
            entity.seriesId =cursor.getString(seriesIdIndex);
            entity.bookFileSize = cursor.getString(bookFileSizeIndex);
            entity.versionCode = cursor.getString(versionCodeIndex);
            entity.download_url = cursor.getString(download_urlIndex);
            entity.childSeriesId = cursor.getString(childSeriesIdIndex);
            entity.childSeriesName = cursor.getString(childSeriesNameIndex);
            entity.bookZipState = cursor.getString(bookZipStateIndex);
            entity.progress = cursor.getInt(progressIndex);
            entity.bCanUpdate = cursor.getString(bCanUpdateIndex);
            entity.bookName = cursor.getString(bookNameIndex);
            entity.columnId = cursor.getString(columnIndex);
            entity.displayName = cursor.getString(displayNameIndex);
            entity.bookFileLongSize = cursor.getString(bookFileLongSizeIndex);
            entity.currentBookFileLongSize = cursor.getString(currentBookFileLongSizeIndex);
            entity.currentBookId = cursor.getString(currentBookIdIndex);
            if (listEntity.dataList == null) {
                listEntity.dataList = new ArrayList<BookListEntity.BookEntity>();
            }
            listEntity.dataList.add(entity);
            cursor.moveToNext();
        }
        cursor.close();
        return listEntity;
    }
    /**
     * 根据serieId获取其下所有bookEntity数据，通过booktypeId检索
     * @param seriesId
     * @param booktypeId
     * @return
     */
    @Deprecated
    public BookListEntity getBookListEntityUseSerieIdV2(String seriesId,String booktypeId) {
        // Filters by seriesId and booktypeId, either of which may be empty to mean no filter. The
        // book-list sync calls this with an empty seriesId to pick its pruning candidates.
        // dataList stays null when nothing matches.
        Cursor cursor = getBookLstCursorV2(seriesId,booktypeId);
        BookListEntity listEntity = new BookListEntity();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BookListEntity.BookEntity entity = new BookListEntity.BookEntity();
            /* 资料明细表(数据类型) */
            int _idIndex = cursor.getColumnIndex("_id");
            int idIndex = cursor.getColumnIndex("id");
            int booktypeIdIndex = cursor.getColumnIndex("booktypeId");
            int booktypeNameIndex = cursor.getColumnIndex("booktypeName");
            int seriesIdIndex = cursor.getColumnIndex("seriesId");
            int bookFileSizeIndex = cursor.getColumnIndex("bookFileSize");
            int versionCodeIndex = cursor.getColumnIndex("versionCode");
            int download_urlIndex = cursor.getColumnIndex("download_url");
            int childSeriesIdIndex = cursor.getColumnIndex("childSeriesId");
            int childSeriesNameIndex = cursor.getColumnIndex("childSeriesName");
            int bookZipStateIndex = cursor.getColumnIndex("bookZipState");
            int progressIndex = cursor.getColumnIndex("progress");
            int bCanUpdateIndex = cursor.getColumnIndex("bCanUpdate");
            int bookNameIndex = cursor.getColumnIndex("bookName");
            int columnIndex = cursor.getColumnIndex("column");
            int displayNameIndex = cursor.getColumnIndex("displayName");
            int bookFileLongSizeIndex = cursor.getColumnIndex("bookFileLongSize");
            int currentBookFileLongSizeIndex = cursor.getColumnIndex("currentBookFileLongSize");
            int currentBookIdIndex = cursor.getColumnIndex("currentBookId");
            entity._id = cursor.getInt(_idIndex);
            entity.id = cursor.getString(idIndex);
            entity.booktypeId = cursor.getString(booktypeIdIndex);
            entity.booktypeName = cursor.getString(booktypeNameIndex);
            entity.seriesId =cursor.getString(seriesIdIndex);
            entity.bookFileSize = cursor.getString(bookFileSizeIndex);
            entity.versionCode = cursor.getString(versionCodeIndex);
            entity.download_url = cursor.getString(download_urlIndex);
            entity.childSeriesId = cursor.getString(childSeriesIdIndex);
            entity.childSeriesName = cursor.getString(childSeriesNameIndex);
            entity.bookZipState = cursor.getString(bookZipStateIndex);
            entity.progress = cursor.getInt(progressIndex);
            entity.bCanUpdate = cursor.getString(bCanUpdateIndex);
            entity.bookName = cursor.getString(bookNameIndex);
            entity.columnId = cursor.getString(columnIndex);
            entity.displayName = cursor.getString(displayNameIndex);
            entity.bookFileLongSize = cursor.getString(bookFileLongSizeIndex);
            entity.currentBookFileLongSize = cursor.getString(currentBookFileLongSizeIndex);
            entity.currentBookId = cursor.getString(currentBookIdIndex);
            if (listEntity.dataList == null) {
                listEntity.dataList = new ArrayList<BookListEntity.BookEntity>();
            }
            listEntity.dataList.add(entity);
            cursor.moveToNext();
        }
        cursor.close();
        return listEntity;
    }
    /**
     * <P>
     * select * from series where id = ?;
     * <P>
     * 根据id获取对应的serieEntity
     * 
     * @param seriesId
     * @return
     */
    public SerieListEntity.SerieEntity getSerieEntity(String seriesId) {
        // The loop overwrites entity for each row, so the last matching row by _id wins. An empty
        // seriesId therefore returns the last series in the whole table. The result is null when
        // no row matches.
        Cursor cursor = getSerieLstCursor(seriesId);
        SerieListEntity.SerieEntity entity = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            entity = new SerieListEntity.SerieEntity();
            /* 资料中心列表(产品系列) */
            int _idIndex = cursor.getColumnIndex("_id");
            int idIndex = cursor.getColumnIndex("id");
            int nameIndex = cursor.getColumnIndex("name");
            int seriesTypeNameIndex = cursor.getColumnIndex("seriesTypeName");
            entity._id = cursor.getInt(_idIndex);
            entity.id = cursor.getString(idIndex);
            entity.name = cursor.getString(nameIndex);
            entity.seriesTypeName = cursor.getString(seriesTypeNameIndex);
            cursor.moveToNext();
        }
        cursor.close();
        return entity;
    }

    /**
     * <P>
     * select * from series;
     * <P>
     * 获取SerieEntity数据实体
     * 
     * @return
     */
    public List<SerieListEntity.SerieEntity> getSerieEntityLst() {
        // Returns every series ordered by _id, as an empty list (never null) when the table is
        // empty.
        Cursor cursor = getSerieLstCursor("");
        List<SerieListEntity.SerieEntity> list = new ArrayList<SerieListEntity.SerieEntity>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SerieListEntity.SerieEntity entity = new SerieListEntity.SerieEntity();
            /* 资料中心列表(产品系列) */
            int _idIndex = cursor.getColumnIndex("_id");
            int idIndex = cursor.getColumnIndex("id");
            int nameIndex = cursor.getColumnIndex("name");
            int seriesTypeNameIndex = cursor.getColumnIndex("seriesTypeName");
            entity._id = cursor.getInt(_idIndex);
            entity.id = cursor.getString(idIndex);
            entity.name = cursor.getString(nameIndex);
            entity.seriesTypeName = cursor.getString(seriesTypeNameIndex);
            list.add(entity);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * <P>
     * select * from machines where seriesId = ?;
     * <P>
     * 通过seriesId获得machine数据列表
     * 
     * @param seriesId
     * @return
     */
    public List<MachineListEntity.MachineEntity> getMachineEntityLst(String seriesId) {
        // An empty seriesId returns all machines ordered by _id descending; a non-empty one
        // returns only that series' machines in ascending order. The result is never null.
        Cursor cursor = getMachineLstCursor(seriesId);
        List<MachineListEntity.MachineEntity> list = new ArrayList<MachineListEntity.MachineEntity>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MachineListEntity.MachineEntity entity = new MachineListEntity.MachineEntity();
            /* 机型列表(数据类型) */
            int _idIndex = cursor.getColumnIndex("_id");
            int seriesIdIndex = cursor.getColumnIndex("seriesId");
            int nameIndex = cursor.getColumnIndex("name");
            int barcodeIndex = cursor.getColumnIndex("barcode");
            int childSeriesIdIndex = cursor.getColumnIndex("childSeriesId");
            int idIndex = cursor.getColumnIndex("id");
            entity._id = cursor.getInt(_idIndex);
            entity.seriesId = cursor.getString(seriesIdIndex);
            entity.name = cursor.getString(nameIndex);
            entity.barcode = cursor.getString(barcodeIndex);
            entity.childSeriesId = cursor.getString(childSeriesIdIndex);
            entity.id = cursor.getString(idIndex);
            list.add(entity);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * <P>
     * select * from book_types;
     * <P>
     * 获取所有类型列表
     * 
     * @return
     */
    public List<BookTypeListEntity.BookTypeEntity> getBookTypeEntityLst() {
        // Returns all book types newest-first by _id, and an empty list when there are none.
        Cursor cursor = getBookTypeLstCursor();
        List<BookTypeListEntity.BookTypeEntity> list = new ArrayList<BookTypeListEntity.BookTypeEntity>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BookTypeListEntity.BookTypeEntity entity = new BookTypeListEntity.BookTypeEntity();
            /* 资料类型列表(数据类型) */
            int _idIndex = cursor.getColumnIndex("_id");
            int idIndex = cursor.getColumnIndex("id");
            int nameIndex = cursor.getColumnIndex("name");
            entity._id = cursor.getInt(_idIndex);
            entity.id = cursor.getString(idIndex);
            entity.name = cursor.getString(nameIndex);
            list.add(entity);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Intersects two sets: the books linked to the machine through machineBooks, and the books
     * whose column equals columnId and whose displayName contains sKeyword. Returns null when the
     * machine has no machineBooks row or when no book passes both tests. Example: the machine
     * links ids 1 and 2, and the column query returns books 2 and 3, so the list holds only book
     * 2.
     */
    public ArrayList<BookEntity> getBookLstUseColumnIdAndMachineId(
            MachineListEntity.MachineEntity machineEntity,
            String columnId,
            String sKeyword) {
        // 根据机型ID加载BookEntityList
        List<BookEntity> bookEntities = getBooksListUseMachineId(machineEntity.id);
        if (bookEntities != null) {
            Cursor cursor = getBookLstCursorUseColumnId(columnId, sKeyword);
            ArrayList<BookListEntity.BookEntity> list = null;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BookListEntity.BookEntity entity = new BookListEntity.BookEntity();
                /* 资料明细表(数据类型) */
                int _idIndex = cursor.getColumnIndex("_id");
                int idIndex = cursor.getColumnIndex("id");
                int booktypeIdIndex = cursor.getColumnIndex("booktypeId");
                int booktypeNameIndex = cursor.getColumnIndex("booktypeName");
                int seriesIdIndex = cursor.getColumnIndex("seriesId");
                int bookFileSizeIndex = cursor.getColumnIndex("bookFileSize");
                int versionCodeIndex = cursor.getColumnIndex("versionCode");
                int download_urlIndex = cursor.getColumnIndex("download_url");
                int childSeriesIdIndex = cursor.getColumnIndex("childSeriesId");
                int childSeriesNameIndex = cursor.getColumnIndex("childSeriesName");
                int bookZipStateIndex = cursor.getColumnIndex("bookZipState");
                int progressIndex = cursor.getColumnIndex("progress");
                int bCanUpdateIndex = cursor.getColumnIndex("bCanUpdate");
                int bookNameIndex = cursor.getColumnIndex("bookName");
                int columnIndex = cursor.getColumnIndex("column");
                int displayNameIndex = cursor.getColumnIndex("displayName");
                int bookFileLongSizeIndex = cursor.getColumnIndex("bookFileLongSize");
                int currentBookFileLongSizeIndex = cursor.getColumnIndex("currentBookFileLongSize");
                int currentBookIdIndex = cursor.getColumnIndex("currentBookId");

                entity._id = cursor.getInt(_idIndex);
                entity.id = cursor.getString(idIndex);
                entity.booktypeId = cursor.getString(booktypeIdIndex);
                entity.booktypeName = cursor.getString(booktypeNameIndex);
                entity.seriesId = cursor.getString(seriesIdIndex);
                entity.bookFileSize = cursor.getString(bookFileSizeIndex);
                entity.versionCode = cursor.getString(versionCodeIndex);
                entity.download_url = cursor.getString(download_urlIndex);
                entity.childSeriesId = cursor.getString(childSeriesIdIndex);
                entity.childSeriesName = cursor.getString(childSeriesNameIndex);
                entity.bookZipState = cursor.getString(bookZipStateIndex);
                entity.progress = cursor.getInt(progressIndex);
                entity.bCanUpdate = cursor.getString(bCanUpdateIndex);
                entity.bookName = cursor.getString(bookNameIndex);
                entity.columnId = cursor.getString(columnIndex);
                entity.displayName = cursor.getString(displayNameIndex);
                entity.bookFileLongSize = cursor.getString(bookFileLongSizeIndex);
                entity.currentBookFileLongSize = cursor.getString(currentBookFileLongSizeIndex);
                entity.currentBookId = cursor.getString(currentBookIdIndex);

                // contains compares only ids, so each cursor row costs one scan of the machine's
                // book list.
                if (contains(bookEntities, entity)) {
                    if (list == null) {
                        list = new ArrayList<BookListEntity.BookEntity>();
                    }
                    list.add(entity);
                }
                cursor.moveToNext();
            }
            cursor.close();
            return list;
        }
        return null;
    }

    // ////////////////////////////getCursor(sql)/////////////////////////////////
    /**
     * <p>
     * select * from machines where name=? or barcode =? order by _id asc
     * <p>
     * 筛选出和用户输入barcode匹配的机型信息。 由于userInput有的时候会输入的前5个字可以判断出来属于某个机型
     * 
     * @param name
     * @param barcode
     * @return
     */
    private Cursor getMachineEntityCursor(String name, String barcode) {
        // Exact matches on either column, with the oldest row first; getMachineEntity reads only
        // that first row.
        String sql = "select * from machines where name=? or barcode =? order by _id asc";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { name, barcode });
        return cursor;
    }

    /**
     * select * from machines where name like ? or barcode like ? group by
     * barcode order by _id asc; 根据关键字进行模糊查询
     * 
     * @param keyWord
     * @return
     */
    private Cursor fuzzySearchMachineListEntityCursor(String keyWord) {
        // Both placeholders get the same %keyword% pattern, so a match on either name or barcode
        // qualifies.
        String sql = "select * from machines where name like ? or barcode like ? group by barcode order by _id asc";
        String pattern = "%" + keyWord + "%";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { pattern, pattern });
        return cursor;
    }

    /**
     * select * from books where bookName=? order by _id asc
     * 
     * @param bookName
     * @return
     */
    private Cursor getBookEntityCursorUseBookName(String bookName) {
        // All rows with the name are returned in _id order; initBookEntity uses only the first.
        String sql = "select * from books where bookName=? order by _id asc";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(bookName) });
        return cursor;
    }

    /**
     * select * from books where id=? order by _id asc
     * 
     * @param id
     * @return
     */
    private Cursor getBookEntityCursor(String id) {
        // String.valueOf binds a null id as the text "null" rather than as SQL NULL.
        String sql = "select * from books where id=? order by _id asc";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(id) });
        return cursor;
    }/**
     * select * from books where currentBookId=? order by _id asc
     * 
     * @param currentBookId
     * @return
     */
    private Cursor getBookEntityUseCurrentIdCursor(String currentBookId) {
        // Used to find the row that recorded a given id as its copy from before an update.
        String sql = "select * from books where currentBookId=? order by _id asc";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(currentBookId) });
        return cursor;
    }

    /**
     * Picks one of four queries: both filters, series only, type only, or neither. Example:
     * seriesId "" and bookTypeId "001" gives books of type 001 from every series. selectionArgs
     * stays null when the query has no placeholders. A null bookTypeId is not equal to "", so it
     * is bound as the text "null".
     */
    private Cursor getBookLstCursorV2(String seriesId,String bookTypeId)
    {
        String sql ="";
        String[] selectionArgs = null;
        if (!seriesId.equals("")) {
            // 根据bookTypeId查询出对应资料类型的资料
            if(!"".equals(bookTypeId)) {
                sql ="select * from books where seriesId=? AND booktypeId=? order by _id asc";
                selectionArgs = new String[] { seriesId, String.valueOf(bookTypeId) };
            } else {
                sql = "select * from books where seriesId=? order by _id asc";
                selectionArgs = new String[] { seriesId };
            }
        } else if (seriesId.equals("")) {
            if(!"".equals(bookTypeId)) {
                sql ="select * from books where booktypeId=? order by _id asc";
                selectionArgs = new String[] { String.valueOf(bookTypeId) };
            } else {
                sql ="select * from books order by _id asc";
            }
        }
        Cursor cursor = mDbAdapter.rawQuery(sql, selectionArgs);
        return cursor;
    }
    /**
     * Accepts bookTypeId only to match the V2 signature; it plays no part in the query. An empty
     * seriesId selects every book.
     */
    private Cursor getBookLstCursorV3(String seriesId,String bookTypeId)
    {
        String sql ="";
        String[] selectionArgs = null;
        if (!seriesId.equals("")) {
            // 根据seriesId查询书籍信息表
            sql ="select * from books where seriesId=? order by _id asc";
            selectionArgs = new String[] { seriesId };
        } else if (seriesId.equals("")) {
            sql ="select * from books order by _id asc";
        }
        Cursor cursor = mDbAdapter.rawQuery(sql, selectionArgs);
        return cursor;
    }
    /**
     * Both values are required; String.valueOf binds a null as the text "null", which matches no
     * ordinary id.
     */
    private Cursor getBookLstCursor(String seriesId, String childSeriesId) {
        String sql = "select * from books where seriesId=? and childSeriesId=? order by _id asc"; // 根据序列号以及子序列号查询出对应的资料
        Cursor cursor = mDbAdapter.rawQuery(sql,
                new String[] { String.valueOf(seriesId), String.valueOf(childSeriesId) });
        return cursor;
    }

    /**
     * An empty machineId reads the whole machineBooks table, which getMachineBooksListEntity uses
     * for pruning.
     */
    private Cursor getMachineBooksLstCursor(String machineId) {
        String sql = "";
        String[] selectionArgs = null;
        if (!machineId.equals("")) {
            // 根据machineId查询机型明细表
            sql = "select * from machineBooks where machineId=? order by _id asc";
            selectionArgs = new String[] { machineId };
        } else if (machineId.equals("")) {
            sql = "select * from machineBooks order by _id asc";
        }
        Cursor cursor = mDbAdapter.rawQuery(sql, selectionArgs);
        return cursor;
    }

    /**
     * Sorted by childSeriesName rather than _id, so callers receive child series in name order. An
     * empty seriesId reads every row.
     */
    private Cursor getChildSeriesBooksLstCursor(String seriesId) {
        String sql = "";
        String[] selectionArgs = null;
        if (!seriesId.equals("")) {
            // 根据seriesId查询资料中心列表
            sql = "select * from childSeriesBooks where seriesId=? order by childSeriesName";
            selectionArgs = new String[] { seriesId };
        } else if (seriesId.equals("")) {
            sql = "select * from childSeriesBooks order by childSeriesName";
        }
        Cursor cursor = mDbAdapter.rawQuery(sql, selectionArgs);
        return cursor;
    }

    /**
     * Ordered by _id; getBooksUseChildSeriesId reads only the first row.
     */
    private Cursor getChildSeriesBooksLstCursor(String seriesId, String childSeriesId) {
        String sql = "select * from childSeriesBooks where seriesId=? and childSeriesId=? order by _id asc";// 根据序列号以及子序列号查询出对应的资料
        Cursor cursor = mDbAdapter.rawQuery(sql,
                new String[] { String.valueOf(seriesId), String.valueOf(childSeriesId) });
        return cursor;
    }

    /**
     * An empty seriesId reads all series; getSerieEntity then keeps the last row.
     */
    private Cursor getSerieLstCursor(String seriesId) {
        String sql = "";
        String[] selectionArgs = null;
        if (!seriesId.equals("")) {
            // 根据seriesId查询资料中心列表
            sql = "select * from series where id=? order by _id asc";
            selectionArgs = new String[] { seriesId };
        } else if (seriesId.equals("")) {
            sql = "select * from series order by _id asc";
        }
        Cursor cursor = mDbAdapter.rawQuery(sql, selectionArgs);
        return cursor;
    }

    /**
     * The two branches sort in opposite directions: all machines newest-first, and one series'
     * machines oldest-first.
     */
    private Cursor getMachineLstCursor(String seriesId) {
        String sql = "";
        String[] selectionArgs = null;
        if (!seriesId.equals("")) {
            // 根据seriesId查询机型列表
            sql = "select * from machines where seriesId=? order by _id asc";
            selectionArgs = new String[] { seriesId };
        } else if (seriesId.equals("")) {
            sql = "select * from machines order by _id desc";
        }
        Cursor cursor = mDbAdapter.rawQuery(sql, selectionArgs);
        return cursor;
    }

    /**
     * No filter; the newest book types come first.
     */
    private Cursor getBookTypeLstCursor() {
        String sql = "select * from book_types order by _id desc";
        Cursor cursor = mDbAdapter.rawQuery(sql, null);
        return cursor;
    }

    /**
     * The keyword is wrapped as %keyword%, so an empty keyword matches every non-null displayName,
     * and a null keyword becomes the pattern "%null%" through string concatenation.
     */
    private Cursor getBookLstCursorUseColumnId(String columnId, String sKeyword) {
        // 条件过滤生成查询语句
        String sql = "select * from books where column=? and displayName like ? order by _id asc";
        Cursor cursor = mDbAdapter.rawQuery(sql,
                new String[] { String.valueOf(columnId), "%" + sKeyword + "%" });
        return cursor;
    }

    // ////////////////////////////get(dbEntity)_idFromDb/////////////////////////////////
    /* 获得机型明细表主键 */
    private int get_idFromDb(MachineBooksEntity entity) {
        // Starts at -1, the not-found value that delete tests for. On an empty result moveToFirst
        // leaves the cursor before any row, so getInt throws, and the catch closes the cursor and
        // keeps -1. With several matches, the first row's _id is used.
        int _id = -1;
        String sql = "select _id from machineBooks where machineId=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(entity.machineId) });
        cursor.moveToFirst();
        /* 机型明细表(数据类型) */
        int _idIndex = cursor.getColumnIndex("_id");
        try {
            _id = cursor.getInt(_idIndex);
            cursor.close();
        } catch (Exception e) {
            cursor.close();
        }
        return _id;
    }

    /*
     * 获得childSeriesBooks主键
     */
    private int get_idFromDb(SerieListEntity.ChildSerieEntity entity) {
        // Same lookup pattern, keyed by childSeriesId; returns -1 when no row matches.
        int _id = -1;
        String sql = "select _id from childSeriesBooks where childSeriesId=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(entity.childSeriesId) });
        cursor.moveToFirst();
        /* 资料中心列表(数据类型) */
        int _idIndex = cursor.getColumnIndex("_id");
        try {
            _id = cursor.getInt(_idIndex);
            cursor.close();
        } catch (Exception e) {
            cursor.close();
        }
        return _id;
    }

    /*
     * 获得books主键
     */
    private int get_idFromDb(BookListEntity.BookEntity entity) {
        // Keyed by bookName, the same key isExists and the updates use for books; returns -1 when
        // no row matches.
        int _id = -1;
        String sql = "select _id from books where bookName=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(entity.bookName) });
        cursor.moveToFirst();
        /* 资料明细表(数据类型) */
        int _idIndex = cursor.getColumnIndex("_id");
        try {
            _id = cursor.getInt(_idIndex);
            cursor.close();
        } catch (Exception e) {
            cursor.close();
        }
        return _id;
    }

    /*
     * 获得产品系列主键
     */
    private int get_idFromDb(SerieListEntity.SerieEntity entity) {
        // Keyed by the series id; returns -1 when no row matches.
        int _id = -1;
        String sql = "select _id from series where id=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(entity.id) });
        cursor.moveToFirst();
        /* 资料中心列表(产品系列) */
        int _idIndex = cursor.getColumnIndex("_id");
        try {
            _id = cursor.getInt(_idIndex);
            cursor.close();
        } catch (Exception e) {
            cursor.close();
        }
        return _id;
    }

    // 获得机型主键
    private int get_idFromDb(MachineListEntity.MachineEntity entity) {
        // Keyed by the machine id, not the barcode; returns -1 when no row matches.
        int _id = -1;
        String sql = "select _id from machines where id=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(entity.id) });
        cursor.moveToFirst();
        /* 机型列表(数据类型) */
        int _idIndex = cursor.getColumnIndex("_id");
        try {
            _id = cursor.getInt(_idIndex);
            cursor.close();
        } catch (Exception e) {
            cursor.close();
        }
        return _id;
    }

    // 获得资料类型主键
    private int get_idFromDb(BookTypeListEntity.BookTypeEntity entity) {
        // Keyed by the book type id; returns -1 when no row matches.
        int _id = -1;
        String sql = "select _id from book_types where id=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[] { String.valueOf(entity.id) });
        cursor.moveToFirst();
        /* 资料类型列表(数据类型) */
        int _idIndex = cursor.getColumnIndex("_id");
        try {
            _id = cursor.getInt(_idIndex);
            cursor.close();
        } catch (Exception e) {
            cursor.close();
        }
        return _id;
    }

    // ////////////////////////////update(dbEntity)/////////////////////////////////
    private void update(BookListEntity.BookEntity entity) {
        // Matched by bookName and rewrites the id too, so a book whose server id changed keeps its
        // row. bookZipState, progress, doWhatClick and both current fields are left alone.
        // String.valueOf stores a null field as the text "null".
        String sql = "update books set bCanUpdate=?,booktypeId=?,seriesId=?,bookFileSize=?,versionCode=?,download_url=?,"
                + "childSeriesId=?,childSeriesName=?,column=?,suffix=?,displayName=?,bookFileLongSize=?,id=? where bookName=?";
        mDbAdapter.execSQL(sql, new Object[] { String.valueOf(entity.bCanUpdate), String.valueOf(entity.booktypeId),
                String.valueOf(entity.seriesId), String.valueOf(entity.bookFileSize),
                String.valueOf(entity.versionCode), String.valueOf(entity.download_url),
                String.valueOf(entity.childSeriesId), String.valueOf(entity.childSeriesName),
                String.valueOf(entity.columnId), String.valueOf(entity.suffix), String.valueOf(entity.displayName),
                String.valueOf(entity.bookFileLongSize), String.valueOf(entity.id),
                String.valueOf(entity.bookName) });
    }
    /**
     * true adds the two current fields to the columns the single-argument update writes. false
     * leaves out bCanUpdate and bookFileLongSize as well, so a pending update flag and the size it
     * refers to survive.
     */
    private void update(BookListEntity.BookEntity entity, boolean bhasNewVersionCode) {
        String sql ="";
        Object[] bindArgs = new Object[0];
        // The parameter is a plain boolean, so exactly one of the two branches always runs and sql
        // is never left empty.
        if(bhasNewVersionCode) {
            sql = "update books set bCanUpdate=?,booktypeId=?,seriesId=?,bookFileSize=?,versionCode=?,download_url=?,"
                    + "childSeriesId=?,childSeriesName=?,column=?,suffix=?,displayName=?,bookFileLongSize=?,"
                    + "currentBookFileLongSize=?,id=?,currentBookId=? where bookName=?";
            bindArgs = new Object[] { String.valueOf(entity.bCanUpdate), String.valueOf(entity.booktypeId),
                    String.valueOf(entity.seriesId), String.valueOf(entity.bookFileSize),
                    String.valueOf(entity.versionCode), String.valueOf(entity.download_url),
                    String.valueOf(entity.childSeriesId), String.valueOf(entity.childSeriesName),
                    String.valueOf(entity.columnId), String.valueOf(entity.suffix),
                    String.valueOf(entity.displayName), String.valueOf(entity.bookFileLongSize),
                    String.valueOf(entity.currentBookFileLongSize), String.valueOf(entity.id),
                    String.valueOf(entity.currentBookId), String.valueOf(entity.bookName) };
        } else if(!bhasNewVersionCode) {
            sql = "update books set booktypeId=?,seriesId=?,bookFileSize=?,versionCode=?,download_url=?,"
                    + "childSeriesId=?,childSeriesName=?,column=?,suffix=?,displayName=?,id=? where bookName=?";
            bindArgs = new Object[] { String.valueOf(entity.booktypeId), String.valueOf(entity.seriesId),
                    String.valueOf(entity.bookFileSize), String.valueOf(entity.versionCode),
                    String.valueOf(entity.download_url), String.valueOf(entity.childSeriesId),
                    String.valueOf(entity.childSeriesName), String.valueOf(entity.columnId),
                    String.valueOf(entity.suffix), String.valueOf(entity.displayName), String.valueOf(entity.id),
                    String.valueOf(entity.bookName) };
        }
        mDbAdapter.execSQL(sql, bindArgs);
    }

    /**
     * Matched by the series id; only name and seriesTypeName change.
     */
    private void update(SerieListEntity.SerieEntity entity) {
        String sql = "update series set name=? , seriesTypeName=? where id=?";
        mDbAdapter.execSQL(sql, new Object[] { String.valueOf(entity.name), String.valueOf(entity.seriesTypeName),
                String.valueOf(entity.id) });
    }

    /**
     * Matched by id; the barcode can change here even though pruning of the machines table goes by
     * barcode.
     */
    private void update(MachineListEntity.MachineEntity entity) {
        String sql = "update machines set name=?,seriesId=?,childSeriesId=?,barcode=? where id=?";
        mDbAdapter.execSQL(sql, new Object[] { String.valueOf(entity.name), String.valueOf(entity.seriesId),
                String.valueOf(entity.childSeriesId), String.valueOf(entity.barcode), String.valueOf(entity.id) });
    }

    /**
     * Matched by id; only the name changes.
     */
    private void update(BookTypeListEntity.BookTypeEntity entity) {
        String sql = "update book_types set name=? where id=?";
        mDbAdapter.execSQL(sql, new Object[] { String.valueOf(entity.name), String.valueOf(entity.id) });
    }

    /**
     * Rewrites the stored id list for the machineId with the incoming list, joined by commas as in
     * insert; stored ids missing from the incoming list are dropped.
     */
    private void update(MachineBooksEntity entity) {

        StringBuffer sb = new StringBuffer();
        for (String bookId : entity.machineBookIdList) {
            sb.append(bookId);
            if (!entity.machineBookIdList.get(entity.machineBookIdList.size() - 1).equals(bookId)) {
                sb.append(",");
            }
        }
        String sql = "update machineBooks set machineBookIdList=? where machineId=?";
        mDbAdapter.execSQL(sql, new Object[] { sb.toString(), String.valueOf(entity.machineId) });
    }

    /**
     * Merges rather than replaces. Stored ids missing from the incoming list are appended to the
     * caller's entity, which is changed in place. Example: stored [a, b] and incoming [b, c] give
     * [b, c, a], written as "b,c,a".
     */
    private void update(ChildSerieEntity entity) {
        ChildSerieEntity dbEntity = getChildSerieEntityById(entity.childSeriesId);
        if(dbEntity!=null && dbEntity.childSeriesBookIdList != null && !dbEntity.childSeriesBookIdList.isEmpty()) {
            for(String dbBookId : dbEntity.childSeriesBookIdList) {
                if(!entity.childSeriesBookIdList.contains(dbBookId)) {
                    entity.childSeriesBookIdList.add(dbBookId);
                }
            }
        }
        StringBuffer sb = new StringBuffer();
        for (String bookId : entity.childSeriesBookIdList) {
            sb.append(bookId);
            if (!entity.childSeriesBookIdList.get(entity.childSeriesBookIdList.size() - 1).equals(bookId)) {
                sb.append(",");
            }
        }
        String sql = "update childSeriesBooks set childSeriesName=?,seriesId=?,childSeriesBookIdList=? where childSeriesId=?";
        mDbAdapter.execSQL(sql, new Object[] { String.valueOf(entity.childSeriesName), String.valueOf(entity.seriesId),
                sb.toString(), String.valueOf(entity.childSeriesId) });
    }
    //更新书籍下载进度等状态
    public void updateBookZipState(BookListEntity.BookEntity entity) {
        // Changes only the zip state of the book with this bookName; the sync updates never write
        // this column.
        String sql = "update books set bookZipState=? where bookName=?";
        mDbAdapter.execSQL(sql, new Object[] { String.valueOf(entity.bookZipState), String.valueOf(entity.bookName) });
    }

    /**
     * progress is bound as text through String.valueOf and read back with getInt by the readers.
     * Only the row with this bookName changes.
     */
    public void updateBookProgress(BookListEntity.BookEntity entity) {
        String sql = "update books set progress=? where bookName=?";
        mDbAdapter.execSQL(sql, new Object[] { String.valueOf(entity.progress), String.valueOf(entity.bookName) });
    }
    /**
     * Clears the update flag and the saved pre-update id and size with empty strings.
     * insertOrUpdate tests those fields with equals(""), so the next newer version it sees saves
     * the stored size and id again.
     */
    public void updateBookBCannotUpdate(BookEntity entity) {
        String sql = "update books set bCanUpdate='',currentBookId='',currentBookFileLongSize='' where bookName=?";
        mDbAdapter.execSQL(sql, new Object[] { String.valueOf(entity.bookName) });
    }
    /**
     * Stores doWhatClick for the book with this bookName. Of the readers here, only initBookEntity
     * reads that column back.
     */
    public void updateBookOnWhatClick(BookEntity entity) {
        String sql = "update books set doWhatClick=? where bookName=?";
        mDbAdapter.execSQL(sql, new Object[] { String.valueOf(entity.doWhatClick), String.valueOf(entity.bookName) });
    }
}
