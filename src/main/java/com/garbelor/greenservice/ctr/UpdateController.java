/*
 * Loads catalogue data (series, machines, books, columns and the data version code) for the UI,
 * choosing per call between the local database and a server request. Each method taking
 * bTopRefresh reads the db first when not refreshing and falls back to a fetch that parses the
 * JSON, stores it through DbController or DbColumnController and returns it; a refresh always
 * fetches. Fetches use the inherited mServerAdapter unless HctBackTestJsonController.isB_DEBUG()
 * is true, in which case canned JSON is parsed instead. Results are wrapped in HctResult with
 * status 2 on success and 0 when parsing yields no list or entity.
 */
package com.garbelor.greenservice.ctr;

import android.app.Activity;
import android.content.Context;

import com.garbelor.greenservice.db.DbAdapter;
import com.garbelor.greenservice.db.DbColumnAdapter;
import com.garbelor.greenservice.db.DbEntryAdapter;
import com.garbelor.greenservice.model.BookListEntity;
import com.garbelor.greenservice.model.BookListEntity.BookEntity;
import com.garbelor.greenservice.model.ColumnListEntity;
import com.garbelor.greenservice.model.ColumnListEntity.ColumnEntity;
import com.garbelor.greenservice.model.DataVersionCodeEntity;
import com.garbelor.greenservice.model.MachineListEntity;
import com.garbelor.greenservice.model.MachineListEntity.MachineEntity;
import com.garbelor.greenservice.model.SerieListEntity;
import com.garbelor.greenservice.model.SerieListEntity.ChildSerieEntity;
import com.garbelor.greenservice.model.SerieListEntity.SerieEntity;
import com.garbelor.greenservice.utils.DownloadBookLstInitFinishUtil;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.LoginResultStoreUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateController extends BaseController {

	/**
	 * Both constructors keep the context in BaseController's context field, which every method here
	 * passes on to the db, parse and store calls, so the Context one (WifiUpdateService) works too.
	 */
	public UpdateController(Activity context) {
		super(context);
		// mActivity is set only by this constructor; the Context one leaves it to BaseController.
		mActivity = context;
		this.context = context;
	}

	public UpdateController(Context context) {
		super(context);
		this.context = context;
	}
	
	public UpdateController(DbEntryAdapter entryAdapter){
		super(entryAdapter);
	}
	
	/**
	 * Get all Series
	 * @throws Exception 
	 * @throws JSONException 
	 */
	public HctResult getAllSeries(boolean bTopRefresh) throws Exception {
		// With bTopRefresh false, db rows win when any exist and the network only fills an empty
		// table; with true the server copy is fetched and inserted again. For example 5 series
		// give status 2, data the list and totalSize 5, while an empty list gives status 2 with
		// data and totalSize left at HctResult's own values.
		HctResult hctResult = new HctResult();
		HctBackTestJsonController hctBackTestJsonController = new HctBackTestJsonController(context);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		SerieListEntity serieListEntity = null;
		if(!bTopRefresh)
		{
			// size() is called directly, so the db lookup must return a list, not null.
			List<SerieListEntity.SerieEntity> serieLst = this.selectSerieListFromDb();//db <-> select
			if(serieLst.size() > 0)
			{
				//get series from db
				serieListEntity = new SerieListEntity();
				serieListEntity.dataList = serieLst;
			}
			else//invoke all series from net and insert2db
				serieListEntity = getAllSeriesFromNetAndInsert2Db(hctBackTestJsonController, params);
		}
		else if(bTopRefresh)//invoke all series from net and insert2db
			serieListEntity = getAllSeriesFromNetAndInsert2Db(hctBackTestJsonController, params);
		
		if(serieListEntity.dataList != null){
			hctResult.status = 2;
			if(serieListEntity.dataList.size() > 0)
			{
				hctResult.data = serieListEntity.dataList;
				hctResult.totalSize = serieListEntity.dataList.size();
			}
		}
		else{
			//TODO:Error
			hctResult.status = 0;
		}
		
		return hctResult;
	}
	
	private SerieListEntity getAllSeriesFromNetAndInsert2Db(
			HctBackTestJsonController hctBackTestJsonController,
			ArrayList<NameValuePair> params) throws Exception, JSONException {
		
		// params stays empty for this request; the module and interface names together pick the
		// endpoint passed to invokeServerGet.
		String modName = "sync-data-mobile!";
		String interfaceName = "getAllSeries.do";
		
		String jsonData = null;
		// The flag is checked here rather than inside HctBackTestJsonController, so in test mode
		// no server call is made at all.
		if(!HctBackTestJsonController.isB_DEBUG())
			jsonData = mServerAdapter.invokeServerGet(modName, interfaceName, params);
		else
			jsonData = hctBackTestJsonController.getAllSeries();
		// new JSONObject throws JSONException on a malformed or empty reply, and nothing here
		// catches it, so it leaves getAllSeries to the caller.
		JSONObject jsonObject = new JSONObject(jsonData);
		SerieListEntity serieListEntity = SerieListEntity.parse(jsonObject,context);

		// Stored whenever dataList is non-null, an empty list included.
		if(serieListEntity.dataList != null)//save series to db
			//db <-> insert
			this.insertSerieList2Db(serieListEntity);
		
		return serieListEntity;
	}

	//db <-> insert
	private void insertSerieList2Db(SerieListEntity serieListEntity) {
		//get series from web and into db
		DbController dbController = new DbController(new DbAdapter(context));
		dbController.insert(serieListEntity);
	}

	//db <-> select
	private List<SerieEntity> selectSerieListFromDb() {
		//get series from db
		DbController dbController = new DbController(new DbAdapter(context));
		
		return dbController.getSerieEntityLst();
	}

	/**
	 * Get all machines
	 * @throws Exception 
	 * @throws JSONException 
	 */
	public HctResult getAllMachines(boolean bTopRefresh) throws Exception {
		// Same db-first or refresh flow as getAllSeries, applied to machines and their own table.
		HctResult hctResult = new HctResult();
		
		//get machine list data
		HctBackTestJsonController hctBackTestJsonController = new HctBackTestJsonController(context);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		MachineListEntity machineListEntity = null;
		if(!bTopRefresh)
		{
			//db <-> select
			List<MachineEntity> machineLst = this.selectMachineListFromDb();
			if(machineLst.size() > 0)//get machines from db
			{
				machineListEntity = new MachineListEntity();
				machineListEntity.dataList = machineLst;
			}
			else//get machines from net and insert2db
				machineListEntity = this.getAllMachineFromNetAndInsert2Db(hctBackTestJsonController, params);
		}
		else if(bTopRefresh)//get machines from net and insert2db
			machineListEntity = this.getAllMachineFromNetAndInsert2Db(hctBackTestJsonController, params);
		
		if(machineListEntity.dataList != null)
		{
			hctResult.status = 2;
			if(machineListEntity.dataList.size() > 0){
				hctResult.data = machineListEntity.dataList;
				hctResult.totalSize = machineListEntity.dataList.size();
			}
		}
		else{
			//TODO:Error
			hctResult.status = 0;
		}
		
		return hctResult;
	}

	//db <-> select
	private List<MachineEntity> selectMachineListFromDb() {
		//get machines from db
		DbController dbController = new DbController(new DbAdapter(context));
		 
		return dbController.getMachineEntityLst("");
	}

	//db <-> insert
	private void insertMachineList2Db(MachineListEntity machineListEntity)
	{
		//get machines from web and into db
		DbController dbController = new DbController(new DbAdapter(context));
		dbController.insert(machineListEntity);
	}
	
	//get machines from net and insert2db
	private MachineListEntity getAllMachineFromNetAndInsert2Db(
			HctBackTestJsonController hctBackTestJsonController,
			ArrayList<NameValuePair> params) throws Exception, JSONException {
		
		// Machines come from the same sync-data-mobile! module as series, but
		// MachineListEntity.parse takes no context, unlike the series and column parsers.
		String modName = "sync-data-mobile!";
		String interfaceName = "getAllMachines.do";
		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = this.mServerAdapter.invokeServerGet(modName, interfaceName, params);
		else
			resultStr = hctBackTestJsonController.getAllMachines();
		JSONObject jsonObject = new JSONObject(resultStr);
		MachineListEntity machineListEntity = MachineListEntity.parse(jsonObject);
		
		if(machineListEntity.dataList != null)//save machines to db
			insertMachineList2Db(machineListEntity);
		
		return machineListEntity;
	}
	
	@Deprecated
	public HctResult getBooksBySeriesId(String seriesId) throws Exception {
		// Returns the books of one series straight from the response without touching the db; the
		// seriesId goes only to the server, since test mode returns the same canned list for any
		// id.
		HctResult hctResult = new HctResult();
		
		//get booktype list data
		HctBackTestJsonController hctBackTestJsonController = new HctBackTestJsonController(context);
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("seriesId",seriesId));
		
		String modName = "sync-saledata-mobile!";
		String interfaceName = "getBooksBySeriesId.do";
		
		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = this.mServerAdapter.invokeServerGet(modName, interfaceName, params);
		else
			resultStr = hctBackTestJsonController.getBooksBySeriesId();
		JSONObject jsonObject = new JSONObject(resultStr);
		BookListEntity bookListEntity = BookListEntity.parse(jsonObject);
		
		if(bookListEntity.dataList != null){
			hctResult.status = 2;
			if(bookListEntity.dataList.size() > 0)
			{
				hctResult.data = bookListEntity.dataList;
				hctResult.totalSize = bookListEntity.dataList.size();
			}
		}
		else{
			//TODO:Error
			hctResult.status = 0;
		}
		
		return hctResult;
	}

	/**
	 * 获取所有资料，并返回db中的系列列表（每个系列附带其子系列）
	 * (1)非下拉刷新且db有资料时，使用db数据;
	 * (2)否则从网络获取所有资料并入库;
	 * @param bTopRefresh
	 * @return 系列列表
	 * @throws Exception
	 */
	public HctResult getAllBooksWithDbAllSeriesAndAllChildSeries(boolean bTopRefresh)
			throws Exception {
		
		// The book list only decides whether data was obtained; the data returned is the series
		// list read from the db, each series carrying its child series and their books, so the
		// series table must already hold rows (for example from getAllSeries) for anything to
		// show.
		HctResult hctResult = new HctResult();
		
		HctBackTestJsonController hctBackTestJsonController = new HctBackTestJsonController(context);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
		BookListEntity bookListEntity = null;
		if(!bTopRefresh)//非下拉刷新 先查db
		{
			List<BookEntity> bookLst = selectBookListFromDb().dataList;
			// The db result's dataList is checked for null as well as size, unlike the series and
			// machine lookups.
			if(bookLst != null && bookLst.size() > 0)
			{
				bookListEntity = new BookListEntity();
				bookListEntity.dataList = bookLst;
			}
			else
				bookListEntity = getAllBooksFromNetAndInsert2Db(hctBackTestJsonController, params);
		}
		else if(bTopRefresh)
			bookListEntity = getAllBooksFromNetAndInsert2Db(hctBackTestJsonController, params);
		
		//计算子系列
		if(bookListEntity.dataList != null)
		{
			hctResult.status = 2;
			if(bookListEntity.dataList.size() > 0)
			{
				SerieListEntity serieListEntity = new SerieListEntity();
				//get all series list data from db
				List<SerieEntity> serieLst = this.selectSerieListFromDb();
				// When the db holds no series, data and totalSize come from the new
				// SerieListEntity's dataList as constructed.
				if(serieLst.size() > 0)//db中存有资料集
				{
					// One db query per series to load its children, so n series cost n extra
					// lookups.
					for(SerieEntity serieEntity : serieLst)
					{
						//根据系列ID获取子系列对象
						serieEntity.childList = this.getChildSerieListEntityAndBooksUseSerieId(serieEntity.id);
					}
					serieListEntity.dataList = serieLst;
				}
				hctResult.data = serieListEntity.dataList;
				hctResult.totalSize = serieListEntity.dataList.size();
			}
		}
		else{
			//TODO:Error
			hctResult.status = 0;
		}

		return hctResult;
	}

	//根据系列ID获取子系列对象
	private List<ChildSerieEntity> getChildSerieListEntityAndBooksUseSerieId(String serieId)
	{
		// Loads child series together with their books, whereas getChildSerieListEntityUseSerieId
		// below loads the child series only.
		DbController dbController = new DbController(new DbAdapter(context));
		return dbController.getChildSerieListEntityAndBooksUseSerieId(serieId);
	}

	public List<ChildSerieEntity> getChildSerieListEntityUseSerieId(
			String serieId) {
		//get series from db
		DbController dbController = new DbController(new DbAdapter(context));
		return dbController.getChildSerieListEntityUseSerieId(serieId);
	}

	private BookListEntity getAllBooksFromNetAndInsert2Db(
			HctBackTestJsonController hctBackTestJsonController,
			ArrayList<NameValuePair> params) throws Exception, JSONException {
		// personId comes from the stored login result, so a login must have been saved before this
		// fetch. It is appended to the caller's list, which each public method creates fresh per
		// call, so it is added once.
		params.add(new BasicNameValuePair("personId",LoginResultStoreUtil.get(this.context).personId));
		
		String modName = "sync-saledata-mobile!";
		String interfaceName = "getAllBooks.do";
		
		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = this.mServerAdapter.invokeServerGet(modName, interfaceName, params);
		else
			resultStr = hctBackTestJsonController.getAllBooks();
		JSONObject jsonObject = new JSONObject(resultStr);
		BookListEntity bookListEntity = BookListEntity.parse(jsonObject);
		
		// The guard tests the entity, not its dataList, so a parsed object with a null list still
		// reaches insertBookList2Db.
		if(bookListEntity != null)
			insertBookList2Db(bookListEntity);
		
		return bookListEntity;
	}

	//db <-> select
	private BookListEntity selectBookListFromDb() {
		//get booklist from db
		DbController dbController = new DbController(new DbAdapter(context));
		 
		return dbController.getBookListEntityUseSerieIdV2("", "");
	}
	
	//db <-> insert
	private void insertBookList2Db(BookListEntity bookListEntity)
	{
		//get all booklist from web and into db
		DbController dbController = new DbController(new DbAdapter(context));
		dbController.insert(bookListEntity,"");
	}

	/**
	 * Get all books from net
	 * @throws Exception 
	 * @throws JSONException 
	 * */
	public HctResult getAllBooks() throws Exception {
		// Unlike the db-backed book methods, this one asks the server on every call, sends no
		// personId and stores nothing.
		HctResult hctResult = new HctResult();
		//get all booklist data from net
		HctBackTestJsonController hctBackTestJsonController = new HctBackTestJsonController(context);
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		String modName = "sync-saledata-mobile!";
		String interfaceName = "getAllBooks.do";
		
		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = this.mServerAdapter.invokeServerGet(modName, interfaceName, params);
		else
			resultStr = hctBackTestJsonController.getAllBooks();
		JSONObject jsonObject = new JSONObject(resultStr);
		BookListEntity bookListEntity = BookListEntity.parse(jsonObject);
			
		if(bookListEntity.dataList != null)
		{
			hctResult.status = 2;
			if(bookListEntity.dataList.size() > 0)
			{
				hctResult.data = bookListEntity.dataList;
				hctResult.totalSize = bookListEntity.dataList.size();
			}
		}
		else{
			//TODO:Error
			hctResult.status = 0;
		}
		
		return hctResult;
	}

	/**
	 * 获取资料版本号
	 * @throws Exception 
	 * */
	public HctResult getDataVersionCode() throws Exception {
		HctResult hctResult = new HctResult();
		
		//get cacheversion json obj
		HctBackTestJsonController hctBackTestJsonController = new HctBackTestJsonController(context);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		String modName = "sync-saledata-mobile!";
		String interfaceName = "getDataVersionCode.do";
		
		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = this.mServerAdapter.invokeServerGet(modName, interfaceName, params);
		else
			resultStr = hctBackTestJsonController.getDataVersionCode();
		JSONObject jsonObject = new JSONObject(resultStr);
		//获取数据资料版本号对象
		DataVersionCodeEntity dataVersionCodeEntity = DataVersionCodeEntity.parse(jsonObject);
		// instanceof is false only for null here, so status 0 means parse returned null; data
		// holds the single entity and totalSize is not set.
		if(dataVersionCodeEntity instanceof DataVersionCodeEntity)
		{
			hctResult.status = 2;
			hctResult.data = dataVersionCodeEntity;
		}
		else{
			//TODO:Error
			hctResult.status = 0;
		}
		
		return hctResult;
	}

	/*---------------------------------------------------------------
	 * 得到资讯服务栏目列表
	 * 下拉刷新/初次加载:
	 * (1)非下拉刷新且db有数据,返回db数据;
	 * (2)否则获取网络数据,入库,返回数据集；
	 * ------------------------------------------------------------------
	 * Get all columns
	 * @throws Exception 
	 * @throws JSONException 
	 * */
	public HctResult getAllColumns(boolean bTopRefresh) throws Exception {
		// Columns use their own DbColumnController and DbColumnAdapter rather than DbController.
		HctResult hctResult = new HctResult();
		
		//get columns json obj
		HctBackTestJsonController hctBackTestJsonController = new HctBackTestJsonController(context);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		ColumnListEntity columnListEntity = null;
		if(!bTopRefresh)
		{
			ArrayList<ColumnEntity> cEntities = this.selectColumnListFromDb();//db <-> select
			if(cEntities.size() > 0)
			{
				//get columns from db
				columnListEntity = new ColumnListEntity();
				columnListEntity.dataList = cEntities;
			}
			
			// The entity is still null when the db had no columns, which sends the request to the
			// server; a non-empty db result skips the fetch.
			if(columnListEntity == null || columnListEntity.dataList == null || columnListEntity.dataList.size() == 0)
				columnListEntity = getAllColumnsFromNetAndInsert2Db(hctBackTestJsonController, params);
		}
		else if(bTopRefresh)//invoke all columns from net and insert2db
			columnListEntity = getAllColumnsFromNetAndInsert2Db(hctBackTestJsonController, params);
		
		if(columnListEntity.dataList != null){
			hctResult.status = 2;
			if(columnListEntity.dataList.size() > 0)
			{
				hctResult.data = columnListEntity.dataList;
				hctResult.totalSize = columnListEntity.dataList.size();
			}
		}
		else{
			//TODO:Error
			hctResult.status = 0;
		}
		
		return hctResult;
	}
	
	private ArrayList<ColumnEntity> selectColumnListFromDb() {
		//get columns from db
		DbColumnController dbController = new DbColumnController(new DbColumnAdapter(context));
		
		return dbController.getColumnEntityLst();
	}
	
	private ColumnListEntity getAllColumnsFromNetAndInsert2Db(
			HctBackTestJsonController hctBackTestJsonController,
			ArrayList<NameValuePair> params) throws Exception, JSONException {
		
		String modName = "sync-data-mobile!";
		String interfaceName = "getAllColumns.do";
		
		String resultStr = null;
		if(!HctBackTestJsonController.isB_DEBUG())
			resultStr = mServerAdapter.invokeServerGet(modName, interfaceName, params);
		else
			resultStr = hctBackTestJsonController.getAllColumns();
		JSONObject jsonObject = new JSONObject(resultStr);
		ColumnListEntity columnListEntity = ColumnListEntity.parse(jsonObject,context);

		if(columnListEntity.dataList != null)//save columns to db
			//db <-> insert
			this.insertColumnList2Db(columnListEntity);
		
		return columnListEntity;
	}
	
	private void insertColumnList2Db(ColumnListEntity columnListEntity) {
		//get columns from web and into db
		DbColumnController dbController = new DbColumnController(new DbColumnAdapter(context));
		dbController.insert(columnListEntity);
	}
	
	/**-----------------------------------------------------------------
	 * 得到全部资料列表(子系列列表，首个子系列带有主系列名称和子系列个数)
	 * 下拉刷新/初次加载:
	 * (1)非下拉刷新且db有资料,查表,返回数据集；
	 * (2)否则获取网络数据,入库,查表,返回数据集（顺序：主系列-子系列）；
	 * ------------------------------------------------------------------
	 * @throws Exception 
	 * @throws JSONException 
	 * */
	public HctResult getAllBooksWithAllChildSeriesAndDbSerieName(boolean bTopRefresh)
			throws Exception {
		
		// Builds a flat child-series list grouped by main series in db order; the db-first or
		// refresh choice decides only whether books are fetched.
		HctResult hctResult = new HctResult();
		
		HctBackTestJsonController hctBackTestJsonController = new HctBackTestJsonController(context);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
		BookListEntity bookListEntity = null;
		if(!bTopRefresh)//如果不下拉刷新 并且db有数据
		{
			//select all booklist from db
			List<BookEntity> bookLst = selectBookListFromDb().dataList;
			if(bookLst != null && bookLst.size() > 0) {
				bookListEntity = new BookListEntity();
				bookListEntity.dataList = bookLst;
			}
			else//db表无数据 从网络获取
				bookListEntity = getAllBooksFromNetAndInsert2Db(hctBackTestJsonController, params);
		}
		else if(bTopRefresh)
			bookListEntity = getAllBooksFromNetAndInsert2Db(hctBackTestJsonController, params);
		
		//计算主系列、子系列
		if(bookListEntity.dataList != null)
		{
			// The init-finished flag is saved as soon as a non-null book list exists, even an
			// empty one, and before any series work.
			DownloadBookLstInitFinishUtil.saveInitFinished(context,true);//标志资料库初始化完毕
			hctResult.status = 2;
			if(bookListEntity.dataList.size() > 0)
			{
				List<ChildSerieEntity> childSerieLst = null;
				
				//select all series list from db
				List<SerieEntity> serieLst = this.selectSerieListFromDb();
				
				// Without db series childSerieLst stays null, giving data null and totalSize 0
				// while status remains 2.
				if(serieLst.size() > 0)
				{
					childSerieLst = new ArrayList<ChildSerieEntity>();
					for(SerieEntity serieEntity : serieLst)
					{
						//serieId相同子系列和资料列表
						List<ChildSerieEntity>  childSeries = this.getChildSerieListEntityAndBooksUseSerieId(serieEntity.id);
						if(childSeries != null)//子系列存在
						{
							// get(0) needs a non-empty list whenever the lookup returns one; only
							// a null return is handled as having no children.
							ChildSerieEntity childSerie = childSeries.get(0);
							childSerie.seriesName = serieEntity.name;
							childSerie.childSeriesCount = childSeries.size();
							childSerieLst.addAll(childSeries);
							
						}
						else if(childSeries == null)//子系列不存在,new 子系列对象
						{
							ChildSerieEntity childSerie = new ChildSerieEntity();
							childSerie.seriesName = serieEntity.name;
							// -1 marks a series with no child series, apart from a real count of
							// at least one.
							childSerie.childSeriesCount = -1;
							childSerieLst.add(childSerie);
						}
					}
				}
				
				hctResult.data = childSerieLst;
				if(childSerieLst != null)
					hctResult.totalSize = childSerieLst.size();
				else
					hctResult.totalSize = 0;
			}
		}
		else{
			//TODO:Error
			hctResult.status = 0;
		}

		return hctResult;
	}
	
}
