/*
 * Holds the shared fields and string constants for controller classes: an activity, a network
 * adapter, a context and a database adapter, plus action names ending in ".do" and two paging
 * keys. Which fields get set depends on the constructor used. The Context constructor creates the
 * network adapter, and the DbEntryAdapter constructor stores only the database adapter; each
 * leaves the remaining fields null. The fields and most constants are protected, so subclasses and
 * classes in this package reach them directly, while the login and loading-info names are public.
 */
package com.garbelor.greenservice.ctr;

import android.app.Activity;
import android.content.Context;

import com.garbelor.greenservice.db.DbEntryAdapter;
import com.garbelor.greenservice.net.NetAdapter;

public class BaseController {
	protected Activity mActivity;
    protected NetAdapter mServerAdapter;
    protected Context context;
    /**
     * Public rather than protected, so code outside this package and class hierarchy can name the
     * login action too.
     */
    public static final String APP_LOGIN_ACTION ="appLogin.do";
    protected DbEntryAdapter mDbEntryAdapter;
    protected static final String GET_MACHINE_ATTR_ACTION = "getMachineAttr.do";
    protected static final String GET_ALL_MACHINES_ACTION =	"getAllMachines.do";
    protected static final String GET_CONTENT_BY_INFO_TYPE_ACTION = "getContentByInfoType.do";
    protected static final String CHECK_VERSION_ACTION = "checkVersion.do";
    protected static final String ADD_DOWNLOAD_COUNT_ACTION = "addDownloadCount.do";
    protected static final String ADD_VIDEO_DOWNLOAD_COUNT_ACTION = "addVideoDownloadCount.do";
    protected static final String ADD_VIDEO_PLAY_COUNT_ACTION = "addVideoPlayCount.do";
    protected static final String SUBMIT_SCORE_ACTION = "submitScore.do";
    protected static final String SEARCH_VIDEO_BY_CRITERIA_ACTION = "searchVideoByCriteria.do";
    protected static final String SUBMIT_PEPORT_ACTION = "submitReport.do";
    protected static final String GET_VIDEO_DETAIL_BY_ID_ACTION = "getVideoDetailById.do";
    protected static final String ADD_CLICK_COUNT_ACTION = "addClickCount.do";
    protected static final String SUBMIT_CHAPTER_SUGGEST_ACTION = "submitChapterSuggest.do";
    protected static final String ADD_FEEDBACK_MESSAGE_ACTION = "addFeedbackMessage.do";
    protected static final String GET_RECENT_MESSAGES_ACTION = "getRecentMessages.do";
    /**
     * PAGE_NUM and PAGE_SIZE are key names rather than action names, which is why they carry no
     * .do suffix.
     */
    protected static final String PAGE_NUM = "pageNum";
    protected static final String PAGE_SIZE = "pageSize";
    protected static final String SUBMIT_POINT_ACTION = "submitPoint.do";
    public static final String GET_LOADING_INFO_ACTION ="getLoadingInfo.do";
    protected static final String GET_FEEDBACK_PIC_BY_NAME_ACTION = "getFeedbackPicByName.do";
    protected static final String SUBMIT_FEEDBACK_ACTION = "submitFeedBack.do";
    /**
     * Deprecated constants stay declared so existing references still compile, with a warning at
     * each use.
     */
    @Deprecated
    protected static final String ADD_FEE_ACTION = "addFee.do";
    protected static final String GET_BOOT_PWD_ACTION = "getBootPwd.do";
    protected static final String GET_DATA_VERSION_CODE_ACTION = "getDataVersionCode.do";
    protected static final String GET_MESSAGES_By_ID_ACTION = "getMessageById.do";
    protected static final String SUBMIT_PHONE_FEEDBACK_ACTION = "submitPhoneFeedBack.do";
    @Deprecated
    protected static final String GET_NEW_APP_ACTION = "getNewApp.do";
    protected static final String GET_BOOK_CLICK_ACTION = "getBookClick.do"; 
    protected static final String SUBMIT_BOOK_SUGGEST = "submitBookSuggest.do";
    protected static final String GET_MESSAGES_FROM_DATE_ACTION ="getMessagesFromDate.do";
    protected static final String GET_ALL_BOOK_TYPES_ACTION = "getAllBooktypes.do";
    protected static final String GET_ALL_BOOKS_ACTION = "getAllBooks.do";
	@Deprecated
	protected static final String GET_VERSION_CODE_ACTION = "versionCode.do";
	protected static final String GET_ALL_SERIES_ACTION = "getAllSeries.do";
	protected static final String GET_ALL_COLUMNS_ACTION = "getAllColumns.do";
	protected static final String GET_BOOK_ZIP_STREAM_ACTION = "getBookZipStream.do";
	@Deprecated
	protected static final String GET_BOOKS_BY_SERIES_ID_ACTION = "getBooksBySeriesId.do";
	protected static final String GET_ALL_VIDEOS_ACTION = "getAllVideos.do";
	protected static final String GET_FEEDBACK_JSON_BY_PERSION_ID_ACTION = "getFeedBackJsonByPersonId.do";
	protected static final String GET_ALL_VIDEOS_BY_TYPEID_ACTION = "getAllVideosByTypeId.do";
    /**
     * The context argument is not stored; this constructor only builds a fresh NetAdapter, so each
     * controller made this way holds its own instance.
     */
    public BaseController(Context context) {
        mServerAdapter = new NetAdapter();
    }

	

	/**
	 * For database-only use: stores the given adapter and creates no NetAdapter, so mServerAdapter
	 * stays null.
	 */
	public BaseController(DbEntryAdapter dbAdapter){
        mDbEntryAdapter = dbAdapter;
    }
}
