/*
 * Holds the app's shared constants: server path fragments and query-string pieces,
 * SharedPreferences file-name and key pairs, intent extra keys, book zip states, broadcast
 * actions, and database, table and file names. It also holds a few mutable static fields and one
 * method that picks a storage root. The store utilities in this package, such as
 * LoginResultStoreUtil and MainMenuStoreUtil, each open the file named by a FILE_NAME constant and
 * read or write under the matching KEY_VALUE constant. getBooksRootPath combines
 * SelectStoreUtil.get and Utils.getSDCardPathEx to choose a path, and falls back to the default
 * external storage directory. The static fields are process-wide state that any caller can
 * overwrite, with no synchronization.
 */
package com.garbelor.greenservice.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.garbelor.greenservice.model.EntryCatalogEntity;

/**
 * 文件名:HctConstants.java 描述: 常量信息类
 */
public class HctConstants {

	/** 客户端类型 */
	public static final String APPKIND = "saleApp";
	/** 返回状态:失败 */
	public static final String RESULT_STATE_FAILD = "-1";
	/** 返回状态:异常 */
	public static final String RESULT_STATE_EXCEPTION = "-2";
	/** 返回状态:成功 */
	public static final String RESULT_STATE_SUCCESS = "0";

	/** 返回：成功 */
	public static final int STATUS_SUCCESS = 2;
	/** 返回：失败 */
	public static final int STATUS_FAILD = 0;


	/** 字符集 */
	public static final String NET_ENCODING = "UTF-8";
	/** 互联网主机的地址 */
	public static final String NET_URL = "http://api.example:7008/service/";//正式
	
	
	/** 点数信息地址URL */
	public static final String NET_POINT_MOBILE_PATH = "point-mobile!";
	
	
	public static final String BOOKS_CACHE_STORE_PATH = "/Books";
	/**
	 * 缓存的文件存储路径
	 * 
	 */
	private static String BOOKS_ROOT_PATH = Environment
			.getExternalStorageDirectory().getPath();

	/**
	 * 取得所选存储位置的根路径，取不到时使用系统默认的外部存储
	 */
	public static String getBooksRootPath(Context context) {
		// Every path through the method assigns bookPath before the return: either the selected
		// array entry, or the default external storage path when the array is short or anything
		// throws.
		String bookPath;

		// The try covers both helper calls and the array index. If storePath is negative or past
		// the end of the array, the ArrayIndexOutOfBoundsException lands in the catch and the
		// default path is returned instead.
		try {
			// storePath is used as an index into the array from Utils.getSDCardPathEx, and is
			// logged on the next line under the tag storePath===.
			int storePath = SelectStoreUtil.get(context);
			Log.w("storePath===", storePath+"" );
			String[] mSDCardPath = Utils.getSDCardPathEx(context);
			// The selected index is used only when at least two paths come back. A null array or a
			// single entry gives the default external storage directory, whatever the selection.
			// Example: paths {A, B} with storePath 1 give B, and paths {A} with storePath 1 give
			// the default.
			if (mSDCardPath!= null&&mSDCardPath.length>1) {
				bookPath = mSDCardPath[storePath];
			}else {
					bookPath = Environment.getExternalStorageDirectory().getPath();
			}
		} catch (Exception e) {
			// Any exception from the helpers or from the indexing ends here: the stack trace is
			// printed and the method still returns a usable path.
			bookPath = Environment.getExternalStorageDirectory().getPath();
			e.printStackTrace();
		}

		return bookPath;
	}

	/** 获取系统的默认位置 */
	public static final String DEFAULT_ROOT_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	/** 实际存贮的位置 */
	public static final String DEFAULT_CACHE_STORE_PATH = "/hct/gree/sales_service/cache/";

	/** 实际的要外部存贮的位置 */
	public static final String DEFAULT_VIDEO_STORE_EXTERNEL_PATH = "/hct/gree/sales_service/cache";

	/** 视频存贮的位置 */
	public static final String DEFAULT_VIDEO_STORE_PATH = "/hct/gree/sales_service/cache/video/";

	/** 实际存贮的位置 */
	public static final String DEFAULT_IMG_STORE_PATH = DEFAULT_CACHE_STORE_PATH
			+ "img/";

	/** 下载书所在的URL */
	public static final String NET_BOOK_MOBILE_PATH = "sale-book-mobile!";
	/** 下载目录所在的URL */
	public static final String NET_CHAPTER_MOBILE_PATH = "sale-chapter-mobile!";
	/** 获取登录信息地址URL */
	public static final String NET_PERSON_MOBILE_PATH = "sale-person-mobile!";
	/** 获取系列机型等信息地址URL */
	public static final String NET_SOURCE_MOBILE_PATH = "sale-source-mobile!";
	/** 获取统计信息地址URL */
	public static final String NET_STATISTICS_MOBILE_PATH = "sale-statistics-mobile!";
	/** 获取用户反馈信息地址URL */
	public static final String NET_FEEDBACK_MOBILE_PATH = "feedback-mobile!";
	/** 同步收藏夹、搜索历史、阅读历史等信息地址URL */
	public static final String NET_SYNC_DATA_MOBILE_PATH = "sync-data-mobile!";

	/** 获取用户消息（新消息、我的收藏，售后能直接返回值） */
	public static final String NET_MESSAGE_MOBILE_PATH = "sale-message-mobile!";

	/** 获取用户反馈电视系统反馈 */
	public static final String NET_PHONE_FEEDBACK_MOBILE_PATH = "phone-feedback-mobile!";
	/** 获取售后全文搜索的信息 */
	public static final String NET_INFO_MOBILE_PATH = "info-mobile!";
	/** 获取欢迎页面信息 */
	public static final String NET_LOADING_MOBILE_PATH = "loading-mobile!";
	/** 获取版本信息 */
	public static final String NET_VERSION_MOBILE_PATH = "version-mobile!";
	/** 获取视频列表 */
	public static final String NET_VIDEO_MOBILE_PATH = "video-mobile!";
	/** 获取售后通知 */
	public static final String NET_REPORT_MOBILE_PATH = "report-mobile!";
	/** 获取开关全部信息 */
	public static final String NET_BOOT_MOBILE_PATH = "boot-mobile!";
	
	/** 同步售后接待备忘录数据 */
	public static final String NET_SYNC_SALE_DATA_MOBILE_PATH = "sync-saledata-mobile!";

	/** ?bookName */
	public static final String NET_BOOK_NAME_HEADER = "?bookName=";
	/** ?bookid */
	public static final String NET_BOOK_ID_HEADER = "?bookid=";
	/** ?id */
	public static final String NET_GIF_ID_HEADER = "?id=";
	/** &index */
	public static final String NET_GIF_INDEX_SHORT = "&index=4";
	/** &index */
	public static final String NET_GIF_INDEX_LONG = "&index=5";
	/** ?bookTypeColumnId */
	public static final String NET_BOOK_TYPE_COLUMN_ID_HEADER = "?bookTypeColumnId=";

	/** 登录信息 */
	public static final String LOGIN_RESULT_STORE_FILE_NAME = "login.result.store.file.name";
	/**
	 * Key inside the preferences file named on the line above. LoginResultStoreUtil stores the
	 * login entity here as one semicolon-joined string. These name and key strings identify data
	 * already saved on the device, so renaming one makes the earlier stored value unreachable.
	 */
	public static final String LOGIN_RESULT_STORE_KEY_VALUE = "login.result.store.key.value";

	/** 用户名及密码 */
	public static final String USER_INFO_STORE_FILE_NAME = "user.info.store.file.name";
	/**
	 * Pairs with the file name on the line above; the value lives under this key inside that
	 * preferences file.
	 */
	public static final String USER_INFO_STORE_KEY_VALUE = "user.info.store.key.value";

	/** 密码 */
	public static final String PASSWORD_STORE_FILE_NAME = "password.store.file.name";
	public static final String PASSWORD_STORE_KEY_VALUE = "password.store.key.value";

	/** 点数信息 */
	public static final String PERSON_POINTS_STORE_FILE_NAME = "person.points.store.file.name";
	public static final String PERSON_POINTS_STORE_KEY_VALUE = "person.points.store.key.value";

	/** 是否自动登录 */
	public static final String IS_AUTO_LOGIN_IN_STORE_FILE_NAME = "is.auto.login.in.store.file.name";
	/**
	 * LoginInStoreUtil stores a boolean here. It reads back as false when nothing was saved, and
	 * deleteAutoLoginIn writes false rather than removing the key.
	 */
	public static final String IS_AUTO_LOGIN_IN_STORE_KEY_VALUE = "is.auto.login.in.store.key.value";

	/** 是否第一次安装 */
	public static final String IS_FIRST_INSTALL_STORE_FILE_NAME = "is.first.install.store.file.name";
	/**
	 * LoginInStoreUtil reads this boolean with a default of true, so an install with nothing saved
	 * counts as first until false is written.
	 */
	public static final String IS_FIRST_INSTALL_STORE_KEY_VALUE = "is.first.install.store.key.value";

	/**
	 * Unlike the dotted names around it, this preference file and key use underscores. The exact
	 * strings still matter, because stored values are found by them.
	 */
	public static final String BOOK_REFRESH_DATA_STORE_FILE_NAME = "book_refresh_data.store.file.name";
	public static final String BOOK_REFRESH_DATA_STORE_KEY_VALUE = "book_refresh_data.store.key.value";

	/**
	 * Process-wide mutable flag, false at class load and reset when the process restarts. It is
	 * read and written through the two static accessors further down, but it is also public, so it
	 * can be assigned directly.
	 */
	public static boolean finish_mian_start_login = false;

	public static final String MAIN_REFRESH_DATA_STORE_FILE_NAME = "main_refresh_data.store.file.name";
	/**
	 * MainFreshStoreUtil keeps a string under this key and returns an empty string when nothing
	 * has been saved.
	 */
	public static final String MAIN_REFRESH_DATA_STORE_KEY_VALUE = "main_refresh_data.store.key.value";

	/** 版本更新提示操作点 */
	public static final String ON_ACTIVITY_KEY_DO_UPDATE_CLICK = "click.update.btn";// 点击升级
	public static final String ON_ACTIVITY_KEY_DO_DOWNLOAD_CLICK = "";// 点击下载

	/** 搜索页面存储机型名称key */
	public static final String ON_ACTIVITY_KEY_SEARCH_MACHINE_NAME = "search.machine.name";

	/** 主页面菜单store value */
	public static final String MAIN_MENU_STORE_FILE_NAME = "main.menu.store.file.name";
	/**
	 * MainMenuStoreUtil stores the menu string here, and its delete writes an empty string under
	 * the same key.
	 */
	public static final String MAIN_MENU_STORE_KEY_VALUE = "main.menu.store.key.value";

	/** 欢迎页Pic数据 */
	public static final String WELCOME_PIC_STORE_FILE_NAME = "welcome.pic.store.file.name";
	public static final String WELCOME_PIC_STORE_KEY_VALUE = "welcome.pic.store.key.value";

	/** 主题 */
	public static final String THEME_SETTING_STORE_FILE_NAME = "theme.setting.store.file.name";
	public static final String THEME_SETTING_STORE_KEY_VALUE = "theme.setting.store.key.value";

	/** 主题文件 */
	public static final String THEME_SETTING_FILE_STORE_FILE_NAME = "theme.setting.file.store.file.name";
	public static final String THEME_SETTING_FILE_STORE_KEY_VALUE = "theme.setting.file.store.key.value";

	/** 数据包版本 */
	public static final String DATA_VERSION_CODE_STORE_FILE_NAME = "data.version.code.store.file.name";
	public static final String DATA_VERSION_CODE_STORE_KEY_VALUE = "data.version.code.store.key.value";

	/** 下载存储位置 */
	public static final String DOWNLOAD_STORE_POSITION_FILE_NAME = "download.store.code.store.file.name";
	public static final String DOWNLOAD_STORE_POSITION_KEY_VALUE = "download.store.code.store.key.value";

	/** 视频列表名称 */
	public static final String VIDEO_TYPE_SEARCH_FILE_NAME = "video_type_search.code.store.file.name";
	public static final String VIDEO_TYPE_SEARCH_KEY_VALUE = "video_type_search.code.store.key.value";

	/** 语言设置-Code值 */
	public static final String LANGUAGE_SETTING_FILE_NAME = "language_setting.code.store.file.name";
	/**
	 * LanguageSettingUtil stores an int under this key, and get returns -1 when it is unset.
	 */
	public static final String LANGUAGE_SETTING_KEY_VALUE = "language_setting.code.store.key.value";

	/** 网络连接状态 */
	public static final String WIFI_FRESH_STATE_FILE_NAME = "wifi_fresh_state.code.store.file.name";
	public static final String WIFI_FRESH_STATE_KEY_VALUE = "wifi_fresh_state.code.store.key.value";

	/** 书目列表初始化完成 */
	public static final String DOWNLOAD_BOOK_LST_INIT_FINISH_FILE_NAME = "download.book.lst.init.finish.file.name";
	/**
	 * Like the other pairs above, this file name and key are used together. Reading with a
	 * different file name or key finds nothing and yields the reader's default.
	 */
	public static final String DOWNLOAD_BOOK_LST_INIT_FINISH_KEY_VALUE = "download.book.lst.init.finish.key.value";

	/** 图书相关传参key */
	public static final String ON_ACTIVITY_KEY_BOOK_ID = "BookEntity.id";
	/**
	 * Intent extra keys for book details. Extras are looked up by exact string, so the sending and
	 * the receiving screen must use the same constant.
	 */
	public static final String ON_ACTIVITY_KEY_BOOK_TYPE_NAME = "BookEntity.booktypeName";
	public static final String ON_ACTIVITY_KEY_CURRENT_BOOK_ID = "BookEntity.currentBookId";
	public static final String ON_ACTIVITY_KEY_DISPLAY_NAME = "BookEntity.displayName";

	/**
	 * Book zip states are plain String values. Comparing them with equals rather than == keeps a
	 * check correct for values read back from storage or extras.
	 */
	public static final String ON_ACTIVITY_KEY_BOOK_ZIP_STATE_DOWNLOAD_NONE = "";// 初始状态
	public static final String ON_ACTIVITY_KEY_BOOK_ZIP_STATE_DOWNLOAD_DONE = "book.zip.state.download.done";// 下载完成
	public static final String ON_ACTIVITY_KEY_BOOK_ZIP_STATE_ANALISIS_ING = "book.zip.state.analisis.ing";// 正在解析
	public static final String ON_ACTIVITY_KEY_BOOK_ZIP_STATE_ANALISIS_DONE = "book.zip.state.analisis.done";// 解析完成
	public static final String ON_ACTIVITY_KEY_BOOK_ZIP_STATE_DOWNLOAD_ING = "book.zip.state.download.ing";// 正在下载
	public static final String ON_ACTIVITY_KEY_BOOK_ZIP_STATE_DOWNLOAD_WAITING = "book.zip.state.download.waiting";// 等候中
	public static final String ON_ACTIVITY_KEY_BOOK_ZIP_STATE_DOWNLOAD_FAIL = "book.zip.state.download.fail";// 下载失败
	public static final String ON_ACTIVITY_KEY_BOOK_ZIP_STATE_ALREADY_DELETE = "book.zip.state.already.delete";// 已删除
	public static final String ON_ACTIVITY_KEY_BOOK_ZIP_STATE_ALREADY_CANCEL = "book.zip.state.already.cancel";// 已取消

	/**
	 * The update flag is carried as a string rather than a boolean, so it is tested by string
	 * comparison.
	 */
	public static final String ON_ACTIVITY_KEY_BOOK_B_CAN_UPDATE_TRUE = "true";// 能更新
	public static final String ON_ACTIVITY_KEY_BOOK_B_CAN_UPDATE_FALSE = "";// 不能更新

	public static final String ON_ACTIVITY_KEY_BOOK_LIST_ENTITY = "BookListEntity";// 书
	/**
	 * The values entered here are bare entity class names such as BookEntity. They serve as extra
	 * keys and do not refer to the classes themselves.
	 */
	public static final String ON_ACTIVITY_KEY_BOOK_ENTITY = "BookEntity";// 书
	public static final String ON_ACTIVITY_KEY_SERIES_ENTITY = "SerieEntity";// 系列
	public static final String ON_ACTIVITY_KEY_CHILD_SERIE_ENTITY = "ChildSerieEntity";// 子系列
	public static final String ON_ACTIVITY_KEY_MACHINE_ENTITY = "MachineEntity";// 机型
	public static final String ON_ACTIVITY_KEY_MESSAGES_ENTITY = "MessagesEntity";// 信息
	public static final String ON_ACTIVITY_KEY_INFO_TYPE = "info_type";// 信息
	public static final String ON_ACTIVITY_KEY_MEGE_IMAGE_PATH = "image";// 合并后的书的路径

	public static final String ON_ACTIVITY_KEY_ENTRY_TITLE_ENTITY = "entryTitleEntity";
	public static final String ON_ACTIVITY_KEY_ENTRY_CATALOG_ENTITY = "EntryCatalogEntity";
	/**
	 * entryTitleId and entry_titleId are different strings and cannot be used in place of each
	 * other: a value put under one is not found under the other.
	 */
	public static final String ON_ACTIVITY_KEY_ENTRY_TITLE_ID = "entryTitleId";
	public static final String ON_ACTIVITY_KEY_ENTRY_TITLEID = "entry_titleId";
	public static final String ON_ACTIVITY_KEY_ENTRY_TITLE_CONTENTS = "titleContents";
	public static final String ON_ACTIVITY_KEY_ENTRY_TITLE_CONTENTS_SEARCH_KEY = "titleContents.searchKey";

	/** 下载通知 */
	public static final String ON_DOWNLOAD_SERIVE_KEY_DOWNLOAD_URL = "download_url";
	/**
	 * Keys for values exchanged with the download service: the URL, the progress, the finished
	 * flag and a state switch. Sender and reader must use the same constant.
	 */
	public static final String ON_DOWNLOAD_SERIVE_KEY_PROGRESS = "progress";
	public static final String ON_DOWNLOAD_SERIVE_KEY_IS_FINISH = "finish";
	public static final String ON_DOWNLOAD_SERIVE_KEY_SWITCH_DOWNLOAD_STATE = "switch.download.state";

	/** oncreate activity传参的key值 */
	public static final String ON_ZIP_FILE_PATH_KEY = "zip.file.path";// key
	/**
	 * Extra keys for passing a zip file path and a storage path into a newly created activity.
	 */
	public static final String ON_ZIP_SDCARD_PATH_KEY = "zip.sdcard.path";// key

	/** 接收动画更新数据 */
	public static final String RECEIVER_BOOKSHELF_ACTIVITY_DOWNLOAD_UPDATE = "cn.zalrorix.intent.action.bookshelf.download.update";
	/**
	 * Broadcast action strings. A receiver matches an action only on the identical string, so the
	 * sending side and the registering side must change together.
	 */
	public static final String RECEIVER_VIDEOSHELF_ACTIVITY_DOWNLOAD_UPDATE = "cn.zalrorix.intent.action.videoshelf.download.update";
	public static final String RECEIVER_VIDEOSHELF_ACTIVITY_DOWNLOAD_UPDATE_PARTS = "cn.zalrorix.intent.action.videoshelf.download.update.parts";

	/** 工程名 */
	public static final String DB_NAME = "sales_service.db";
	/** 图书类型库名 */
	public static final String DB_COLUMN_NAME = "column.db";
	/** 词条库名 */
	public static final String DB_ENTRY_NAME = "entry.db";
	/** 反馈库名 */
	public static final String DB_FEED_BACK_NAME = "feed_back.db";
	/** 关键词搜索库名 */
	public static final String DB_SEARCH_KEYWORD_NAME = "search_keyword.db";
	/** 版本号 */
	public static final int DB_VERSION = 12;
	/** 图书类型库版本号 */
	public static final int DB_COLUMN_VERSION = 1;
	/** 词条库版本号 */
	public static final int DB_ENTRY_VERSION = 1;
	/** 反馈详细版本号 */
	public static final int DB_FEED_BACK_VERSION = 1;
	/** 关键词搜索库版本号 */
	public static final int DB_SEARCH_KEYWORD_VERSION = 1;
	/** 媒体类型表名：图书、视频 、词条*/
	public static final String DB_TABLE_NAME_BOOK_TYPE_LST = "book_types";
	/** 系列表名 */
	public static final String DB_TABLE_NAME_SERIE_LST = "series";
	/** 子系列表名 */
	public static final String DB_TABLE_NAME_CHILD_SERIES_BOOK_LST = "childSeriesBooks";
	/** 机型表名 */
	public static final String DB_TABLE_NAME_MACHINE_LST = "machines";
	/** 机型图书表名 */
	public static final String DB_TABLE_NAME_MACHINE_BOOK_LST = "machineBooks";
	/** 图书表名 */
	public static final String DB_TABLE_NAME_BOOK_LST = "books";
	/** 词条目录表名 */
	public static final String DB_TABLE_NAME_ENTRY_LST = "entryList";
	/** 词条标题表名 */
	public static final String DB_TABLE_NAME_ENTRY_TITLE_LST = "entryTitleList";
	/** 临时图书表名 */
	public static final String DB_TABLE_NAME_TEMP_BOOK_LST = "temp_books";
	/** 列表栏目图片表名 */
	public static final String DB_TABLE_NAME_COLUMN_LST = "columns";
	/** 反馈信息 */
	public static final String DB_TABLE_NAME_FEED_BACK_LST = "feedbacks";
	/** 关键词（内容）检索信息 */
	public static final String DB_TABLE_NAME_KEYWORD_LST = "keywords";

	/** 得到图书类型缩略图 */
	public static final String GET_BOOK_TYPE_COLUMN_PIC_ACTION = "getBookTypeColumnPic.do";
	/** 得到列表栏目缩略图 */
	public static final String OUT_PIC_STREAM_ACTION = "outPicStream.do";
	/** 下载书 */
	public static final String GET_BOOK_ZIP_STREAM_ACTION = "getBookZipStream.do";
	/** Page Size */
	public static final int PAGE_SIZE = 10;
	/** 获取版本信息 */
	public static final String GET_NEW_APP_ACTION = "getNewApp.do";

	/** 图书类型：001售后服务手册 */
	public static final String BOOK_TYPE_DZHC = "001";
	/** 图书类型：002通用快捷故障检索 */
	public static final String BOOK_TYPE_ZDJS = "002";
	/** 图书类型：003整机拆装指导 */
	public static final String BOOK_TYPE_PXJC = "003";

	/** 路径key */
	public static final String BOOK_PATH_KEY = "BookPath";

	/**
	 * Shared catalog entries, null until some caller assigns them. Setting them is done directly
	 * on these public fields, because the class has getters but no setters for them; readers must
	 * handle null.
	 */
	public static EntryCatalogEntity.EntryLevel1Entity.EntryLevel2Entity level2Entity = null;
	public static EntryCatalogEntity.EntryLevel1Entity level1Entity = null;

	/**
	 * Reads the shared flag declared above. The setter below writes the same static field, so a
	 * change is seen at once by every caller in the process.
	 */
	public static boolean isFinish_mian_start_login() {
		return HctConstants.finish_mian_start_login;
	}

	public static void setFinish_mian_start_login(boolean finish_mian_start_login) {
		HctConstants.finish_mian_start_login = finish_mian_start_login;
	}

	/**
	 * Public static phone value, null until set through setLoginout_phone or by direct assignment.
	 */
	public static String loginout_phone = null;

	public static String getLoginout_phone() {
		return loginout_phone;
	}

	public static void setLoginout_phone(String loginout_phone) {
		HctConstants.loginout_phone = loginout_phone;
	}

	/**
	 * @return the level1Entity
	 */
	public static EntryCatalogEntity.EntryLevel1Entity getLevel1Entity() {
		// Returns whatever was last assigned to the static field, or null if nothing has been
		// assigned yet.
		return level1Entity;
	}

	/**
	 * @return the level2Entity
	 */
	public static EntryCatalogEntity.EntryLevel1Entity.EntryLevel2Entity getLevel2Entity() {
		return level2Entity;
	}

}
