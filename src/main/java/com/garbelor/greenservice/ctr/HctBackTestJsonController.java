/*
 * Maps each server request name to a raw test JSON string read through HctBackTestJsonRawUtil with
 * the stored Context, gated by one static flag. UpdateController reads the flag through isB_DEBUG
 * and, when it is true, calls the matching method here instead of its server adapter. The returned
 * string then goes straight into new JSONObject. Write-style requests have no payload of their own
 * and share the util's defaultResult reply.
 */
package com.garbelor.greenservice.ctr;

import android.content.Context;

import com.garbelor.greenservice.utils.HctBackTestJsonRawUtil;

/*
 * Supplies canned test JSON in place of server responses.
 * Every method returns the raw test data when B_DEBUG is set, otherwise an empty string.
 */
public class HctBackTestJsonController {
	
	/**
	 * Static, so one value gates every instance; it is false as declared here and is read from
	 * outside only through isB_DEBUG.
	 */
	private static boolean		B_DEBUG			= false;

	/**
	 * Held only to be handed to each HctBackTestJsonRawUtil call, whatever the constructor
	 * received.
	 */
	private Context				mContext		= null;

	public HctBackTestJsonController(Context context) {
		mContext = context;
	}

	/**
	 * UpdateController checks this before each request, so on that path the methods here are
	 * reached only when the flag is true and their empty-string branch is not taken.
	 */
	public static boolean isB_DEBUG() {
		return B_DEBUG;
	}

	/**
	 * Every getter has the same shape: build a util, and return its canned string for the matching
	 * request when the flag is set. Callers parse the result with new JSONObject, which rejects an
	 * empty string, so the false branch would surface there as a JSONException.
	 */
	public String getAllSeries() {
		String localGetAllSeries = "";
		// A fresh util per call; nothing is kept between calls.
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		// When the flag is false the util is created but its getter is not called, since the
		// conditional operator evaluates only the chosen branch.
		localGetAllSeries =B_DEBUG ? backTestJsonRawUtil.getAllSeries(mContext) : "";
		
		return localGetAllSeries;
	}

	public String getAllMachines() {
		String localGetAllMachines = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localGetAllMachines = B_DEBUG ? backTestJsonRawUtil.getAllMachines(mContext) : "";
		
		return localGetAllMachines;
	}

	public String getAllBooktypes() {
		String localGetAllBooktypes = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localGetAllBooktypes = B_DEBUG ? backTestJsonRawUtil.getAllBooktypes(mContext) : "";
		
		return localGetAllBooktypes;
	}

	@Deprecated
	public String getBooksBySeriesId() {
		String localGetBooksBySeriesId = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		// Still reached from UpdateController.getBooksBySeriesId, which sends a seriesId to the
		// server; this canned reply is the same for any id.
		localGetBooksBySeriesId = B_DEBUG ? backTestJsonRawUtil.getBooksBySeriesId(mContext) : "";
		
		return localGetBooksBySeriesId;
	}

	public String getAllBooks() {
		String localGetAllBooks = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localGetAllBooks = B_DEBUG ? backTestJsonRawUtil.getAllBooks(mContext) : "";
		
		return localGetAllBooks;
	}

	public String appLogin() {
		String localAppLogin = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localAppLogin = B_DEBUG ? backTestJsonRawUtil.appLogin(mContext) : "";
		
		return localAppLogin;
	}

	public String getBootPwd() {
		String localGetBootPwd = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localGetBootPwd = B_DEBUG ? backTestJsonRawUtil.getBootPwd(mContext) : "";

		return localGetBootPwd;
	}

	@Deprecated
	public String addFee() {
		String localAddFee = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		// addFee, both feedback submits, submitReport and the two count increments all return this
		// shared defaultResult payload.
		localAddFee = B_DEBUG ? backTestJsonRawUtil.defaultResult(mContext) : "";

		return localAddFee;
	}

	@Deprecated
	public String getVersionCode() {
		String localGetVersionCode = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localGetVersionCode = B_DEBUG ? backTestJsonRawUtil.getVersionCode(mContext) : "";

		return localGetVersionCode;
	}

	public String submitFeedBack() {
		String localSubmitFeedBack = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		// Same shared defaultResult reply as addFee.
		localSubmitFeedBack = B_DEBUG ? backTestJsonRawUtil.defaultResult(mContext) : "";

		return localSubmitFeedBack;
	}

	public String submitPhoneFeedBack() {
		String localSubmitPhoneFeedBack = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localSubmitPhoneFeedBack = B_DEBUG ? backTestJsonRawUtil.defaultResult(mContext) : "";

		return localSubmitPhoneFeedBack;
	}

	public String getFeedBackJsonByPersonId() {
		String localGetFeedBackJsonByPersonId = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localGetFeedBackJsonByPersonId = B_DEBUG ? backTestJsonRawUtil.getFeedBackJsonByPersonId(mContext) : "";

		return localGetFeedBackJsonByPersonId;
	}

	public String getFeedbackPicByName() {
		String localGetFeedbackPicByName = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localGetFeedbackPicByName = B_DEBUG ? backTestJsonRawUtil.getFeedbackPicByName(mContext) : "";

		return localGetFeedbackPicByName;
	}

	public String getRecentMessages() {
		String localGetRecentMessages = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localGetRecentMessages = B_DEBUG ? backTestJsonRawUtil.getRecentMessages(mContext) : "";

		return localGetRecentMessages;
	}

	public String getMessagesFromDate() {
		String localGetMessagesFromDate = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localGetMessagesFromDate = B_DEBUG ? backTestJsonRawUtil.getMessagesFromDate(mContext) : "";

		return localGetMessagesFromDate;
	}

	public String getMessageById(){
		String localGetMessageById = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localGetMessageById = B_DEBUG ? backTestJsonRawUtil.getMessageById(mContext) : "";
		
		return localGetMessageById;
	}
	
	public String submitReport(){
		String localSubmitReport = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localSubmitReport = B_DEBUG ? backTestJsonRawUtil.defaultResult(mContext) : "";
		
		return localSubmitReport;
	}
	
	public String checkVersion(){
		String localCheckVersion = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localCheckVersion = B_DEBUG ? backTestJsonRawUtil.checkVersion(mContext) : "";
		
		return localCheckVersion;
	}
	
	public String getBookClick(){
		String localGetBookClick = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localGetBookClick = B_DEBUG ? backTestJsonRawUtil.getBookClick(mContext) : "";
		
		return localGetBookClick;
	}
	
	public String getLoadingInfo(){
		String localGetLoadingInfo = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localGetLoadingInfo = B_DEBUG ? backTestJsonRawUtil.getLoadingInfo(mContext) : "";
		
		return localGetLoadingInfo;
	}

	public String getDataVersionCode(){
		String localGetDataVersionCode = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localGetDataVersionCode = B_DEBUG ? backTestJsonRawUtil.getDataVersionCode(mContext) : "";
		
		return localGetDataVersionCode;
	}

	public String getAllColumns() {
		String localGetAllColumns = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localGetAllColumns = B_DEBUG ? backTestJsonRawUtil.getAllColumns(mContext) : "";
		
		return localGetAllColumns;
	}

	public String getContentByInfoType() {
		String localGetContentByInfoType = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localGetContentByInfoType = B_DEBUG ? backTestJsonRawUtil.getContentByInfoType(mContext) : "";
		
		return localGetContentByInfoType;
	}

	public String addClickCount() {
		String localAddClickCount = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		// Counter requests also answer with the generic defaultResult rather than a count.
		localAddClickCount = B_DEBUG ? backTestJsonRawUtil.defaultResult(mContext) : "";
		
		return localAddClickCount;
	}

	public String addDownloadCount() {
		String localAddDownloadCount = "";
		HctBackTestJsonRawUtil backTestJsonRawUtil = new HctBackTestJsonRawUtil();
		localAddDownloadCount = B_DEBUG ? backTestJsonRawUtil.defaultResult(mContext) : "";
		
		return localAddDownloadCount;
	}
}
