/*
 * Starts EntryDetailV3Activity for one catalog entry, passing the entry, its title id and text,
 * the machine name and the level as extras. bUseCurrentId decides whether bookId goes under
 * BookEntity.currentBookId or BookEntity.id, and the other key gets an empty string. This is the
 * same pairing that EntryCatalogUtil uses.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.content.Intent;

import com.garbelor.greenservice.EntryDetailV3Activity;
import com.garbelor.greenservice.model.EntryCatalogEntity;

public class EntryDetailUtil {
	/**
	 * @des 进入条目详细信息页面
	 * */
	public void startEntryDetailActivity(Activity activity,
			EntryCatalogEntity catalogEntity, boolean bUseCurrentId,
			String machineName, String sEntryTitleId, String titleContents,
			String bookId, int level) {
		Intent intent = new Intent();
		intent.setClass(activity, EntryDetailV3Activity.class);
		intent.putExtra("entryTitleId", sEntryTitleId);		
		intent.putExtra("EntryCatalogEntity", catalogEntity);
		intent.putExtra("titleContents", titleContents);
		if (bUseCurrentId) {
			intent.putExtra("BookEntity.currentBookId", bookId);
			intent.putExtra("BookEntity.id", "");
		} else {
			intent.putExtra("BookEntity.currentBookId", "");
			intent.putExtra("BookEntity.id", bookId);
		}
		intent.putExtra("search.machine.name", machineName);
		intent.putExtra("level", level);
		activity.startActivity(intent);
	}
}
