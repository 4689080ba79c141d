/*
 * Opens a book chosen from a list. It reloads the book row from the database and opens the local
 * copy if one exists. Otherwise it reports a download or analysis in progress, or asks the user to
 * download. Zip-based books open EntryCatalogActivity with an intent from
 * getStartEntryCatalogIntent. Other files go to an external viewer through getOfficeInetnt and
 * getFileType. Every successful open also sends a click-count request on a background thread.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.garbelor.greenservice.EntryCatalogActivity;
import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.BookListEntity;
import com.garbelor.greenservice.model.ResultEntity;
import com.garbelor.greenservice.sales.R;

import java.io.File;

public class EntryCatalogUtil {
	/**
	 * @des 进入书籍展开页面
	 * */
	public boolean startEntryCatalogActivity(final Activity activity,
			final BookListEntity.BookEntity entity, boolean needDownload) {
		// Returns true only when an activity was started; every other branch sets false.
		boolean result = true;
		DbController dbController = new DbController(activity);
		// 再次从数据库取一次实体
		BookListEntity.BookEntity inDbEntity = dbController
				.getBookEntityUseBookName(entity.bookName);

		// The database row supplies the local path and the states, while the entity passed in
		// supplies the intent extras and the click-count name.
		String local = BookListEntity.BookEntity.inDbCopyFileName(inDbEntity, 4,activity);
		// Removing .zip lets one check cover both kinds of copy. For /x/book.zip the path /x/book
		// is tested, while a path without .zip is tested as it is.
		if((local!=null && new File(local.replace(".zip", "")).exists())){
			if(local.endsWith(".zip")){
				Intent intent = getStartEntryCatalogIntent(activity, entity);			
				activity.startActivity(intent);
				addClickCount(activity,entity.bookName);	
			}else{
				Intent intent = getOfficeInetnt(activity,local);
				activity.startActivity(intent);
				addClickCount(activity,entity.bookName);
			}
		}else if(!needDownload && local==null){
			result = false;
		}else{
			// bookZipState must be non-null here. The two in-progress states show a toast instead
			// of offering a download.
			if (inDbEntity.bookZipState
					.equals("book.zip.state.download.ing")) {
				// 正在下载
				Toast.makeText(activity,
						activity.getString(R.string.downloading_wait_hint),
						Toast.LENGTH_SHORT).show();
				result = false;
			}else if(inDbEntity.bookZipState.equals("book.zip.state.analisis.ing")){
				//正在解析
				Toast.makeText(activity,activity.getString(R.string.analysising_wait_hint),Toast.LENGTH_SHORT)
				.show();				
				result = false;				
			}			
			else {
				// 还没下载或下载下来文件又被删除
				// 需要显示下载提示框
				DownloadUtil downloadUtil = new DownloadUtil();
				// A null path shows the first-download text (type 0). A path whose file is missing
				// first marks the row as book.zip.state.already.delete, then shows the redownload
				// text (type 1).
				if (local == null) {
					downloadUtil.makeSureDownloadDiaolg(activity,
							inDbEntity, 0);
				} else {
					inDbEntity.bookZipState = "book.zip.state.already.delete";
					dbController.updateBookZipState(inDbEntity);
					downloadUtil.makeSureDownloadDiaolg(activity,
							inDbEntity, 1);
				}
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Builds a VIEW intent for a file Uri of the local path, with the MIME type from getFileType.
	 * FLAG_ACTIVITY_NEW_TASK lets it start from any Context.
	 */
	public Intent getOfficeInetnt(Context context, String local){
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromFile(new File(local));
		intent.setDataAndType(uri, getFileType(local));
		return intent;
	}
	
	/**
	 * Only the listed endings match, so a path ending in .docx or .pptx, for example, gets an
	 * empty type.
	 */
	public String getFileType(String path){
		String fileType = "";
		if(path.endsWith(".doc")){
			fileType = "application/msword";
		}else if(path.endsWith(".pdf")){
			fileType = "application/pdf";
		}else if(path.endsWith(".xls")||path.endsWith(".xlsx")){
			fileType = "application/vnd.ms-excel";
		}else if(path.endsWith(".ppt")){
			fileType = "application/vnd.ms-powerpoint";
		}
		return fileType;
	}
	
	/**
	 * @des 获取进入条目展开页面的Intent
	 * */
	public Intent getStartEntryCatalogIntent(final Context activity,
			final BookListEntity.BookEntity entity) {
		Intent intent = new Intent();
		intent.setClass(activity, EntryCatalogActivity.class);
		// When bCanUpdate is the string "true", the book is identified by currentBookId; otherwise
		// it is identified by id. The other key is sent as an empty string.
		if(entity.bCanUpdate.equals("true")){
			intent.putExtra("BookEntity.currentBookId",
					entity.currentBookId);
			intent.putExtra("BookEntity.id", "");	
		}else{
			intent.putExtra("BookEntity.currentBookId","");
			intent.putExtra("BookEntity.id", entity.id);
		}
		intent.putExtra("BookEntity.booktypeName",
				entity.booktypeName);
		intent.putExtra("titleContents", "");
		intent.putExtra("search.machine.name", "");
		intent.putExtra("BookEntity.displayName",entity.displayName);
		return intent;
	}
	
	/**
	 * @des 增加点击数
	 * */
	
	private void addClickCount(Activity activity,final String bookName){
		// Created on the calling thread, which needs a Looper. Results with status 2 arrive here
		// with the HctResult in msg.obj.
		Handler handler = new Handler(){
			public void handleMessage(Message msg){
				HctResult hctResult = new HctResult();
				switch(msg.what){
				case 2:
					hctResult = (HctResult)msg.obj;
					ResultEntity resultEntity = (ResultEntity)hctResult.data;
					break;
				}
			}
		};
		final Activity fianlActivity = activity;
		new Thread(){
			@Override
			public void run(){
				// If addClickCount throws, the message keeps what 0 and a null obj, so the
				// handler's case 2 never runs.
				Message message = new Message();
				try{
					HctController controller = new HctController(fianlActivity);
					HctResult hctResult = controller.addClickCount(bookName);					
					if(hctResult.status == 2){
						message.what = hctResult.status;
						message.obj = hctResult;
					}else{
						message.what = 0;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		}.start();
	}
	
}
