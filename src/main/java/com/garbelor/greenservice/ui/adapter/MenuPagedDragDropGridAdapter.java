/*
 * Builds a paged 3 by 3 grid of main-menu buttons for a drag-and-drop grid widget. The ids come
 * from a stored, "!"-separated list of function ids, or from six default ids when nothing is
 * stored. Ids are cut into pages of nine in stored order. Each cell shows an image chosen by its
 * id, has that image disabled when the id is absent from the user's functions string, and opens an
 * activity picked by that image. Swaps and cross-page moves rearrange the in-memory pages and then
 * write the whole order back, so the next construction rebuilds the user's arrangement.
 */
package com.garbelor.greenservice.ui.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;
import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGridAdapter;

import com.garbelor.greenservice.DownloadCenterActivity;
import com.garbelor.greenservice.FeedbackActivity;
import com.garbelor.greenservice.MessageFirstActivityV2;
import com.garbelor.greenservice.SettingActivity;
import com.garbelor.greenservice.TechnicalDataActivityV4;
import com.garbelor.greenservice.VideoTypesActivity;
import com.garbelor.greenservice.model.Item;
import com.garbelor.greenservice.model.LoginResultEntity;
import com.garbelor.greenservice.model.MachineListEntity;
import com.garbelor.greenservice.model.Page;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.LoginResultStoreUtil;
import com.garbelor.greenservice.utils.MainMenuStoreUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MenuPagedDragDropGridAdapter implements PagedDragDropGridAdapter
{
    /**
     * Pages in display order; filled once in the constructor and reshuffled in place by the swap
     * and move callbacks.
     */
    List<Page>			pages	= new ArrayList<Page>();
    
    private Activity	context;
    /**
     * Function ids from the login result, held as one string; each id is tested against it with
     * String.contains, a substring test.
     */
    private String functions;
    private View    msgView;
    private PagedDragDropGrid gridview;
    /**
     * Default order used when the stored menu string is blank.
     */
    private String[] funcAll = { "10", "11", "12", "13", "14", "15" };
    
    /**
     * initData only needs context, so functions is loaded after it; functions must be set before
     * the grid asks for any view, because view() and the click listener read it.
     */
    public MenuPagedDragDropGridAdapter(Activity context, PagedDragDropGrid gridview){
    	this.context = context;
    	this.gridview = gridview;
        initData();
    	final LoginResultEntity loginResultEntity = LoginResultStoreUtil.get(context);
    	this.functions = loginResultEntity.functions;
    }
    
    private void initData(){
    	 DecimalFormat df = new DecimalFormat("0");
    	 String [] lope = null;
    	 // Stored format puts a "!" before each id, as written by saveMenus, e.g. "!10!11";
    	 // splitting that yields a leading empty token, which the blank filter below drops.
    	 String localMenus = MainMenuStoreUtil.get(context);
    	 if( localMenus.trim().length() == 0){
    		 lope = funcAll;
    	 }else{
    		 lope = localMenus.split("!");
    	 }

         if (lope != null && lope.length > 0) {
             int i = 0;
             ArrayList<String> fucList = new ArrayList<String>();
             for (String string : lope) {
                 if (null != string && string.trim().length() > 0) {
                     fucList.add(string);
                 }
             }
             if (!fucList.isEmpty()) {
                 // 9 items per page (3 x 3)
                 if (fucList.size() % 9 == 0) {
                     i = fucList.size() / 9;
                 } else {
                     // fucList.size() / 9 is integer division, so it is already floored and
                     // Math.ceil leaves it unchanged; adding one covers the partial page. For 6
                     // ids: 6 / 9 = 0, so 1 page; for 10 ids: 1 + 1 = 2 pages.
                     i = new Integer(df.format(Math.ceil(fucList.size() / 9)) + "").intValue() + 1;
                 }
                 for (int k = 0; k < i; k++) {
                     pages.add(new Page());
                 }
                 for (int k = 0; k < fucList.size(); k++) {
                     // k / 9 is integer division, so ids 0 to 8 go to page 0, ids 9 to 17 to page
                     // 1, and so on, keeping every page but the last full.
                     Page page = pages.get(new Integer(df.format(Math.floor(k / 9)) + ""));
                     page.addItem(changeToItem(fucList.get(k)));
                 }
             }
         }
    } 
    
    /**
     * Maps an id to an Item with an empty label and a drawable. Any id outside 10 to 15 gets the
     * same drawable as 15, and because clicks dispatch on the drawable, it opens the same screen.
     * A non-numeric id makes parseInt throw NumberFormatException.
     */
    private Item changeToItem(String func) {
    	Item item;
    	Integer fun = Integer.parseInt(func);
        switch (fun) {
        case 10:// 公告中心
            item = new Item(fun, "", R.drawable.btn_main_center_1);
            break;
        case 11:// 快速解决
            item = new Item(fun, "", R.drawable.btn_main_zdjs);
            break;
        case 12:// 电子故障指南
            item = new Item(fun, "", R.drawable.btn_main_dzhc);
            break;
        case 13:// 配线接插
            item = new Item(fun, "", R.drawable.btn_main_pxjc);
            break;
        case 14:// 下载中心
            item = new Item(fun, "", R.drawable.btn_main_bottom_1);
            break;
        case 15:// 软件设置
            item = new Item(fun, "", R.drawable.btn_main_bottom_2);
            break;
        default:
            item = new Item(fun, "", R.drawable.btn_main_bottom_2);
        }
        return item;
    }

    public int pageCount() {
        return pages.size();
    }
    
    private List<Item> itemsInPage(int page){
        // A page index past the end yields an empty list instead of throwing, so itemCountInPage
        // reports 0 for it.
        return pages.size() > page ? pages.get(page).getItems() : Collections.<Item>emptyList();
    }

    /**
     * Inflates a fresh cell on every call with no view reuse; the item is stored as the view's tag
     * and decides both the image and the click target.
     */
    public View view(int page, int index) {
    	final Item item = getItem(page, index);
    	final View view = context.getLayoutInflater().inflate(R.layout.layout_main_menu_item, null);
    	ImageView btnMenu = (ImageView) view.findViewById(R.id.btn_main_menu);
    	btnMenu.setImageResource(item.getDrawable());
    	view.setClickable(true);
    	view.setOnLongClickListener(new View.OnLongClickListener()
        {
			@Override
            public boolean onLongClick(View v)
            {
			    
                // Long clicks are handed to the grid itself, which handles them for its drag
                // behaviour.
                return gridview.onLongClick(v);
            }
        });
    	// Keeps the notice cell so getMsgView can reach it later; if that cell is inflated again,
    	// the newer view replaces the older one.
    	if(item.getDrawable() == R.drawable.btn_main_center_1){
    	    setMsgView(view);
    	}
    	// Only the inner image is disabled; the cell itself still takes clicks, and
    	// MenuClickListener repeats the same functions check, so a click on such an entry does
    	// nothing.
    	if(!functions.contains(item.getId()+"")){//不可点击
    	    btnMenu.setEnabled(false);
    	    btnMenu.setClickable(false);
    	}
    	view.setTag(item);
    	view.setOnClickListener(new MenuClickListener(item));
        return view;
    }
    
    
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	private void setViewBackground(LinearLayout layout){
		// The background is set only on API 16 and above; on older versions the layout is left as
		// it is.
		if(Build.VERSION.SDK_INT >= 16){//API Level 16代表Android4.1
			layout.setBackground(context.getResources().getDrawable(R.drawable.list_selector_holo_light));
		}
	}
	
    private Item getItem(int page,int index){
    	List<Item> items = itemsInPage(page);
    	return items.get(index);
    }

    /**
     * Picks the target screen by the item's drawable rather than its id, so the mapping in
     * changeToItem decides where each id leads.
     */
    class MenuClickListener implements View.OnClickListener{
        private Item item;
        public MenuClickListener(Item item){
        	this.item = item;
        }

		public void onClick(View v) {
            if(functions.contains(item.getId()+"")){
                switch (item.getDrawable()) {
                case R.drawable.btn_main_bottom_1://下载管理
                    MobclickAgent.onEvent(context, "Account_download_management");
                    Intent intent = new Intent();
                    intent.setClass(context, DownloadCenterActivity.class);
                    context.startActivity(intent);
                    break;
                case R.drawable.btn_main_bottom_2:
                    MobclickAgent.onEvent(context,"Account_software_setting");
                    Intent i = new Intent();
                    i.setClass(context, SettingActivity.class);
                    context.startActivity(i);
                    break;
                case R.drawable.btn_main_bottom_3:
                    Intent ii = new Intent();
                    ii.setClass(context, VideoTypesActivity.class);
                    context.startActivity(ii);
                    break;
                case R.drawable.btn_main_center_1://公告
                    MobclickAgent.onEvent(context,"Account_notification");
                    Intent iii = new Intent();
                    iii.setClass(context, MessageFirstActivityV2.class);
                    // Started for a result with request code 281, so the hosting activity's
                    // onActivityResult receives it.
                    context.startActivityForResult(iii, 281);
                    break;
                case R.drawable.btn_main_center_3://问题反馈
                    MobclickAgent.onEvent(context, "Account_feadback");
                    Intent iv = new Intent();
                    iv.setClass(context, FeedbackActivity.class);
                    context.startActivity(iv);
                    break;
                case R.drawable.btn_main_dzhc:
                    //电子故障指南
                    Intent vv = new Intent();
                    vv.setClass(context, TechnicalDataActivityV4.class);
                    // These three cases open the same activity and differ only in the bookType
                    // extra ("001" here, "003" and "002" below), each passing a freshly created
                    // MachineEntity.
                    vv.putExtra("bookType", "001");
                    vv.putExtra("MachineEntity", new MachineListEntity.MachineEntity());
                    context.startActivity(vv);
                    break;
                case R.drawable.btn_main_pxjc:
                    Intent iv6 = new Intent();
                    iv6.setClass(context, TechnicalDataActivityV4.class);
                    iv6.putExtra("bookType", "003");
                    iv6.putExtra("MachineEntity", new MachineListEntity.MachineEntity());
                    context.startActivity(iv6);
                    break;
                case R.drawable.btn_main_zdjs:
                    // 快速解决
                    Intent vv2 = new Intent();
                    vv2.setClass(context, TechnicalDataActivityV4.class);
                    vv2.putExtra("bookType", "002");
                    vv2.putExtra("MachineEntity", new MachineListEntity.MachineEntity());
                    context.startActivity(vv2);
                    break;
                }   
            }            
        }
    }
    
    /**
     * Three rows by three columns give the nine cells per page that initData assumes.
     */
    public int rowCount() {
        return 3;
    }

    public int columnCount() {
        return 3;
    }
    
    public int itemCountInPage(int page){
        return itemsInPage(page).size();
    }

    public void printLayout() {
    	int count = 0;
    	for (Page page : pages) {
			Log.d("Page", Integer.toString(count++));
    		for (Item item : page.getItems()) {
    			Log.d("Item", Long.toString(item.getId()));
    		}
    	}
    }
    
    /**
     * Flattens all pages in order and writes "!" plus each id: pages [10, 11] and [12] become
     * "!10!11!12", the format initData reads back. Nothing is written when there are no pages.
     */
    private void saveMenus(){
    	if(pages == null || pages.isEmpty()){
    		return ;
    	}
    	final List<Item> list = new ArrayList<Item>();
    	for (Page tmp : pages) {
			final List<Item> items = tmp.getItems();
			list.addAll(items);
		}
    	final StringBuilder sb = new StringBuilder();
    	for (Item item : list) {
    		sb.append("!").append(item.getId());
		}
    	MainMenuStoreUtil.save(context, sb.toString());
    }
    
    private Page getPage(int pageIndex){
        return pages.get(pageIndex);
    }

    public void swapItems(int pageIndex, int itemIndexA, int itemIndexB) {
        getPage(pageIndex).swapItems(itemIndexA, itemIndexB);
        // Saving after every swap keeps the stored order in step with the grid.
        saveMenus();
    }

    public void moveItemToPreviousPage(int pageIndex, int itemIndex) {
    	int previousPageIndex = pageIndex-1;
    	// On page 0 nothing moves, but the order is still saved.
    	if(previousPageIndex >= 0){
    		Page startpage = getPage(pageIndex);
    		Page landingPage = getPage(previousPageIndex);
    		// Example: previous page [a..i], this page [j, k]; moving k makes the previous page
    		// [a..i, k], whose item at size-2 is i. i moves here, leaving [a..h, k] and [j, i].
    		Item item = startpage.removeItem(itemIndex);
    		landingPage.addItem(item);
    		// After moving the item onto the previous page, that page's former last item moves back, so
    		// both pages keep their sizes.
    		startpage.addItem(landingPage.getItems().get(landingPage.getItems().size()-2));
    		landingPage.removeItem(landingPage.getItems().size()-2);
    	}
        saveMenus();
    }

    public void moveItemToNextPage(int pageIndex, int itemIndex) {
    	int nextPageIndex = pageIndex+1;
    	// On the last page nothing moves, but the order is still saved.
    	if(nextPageIndex < this.pageCount()){
    		Page startpage = getPage(pageIndex);
    		Page landingPage = getPage(nextPageIndex);
    		// Example: this page [a..i], next page [j, k]; moving c makes the next page [j, k, c].
    		// Then j, its first item, comes back, leaving this page [a, b, d..i, j] and the next
    		// page [k, c].
    		Item item = startpage.removeItem(itemIndex);
    		landingPage.addItem(item);
    		startpage.addItem(landingPage.getItems().get(0));
    		landingPage.removeItem(0);
    	}
        saveMenus();
    }

    public void deleteItem(int pageIndex, int itemIndex) {
        // Unlike swap and move, this does not call saveMenus, so the stored order changes only on
        // a later swap or move.
        getPage(pageIndex).deleteItem(itemIndex);
    }

    public int deleteDropZoneLocation() {
    	return 2;
    }
    
    public boolean showRemoveDropZone() {
        return true;
    }

    public int getPageWidth(int pageIndex) {
        return 0;
    }

    public Object getItemAt(int pageIndex, int itemIndex) {
        // Throws IndexOutOfBoundsException for an out-of-range page or item index, unlike
        // itemsInPage.
        return getPage(pageIndex).getItems().get(itemIndex);
    }

    public boolean disableZoomAnimationsOnChangePage() {
        return true;
    }
	public View getMsgView() {
		return msgView;
	}
	public void setMsgView(View msgView) {
		this.msgView = msgView;
	}
	
	/**
	 * Returns the same value as pageCount.
	 */
	public int getPageSize(){
		return pages.size();
	}
}
