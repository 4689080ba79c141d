package com.garbelor.greenservice.ctr;

import android.app.Activity;
import android.content.Context;

import com.garbelor.greenservice.db.DBMessageManager;
import com.garbelor.greenservice.db.DbEntryAdapter;
import com.garbelor.greenservice.model.AttrEntity;
import com.garbelor.greenservice.model.BookClickListEntity;
import com.garbelor.greenservice.model.BookListEntity;
import com.garbelor.greenservice.model.BookListEntity.BookEntity;
import com.garbelor.greenservice.model.BookTypeListEntity;
import com.garbelor.greenservice.model.BookZipTxtEntity;
import com.garbelor.greenservice.model.BootPasswordEntity;
import com.garbelor.greenservice.model.CheckVersionEntity;
import com.garbelor.greenservice.model.ColumnListEntity.ColumnEntity;
import com.garbelor.greenservice.model.FeedBackListEntity;
import com.garbelor.greenservice.model.LoadingInfoEntity;
import com.garbelor.greenservice.model.LoginResultEntity;
import com.garbelor.greenservice.model.MachineListEntity;
import com.garbelor.greenservice.model.MachineListEntity.MachineEntity;
import com.garbelor.greenservice.model.MessagesListEntity;
import com.garbelor.greenservice.model.MessagesListEntity.MessagesEntity;
import com.garbelor.greenservice.model.ResultEntity;
import com.garbelor.greenservice.model.SerieListEntity.ChildSerieEntity;
import com.garbelor.greenservice.model.SerieListEntity.SerieEntity;
import com.garbelor.greenservice.model.SupportMidEntity;
import com.garbelor.greenservice.model.VideoTypeEntity;
import com.garbelor.greenservice.model.VideoTypeEntity.VideoDetailEntity;
import com.garbelor.greenservice.utils.BookZipTxtReaderUtil;
import com.garbelor.greenservice.utils.DownloadBookLstInitFinishUtil;
import com.garbelor.greenservice.utils.HctConstants;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.LoginResultStoreUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The controller the screens call for every server request and for the local database reads
 * behind them. Each method returns an HctResult whose status is 2 on success; the catalogue sync
 * methods are inherited from UpdateController.
 */
public class HctController extends UpdateController {

	public HctController(Activity context) {
		super(context);
	}

	/**
	 * Leaves mActivity null; only addDownloadCount, which takes its own context, is used this way.
	 */
	public HctController(Context context) {
		super(context);
	}

	/**
	 * Has no server adapter and no activity; only getBookZipTxt is used this way.
	 */
	public HctController(DbEntryAdapter entryAdapter) {
		super(entryAdapter);
	}

	/**
	 * 登录
	 */
	public HctResult appLogin(String phone, String onlyCode, String imeiCode) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("onlyCode", onlyCode));
		params.add(new BasicNameValuePair("imeiCode", imeiCode));

		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_PERSON_MOBILE_PATH, APP_LOGIN_ACTION, params);
		else
			resultStr = new HctBackTestJsonController(mActivity).appLogin();
		hctResult.data = LoginResultEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 版本检测; versionCode is the app's version name.
	 */
	public HctResult checkVersion(String versionCode) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("versionCode", versionCode));

		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_VERSION_MOBILE_PATH, CHECK_VERSION_ACTION, params);
		else
			resultStr = new HctBackTestJsonController(mActivity).checkVersion();
		hctResult.data = CheckVersionEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 欢迎页信息
	 */
	public HctResult getLoadingInfo() throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appKind", HctConstants.APPKIND));

		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_LOADING_MOBILE_PATH, GET_LOADING_INFO_ACTION, params);
		else
			resultStr = new HctBackTestJsonController(mActivity).getLoadingInfo();
		hctResult.data = LoadingInfoEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 资料类型列表: the db list unless it is empty or bTopRefresh is set; types fetched from the
	 * server are added to the db.
	 */
	public HctResult getAllBooktypes(boolean bTopRefresh) throws Exception {
		HctResult hctResult = new HctResult();
		DbController dbController = new DbController(mActivity);
		BookTypeListEntity bookTypeListEntity = new BookTypeListEntity();
		bookTypeListEntity.dataList = dbController.getBookTypeEntityLst();
		if(bTopRefresh || bookTypeListEntity.dataList.size() == 0)
		{
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			String resultStr = null;
			if(!HctBackTestJsonController.isB_DEBUG())
				resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_SYNC_DATA_MOBILE_PATH, GET_ALL_BOOK_TYPES_ACTION, params);
			else
				resultStr = new HctBackTestJsonController(mActivity).getAllBooktypes();
			bookTypeListEntity = BookTypeListEntity.parse(new JSONObject(resultStr));
			if(bookTypeListEntity.dataList != null)
				dbController.insert(bookTypeListEntity);
		}

		if(bookTypeListEntity.dataList != null)
		{
			hctResult.status = 2;
			hctResult.data = bookTypeListEntity.dataList;
			hctResult.totalSize = bookTypeListEntity.dataList.size();
		}
		else
			hctResult.status = 0;

		return hctResult;
	}

	/**
	 * The same list as getSortChildSeriesAndDbSerieName; on success the book library is also
	 * marked as initialised.
	 */
	public HctResult getAllBooksWithAllChildSeriesAndDbSerieName(boolean bTopRefresh, String booktypeId)
			throws Exception {
		HctResult hctResult = getSortChildSeriesAndDbSerieName(bTopRefresh, booktypeId);
		if(hctResult.status == 2)
			DownloadBookLstInitFinishUtil.saveInitFinished(mActivity, true);//标志资料库初始化完毕

		return hctResult;
	}

	/**-----------------------------------------------------------------
	 * 得到资料类型booktypeId的子系列列表(首个子系列带有主系列名称和子系列个数)
	 * (1)非下拉刷新且db有该类型资料,查表;
	 * (2)否则获取网络数据,入库,查表;
	 * ------------------------------------------------------------------
	 * Each child series keeps only the ids of its books of this type that are in the db, and a
	 * child series left without books is dropped. A series without any gets one placeholder
	 * entry with childSeriesCount -1. An empty booktypeId stands for every type.
	 */
	public HctResult getSortChildSeriesAndDbSerieName(boolean bTopRefresh, String booktypeId)
			throws Exception {
		HctResult hctResult = new HctResult();
		DbController dbController = new DbController(mActivity);
		BookListEntity bookListEntity = dbController.getBookListEntityUseSerieIdV2("", booktypeId);
		if(bTopRefresh || bookListEntity.dataList == null)
		{
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("personId", LoginResultStoreUtil.get(mActivity).personId));
			params.add(new BasicNameValuePair("booktypeId", booktypeId));
			String resultStr = null;
			if(!HctBackTestJsonController.isB_DEBUG())
				resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_SYNC_SALE_DATA_MOBILE_PATH, GET_ALL_BOOKS_ACTION, params);
			else
				resultStr = new HctBackTestJsonController(mActivity).getAllBooks();
			bookListEntity = BookListEntity.parse(new JSONObject(resultStr));
			if(bookListEntity.dataList != null)
				dbController.insert(bookListEntity, booktypeId);
		}

		if(bookListEntity.dataList != null)
		{
			ArrayList<ChildSerieEntity> childSerieLst = new ArrayList<ChildSerieEntity>();
			for(SerieEntity serieEntity : dbController.getSerieEntityLst())
			{
				List<ChildSerieEntity> childSeries = new ArrayList<ChildSerieEntity>();
				List<ChildSerieEntity> inDbChildSeries = dbController.getChildSerieListEntityUseSerieId(serieEntity.id);
				if(inDbChildSeries != null)
				{
					for(ChildSerieEntity childSerie : inDbChildSeries)
					{
						ArrayList<String> bookIdLst = new ArrayList<String>();
						for(String bookId : childSerie.childSeriesBookIdList)
						{
							BookEntity inDbEntity = dbController.getBookEntity(bookId);
							if(!inDbEntity.id.equals("") && (booktypeId.equals("") || inDbEntity.booktypeId.equals(booktypeId)))
								bookIdLst.add(bookId);
						}
						if(bookIdLst.size() > 0)
						{
							childSerie.childSeriesBookIdList = bookIdLst;
							childSeries.add(childSerie);
						}
					}
				}

				if(childSeries.size() > 0)
				{
					childSeries.get(0).seriesName = serieEntity.name;
					childSeries.get(0).childSeriesCount = childSeries.size();
				}
				else
				{
					ChildSerieEntity childSerie = new ChildSerieEntity();
					childSerie.seriesName = serieEntity.name;
					childSerie.childSeriesCount = -1;
					childSeries.add(childSerie);
				}
				childSerieLst.addAll(childSeries);
			}
			hctResult.status = 2;
			hctResult.data = childSerieLst;
			hctResult.totalSize = childSerieLst.size();
		}
		else
			hctResult.status = 0;

		return hctResult;
	}

	/**
	 * 最新消息. The messages are stored as recent ones (for the unread count and the offline list),
	 * and each one takes its read status from the db.
	 */
	public HctResult getRecentMessages() throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("personId", LoginResultStoreUtil.get(mActivity).personId));

		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_MESSAGE_MOBILE_PATH, GET_RECENT_MESSAGES_ACTION, params);
		else
			resultStr = new HctBackTestJsonController(mActivity).getRecentMessages();
		MessagesListEntity messagesListEntity = MessagesListEntity.parse(new JSONObject(resultStr), 1);

		if(messagesListEntity.dataList != null)
		{
			DBMessageManager dbMessageManager = new DBMessageManager(mActivity);
			dbMessageManager.add(messagesListEntity.dataList);
			for(MessagesEntity entity : messagesListEntity.dataList)
				dbMessageManager.setMessageReadStatus(entity);
			hctResult.status = 2;
			hctResult.data = messagesListEntity.dataList;
			hctResult.totalSize = messagesListEntity.dataList.size();
		}
		else
			hctResult.status = 0;

		return hctResult;
	}

	/**
	 * 按日期分页查询消息. The messages are stored so their read status can be kept. totalSize is
	 * Integer.MAX_VALUE while full pages come back, so the list asks for the next page, and the
	 * exact count once a page is short.
	 */
	public HctResult getMessagesFromDate(String dateFrom, String pageNum, String type, String seriesId)
			throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("dateFrom", dateFrom));
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("seriesId", seriesId));
		params.add(new BasicNameValuePair(PAGE_NUM, pageNum));
		params.add(new BasicNameValuePair(PAGE_SIZE, String.valueOf(HctConstants.PAGE_SIZE)));

		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_MESSAGE_MOBILE_PATH, GET_MESSAGES_FROM_DATE_ACTION, params);
		else
			resultStr = new HctBackTestJsonController(mActivity).getMessagesFromDate();
		MessagesListEntity messagesListEntity = MessagesListEntity.parse(new JSONObject(resultStr), 0);

		if(messagesListEntity.dataList != null)
		{
			DBMessageManager dbMessageManager = new DBMessageManager(mActivity);
			dbMessageManager.add(messagesListEntity.dataList);
			for(MessagesEntity entity : messagesListEntity.dataList)
				dbMessageManager.setMessageReadStatus(entity);
			int size = messagesListEntity.dataList.size();
			hctResult.status = 2;
			hctResult.data = messagesListEntity.dataList;
			hctResult.totalSize = size < HctConstants.PAGE_SIZE
					? (Integer.parseInt(pageNum) - 1) * HctConstants.PAGE_SIZE + size
					: Integer.MAX_VALUE;
		}
		else
			hctResult.status = 0;

		return hctResult;
	}

	/**
	 * 消息详情
	 */
	public HctResult getMessageById(String id) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", id));

		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_MESSAGE_MOBILE_PATH, GET_MESSAGES_By_ID_ACTION, params);
		else
			resultStr = new HctBackTestJsonController(mActivity).getMessageById();
		hctResult.data = MessagesEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 分页获取反馈列表, paged like getMessagesFromDate; phone is the hotline. The first page is kept
	 * in the db as the offline list.
	 */
	public HctResult getFeedBackJsonByPersonId(String personId, String pageNum) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("personId", personId));
		params.add(new BasicNameValuePair(PAGE_NUM, pageNum));
		params.add(new BasicNameValuePair(PAGE_SIZE, String.valueOf(HctConstants.PAGE_SIZE)));

		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_FEEDBACK_MOBILE_PATH, GET_FEEDBACK_JSON_BY_PERSION_ID_ACTION, params);
		else
			resultStr = new HctBackTestJsonController(mActivity).getFeedBackJsonByPersonId();
		FeedBackListEntity feedBackListEntity = FeedBackListEntity.parse(new JSONObject(resultStr));

		if(feedBackListEntity.dataList != null)
		{
			// insert replaces the stored list, so only the first page is kept.
			if(pageNum.equals("1"))
				new DbFeedBackController(mActivity).insert(feedBackListEntity);
			int size = feedBackListEntity.dataList.size();
			hctResult.status = 2;
			hctResult.data = feedBackListEntity.dataList;
			hctResult.phone = feedBackListEntity.phone;
			hctResult.totalSize = size < HctConstants.PAGE_SIZE
					? (Integer.parseInt(pageNum) - 1) * HctConstants.PAGE_SIZE + size
					: Integer.MAX_VALUE;
		}
		else
			hctResult.status = 0;

		return hctResult;
	}

	/**
	 * 反馈回复
	 */
	public HctResult addFeedbackMessage(String personId, String feedbackId, String msg) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("personId", personId));
		params.add(new BasicNameValuePair("feedbackId", feedbackId));
		params.add(new BasicNameValuePair("msg", msg));

		String resultStr = mServerAdapter.invokeServerPost(HctConstants.NET_FEEDBACK_MOBILE_PATH, ADD_FEEDBACK_MESSAGE_ACTION, params);
		hctResult.data = ResultEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 反馈评分: score "0" praises, "1" stamps.
	 */
	public HctResult submitScore(String feedbackId, String score) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("feedbackId", feedbackId));
		params.add(new BasicNameValuePair("score", score));

		String resultStr = mServerAdapter.invokeServerPost(HctConstants.NET_FEEDBACK_MOBILE_PATH, SUBMIT_SCORE_ACTION, params);
		hctResult.data = ResultEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 提交反馈, uploading the pictures and videos as multipart parts.
	 */
	public HctResult submitFeedBack(String personId, String seriesId, String topic, String content,
			List<String> filepaths, List<String> videoPathes) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("personId", personId));
		params.add(new BasicNameValuePair("seriesId", seriesId));
		params.add(new BasicNameValuePair("topic", topic));
		params.add(new BasicNameValuePair("content", content));

		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = mServerAdapter.invokeServerPostPhoto(HctConstants.NET_FEEDBACK_MOBILE_PATH, SUBMIT_FEEDBACK_ACTION, params, filepaths, videoPathes);
		else
			resultStr = new HctBackTestJsonController(mActivity).submitFeedBack();
		hctResult.data = ResultEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 电话回访评价
	 */
	public HctResult submitPhoneFeedBack(String score, String scoreContent, String personId, String timeLength)
			throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("score", score));
		params.add(new BasicNameValuePair("scoreContent", scoreContent));
		params.add(new BasicNameValuePair("personId", personId));
		params.add(new BasicNameValuePair("timeLength", timeLength));

		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = mServerAdapter.invokeServerPost(HctConstants.NET_PHONE_FEEDBACK_MOBILE_PATH, SUBMIT_PHONE_FEEDBACK_ACTION, params);
		else
			resultStr = new HctBackTestJsonController(mActivity).submitPhoneFeedBack();
		hctResult.data = ResultEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 提交售后通知
	 */
	public HctResult submitReport(String personId, String content) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("personId", personId));
		params.add(new BasicNameValuePair("content", content));

		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = mServerAdapter.invokeServerPost(HctConstants.NET_REPORT_MOBILE_PATH, SUBMIT_PEPORT_ACTION, params);
		else
			resultStr = new HctBackTestJsonController(mActivity).submitReport();
		hctResult.data = ResultEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 词条建议
	 */
	public HctResult submitAdvice(String personId, String entryTitleId, String content) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("personId", personId));
		params.add(new BasicNameValuePair("entryTitleId", entryTitleId));
		params.add(new BasicNameValuePair("content", content));

		String resultStr = mServerAdapter.invokeServerPost(HctConstants.NET_CHAPTER_MOBILE_PATH, SUBMIT_CHAPTER_SUGGEST_ACTION, params);
		hctResult.data = ResultEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 资料建议
	 */
	public HctResult submitBookAdvice(String personId, String bookId, String content) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("personId", personId));
		params.add(new BasicNameValuePair("bookId", bookId));
		params.add(new BasicNameValuePair("content", content));

		String resultStr = mServerAdapter.invokeServerPost(HctConstants.NET_BOOK_MOBILE_PATH, SUBMIT_BOOK_SUGGEST, params);
		hctResult.data = ResultEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 资料打开次数加一
	 */
	public HctResult addClickCount(String bookName) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("bookName", bookName));

		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_STATISTICS_MOBILE_PATH, ADD_CLICK_COUNT_ACTION, params);
		else
			resultStr = new HctBackTestJsonController(mActivity).addClickCount();
		hctResult.data = ResultEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 资料下载次数加一. Called on a controller built from a Service context, so ctx stands in for
	 * the missing activity.
	 */
	public HctResult addDownloadCount(Context ctx, String bookName) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("bookName", bookName));

		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_STATISTICS_MOBILE_PATH, ADD_DOWNLOAD_COUNT_ACTION, params);
		else
			resultStr = new HctBackTestJsonController(ctx).addDownloadCount();
		hctResult.data = ResultEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 机型下各资料的打开次数; data is the whole BookClickListEntity.
	 */
	public HctResult getBookClick(String machineId) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("machineId", machineId));

		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_STATISTICS_MOBILE_PATH, GET_BOOK_CLICK_ACTION, params);
		else
			resultStr = new HctBackTestJsonController(mActivity).getBookClick();
		BookClickListEntity bookClickListEntity = BookClickListEntity.parse(new JSONObject(resultStr));

		if(bookClickListEntity.dataList != null)
		{
			hctResult.status = 2;
			hctResult.data = bookClickListEntity;
		}
		else
			hctResult.status = 0;

		return hctResult;
	}

	/**
	 * 解析下载的资料包并入库. Local only: reads the book's text file out of the zip and stores its
	 * titles and entries.
	 */
	public HctResult getBookZipTxt(String filePath, String bookId) throws Exception {
		HctResult hctResult = new HctResult();
		BookZipTxtEntity bookZipTxtEntity = BookZipTxtEntity.parse(new JSONObject(BookZipTxtReaderUtil.readTxt(filePath, bookId)));
		new DbEntryController(mDbEntryAdapter).insert(bookZipTxtEntity, bookId);
		hctResult.status = 2;
		hctResult.data = bookZipTxtEntity;

		return hctResult;
	}

	/**
	 * 热水机辅助水箱选项, keyed by the first five bar-code characters. Succeeds only with at least
	 * one option, as the caller takes the first at once. ctx is not needed here.
	 */
	public HctResult getMachineAttr(Context ctx, String barcodePrefix5) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("barcode", barcodePrefix5));

		String resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_BOOT_MOBILE_PATH, GET_MACHINE_ATTR_ACTION, params);
		JSONArray jsonArray = new JSONObject(resultStr).optJSONArray("attrs");
		List<AttrEntity> attrLst = new ArrayList<AttrEntity>();
		if(jsonArray != null)
		{
			for(int i = 0; i < jsonArray.length(); i++)
				attrLst.add(AttrEntity.parse(jsonArray.getJSONObject(i)));
		}

		if(attrLst.size() > 0)
		{
			hctResult.status = 2;
			hctResult.data = attrLst;
		}
		else
			hctResult.status = 0;

		return hctResult;
	}

	/**
	 * 获取开机密码
	 */
	public HctResult getBootPwd(String phone, String machineId, String gpsLocation, String baseLocation,
			String wifiLocation, String provinceLoc, String cityLoc, String province, String city,
			String region, String street, String projectName, String owner, String ownerPhone,
			String remark, String industryEnName, String ioConnectionLength, String inDropHeight,
			String dropHeight, String tubeLength, String addCoolantWeight, String diameter,
			String matchWaterbox) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("machineId", machineId));
		params.add(new BasicNameValuePair("gpsLocation", gpsLocation));
		params.add(new BasicNameValuePair("baseLocation", baseLocation));
		params.add(new BasicNameValuePair("wifiLocation", wifiLocation));
		params.add(new BasicNameValuePair("provinceLoc", provinceLoc));
		params.add(new BasicNameValuePair("cityLoc", cityLoc));
		params.add(new BasicNameValuePair("province", province));
		params.add(new BasicNameValuePair("city", city));
		params.add(new BasicNameValuePair("region", region));
		params.add(new BasicNameValuePair("street", street));
		params.add(new BasicNameValuePair("projectName", projectName));
		params.add(new BasicNameValuePair("owner", owner));
		params.add(new BasicNameValuePair("ownerPhone", ownerPhone));
		params.add(new BasicNameValuePair("remark", remark));
		params.add(new BasicNameValuePair("industry", industryEnName));
		params.add(new BasicNameValuePair("ioConnectionLength", ioConnectionLength));
		params.add(new BasicNameValuePair("inDropHeight", inDropHeight));
		params.add(new BasicNameValuePair("dropHeight", dropHeight));
		params.add(new BasicNameValuePair("tubeLength", tubeLength));
		params.add(new BasicNameValuePair("addCoolantWeight", addCoolantWeight));
		params.add(new BasicNameValuePair("diameter", diameter));
		params.add(new BasicNameValuePair("matchWaterbox", matchWaterbox));

		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_BOOT_MOBILE_PATH, GET_BOOT_PWD_ACTION, params);
		else
			resultStr = new HctBackTestJsonController(mActivity).getBootPwd();
		hctResult.data = BootPasswordEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 机型模糊查询(db); fails when nothing matches.
	 */
	public HctResult fuzzySearchMachineList(String keyWord) throws Exception {
		HctResult hctResult = new HctResult();
		MachineListEntity machineListEntity = new DbController(mActivity).fuzzySearchMachineListEntity(keyWord);
		if(machineListEntity.dataList != null)
		{
			hctResult.status = 2;
			hctResult.data = machineListEntity.dataList;
		}
		else
			hctResult.status = 0;

		return hctResult;
	}

	/**
	 * 资料目录(db)
	 */
	public HctResult getEntryCatalogList(String bookId, String titleContents) throws Exception {
		HctResult hctResult = new HctResult();
		hctResult.data = new DbEntryController(mActivity).getEntryCatalogEntity(bookId, titleContents);
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 资料目录模糊查询(db)
	 */
	public HctResult fuzzySearchEntryCatalogList(String bookId, String searchKey) throws Exception {
		HctResult hctResult = new HctResult();
		hctResult.data = new DbEntryController(mActivity).fuzzySearchEntryCatalogEntity(bookId, searchKey);
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 词条内容(db)
	 */
	public HctResult getEntryContent(String bookId, String entryTitleId) throws Exception {
		HctResult hctResult = new HctResult();
		hctResult.data = new DbEntryController(mActivity).getEntryEntity(bookId, entryTitleId);
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 下级词条内容列表(db)
	 */
	public HctResult getMultiEntryContentLst(String bookId, String entryTitleId) throws Exception {
		HctResult hctResult = new HctResult();
		hctResult.data = new DbEntryController(mActivity).getMultiEntryEntityLst(bookId, entryTitleId);
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 子系列下的资料(db); data is null when the child series is not stored.
	 */
	public HctResult getDbBooksUseChildSeriesId(String seriesId, String childSeriesId) throws Exception {
		HctResult hctResult = new HctResult();
		hctResult.data = new DbController(mActivity).getBooksUseChildSeriesId(seriesId, childSeriesId);
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 系列及其子系列(db); data is null when the series is not stored.
	 */
	public HctResult getDbSingleSeriesWithDbChildSeries(String seriesId) throws Exception {
		HctResult hctResult = new HctResult();
		SerieEntity serieEntity = new DbController(mActivity).getSerieEntity(seriesId);
		if(serieEntity != null)
			serieEntity.childList = getChildSerieListEntityUseSerieId(seriesId);
		hctResult.status = 2;
		hctResult.data = serieEntity;

		return hctResult;
	}

	/**
	 * 系列(db); null when not stored.
	 */
	public SerieEntity selectSerieEntityFromDb(String seriesId) {
		return new DbController(mActivity).getSerieEntity(seriesId);
	}

	/**
	 * 栏目列表(db), each column holding the machine's books in it whose name contains keyword.
	 */
	public HctResult getAllColumnsFromDb(MachineEntity machine, String keyword) throws Exception {
		HctResult hctResult = new HctResult();
		DbController dbController = new DbController(mActivity);
		ArrayList<ColumnEntity> columnLst = new DbColumnController(mActivity).getColumnEntityLst();
		for(ColumnEntity columnEntity : columnLst)
			columnEntity.dataList = dbController.getBookLstUseColumnIdAndMachineId(machine, columnEntity.id, keyword);
		hctResult.status = 2;
		hctResult.data = columnLst;

		return hctResult;
	}

	/**
	 * 视频分类列表
	 */
	public HctResult getVideoTypeList() throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		String resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_VIDEO_MOBILE_PATH, GET_ALL_VIDEOS_ACTION, params);
		JSONArray jsonArray = new JSONObject(resultStr).optJSONArray("videoTypeList");
		if(jsonArray != null)
		{
			List<VideoTypeEntity> videoTypeLst = new ArrayList<VideoTypeEntity>();
			for(int i = 0; i < jsonArray.length(); i++)
				videoTypeLst.add(VideoTypeEntity.parse(jsonArray.getJSONObject(i)));
			hctResult.status = 2;
			hctResult.data = videoTypeLst;
		}
		else
			hctResult.status = 0;

		return hctResult;
	}

	/**
	 * 分类下的视频(分页); the page's videos are in the first element.
	 */
	public HctResult getAllVideosByTypeId(String typeId, int pageNum) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("typeId", typeId));
		params.add(new BasicNameValuePair(PAGE_NUM, String.valueOf(pageNum)));
		params.add(new BasicNameValuePair(PAGE_SIZE, String.valueOf(HctConstants.PAGE_SIZE)));

		String resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_VIDEO_MOBILE_PATH, GET_ALL_VIDEOS_BY_TYPEID_ACTION, params);
		JSONArray jsonArray = new JSONObject(resultStr).optJSONArray("videoTypeList");
		if(jsonArray != null)
		{
			List<VideoTypeEntity> videoTypeLst = new ArrayList<VideoTypeEntity>();
			for(int i = 0; i < jsonArray.length(); i++)
				videoTypeLst.add(VideoTypeEntity.parse(jsonArray.getJSONObject(i)));
			hctResult.status = 2;
			hctResult.data = videoTypeLst;
		}
		else
			hctResult.status = 0;

		return hctResult;
	}

	/**
	 * 按名称搜索视频(分页); the page's videos are in the first element.
	 */
	public HctResult searchVideoByCriteria(String searchName, int pageNum) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("searchName", searchName));
		params.add(new BasicNameValuePair(PAGE_NUM, String.valueOf(pageNum)));
		params.add(new BasicNameValuePair(PAGE_SIZE, String.valueOf(HctConstants.PAGE_SIZE)));

		String resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_VIDEO_MOBILE_PATH, SEARCH_VIDEO_BY_CRITERIA_ACTION, params);
		JSONArray jsonArray = new JSONObject(resultStr).optJSONArray("videoTypeList");
		if(jsonArray != null)
		{
			List<VideoTypeEntity> videoTypeLst = new ArrayList<VideoTypeEntity>();
			for(int i = 0; i < jsonArray.length(); i++)
				videoTypeLst.add(VideoTypeEntity.parse(jsonArray.getJSONObject(i)));
			hctResult.status = 2;
			hctResult.data = videoTypeLst;
		}
		else
			hctResult.status = 0;

		return hctResult;
	}

	/**
	 * 视频详情及分集
	 */
	public HctResult getVideoDetailById(String videoId) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("videoId", videoId));

		String resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_VIDEO_MOBILE_PATH, GET_VIDEO_DETAIL_BY_ID_ACTION, params);
		hctResult.data = VideoDetailEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 视频分集下载次数加一
	 */
	public HctResult addVideoDownloadCount(String partId) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", partId));

		String resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_VIDEO_MOBILE_PATH, ADD_VIDEO_DOWNLOAD_COUNT_ACTION, params);
		hctResult.data = ResultEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 视频分集播放次数加一
	 */
	public HctResult addVideoPalyCount(String partId) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", partId));

		String resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_VIDEO_MOBILE_PATH, ADD_VIDEO_PLAY_COUNT_ACTION, params);
		hctResult.data = ResultEntity.parse(new JSONObject(resultStr));
		hctResult.status = 2;

		return hctResult;
	}

	/**
	 * 帮助说明页内容; infoType is Point_Rule, Support_Machine, Version_update or Machine_Help. Only
	 * statusCode "0" is a page; any other status fails.
	 */
	public HctResult getContentByInfoType(String infoType) throws Exception {
		HctResult hctResult = new HctResult();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("info_type", infoType));

		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = mServerAdapter.invokeServerGet(HctConstants.NET_INFO_MOBILE_PATH, GET_CONTENT_BY_INFO_TYPE_ACTION, params);
		else
			resultStr = new HctBackTestJsonController(mActivity).getContentByInfoType();
		SupportMidEntity entity = SupportMidEntity.parse(new JSONObject(resultStr));
		hctResult.data = entity;
		hctResult.status = entity.statusCode.equals("0") ? 2 : 0;

		return hctResult;
	}
}
