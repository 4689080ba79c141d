/*
 * Serves stored reply bodies from the app's raw resources, one getter per server action, so the
 * rest of the app can run without a server. Every getter is a one-line mapping to a resource and
 * goes through readRaw, which copies the whole resource into memory and decodes it as UTF-8. The
 * Context is only used to reach the resources. Nothing is cached, so each call reads the resource
 * again.
 */
package com.garbelor.greenservice.utils;

import android.content.Context;

import com.garbelor.greenservice.sales.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads the canned test JSON that HctBackTestJsonController hands out in place of server replies.
 * Each method returns the UTF-8 text of one raw resource, or "" if it cannot be read.
 */
public class HctBackTestJsonRawUtil {

	/**
	 * The getters take no request arguments, so each one always returns the same text whatever the
	 * request would have asked for.
	 */
	public String getAllSeries(Context ctx) {
		return readRaw(ctx, R.raw.get_all_series);
	}

	public String getAllMachines(Context ctx) {
		return readRaw(ctx, R.raw.get_all_machines);
	}

	public String getAllBooktypes(Context ctx) {
		return readRaw(ctx, R.raw.get_all_book_types);
	}

	public String getBooksBySeriesId(Context ctx) {
		return readRaw(ctx, R.raw.get_books_by_series_id);
	}

	public String getAllBooks(Context ctx) {
		return readRaw(ctx, R.raw.get_all_books);
	}

	public String appLogin(Context ctx) {
		return readRaw(ctx, R.raw.app_login);
	}

	public String getBootPwd(Context ctx) {
		return readRaw(ctx, R.raw.get_boot_pwd);
	}

	/**
	 * The shared {statusCode, msg} reply used for every submit and count request.
	 */
	public String defaultResult(Context ctx) {
		return readRaw(ctx, R.raw.default_result);
	}

	public String getVersionCode(Context ctx) {
		return readRaw(ctx, R.raw.get_version_code);
	}

	public String getFeedBackJsonByPersonId(Context ctx) {
		return readRaw(ctx, R.raw.get_feedback_json_by_person_id);
	}

	public String getFeedbackPicByName(Context ctx) {
		return readRaw(ctx, R.raw.get_feedback_pic_by_name);
	}

	public String getRecentMessages(Context ctx) {
		return readRaw(ctx, R.raw.get_recent_messages);
	}

	public String getMessagesFromDate(Context ctx) {
		return readRaw(ctx, R.raw.get_messages_from_date);
	}

	public String getMessageById(Context ctx) {
		return readRaw(ctx, R.raw.get_message_by_id);
	}

	public String checkVersion(Context ctx) {
		return readRaw(ctx, R.raw.check_version);
	}

	public String getBookClick(Context ctx) {
		return readRaw(ctx, R.raw.get_book_click);
	}

	public String getLoadingInfo(Context ctx) {
		return readRaw(ctx, R.raw.get_loading_info);
	}

	public String getDataVersionCode(Context ctx) {
		return readRaw(ctx, R.raw.get_data_version_code);
	}

	public String getAllColumns(Context ctx) {
		return readRaw(ctx, R.raw.get_all_columns);
	}

	public String getContentByInfoType(Context ctx) {
		return readRaw(ctx, R.raw.get_content_by_info_type);
	}

	/**
	 * A read error is only printed; the caller then gets "", which its JSON parse rejects.
	 */
	private String readRaw(Context ctx, int resId) {
		String sJson = "";
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole resource is buffered before decoding, so multi-byte UTF-8 characters are
			// never split across reads.
			AsyncImageLoader.copyStream(-1, ctx.getResources().openRawResource(resId), out);
			sJson = out.toString("UTF-8");
		} catch (IOException e) {
			// sJson keeps its empty start value when the copy or decode fails.
			e.printStackTrace();
		}
		return sJson;
	}
}
