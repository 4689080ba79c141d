/*
 * Stateless static helpers grouped in one class. Each method stands alone and reads the system
 * state it needs at call time, so no results are kept between calls.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garbelor.greenservice.sales.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Assorted helpers: network state, storage roots, dates, toasts and small dialogs.
 */
public class Utils {

	/** 汉字 */
	private static final Pattern CHINESE_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5]");

	/**
	 * True when the text holds at least one Chinese character.
	 */
	public static boolean chineseValid(String sValue) {
		// find looks for one match anywhere, so a single Chinese character in mixed text is
		// enough.
		return CHINESE_PATTERN.matcher(sValue).find();
	}

	/**
	 * dp to pixels on this screen, rounded.
	 */
	public static int dipToPx(int dip, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5, and
		// adding 0.5 gives 5.
		return (int) (dip * density + 0.5f);
	}

	/**
	 * Today as "yyyy-MM-dd".
	 */
	public static String getNowDate() {
		// A new formatter on each call avoids sharing a SimpleDateFormat, which is not
		// thread-safe. The default time zone and locale apply.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * The time now as "HH:mm".
	 */
	public static String getNowTimeHM() {
		return new SimpleDateFormat("HH:mm").format(new Date());
	}

	/**
	 * Storage roots to download to: [0] is the primary external storage, [1] a removable card,
	 * present only when one is mounted.
	 */
	public static String[] getSDCardPathEx(Context context) {
		List<String> paths = new ArrayList<String>();
		paths.add(Environment.getExternalStorageDirectory().getPath());
		// Each mounted volume has an app folder <root>/Android/data/<package>/files; the first is
		// the primary storage, the others are secondary volumes.
		File[] appDirs = context.getExternalFilesDirs(null);
		// Index 0 is skipped because it is the primary storage, already added. A null entry means
		// that volume is not available right now.
		for (int i = 1; i < appDirs.length; i++) {
			File appDir = appDirs[i];
			if (appDir != null && Environment.isExternalStorageRemovable(appDir)
					&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(appDir))) {
				String sPath = appDir.getPath();
				int index = sPath.indexOf("/Android/data/");
				// The root is the part before /Android/data/, e.g.
				// /storage/ABCD-1234/Android/data/pkg/files gives /storage/ABCD-1234. The break
				// keeps the array to at most two entries.
				if (index > 0) {
					paths.add(sPath.substring(0, index));
					break;
				}
			}
		}
		return paths.toArray(new String[paths.size()]);
	}

	/**
	 * True when there is a connected network of any kind.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no default network, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	/**
	 * True when the active network is a connected Wi-Fi.
	 */
	public static boolean isWifiNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only the active network is checked, so a connected Wi-Fi that is not the default network
		// gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * A message dialog with an OK button; ok may be null.
	 */
	public static void notice(Activity activity, String title, String msg,
			DialogInterface.OnClickListener ok) {
		// The dialog is shown at once. The listener runs for the OK button only; closing by the
		// back key or an outside touch calls nothing.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.dialog_confirm_hint, ok).create().show();
	}

	/**
	 * A confirm dialog: OK runs ok, Cancel runs cancel; a null listener just closes the dialog.
	 */
	public static void notice(Activity activity, String title, String msg,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.dialog_confirm_hint, ok)
				.setNegativeButton(R.string.dialog_cancel_hint, cancel).create().show();
	}

	/**
	 * Puts the cursor after the last character.
	 */
	public static void setLastSelection(EditText editText) {
		editText.setSelection(editText.getText().length());
	}

	/**
	 * A centred toast telling the user points were added for an operation, e.g. "+5" for login.
	 */
	public static void showAddPointsToast(Activity activity, int points, String operName) {
		View view = activity.getLayoutInflater().inflate(R.layout.add_points_toast, null);
		TextView pointsTv = (TextView) view.findViewById(R.id.tv_points);
		pointsTv.setText("+" + points);
		TextView operNameTv = (TextView) view.findViewById(R.id.oper_name);
		operNameTv.setText(operName);

		// The toast uses a custom inflated view instead of makeText, so it can carry both the
		// points and the operation name.
		Toast toast = new Toast(activity.getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}

	/**
	 * Fills the group with one dot per page and checks the first; the caller checks dot n when
	 * page n is shown.
	 */
	public static void showImgCount(RadioGroup radioGroup, int pageCount, Activity activity) {
		// Old dots are removed first, so calling again for a new page count does not add to them.
		radioGroup.removeAllViews();
		for (int i = 0; i < pageCount; i++) {
			RadioButton dot = new RadioButton(activity);
			// The dots only show the page; they are not for tapping.
			dot.setClickable(false);
			radioGroup.addView(dot);
		}
		// With no pages the group stays empty and nothing is checked. Otherwise the RadioGroup
		// keeps checking exclusive as later dots are checked.
		if (pageCount > 0) {
			((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
		}
	}

	/**
	 * A short toast in the middle of the screen.
	 */
	public static void showToastCenter(Activity activity, String msg) {
		Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
