/*
 * Shows a confirmation dialog before a download. The book variant picks a first-download or
 * redownload message, while the video variant always uses the redownload message. Each message is
 * filled with the item's file size, and the title names the item. Cancel only dismisses the
 * dialog; confirm hands the entity to Util to start the download.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.zalrorix.reader.network.Util;

import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.model.BookListEntity;
import com.garbelor.greenservice.model.VideoTypeEntity;
import com.garbelor.greenservice.sales.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 下载工具类
 * */
public class DownloadUtil {
	
	/**
	 * @des 显示是否下载的提示框
	 * */
	public void makeSureDownloadDiaolg(final Activity activity,final BookListEntity.BookEntity entity,int type){
		String sContent = "";
		// type 0 selects the first-download text; any other value selects the redownload text.
		if(type==0){
			sContent = activity.getString(R.string.make_sure_download_content_hint);
		}else{
			sContent = activity.getString(R.string.make_sure_redownload_content_hint);
		}
		// The file size string fills the placeholder in the chosen resource text.
		sContent = String.format(sContent, entity.bookFileSize);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(entity.displayName)
		.setMessage(sContent)
		.setNegativeButton(R.string.dialog_cancel_hint,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.dialog_confirm_hint,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						doDownloadBook();
						dialog.dismiss();
					}

					// Records the Account_download analytics event, then clears doWhatClick and
					// saves it through DbController. This runs before Util starts the download, so
					// the stored row is updated first.
					private void doDownloadBook() {
						MobclickAgent.onEvent(activity, "Account_download");						
						DbController dbController = new DbController(activity);												

						entity.doWhatClick = "";
						dbController.updateBookOnWhatClick(entity);

						Util.doDownloadBook(activity, entity);						
					}
				});
		builder.create().show();
	}
	
	/**
	 * @des 显示是否下载的提示框
	 * */
	public void makeSureDownloadDiaolg(final Activity activity,final VideoTypeEntity.VideoDetailEntity.VideoPartEntity entity){
		String sContent = activity.getString(R.string.make_sure_redownload_content_hint);
		sContent = String.format(sContent, entity.fileSize);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The title joins the video name and part with an underscore, for example Intro_2.
		builder.setTitle(entity.videoName + "_" + entity.part)
		.setMessage(sContent)
		.setNegativeButton(R.string.dialog_cancel_hint,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.dialog_confirm_hint,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						doDownloadVideo();
						dialog.dismiss();
					}

					private void doDownloadVideo() {					
						Util.doDownloadVideo(activity, entity);						
					}
				});
		builder.create().show();
	}
}
