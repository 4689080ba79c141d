/*
 * Mirrors a list of column entries into the local columns table, where each row has a local _id
 * and a text id used to match entries. A list sync first deletes rows whose id is absent from the
 * incoming list, then updates rows whose id already exists and inserts the rest, each step running
 * its own SQL through the adapter. Reads return all rows in _id order, and deletes look up the _id
 * by id when none is set.
 */
package com.garbelor.greenservice.ctr;

import android.app.Activity;
import android.database.Cursor;

import com.garbelor.greenservice.db.DbColumnAdapter;
import com.garbelor.greenservice.model.ColumnListEntity;
import com.garbelor.greenservice.model.ColumnListEntity.ColumnEntity;
import com.garbelor.greenservice.service.HctApplication;

import java.util.ArrayList;
import java.util.List;

public class DbColumnController{

    private DbColumnAdapter mDbAdapter;

    /**
     * Takes the shared column adapter from the application object, so the activity's application
     * must be an HctApplication or the cast throws.
     */
    public DbColumnController(Activity activity){
        mDbAdapter = ((HctApplication) activity.getApplication()).getDbColumnAdapter();
    }
    
    public DbColumnController(DbColumnAdapter ca){
        mDbAdapter = ca;
    }

    /**
     * An _id of 0 is replaced by the _id found for this id and written back onto the entity; -1
     * from that lookup means no row, so no SQL runs and false is returned.
     */
    public boolean delete(ColumnEntity entity){
        boolean bState = true;
        if (entity._id == 0){
            entity._id = get_idFromDb(entity);
        }
        if (entity._id != -1){
            String sql = "delete from columns where _id=?";
            mDbAdapter.execSQL(sql,new Object[]{entity._id});
        }
        else{
            bState = false;
        }
        return bState;
    }

    /**
     * Always returns true; the existence check by id picks update or insert, so this never adds a
     * second row for an id.
     */
    public boolean insertOrUpdate(ColumnEntity entity){
            if (isExists(entity)){
                update(entity);
            }
            else{
                insert(entity);
            }
        
        return true;
    }

    private void update(ColumnEntity entity) {
    	String sql = "update columns set name=?,icon=? where id=?";  
    	mDbAdapter.execSQL(sql,new Object[]{entity.name,entity.icon,entity.id});      
	}

	/**
	 * Example: stored ids A, B, C and incoming B, D delete A and C, after which the caller updates
	 * B and inserts D. Candidates are gathered first and deleted after the scan, each with its own
	 * lookup and delete.
	 */
	private void deleteDeprecatedColumnListEntity(ColumnListEntity listEntity) {
    	ColumnListEntity inDbListEntity = getColumnListEntity();
        List<ColumnEntity> deprecatedList = new ArrayList<ColumnEntity>();
    	if(inDbListEntity.dataList != null)
    	{
    	    for(ColumnEntity inDbEntity:inDbListEntity.dataList)
        	{
        		boolean bDeprecated = true;
        		for(ColumnEntity inNetEntity:listEntity.dataList)
        		{
        			if(inDbEntity.id.equals(inNetEntity.id))
        			{
        				bDeprecated = false;
        			}
        		}
        		if(bDeprecated)
        		{
        			deprecatedList.add(inDbEntity);
        		}
        	}
    		for(ColumnEntity entity:deprecatedList)
    		{
    			delete(entity);
    		}
    	}	
	}
    
    /**
     * Returns true exactly when the incoming list has at least one entry, because insertOrUpdate
     * always reports true; an empty list deletes every stored row and returns false.
     */
    public boolean insert(ColumnListEntity listEntity){
        
        boolean bState = false;
        deleteDeprecatedColumnListEntity(listEntity);
        for (ColumnEntity entity:listEntity.dataList){
            if (insertOrUpdate(entity) ){
                bState = true;
            }
        }
        
        return bState;
    }
        
    public boolean insert(ColumnEntity entity){
        boolean bState = false;
            if (!isExists(entity)){
                String sql = "insert into columns (id,icon,name) values (?,?,?);";
                mDbAdapter.execSQL(sql,new Object[]{entity.id,entity.icon,entity.name});
                bState = true;
            }
        
        return bState;
    }
    
    public boolean isExists(ColumnEntity entity) { 
        boolean bState= false; 
        
        String sql = "select count(*) from columns where id=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[]{String.valueOf(entity.id)});
        cursor.moveToFirst(); 
        if (cursor.getInt(0) > 0) {
            cursor.close();
            bState = true;
        } else {
            cursor.close();
        }
        return bState; 
    }
    


    public ColumnListEntity getColumnListEntity(){
        
        ColumnListEntity listEntity = new ColumnListEntity();
        listEntity.dataList = getColumnEntityLst();
        return listEntity;
    }

    public ArrayList<ColumnEntity> getColumnEntityLst(){
        Cursor cursor = getColumnLstCursor();
        ArrayList<ColumnEntity> list = new ArrayList<ColumnEntity>();

        // On an empty table isAfterLast is already true after moveToFirst, so the loop is skipped
        // and an empty list is returned.
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false)
        {
            ColumnEntity entity = new ColumnEntity();

            int _idIndex = cursor.getColumnIndex("_id");
            int idIndex = cursor.getColumnIndex("id");
            int iconIndex = cursor.getColumnIndex("icon");
            int nameIndex = cursor.getColumnIndex("name");

            entity._id = cursor.getInt(_idIndex);
            entity.id = cursor.getString(idIndex);
            entity.icon = cursor.getString(iconIndex);
            entity.name = cursor.getString(nameIndex);

            list.add(entity);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }
    
    private Cursor getColumnLstCursor(){
    	String sql = "select * from columns order by _id asc";
    	Cursor cursor = mDbAdapter.rawQuery(sql, null);

        return cursor;
    }

    private int get_idFromDb(ColumnEntity entity) {
        String sql = "select _id from columns where id=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[]{String.valueOf(entity.id)});
        // With no matching row the cursor has no current row, so getInt throws; the catch closes
        // the cursor and -1 stays as the not-found marker.
        cursor.moveToFirst();
        int _idIndex = cursor.getColumnIndex("_id");
        int _id = -1;
        try{
            _id = cursor.getInt(_idIndex);
            cursor.close();
        }catch(Exception e){
            cursor.close();
        }
        return _id;
    }
}
