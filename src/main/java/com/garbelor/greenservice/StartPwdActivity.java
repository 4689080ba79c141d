/*
 * Collects a unit's barcode, owner, project, industry and location details on one screen, then
 * requests a boot password for it from a remote controller on a worker thread and saves each
 * returned password to a local record store. Barcodes arrive by typing, from a scanner activity,
 * or by decoding a cropped image. Their first five characters are looked up in a local machine and
 * series table to choose a parameter panel for the mutiple_Machine or hotWater_machine series
 * type. Province, city and district spinners cascade through a bundled region database,
 * preselected by names that the latest saved record or a location fix writes into city_loc and
 * district_loc. Submission needs at least one address string from the location callbacks, and both
 * panels share the same parameter fields, which are all sent with the request.
 */
package com.garbelor.greenservice;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.db.DBCityManager;
import com.garbelor.greenservice.db.DBManager;
import com.garbelor.greenservice.encoding.RGBLuminanceSource;
import com.garbelor.greenservice.model.AttrEntity;
import com.garbelor.greenservice.model.BootPasswordEntity;
import com.garbelor.greenservice.model.CityListItem;
import com.garbelor.greenservice.model.IndustryEntity;
import com.garbelor.greenservice.model.MachineListEntity;
import com.garbelor.greenservice.model.PwdEntity;
import com.garbelor.greenservice.model.SerieListEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.CityAdapter;
import com.garbelor.greenservice.ui.adapter.IndustryListAdapter;
import com.garbelor.greenservice.ui.adapter.SpinnerAttrsAdapter;
import com.garbelor.greenservice.ui.adapter.SpinnerStringsAdapter;
import com.garbelor.greenservice.utils.DecodeBitmapUtil;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.ImageCropUtil;
import com.garbelor.greenservice.utils.KeyboardUtil;
import com.garbelor.greenservice.utils.LoginResultStoreUtil;
import com.garbelor.greenservice.utils.StringUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.garbelor.greenservice.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements the AMap listener so the network location started by init() reports here; a separate
 * listener object receives Baidu location callbacks.
 */
public class StartPwdActivity extends ParentActivity implements AMapLocationListener{
	private ImageButton backBtn;
	private Button sub_btn,scan_btn,pic_btn,btn_right;
	private Spinner province_spinner;
	private Spinner city_spinner;
	
	private Spinner district_spinner;
	/**
	 * Registered with myListener in onCreate, stopped after either listener gets a usable fix, and
	 * stopped and unregistered in onDestroy.
	 */
	protected LocationClient mLocClient;
	/**
	 * Same object as this, set in onCreate; inner classes and handlers use it where an activity
	 * context is needed.
	 */
	private Activity context;
	/**
	 * Coordinates of the latest fix, written by both location callbacks.
	 */
	protected double mLatitude;
	protected double mLongitude;
	private EditText code_edit, address_edit, project_edit,name_edit,phone_edit,note_edit;
	/**
	 * Id of the attribute chosen in the hot-water first row; only setHotWaterMachineValuesNull and
	 * initMachineAttr's failure branch clear it, and it is the last value sent with the request.
	 */
	private String matchWaterbox;
	
	/**
	 * First record returned by the store at startup, used to prefill the form.
	 */
	private PwdEntity latestPwd;
	/**
	 * Bitmap from the last image decode, kept so the next decode can recycle it first.
	 */
	private Bitmap bitmap;
	/**
	 * Address strings from a location fix, filed by how it was obtained: base station, wifi or
	 * satellite. Submission is refused while all three are null.
	 */
	private String mBaseLocation = null;
	private String mWifiLocation = null;
	private String mGpsLocation = null;
	/**
	 * Province items loaded once by initSpinner1; both location callbacks and showLatestPwd search
	 * this list by name to select a province.
	 */
	private List<CityListItem> p_list = new ArrayList<CityListItem>();
	
	//显示省市区域
	private String province;
	private String city;
	private String district;
	//记录当前定位的省市区域
	private String province_loc;
	private String city_loc;
	private String district_loc;
	/**
	 * Reassigned by each initSpinner method, which opens the region database, reads it and closes
	 * it again, so these hold only the most recent handle.
	 */
	private SQLiteDatabase db;
	private DBCityManager dbm;
	/**
	 * Request codes that onActivityResult branches on: gallery pick, scanner activity and the crop
	 * flow.
	 */
	public static final int RESULT_LOAD_IMAGE = 3023;
    public static final int ZXING_DATA = 3024;
    private final int FLAG_MODIFY_FINISH = 3025;
    /**
     * Local password record store: read on a worker thread in onCreate, written from getBootPwd's
     * handler, closed in onDestroy.
     */
    private DBManager mgr;
    /**
     * Full address text of the latest fix, copied into one of the three location strings.
     */
    protected String areaName="";
    
    /**
     * Set true only by initMutipleMachineValueView. On submit it makes the two free-text fields
     * mandatory and decides whether a press only reveals the panel.
     */
    private boolean isMutipleMachine = false; // false: single machine;
    /**
     * Parameter slots shared by both panels. For mutiple_Machine they hold the in_out_length,
     * in_out_lc_value, in_in_lc_value and out_max_length_value choices plus the two edit texts
     * read on submit. The hot-water helpers reuse the same slots for their own spinners.
     */
    private String ioConnectionLength, dropHeight, diameter, 
		addCoolantWeight, inDropHeight, tubeLength;
    
	/**
	 * Reapplies the skin on every resume, so a theme chosen on another screen shows on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initSkinLayout();
	}
	
	/**
	 * Sets the root layout background to the skin resource id held by the theme store.
	 */
	private void initSkinLayout() {
		LinearLayout parentLyt = (LinearLayout) this.findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}
	
    /**
     * Starts AMap network location with GPS disabled, at 60*1000 = 60000 ms between updates. Fixes
     * arrive in onLocationChanged(AMapLocation), which tears the proxy down after the first usable
     * fix. Runs when no saved record exists, or once from initSpinner3 when the loc extra is true.
     */
    private void init(){
        mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        mLocationManagerProxy.setGpsEnable(false);
        //网络定位，每60秒定位一次
        mLocationManagerProxy.requestLocationData(
                "lbs", 60*1000, 15, this);
     }
	/**
	 * Order matters here. initWidget must run before initSpinner1 because the spinner fields are
	 * null until it binds them. The saved-record lookup starts last, so p_list is already loaded
	 * when showLatestPwd searches it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_pwd);
		
		initClickEdgehideKeyboard();
		
		this.context = this;
		
		// The loc extra asks for a location fix after the first district list loads; see the end
		// of initSpinner3.
		loc = getIntent().getBooleanExtra("loc",false);
		
		// 定位
		mLocClient = new LocationClient(context);
		mLocClient.registerLocationListener(myListener); // 注册监听函数
		
		initWidget();
		
		//显示省市区域
		province_spinner.setPrompt("选择省份");
        city_spinner.setPrompt("选择城市");
        district_spinner.setPrompt("选择地区");
        
        initSpinner1(); // 加载省市选项
        
        // The industry spinner keeps the selected entity in its tag, which the submit branch
        // reads.
        initIndustryBtn();
        
        mgr = new DBManager(context);
        // 读取最近一条开机密码记录
        new HandlerThread("getLatestPwd") {
			@Override
			public void run() {
				// The HandlerThread subclass overrides run, so it works as a plain worker thread.
				// queryAll runs off the main thread, and the result is posted back because views
				// may only change on the main thread.
				final List<PwdEntity> pwds = mgr.queryAll();
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A non-empty store prefills the form from its first entry; a location fix
						// is started only when no record exists.
						if (pwds!=null && !pwds.isEmpty()) {
			        		// 取第一条记录
			        		latestPwd = pwds.get(0);
			    
			        		showLatestPwd(latestPwd);
			        		
			        	} else {
			        		//高德定位
			        		init();
			        	}
					}
				});
			}
		}.start();
	}
	

	
	/** 管线最大长度标签, 1 */
	private void initInOutMaxLength() {
		// Fills the first row from the in_out_length array. ioConnectionLength starts at the first
		// entry, so a request sent without touching the spinner still carries a value.
		Spinner lenghtSpinner = (Spinner) this.findViewById(R.id.btn_in_out_length);
		lenghtSpinner.setVisibility(View.VISIBLE);
		lenghtSpinner.setPrompt(getString(R.string.tag_select_hint));
		final String[] items = getResources().getStringArray(R.array.in_out_length);
		ioConnectionLength = items[0]; // 默认选第一个
		SpinnerStringsAdapter adapter = new SpinnerStringsAdapter(this, items);
		lenghtSpinner.setAdapter(adapter);
		lenghtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// 保存选中值
				ioConnectionLength = items[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * 进风管长度标签
	 */
	private void initInOutLc() {
		// Tag and value pair for the second row. The tag spinner's last entry has no separate
		// value: choosing it stores the tag text itself in dropHeight and hides the value spinner.
		Spinner tagSpinner = (Spinner) this.findViewById(R.id.btn_in_out_tag);
		tagSpinner.setVisibility(View.VISIBLE);
		findViewById(R.id.secont_divider).setVisibility(View.VISIBLE);
		tagSpinner.setPrompt(getString(R.string.tag_select_hint));
		final String[] items = getResources().getStringArray(R.array.in_out_lc_tag);
		SpinnerStringsAdapter adapter = new SpinnerStringsAdapter(this, items);
		tagSpinner.setAdapter(adapter);
		
		final Spinner valueSpinner = (Spinner) this
				.findViewById(R.id.btn_in_out_value);
		valueSpinner.setPrompt(getString(R.string.tag_select_hint));
		final String[] values = getResources().getStringArray(R.array.in_out_lc_value);
		dropHeight = values[0]; // 默认选第一个
		SpinnerStringsAdapter vAdapter = new SpinnerStringsAdapter(this, values);
		valueSpinner.setAdapter(vAdapter);
		valueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// 保存选中值
				dropHeight = values[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		tagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Example: with four tag entries, position 3 writes items[3] into dropHeight.
				// Going back to an earlier tag shows the value spinner again but leaves dropHeight
				// unchanged until that spinner reports a selection.
				if (position == items.length-1) {
					dropHeight = items[position];
					valueSpinner.setEnabled(false);
					valueSpinner.setVisibility(View.INVISIBLE);
				} else {
					valueSpinner.setEnabled(true);
					valueSpinner.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	/**
	 * 回风管长度标签
	 */
	private void initInInLc() {
		// The third row is a single spinner from in_in_lc_value that feeds inDropHeight, starting
		// at the first entry.
		Spinner tagSpinner = (Spinner) this.findViewById(R.id.btn_in_in_lc);
		tagSpinner.setPrompt(getString(R.string.tag_select_hint));
		final String[] items = getResources().getStringArray(R.array.in_in_lc_value);
		inDropHeight = items[0]; // 默认选第一个
		SpinnerStringsAdapter adapter = new SpinnerStringsAdapter(this, items);
		tagSpinner.setAdapter(adapter);
		tagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				inDropHeight = items[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	/**
	 * 风管长度标签
	 */
	private void initFengGuanCD() {
		// The fourth row follows initInOutLc: the last tag entry writes its own text into
		// tubeLength and hides the value spinner, and any other tag brings back the
		// out_max_length_value choices.
		Spinner tagSpinner = (Spinner) this
				.findViewById(R.id.btn_out_max_length_tag);
		tagSpinner.setVisibility(View.VISIBLE);
		findViewById(R.id.fourth_divider).setVisibility(View.VISIBLE);
		tagSpinner.setPrompt(getString(R.string.tag_select_hint));
		final String[] items = getResources().getStringArray(
				R.array.out_max_length_tag);
		SpinnerStringsAdapter adapter = new SpinnerStringsAdapter(this, items);
		tagSpinner.setAdapter(adapter);
		
		final Spinner valueSpinner = (Spinner) findViewById(R.id.btn_out_max_length_value);
		valueSpinner.setPrompt(getString(R.string.tag_select_hint));
		final String[] values = getResources().getStringArray(
				R.array.out_max_length_value);
		tubeLength = values[0];
		SpinnerStringsAdapter vAdapter = new SpinnerStringsAdapter(this, values);
		valueSpinner.setAdapter(vAdapter);
		valueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				// 保存选中值
				tubeLength = values[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		tagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == items.length - 1) {
					tubeLength = items[position];
					valueSpinner.setEnabled(false);
					valueSpinner.setVisibility(View.INVISIBLE);
				} else {
					valueSpinner.setEnabled(true);
					valueSpinner.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Clears the six parameter slots when no mutiple_Machine panel applies; matchWaterbox keeps
	 * its value.
	 */
	private void setMutipleMachineValuesNull() {
		diameter = null;
		addCoolantWeight = null;
		tubeLength = null;
		inDropHeight = null;
		dropHeight = null;
		ioConnectionLength = null;
	}
	
	/** 清空热水机参数值 */
	private void setHotWaterMachineValuesNull() {
		// Also clears the attribute id, so no panel value survives a barcode that matches neither
		// series type.
		matchWaterbox = null;
		diameter = null;
		addCoolantWeight = null;
		tubeLength = null;
		inDropHeight = null;
		dropHeight = null;
		ioConnectionLength = null;
	}
	
	private void initIndustryBtn(){
	
		// The selection handler copies the chosen IndustryEntity from the adapter's list into the
		// spinner tag; submit reads the tag, not the spinner position.
		final Spinner industryBtn = (Spinner) this.findViewById(R.id.btn_industry);
		final IndustryListAdapter listAdapter = new IndustryListAdapter(this);
		industryBtn.setAdapter(listAdapter);
		industryBtn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				ArrayList<IndustryEntity> IndustryList=listAdapter.getIndustryList();
				industryBtn.setTag(IndustryList.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
	}
	
	/**
	 * 点击空白处隐藏软键盘
	 */
	private void initClickEdgehideKeyboard(){
		LinearLayout rootLyt = (LinearLayout) this.findViewById(R.id.lyt_root);
		rootLyt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new KeyboardUtil().hideSoftKeyboard(v);
			}
		});
	}
	
	/**
	 * Copies the saved record's text fields and stores its city and district names in city_loc and
	 * district_loc, then selects the province by name. That selection fires
	 * SpinnerOnSelectedListener1, and the cascade uses city_loc and district_loc to preselect the
	 * lower spinners. The province name is held in a local, so the province_loc field keeps its
	 * value. A province name missing from p_list leaves the spinner as it is.
	 */
	private void showLatestPwd(PwdEntity pwdEntity){
		if(pwdEntity!=null){			
			project_edit.setText(pwdEntity.projectName);
			name_edit.setText(pwdEntity.ownerName);
			phone_edit.setText(pwdEntity.ownerPhone);
			note_edit.setText(pwdEntity.note);
			
			String province_loc = pwdEntity.province;
			city_loc = pwdEntity.city;
			district_loc = pwdEntity.district;
			address_edit.setText(pwdEntity.street);

			
			for (int i = 0; i < p_list.size(); i++) {
				if (p_list.get(i).getName().equals(province_loc)) {
					province_spinner.setSelection(i, true);
					break;
				}
			}
		}
	}
	
	/**
	 * Binds views and titles; every button shares mOnClick, which branches on view id.
	 */
	private void initWidget() {
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.title_start_pwd));  
		backBtn = (ImageButton) findViewById(R.id.btn_back); 
		backBtn.setOnClickListener(mOnClick);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setOnClickListener(mOnClick);
		btn_right.setVisibility(View.VISIBLE);
		btn_right.setBackgroundResource(R.drawable.btn_pwd_history_selector);
		// 初始化联系客服按钮
		Button btn_right_first = (Button) findViewById(R.id.btn_right_first);
		btn_right_first.setBackgroundResource(R.drawable.btn_common_help_selector);
		btn_right_first.setOnClickListener(mOnClick);
		
		sub_btn = (Button) findViewById(R.id.sub_btn);
		sub_btn.setOnClickListener(mOnClick);
		
		scan_btn = (Button) findViewById(R.id.scan_btn);
		scan_btn.setOnClickListener(mOnClick);
		
		pic_btn = (Button) findViewById(R.id.pic_btn);
        pic_btn.setOnClickListener(mOnClick); 
        
       
        //显示省市区域
        province_spinner = (Spinner)findViewById( R.id.province_spinner );
        city_spinner = (Spinner)findViewById( R.id.city_spinner );
        district_spinner = (Spinner)findViewById( R.id.district_spinner );
        
		code_edit = (EditText) findViewById(R.id.code_edit);
		address_edit = (EditText) findViewById(R.id.address_edit);
		project_edit = (EditText) findViewById(R.id.project_edit);
		name_edit = (EditText) findViewById(R.id.name_edit);
		phone_edit = (EditText) findViewById(R.id.phone_edit);
		note_edit = (EditText) findViewById(R.id.note_edit);
		// Classifies the barcode whenever the field loses focus, so the parameter panel already
		// matches the code before submit.
		code_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String barcode = code_edit.getText().toString();
					// For comma-separated codes, all counts the entries that are not
					// mutiple_Machine. Example: with codes A,B where only A has that type, all=1,
					// so the panel hides and, since 1 differs from 2, a toast warns about the mix.
					// With neither of that type, all=2 and the panel hides without a toast.
					if (barcode.contains(",")) {
						String []barcodes = barcode.split(",");
						int all = 0;
						for (int i = 0; i < barcodes.length; i++) {
							if (!isDuoLianJi(barcodes[i])) {
								all++;
							}
						}
						
						if (all > 0) {
							findViewById(R.id.lyt_fgj_type_values).setVisibility(View.GONE);
							setMutipleMachineValuesNull();
							isMutipleMachine = false;
							if (all != barcodes.length) {
								Toast.makeText(getApplicationContext(), getString(R.string.toast_is_not_fgj), Toast.LENGTH_LONG).show();
							}
						} else {
							// Every entry has that type here. isDuoLianJi on the whole string
							// looks only at its first five characters, which is the first code's
							// prefix.
							if (isDuoLianJi(barcode)) {
								//初始化多联机操作视图
								findViewById(R.id.lyt_fgj_type_values).setVisibility(View.VISIBLE);
								// 初始化风管机 可设置的参数值
								initMutipleMachineValueView();
							}
						}
					} else {
						if (isDuoLianJi(barcode)) {
							//初始化多联机操作视图
							findViewById(R.id.lyt_fgj_type_values).setVisibility(View.VISIBLE);
							// 初始化风管机 可设置的参数值
							initMutipleMachineValueView();
							
						} else if (isHotWater(barcode)) {
							// 热水机
							findViewById(R.id.lyt_fgj_type_values).setVisibility(View.VISIBLE);
							// The hot-water panel applies only to a single code, never to a comma
							// list; the flag is cleared so no edit text is required on submit.
							initHotWaterMachineValueView(barcode);
							isMutipleMachine = false;
						} else {
							findViewById(R.id.lyt_fgj_type_values).setVisibility(View.GONE);
							setMutipleMachineValuesNull();
							setHotWaterMachineValuesNull();
							isMutipleMachine = false;
						}
					}
				}
			}
		});
		code_edit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		
		code_edit.setFocusable(true);

	}

	/**
	 * 初始化多联机操作视图
	 */
	private void initMutipleMachineValueView() {
		// Sets the flag first; the submit branch relies on it to require the two edit texts.
		isMutipleMachine = true;
		TextView tagFirst = (TextView) findViewById(R.id.tv_tag_fisrt);
		TextView tagSecond = (TextView) findViewById(R.id.tv_tag_second);
		TextView tagThird = (TextView) findViewById(R.id.tv_tag_third);
		TextView tagFourth = (TextView) findViewById(R.id.tv_tag_fourth);
		TextView tagFifTh = (TextView) findViewById(R.id.tv_tag_fifth);
		TextView tagSixth = (TextView) findViewById(R.id.tv_tag_sixth);
		
		// Hides the seventh row and the fifth and sixth row spinners used by the hot-water panel,
		// and shows the two edit texts read on submit.
		findViewById(R.id.lyt_seventh_tag).setVisibility(View.GONE);
		findViewById(R.id.lyt_seventh_value).setVisibility(View.GONE);
		
		findViewById(R.id.btn_fifth_value).setVisibility(View.GONE);
		findViewById(R.id.btn_six_value).setVisibility(View.GONE);
		findViewById(R.id.totle_line).setVisibility(View.VISIBLE);
		findViewById(R.id.leng_mei_zjl).setVisibility(View.VISIBLE);
		
		
		tagFirst.setText(getString(R.string.tag_in_out_legnth));
		tagSecond.setText(getString(R.string.tag_in_out_lc));
		tagThird.setText(getString(R.string.tag_in_in_lc));
		tagFourth.setText(getString(R.string.tag_out_max_length));
		tagFifTh.setText(getString(R.string.tag_leng_mei_add));
		tagSixth.setText(getString(R.string.tag_out_totle_line));
		
		// The first, second and fourth helpers make visible again the spinners and dividers that
		// the hot-water panel hides, and each helper resets its slot to its array's first entry.
		initInOutMaxLength();
		
		initInOutLc();
		
		initInInLc();
		
		initFengGuanCD();
	}
	
	/**
	 * 初始化热水机操作视图
	 */
	private void initHotWaterMachineValueView(String barcode) {
		// Repurposes the same six rows plus a seventh for hot-water parameters. The row helpers
		// hide the tag spinners and edit texts of the other panel and point each slot at a
		// different array.
		TextView tagFirst = (TextView) findViewById(R.id.tv_tag_fisrt);
		TextView tagSecond = (TextView) findViewById(R.id.tv_tag_second);
		TextView tagThird = (TextView) findViewById(R.id.tv_tag_third);
		TextView tagFourth = (TextView) findViewById(R.id.tv_tag_fourth);
		TextView tagFifTh = (TextView) findViewById(R.id.tv_tag_fifth);
		TextView tagSixth = (TextView) findViewById(R.id.tv_tag_sixth);
		findViewById(R.id.lyt_seventh_tag).setVisibility(View.VISIBLE);
		findViewById(R.id.lyt_seventh_value).setVisibility(View.VISIBLE);
		TextView tagSeventh = (TextView) findViewById(R.id.tv_tag_seventh);
		
		tagFirst.setText(getString(R.string.tag_auxiliary_water_ank));
		tagSecond.setText(getString(R.string.tag_tank_installation_position));
		tagThird.setText(getString(R.string.tag_refrigerant_connecting_tube));
		tagFourth.setText(getString(R.string.tag_use_of_water));
		tagFifTh.setText(getString(R.string.tag_number_of_people_use));
		tagSixth.setText(getString(R.string.tag_hot_water_point));
		tagSeventh.setText(getString(R.string.tag_apartment_layout_area));

		// The first row depends on a network lookup by the code's first five characters, so
		// initMachineAttr's handler fills its spinner later.
		initMachineAttr(barcode);
		
		initInstallPosition();
		
		initConnectingTube();
		
		initUseWater();
		
		intUserNum();
		
		initHotWaterPoint();
		
		initDepartArea();
	}
	private void initDepartArea() {
		// Seventh row; the chosen apartment layout area is stored in diameter.
		findViewById(R.id.lyt_seventh_value).setVisibility(View.VISIBLE);
		final Spinner spinner = (Spinner) findViewById(R.id.btn_seven_value);
		spinner.setPrompt(getString(R.string.tag_select_hint));
		final String[] items = getResources().getStringArray(R.array.apartment_layout_area);
		diameter = items[0]; // 默认选第一个
		SpinnerStringsAdapter adapter = new SpinnerStringsAdapter(this, items);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				diameter = items[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	private void initHotWaterPoint() {
		// Replaces the totle_line edit text with a spinner; the hot-water point choice goes into
		// addCoolantWeight.
		findViewById(R.id.totle_line).setVisibility(View.GONE);
		findViewById(R.id.btn_six_value).setVisibility(View.VISIBLE);
		
		final Spinner spinner = (Spinner) findViewById(R.id.btn_six_value);
		spinner.setPrompt(getString(R.string.tag_select_hint));
		final String[] items = getResources().getStringArray(R.array.hot_water_point);
		addCoolantWeight = items[0]; // 默认选第一个
		SpinnerStringsAdapter adapter = new SpinnerStringsAdapter(this, items);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				addCoolantWeight = items[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	private void intUserNum() {
		// Replaces the leng_mei_zjl edit text with a spinner; the user-count choice goes into
		// tubeLength.
		findViewById(R.id.leng_mei_zjl).setVisibility(View.GONE);
		findViewById(R.id.btn_fifth_value).setVisibility(View.VISIBLE);

		final Spinner spinner = (Spinner) findViewById(R.id.btn_fifth_value);
		spinner.setPrompt(getString(R.string.tag_select_hint));
		final String[] items = getResources().getStringArray(R.array.number_of_people_use);
		tubeLength = items[0]; // 默认选第一个
		SpinnerStringsAdapter adapter = new SpinnerStringsAdapter(this, items);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				tubeLength = items[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	

	private void initUseWater() {
		// Hides the fourth row's tag spinner and divider and reuses its value spinner for
		// use_of_water, stored in inDropHeight.
		findViewById(R.id.btn_out_max_length_tag).setVisibility(View.GONE);
		findViewById(R.id.fourth_divider).setVisibility(View.GONE);
		
		final Spinner spinner = (Spinner) findViewById(R.id.btn_out_max_length_value);
		spinner.setPrompt(getString(R.string.tag_select_hint));
		final String[] items = getResources().getStringArray(R.array.use_of_water);
		inDropHeight = items[0]; // 默认选第一个
		SpinnerStringsAdapter adapter = new SpinnerStringsAdapter(this, items);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				inDropHeight = items[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	private void initConnectingTube() {
		// Reuses the third row's spinner for refrigerant_connecting_tube, stored in dropHeight.
		final Spinner spinner = (Spinner) findViewById(R.id.btn_in_in_lc);
		spinner.setPrompt(getString(R.string.tag_select_hint));
		final String[] items = getResources().getStringArray(R.array.refrigerant_connecting_tube);
		dropHeight = items[0]; // 默认选第一个
		SpinnerStringsAdapter adapter = new SpinnerStringsAdapter(this, items);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// 保存选中值
				dropHeight = items[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	private void initInstallPosition() {
		// Hides the second row's tag spinner and divider and reuses its value spinner for
		// water_tank_installation_position, stored in ioConnectionLength.
		findViewById(R.id.btn_in_out_tag).setVisibility(View.GONE);
		findViewById(R.id.secont_divider).setVisibility(View.GONE);
		
		final Spinner spinner = (Spinner) this.findViewById(R.id.btn_in_out_value);
		spinner.setPrompt(getString(R.string.tag_select_hint));
		final String[] items = getResources().getStringArray(R.array.water_tank_installation_position);
		ioConnectionLength = items[0]; // 默认选第一个
		SpinnerStringsAdapter adapter = new SpinnerStringsAdapter(this, items);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// 保存选中值
				ioConnectionLength = items[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Fetches the attribute list for the code's first five characters on a new thread and fills
	 * the first row from a main-looper handler. Example: barcode ABCDE12345678 queries ABCDE.
	 */
	private void initMachineAttr(String barcode) {
		Spinner spinner = (Spinner) findViewById(R.id.btn_in_out_length);
		spinner.setPrompt(getString(R.string.tag_select_hint));
		
		// The handler is bound to the main looper, so the view changes below run on the UI thread
		// even though the worker thread sends the message.
		Handler handler = new Handler(getMainLooper()) {
			@Override
			public void dispatchMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0: // 获取机型属性失败
					findViewById(R.id.lyt_first_value).setVisibility(View.GONE);
					spinner.setVisibility(View.GONE);
					break;
				case 2:
					HctResult hctResult = (HctResult) msg.obj;
					// Only a result with status 2 carries a usable list. A null result or any
					// other status hides the row and clears matchWaterbox, while the exception
					// path (message 0) hides the row without clearing it.
					if (hctResult != null && hctResult.status == 2) {
						final List<AttrEntity> items = (List<AttrEntity>) hctResult.data;
						// The first attribute id is taken as the default before any selection; an
						// empty list leaves it null.
						matchWaterbox = items.isEmpty() ? null : items.get(0).id;
						SpinnerAttrsAdapter adapter = new SpinnerAttrsAdapter(StartPwdActivity.this, items);
						spinner.setAdapter(adapter);
						spinner.setVisibility(View.VISIBLE);
						spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								// 保存选中的id
								matchWaterbox = items.get(position).id;
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {}
						});
					} else {
						findViewById(R.id.lyt_first_value).setVisibility(View.GONE);
						spinner.setVisibility(View.GONE);
						matchWaterbox = null;
					}
					break;

				default:
					break;
				}
				super.dispatchMessage(msg);
			};
		};
		new Thread() {
			@Override
			public void run() {
				HctController controller = new HctController(StartPwdActivity.this);
				try {
					HctResult hctResult = controller.getMachineAttr(getApplicationContext(), barcode.substring(0, 5));
					handler.sendMessage(handler.obtainMessage(2, hctResult));
				} catch (Exception e) {
					handler.sendEmptyMessage(0);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Disables the submit button and shows progress, then calls the controller on a worker thread.
	 * The main-thread handler re-enables the button and hides progress whatever the outcome, so
	 * further presses are blocked until the reply arrives.
	 */
	@SuppressWarnings("unchecked")
	private void getBootPwd(final String phone, final String machineId,
			final String gpsLocation, final String province,final String city,
			final String region, final String street, final String projectName,
			final String owner, final String ownerPhone, final String remark,
			final IndustryEntity industry) {
		final ProgressBar loadPb = (ProgressBar) findViewById(R.id.pb_loading);

		sub_btn.setClickable(false);
		loadPb.setVisibility(View.VISIBLE);
		MobclickAgent.onEvent(this, "Submit_start_pwd");
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				// Skips all view work once onDestroy has set mDestroyed, because the reply can
				// arrive after the screen is gone.
				if (mDestroyed) {
					return;
				}
				// 恢复重试机会
				sub_btn.setClickable(true);
				loadPb.setVisibility(View.GONE);
				HctResult hctResult = new HctResult();
				switch (msg.what) {
				case 0: // 获取开机密码失败
					Toast.makeText(context, getString(R.string.net_error_hint), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					hctResult = (HctResult) msg.obj;
					BootPasswordEntity entity = (BootPasswordEntity) hctResult.data;
					// Status "0" means a password came back. For a comma list, bootPwd is split on
					// commas, each part loses its brackets and quotes, and it is paired with the
					// code at the same index. Example: codes A,B with bootPwd ["111","222"] give
					// parts ["111" and "222"], stripped to 111 and 222, shown as A:111 and B:222
					// and saved as two records.
					if (entity.statusCode.equals("0")) {
						// 密码获取成功，存库
						StringBuffer sb = new StringBuffer();
						if (machineId.contains(",")) {
							String []mas = machineId.split(",");
							String []pds = entity.bootPwd.split(",");	
							for (int i = 0; i < mas.length; i++) {
								if (i == 0) {
									sb.append("开机密码\n")
											.append(mas[i]).append(":")
											.append(pds[i].replace("[", "").replace("]", "").replace("\"", ""));
								} else {
									sb.append(",\n")
											.append(mas[i]).append(":").append(pds[i].replace("[", "").replace("]", "").replace("\"", ""));
								}
								
								// One record per code, each carrying the same form fields and the
								// current date and time.
								PwdEntity mPwdEntity = new PwdEntity();
								mPwdEntity.date = Utils.getNowDate();
								mPwdEntity.note = remark;
								mPwdEntity.openPassword = pds[i].replace("[", "").replace("]", "").replace("\"", "");
								mPwdEntity.time = Utils.getNowTimeHM();
								mPwdEntity.ownerName = owner;
								mPwdEntity.projectName = projectName;
								mPwdEntity.province = province;
								mPwdEntity.ownerPhone = ownerPhone;
								mPwdEntity.city = city;
								mPwdEntity.district = region;
								mPwdEntity.street = street;
								mPwdEntity.stripeCode = mas[i];
								mPwdEntity.industry = industry.name;
								mgr.add(mPwdEntity);
							}
							Utils.notice(context, "提示", sb.toString(), null);
						} else {
							// For a single code, only the leading [" and trailing "] pairs are
							// removed for display, while the saved password has every bracket and
							// quote removed.
							sb.append("开机密码\n"+machineId+"："+entity.bootPwd.replace("[\"", "").replace("\"]", ""));
							Utils.notice(context, "提示", sb.toString(), null);
							// 密码获取成功，存库
							PwdEntity mPwdEntity = new PwdEntity();
							mPwdEntity.date = Utils.getNowDate();
							mPwdEntity.note = remark;
							mPwdEntity.openPassword = entity.bootPwd.replace("[", "").replace("]", "").replace("\"", "");
							mPwdEntity.time = Utils.getNowTimeHM();
							mPwdEntity.ownerName = owner;
							mPwdEntity.projectName = projectName;
							mPwdEntity.stripeCode = machineId;
							mPwdEntity.province = province;
							mPwdEntity.ownerPhone = ownerPhone;
							mPwdEntity.city = city;
							mPwdEntity.district = region;
							mPwdEntity.street = street;
							mPwdEntity.industry = industry.name;
							mgr.add(mPwdEntity);
						}
						
					} else if (!entity.statusCode.equals("0")) {
						if (!entity.bootMsg.equals("")) {
							Toast.makeText(context, entity.bootMsg, Toast.LENGTH_SHORT).show();
						} else if (entity.bootMsg.equals("")) {
							Toast.makeText(context, getString(R.string.net_error_hint), Toast.LENGTH_SHORT).show();				
						}
					}
					break;
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				
				try {
					HctController controller = new HctController(context);
					// Sends the located province_loc and city_loc alongside the selected province
					// and city, the three location strings, and the parameter slots as they stand
					// when this thread runs.
					HctResult result = controller.getBootPwd(phone, machineId,mGpsLocation,
							mBaseLocation,mWifiLocation, province_loc,city_loc, 
							province, city, region, street,projectName, owner,
							ownerPhone, remark, industry.en_name,ioConnectionLength,
							inDropHeight,dropHeight,tubeLength,addCoolantWeight,diameter,matchWaterbox);
	
					// Only status 2 is forwarded with its result; any other status or an exception
					// becomes message 0 and the network error toast.
					if (result.status == 2) {
						message.what = result.status;
						message.obj = result;
					} else {
						message.what = 0;
					}
				} catch (Exception e) {
					message.what = 0;
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * 判断条码是否相同
	 * @param barcode 已经存在的条码
	 * @param result 要扫描或添加的条码
	 * @return 是否相同
	 */
	private boolean checkHasSameBarcode(String barcode, String result) {
		// A stored entry may hold several codes joined by '/'; it matches when any part equals
		// result. Example: X/Y against Y is true, against Z false.
		boolean isSame = true;
		  if (barcode.contains("/")) {
			  String []codeArr = barcode.split("/");
			  for (String code: codeArr) {
				  if (code.equals(result)) {
					  return isSame;
				  }
			  }
		  } else {
			  if (barcode.equals(result)) {
				  return isSame;
			  }
		  }
		  return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled scan or crop, changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			
			if (requestCode == RESULT_LOAD_IMAGE) {
				//相册选择
		        Uri selectedImage = data.getData();
		        String[] filePathColumn = { MediaStore.Images.Media.DATA };
		 
		        Cursor cursor = getContentResolver().query(selectedImage,
		                filePathColumn, null, null, null);
		        cursor.moveToFirst();
		        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		        String picturePath = cursor.getString(columnIndex);
		        cursor.close();
		        
		        readerFromSDCardPath(picturePath);
			} else if (requestCode == FLAG_MODIFY_FINISH) {
				// 截图返回
				if (resultCode == RESULT_OK) {
					if (data != null) {
						// The crop flow writes its output to ImageCropUtil's temporary file, which
						// is then decoded from that path.
						ImageCropUtil cropUtil = new ImageCropUtil();
						readerFromSDCardPath(cropUtil.getTmpFilePath());
					}
				}
			} else {
				//扫描条码
				String result = data.getStringExtra("result");
				if (result != null) {
					 String codeText = code_edit.getText().toString();
					 // Rejects a code that is already present, checking each comma entry and each
					 // slash part inside it. Otherwise the code is appended after a comma, or set
					 // when the field is blank.
					 if (!codeText.trim().equals("")) {
						 if (codeText.contains(",")) {
							 String []codeArr = codeText.split(",");
							 for (String code: codeArr) {
								  if (checkHasSameBarcode(code, result)) {
									  Toast.makeText(context, getString(R.string.barcode_info_is_repeat), Toast.LENGTH_SHORT).show();
									  return;
								  }
							}
						 } else {
							  if (checkHasSameBarcode(codeText, result)) {
								  Toast.makeText(context, getString(R.string.barcode_info_is_repeat), Toast.LENGTH_SHORT).show();
								  return;
							  }
						 }
					 }
					 if (code_edit.getText().toString().trim().equals("")) {
						  code_edit.setText(result);
					  } else {
						  code_edit.setText(code_edit.getText() + ","  + result);
					  }
					  
					  Utils.setLastSelection(code_edit);
				}
			}
		}
	}

	/**
	 * One listener for every button. The sub_btn branch classifies the barcode, validates the form
	 * and then calls getBootPwd.
	 */
	private View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_back:
				new KeyboardUtil().hideSoftKeyboard(view);
				finish();
				break;
			case R.id.btn_right:
				Intent hisIntent = new Intent(context,HisRecordActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing history screen forward by clearing
				// activities above it, instead of stacking another copy.
				hisIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(hisIntent);	
				break;
			case R.id.btn_right_first:
				// 联系客服
				Intent intent = new Intent(context,SupportMidActivity.class);
				intent.putExtra("info_type", "Machine_Help");
				startActivity(intent);
				break;
			case R.id.scan_btn:
				Intent scanIntent = new Intent(context, CaptureActivity.class); 
				scanIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(scanIntent, ZXING_DATA);
				break;
			case R.id.pic_btn:
				//截图识别条码
				ImageCropUtil util = new ImageCropUtil();
				// The cropped image comes back under FLAG_MODIFY_FINISH and is decoded in
				// onActivityResult.
				util.doCropImage(StartPwdActivity.this, FLAG_MODIFY_FINISH);
				break;
			case R.id.sub_btn:
				// Classification is repeated here because the field may still have focus, in which
				// case the focus listener has not run for the current text.
				String barcode = code_edit.getText().toString();
				if (barcode.contains(",")) {
					String []barcodes = barcode.split(",");
					int all = 0;
					for (int i = 0; i < barcodes.length; i++) {
						if (!isDuoLianJi(barcodes[i])) {
							all++;
						}
					}
					
					// A mixed list stops the submit with a warning; a list with no mutiple_Machine
					// entry goes on without a panel.
					if (all > 0) {
						findViewById(R.id.lyt_fgj_type_values).setVisibility(View.GONE);
						setMutipleMachineValuesNull();
						isMutipleMachine = false;
						if (all != barcodes.length) {
							Toast.makeText(getApplicationContext(), getString(R.string.toast_is_not_fgj), Toast.LENGTH_LONG).show();
							return;
						}
					} else {
						if (isDuoLianJi(barcode)) {
							// On the first press for such a code, or after the other panel was
							// showing, this only builds the panel and breaks out so the user can
							// fill it. The next press finds the panel visible with the flag set
							// and goes on to submit.
							if (findViewById(R.id.lyt_fgj_type_values).getVisibility() == View.GONE || (isMutipleMachine == false)) {
								findViewById(R.id.lyt_fgj_type_values).setVisibility(View.VISIBLE);
								// 初始化风管机 可设置的参数值
								initMutipleMachineValueView();
								break;
							}
						}
					}
				} else {
					if (isDuoLianJi(barcode)) {
						if (findViewById(R.id.lyt_fgj_type_values).getVisibility() == View.GONE || (isMutipleMachine == false)) {
							findViewById(R.id.lyt_fgj_type_values).setVisibility(View.VISIBLE);
							// 初始化风管机 可设置的参数值
							initMutipleMachineValueView();
							break;
						}
					} else if (isHotWater(barcode)){
						// The hot-water panel is rebuilt when hidden or when the other panel was
						// showing, and that press ends there. When it is already showing with the
						// flag false, the press falls through to submit.
						if (findViewById(R.id.lyt_fgj_type_values).getVisibility() == View.GONE || (isMutipleMachine == true)) {
							findViewById(R.id.lyt_fgj_type_values).setVisibility(View.VISIBLE);
							initHotWaterMachineValueView(barcode);
							isMutipleMachine = false;
							break;
						}
					} else {
						//当前条码既不是多联机也不是热水机时，隐藏操作视图
						findViewById(R.id.lyt_fgj_type_values).setVisibility(View.GONE);
						setMutipleMachineValuesNull();
						setHotWaterMachineValuesNull();
						isMutipleMachine = false;
					}
				}
				
				
				// The signed-in user's phone from the stored login result is sent with the
				// request.
				String phone = LoginResultStoreUtil.get(context).phone;
				String machineId = code_edit.getText().toString().trim();
				String street = address_edit.getText().toString().trim();
				// Built only for the required-field check below.
				String gpsLocation = province+city+district+street;
				String projectName = project_edit.getText().toString().trim();
				
				String owner = name_edit.getText().toString().trim();
				String ownerPhone = phone_edit.getText().toString().trim();
				String remark = note_edit.getText().toString().trim();
				// The industry comes from the spinner tag set by initIndustryBtn's selection
				// handler.
				IndustryEntity industryEntity = (IndustryEntity) ((Spinner) findViewById(R.id.btn_industry)).getTag();
				// For the mutiple_Machine panel the last two slots come from free text and must
				// not be blank.
				if (isMutipleMachine) {
					EditText lmz = (EditText) findViewById(R.id.leng_mei_zjl);
					EditText tl = (EditText) findViewById(R.id.totle_line);
					addCoolantWeight = lmz.getText().toString();
					diameter = tl.getText().toString();
					if (addCoolantWeight.trim().length() < 1 || diameter.trim().length()<1){
						Utils.showToastCenter(context, getString(R.string.barcode_info_is_incomplete));
						return;
					}
				}
				
				
				// Required-field gate; province, city and district are the spinner selections
				// written by the three listener classes.
				if (!phone.equals("") && !machineId.equals("") && !gpsLocation.equals("") && province!=null && city!=null &&
				district!=null && !street.equals("") &&	!projectName.equals("") && !owner.equals("") && !ownerPhone.equals("")
				 && !industryEntity.en_name.equals("")) {
					// Checks run in a fixed order and stop at the first failure with its own
					// toast: Chinese characters, code lengths, owner name rules, owner length up
					// to 20, project name length up to 40, phone format, then a location fix.
					if (Utils.chineseValid(machineId)) {
						Utils.showToastCenter(context, getString(R.string.barcode_length_is_zh));
						return;
					}
					
					
					
					// In a comma list, each entry without '/' must be 13, 15 or 30 characters
					// long; entries containing '/' skip the length check. Example:
					// 1234567890123,ABC/DEF passes, and 12345 alone in such a list fails.
					if (machineId.contains(",")) {
						String mas[] = machineId.split(",");
						if (mas==null || mas.length==0) {
							Utils.showToastCenter(context, getString(R.string.barcode_length_is_wrong));
							return;
						}
						for(String string : mas) {
							if (!string.contains("/")) {
								if (string.length() != 13 && string.length() != 15  && string.length() != 30) {
									Utils.showToastCenter(context, getString(R.string.barcode_length_is_wrong));
									return;
								}
							}
						}
					} else {
						// 一个或"/"多个
						if (machineId.contains("/")) {
							String arr[] = machineId.split("/");
							if (arr.length < 2) {
								Utils.showToastCenter(context, getString(R.string.barcode_length_is_wrong));
								return;
							}
							for(String machine : arr) {
								if (machine.length() != 13 && machine.length() != 15 && machine.length() != 30) {
									Utils.showToastCenter(context, getString(R.string.barcode_length_is_wrong));
									return;
								}
							}
						} else {
							if (machineId.length() != 13 && machineId.length() != 15 && machineId.length() != 30) {
								Utils.showToastCenter(context, getString(R.string.barcode_length_is_wrong));
								return;
							}
						}
						
					}
					
					if (!StringUtil.isNameLegal(owner)) {
						Utils.showToastCenter(context, getString(R.string.barcode_name_is_wrong));
						return;
					}
					
					if (owner.trim().length() > 20) {
						Utils.showToastCenter(context, getString(R.string.barcode_name_length_is_wrong));
						return;
					}
					
					if (projectName.trim().length() > 40) {
						Utils.showToastCenter(context, getString(R.string.barcode_project_name_length_is_wrong));
						return;
					}
					
					if (!StringUtil.isPhone(ownerPhone)) {
						Utils.showToastCenter(context, getString(R.string.barcode_phone_is_wrong));
						return;
					}
							
					// Neither listener has delivered an address yet, so the request waits for a
					// fix.
					if (mGpsLocation == null && mWifiLocation == null && mBaseLocation == null) {
						Toast.makeText(StartPwdActivity.this, R.string.gps_waiting_hint,
								Toast.LENGTH_SHORT).show();
						return;
					}
					
					getBootPwd(phone, machineId, gpsLocation, province, city, district, street,
					projectName, owner, ownerPhone, remark, industryEntity);
				} else {
					Utils.showToastCenter(context, getString(R.string.barcode_info_is_incomplete));
				}
				break;
			}
		}

		@Deprecated
		private void startAlbum() {
			Intent i = new Intent();
		    i.setAction(Intent.ACTION_PICK);
		    i.setType("image/*");
			startActivityForResult(i, RESULT_LOAD_IMAGE);
		}
	};
	
	/**
	 * Looks up the first five characters in the local machine table, follows the series id to the
	 * series table and compares the type name with mutiple_Machine. A null or shorter code, no
	 * machine, a blank series id or no type name all give false.
	 */
	private boolean isDuoLianJi(String lBarcode) {
		boolean isMutiple = false;
		if (lBarcode != null && lBarcode.length() >= 5) {
			DbController controller = new DbController(context);
			MachineListEntity.MachineEntity lEntity = controller.getMachineEntity(lBarcode.substring(0, 5));
			if (lEntity != null && lEntity.seriesId.trim().length() >= 1) {
				SerieListEntity.SerieEntity serieEntity = controller.getSerieEntity(lEntity.seriesId);
				if (serieEntity != null && serieEntity.seriesTypeName != null) {
					isMutiple = serieEntity.seriesTypeName.equals("mutiple_Machine");
				}
			}	
		}
		return isMutiple;
	}
	
	/**
	 * Same lookup chain as isDuoLianJi but matches hotWater_machine; here it runs on the UI
	 * thread, from the focus listener and the submit branch.
	 */
	private boolean isHotWater(String lBarcode) {
		boolean isHotWater = false;
		if (lBarcode != null && lBarcode.length() >= 5) {
			DbController controller = new DbController(context);
			MachineListEntity.MachineEntity lEntity = controller.getMachineEntity(lBarcode.substring(0, 5));
			if (lEntity != null && lEntity.seriesId.trim().length() >= 1) {
				SerieListEntity.SerieEntity serieEntity = controller.getSerieEntity(lEntity.seriesId);
				if (serieEntity != null && serieEntity.seriesTypeName != null) {
					isHotWater = serieEntity.seriesTypeName.equals("hotWater_machine");
				}
			}
		}
		return isHotWater;
	}

	/**
	 * Decodes the image at the path and reads one barcode with ZXing's MultiFormatReader. The code
	 * is appended to the field like a scan, but without the duplicate check.
	 */
	private void readerFromSDCardPath(String picturePath) {
		Hashtable<EncodeHintType, String> hints;
		BinaryBitmap binaryBitmap;
		MultiFormatReader reader;
		 try {
			 
			// Recycles the previous bitmap, so only one decoded image is held at a time.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
			
			DecodeBitmapUtil decodeBitmapUtil = new DecodeBitmapUtil();
			bitmap = decodeBitmapUtil.getHorizontalBitmap(picturePath);
			hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			RGBLuminanceSource source = new RGBLuminanceSource(bitmap);
			binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
			reader = new MultiFormatReader();
		} catch (Exception e) {
			// 图片读取失败时不提示
			return;
		}
		try {
			// When no barcode is found, decode throws and the catch shows the not-found toast.
			Result result = reader.decode(binaryBitmap, hints);
			  if (code_edit.getText().toString().trim().equals("")) {
				  code_edit.setText(result.getText());
			  } else {
				  code_edit.setText(code_edit.getText() + ","  + result.getText());
			  }
			
			Utils.setLastSelection(code_edit);
		} catch (Exception e) {
			try {
				e.printStackTrace();
				Utils.showToastCenter(context,  getString(R.string.not_found_the_barcode_hint));
			} catch (Exception e2) {
			}
		} 
	}
	
	/**
	 * Province selection stores the name and loads that province's cities by its code; each level
	 * reloads the one below, so changing a province replaces both lower lists.
	 */
	class SpinnerOnSelectedListener1 implements AdapterView.OnItemSelectedListener {

	    public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {
	    	province = (String)((CityListItem)adapterView.getItemAtPosition(position)).getName();
			String pcode = ((CityListItem)adapterView.getItemAtPosition(position)).getPcode();
			initSpinner2(pcode);
	    }

	    public void onNothingSelected( AdapterView<?> adapterView ) {
	    }
	}
	
	class SpinnerOnSelectedListener2 implements AdapterView.OnItemSelectedListener {

	    /**
	     * City selection stores the name and loads the districts whose pcode is this city's code.
	     */
	    public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {
	    	city = (String)((CityListItem)adapterView.getItemAtPosition(position)).getName();
			String pcode = ((CityListItem)adapterView.getItemAtPosition(position)).getPcode();
			initSpinner3(pcode);
	    }

	    public void onNothingSelected( AdapterView<?> adapterView ) {
	    }
	}
	
	class SpinnerOnSelectedListener3 implements AdapterView.OnItemSelectedListener {

	    public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {
	    	// The bottom of the cascade; it only records the district name.
	    	district = (String)((CityListItem)adapterView.getItemAtPosition(position)).getName();
	    }

	    public void onNothingSelected( AdapterView<?> adapterView ) {
	    }
	}
	
	/**
	 * Reads every province row into p_list, decoding the name in column index 2 from GBK bytes.
	 * The loop stops at the last row and the code after it adds that row, so each row is read
	 * once. With no rows, the reads throw into the empty catch and the list stays empty.
	 */
	public void initSpinner1() {
		dbm = new DBCityManager(context);
		dbm.openDatabase();
		db = dbm.getDatabase();
		
		p_list.clear();
		
		try{	
			String sql = "select * from province";
			Cursor cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			
			while(!cursor.isLast()){
			String code = cursor.getString(cursor.getColumnIndex("code"));//省pcode为code，city的pcode为pcode
				byte[] bytes = cursor.getBlob(2);
				String name = new String(bytes,"gbk");
				CityListItem myListItem = new CityListItem();
				myListItem.setName(name.trim());
				myListItem.setPcode(code);
				p_list.add(myListItem);
				cursor.moveToNext();
			}
			String code = cursor.getString(cursor.getColumnIndex("code"));
			byte[] bytes = cursor.getBlob(2);
			String name = new String(bytes,"gbk");
			CityListItem myListItem = new CityListItem();
			myListItem.setName(name.trim());
			myListItem.setPcode(code);
			p_list.add(myListItem);
		}catch(Exception e){
		}
		dbm.closeDatabase();
		db.close();
		
		CityAdapter myAdapter = new CityAdapter(this,p_list);
		province_spinner.setAdapter(myAdapter);
		province_spinner.setOnItemSelectedListener( new SpinnerOnSelectedListener1());
	}
	
	/**
	 * Loads the cities whose pcode is the province code. Names are GBK except for the two listed
	 * province codes, whose rows decode as UTF-8. The last row is dropped when its trimmed name is
	 * 市辖区. After the adapter is set, a non-null city_loc selects the matching name, which
	 * continues the cascade.
	 */
	public void initSpinner2(String pcode) {
		dbm = new DBCityManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		
		List<CityListItem> c_list = new ArrayList<CityListItem>();
		
		try{	
			
			String sql = "select * from city where pcode=?";
			Cursor cursor = db.rawQuery(sql, new String[] { pcode });
			cursor.moveToFirst();
			boolean gbk = true;
			if("310000".equals(pcode) || "500000".equals(pcode)){
				gbk = false;
			}
			
			while(!cursor.isLast()){
				String code = cursor.getString(cursor.getColumnIndex("code"));//省pcode为code，city的pcode为pcode
				byte[] bytes = cursor.getBlob(2);
				String name = "" ;
				if(gbk){
					name = new String(bytes,"gbk");
				}else{
					name = new String(bytes,"UTF-8");
				}
				CityListItem myListItem = new CityListItem();
				myListItem.setName(name.trim());
				myListItem.setPcode(code);
				c_list.add(myListItem);
				cursor.moveToNext();
			}
			
			String code = cursor.getString(cursor.getColumnIndex("code"));
			byte[] bytes = cursor.getBlob(2);
			String name = "";
			if(gbk){
				name = new String(bytes,"gbk");
			}else{
				name = new String(bytes,"UTF-8");
			}
			
			CityListItem myListItem = new CityListItem();
			myListItem.setName(name.trim());
			myListItem.setPcode(code);
			if(!name.trim().equals("市辖区")){
				c_list.add(myListItem);
			}
		}catch(Exception e){
		}
		dbm.closeDatabase();
		db.close();
		
		CityAdapter myAdapter = new CityAdapter(this,c_list);
		city_spinner.setAdapter(myAdapter);
		myAdapter.notifyDataSetChanged();
		city_spinner.setOnItemSelectedListener( new SpinnerOnSelectedListener2());
		
		
		if(city_loc!=null){
		for (int i = 0; i < c_list.size(); i++) {
			if (c_list.get(i).getName().equals(city_loc)) {
				city_spinner.setSelection(i, true);
				break;
			}
		}
		}
	}
	
	/**
	 * Loads the districts for the city code, decoding UTF-8 for the two listed city codes and GBK
	 * otherwise. Rows before the last skip the name 市辖区, and a non-null district_loc preselects a
	 * match.
	 */
	public void initSpinner3(String pcode) {
		dbm = new DBCityManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		
		List<CityListItem> d_list = new ArrayList<CityListItem>();
		
		try{	
			
			String sql = "select * from district where pcode=?";
			Cursor cursor = db.rawQuery(sql, new String[] { pcode });
			cursor.moveToFirst();
			boolean gbk = true;
			if(pcode.equals("442000") || pcode.equals("441900")){
				gbk = false;
			}
			while(!cursor.isLast()){
			String code = cursor.getString(cursor.getColumnIndex("code"));//省pcode为code，city的pcode为pcode
				byte[] bytes = cursor.getBlob(2);
				String name = "";
				if(!gbk){
					name = new String(bytes,"UTF-8");
				}else{
					name = new String(bytes,"gbk");
				}
				CityListItem myListItem = new CityListItem();
				myListItem.setName(name.trim());
				myListItem.setPcode(code);
				if(!name.trim().equals("市辖区"))
				d_list.add(myListItem);
				cursor.moveToNext();
			}
			String code = cursor.getString(cursor.getColumnIndex("code"));
			byte[] bytes = cursor.getBlob(2);
			String name = "";
			if(!gbk){
				name = new String(bytes,"UTF-8");
			}else{
				name = new String(bytes,"gbk");
			}
			
			CityListItem myListItem = new CityListItem();
			myListItem.setName(name.trim());
			myListItem.setPcode(code);
			d_list.add(myListItem);
		}catch(Exception e){
		}
		dbm.closeDatabase();
		db.close();
		
		CityAdapter myAdapter = new CityAdapter(this,d_list);
		district_spinner.setAdapter(myAdapter);
		myAdapter.notifyDataSetChanged();
		district_spinner.setOnItemSelectedListener(new SpinnerOnSelectedListener3());
		
		if(district_loc!=null){
				for (int i = 0; i < d_list.size(); i++) {
					if (d_list.get(i).getName().equals(district_loc)) {
						district_spinner.setSelection(i, true);
						break;
					}
				}
		}
		
		
		// With the loc extra set, the first district load starts AMap location once; flipping loc
		// keeps later city changes from restarting it.
		if (loc) {
			init();
			loc = !loc;
		}
	}
	
	/**
	 * Baidu callback. It ignores fixes without an address, files the address into the GPS, wifi or
	 * base slot by location type (network type "wf" counts as wifi), and then stops both location
	 * sources.
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null || !location.hasAddr() || location.getAddrStr() == null)
				return;
			try {
				mLongitude = location.getLongitude();
				mLatitude = location.getLatitude();
				areaName = location.getAddrStr();
				address_edit.setText(location.getStreet());
				switch (location.getLocType()){
				case BDLocation.TypeGpsLocation:
					mGpsLocation = areaName;
					break;
				case BDLocation.TypeNetWorkLocation:
					if("wf".equals(location.getNetworkLocationType())){
						mWifiLocation  = areaName;
					}else{
						mBaseLocation  = areaName;
					}
					break;
				default:
					break;
				}
				mLocClient.stop();
				if (mLocationManagerProxy != null) {
					mLocationManagerProxy.removeUpdates(StartPwdActivity.this);
					mLocationManagerProxy.destroy();
				}
				
				// The located names drive preselection: selecting province_loc below fires the
				// province listener, and the cascade matches city_loc and district_loc.
				province_loc = location.getProvince();
				city_loc = location.getCity();
				Log.e("city_loc", city_loc);
				district_loc = location.getDistrict();
				
				//设置spinner默认项
				CityAdapter myAdapter = new CityAdapter(StartPwdActivity.this,p_list);
				province_spinner.setAdapter(myAdapter);
				myAdapter.notifyDataSetChanged();
				for (int i = 0; i < p_list.size(); i++) {
					if (p_list.get(i).getName().equals(province_loc)) {
						province_spinner.setSelection(i, true);
						break;
					}
				}
				
			} catch (Exception e) {
			}
		}
		public void onReceivePoi(BDLocation poiLocation) {}
	}

    /**
     * Created by init() and null until then, so onPause and the Baidu callback check it first.
     */
    private LocationManagerProxy mLocationManagerProxy;
    protected MyLocationListenner myListener = new MyLocationListenner();
    private boolean loc = false;//true 定位获取
    /**
     * Set in onDestroy so getBootPwd's handler ignores late replies.
     */
    private boolean mDestroyed = false;
    
	
	
	/*百度定位
	 */
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(3000);
		option.setIsNeedAddress(true);
		option.setProdName("gree");//设置产品线名称
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
		mLocClient.setLocOption(option);
		mLocClient.start();
	}
	
	@Override
	protected void onDestroy() {
		// Stops and unregisters the Baidu client, marks the activity destroyed for pending
		// handlers, and closes the record store.
		super.onDestroy();
		// 退出时销毁定位
		mLocClient.stop();
		mLocClient.unRegisterLocationListener(myListener);
		mDestroyed = true;
		mgr.closeDB();
	}
	
	/**
	 * Platform LocationListener callbacks that the implemented interface requires; they do
	 * nothing, so only the AMapLocation overload updates state.
	 */
	@Override
	public void onLocationChanged(Location location) {	
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(final AMapLocation location) {
	        // AMap callback. When the province is blank, a city found in the fixed four-name
	        // string becomes the province; for example, city 上海市 sets province_loc to 上海市. If the
	        // city is blank too, province_loc becomes the placeholder 待确定 with a toast. A blank
	        // city sets city_loc to that placeholder.
	        if (location != null&&location.getAddress()!=null) {
	           try{
		            mLongitude = location.getLongitude();
					mLatitude = location.getLatitude();
					areaName = location.getAddress();
					
					province_loc = location.getProvince();
					if(location.getProvince()==null||location.getProvince().trim().length()==0){
						if(location.getCity()!=null&&location.getCity().trim().length()>0){
							String pcity="上海市北京市天津市重庆市";
							if(pcity.contains(location.getCity())){
								province_loc =  location.getCity();
							}
						}else{
							province_loc = "待确定";
							Toast.makeText(getApplicationContext(), "错误码01，定位省份失败",Toast.LENGTH_LONG).show();
						}
					}
					
					city_loc = location.getCity();
					if(location.getCity()==null||location.getCity().trim().length()==0){
						city_loc = "待确定";
						Toast.makeText(getApplicationContext(), "错误码02，定位城市失败",Toast.LENGTH_LONG).show();
					}
					Log.e("city_loc", city_loc);
					district_loc = location.getDistrict();
					
					address_edit.setText(location.getStreet());
	
					// Stops both location sources after this first usable fix, so later fixes do
					// not overwrite the form.
					mLocClient.stop();
				    mLocationManagerProxy.removeUpdates(this);
					mLocationManagerProxy.destroy();
					
					// The wifi or base slot is chosen by whether wifi is connected at this moment,
					// not by how the fix was obtained.
					if (Utils.isWifiNetworkConnected(this)) {
						mWifiLocation = areaName;
					} else {
						mBaseLocation = areaName;
					}
					
					//设置spinner默认项
					CityAdapter myAdapter = new CityAdapter(this,p_list);
					province_spinner.setAdapter(myAdapter);
					myAdapter.notifyDataSetChanged();
					for (int i = 0; i < p_list.size(); i++) {
						if (p_list.get(i).getName().equals(province_loc)) {
							province_spinner.setSelection(i, true);
							break;
						}
					}
	           }catch(Exception e){
	           }	
	        }
	}
	

	@Override
	protected void onPause() {
		// Ends AMap location whenever the screen pauses. onResume does not call init() again, so
		// this source delivers no fix after a pause.
		super.onPause();
		 if (mLocationManagerProxy != null) {
			    mLocationManagerProxy.removeUpdates(this);
		        mLocationManagerProxy.destroy();
		    }
	}
}
