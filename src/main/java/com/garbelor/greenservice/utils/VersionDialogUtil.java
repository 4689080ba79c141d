/*
 * Builds and shows one of two update prompts for a CheckVersionEntity and fills its
 * theNewVersionCode into a string resource. Both confirm buttons call Util.dowloadApk with the
 * same download address, built once from HctConstants when the class loads. The two prompts differ
 * only in whether the user can leave the dialog.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.zalrorix.reader.network.Util;

import com.garbelor.greenservice.model.CheckVersionEntity;
import com.garbelor.greenservice.sales.R;

/**
 * The new-version dialogs: an enforced update that cannot be passed, and a recommended one that
 * can be put off. Confirming downloads the new APK through UpdateVersionService.
 */
public class VersionDialogUtil {

	/** 新版本安装包下载地址 */
	private static final String NEW_APP_URL = HctConstants.NET_URL
			+ HctConstants.NET_VERSION_MOBILE_PATH + HctConstants.GET_NEW_APP_ACTION
			+ "?appKind=" + HctConstants.APPKIND;

	/**
	 * @des 强制更新: no cancel button and not cancelable; confirming starts the download and
	 *      closes the activity, so the old version cannot be used past this point.
	 */
	public void updateVersionEnforceDialog(final Activity activity, CheckVersionEntity entity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// setCancelable(false) blocks the back key and outside touches, so the confirm button is
		// the only way out.
		builder.setTitle(R.string.dialog_default_title_hint)
		.setMessage(String.format(activity.getString(R.string.has_new_version_enforce_dialog_content_hint),
				entity.theNewVersionCode))
		.setCancelable(false)
		.setPositiveButton(R.string.dialog_confirm_hint,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Util.dowloadApk(activity, NEW_APP_URL);
						dialog.dismiss();
						// The activity is closed right after the download starts; the dismiss
						// before it keeps the dialog from outliving its window.
						activity.finish();
					}
				});
		builder.create().show();
	}

	/**
	 * @des 建议更新: confirming starts the download, cancelling just closes the dialog.
	 */
	public void updateVersionRecommendDialog(final Activity activity, CheckVersionEntity entity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dialog_default_title_hint)
		.setMessage(String.format(activity.getString(R.string.has_new_version_recommend_dialog_content_hint),
				entity.theNewVersionCode))
		.setNegativeButton(R.string.dialog_cancel_hint,
				new DialogInterface.OnClickListener() {
					// Cancel only closes the dialog, and no choice is stored here. This dialog can
					// also be closed by the back key.
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.dialog_confirm_hint,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Util.dowloadApk(activity, NEW_APP_URL);
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
}
