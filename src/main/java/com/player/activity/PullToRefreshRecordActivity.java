/*
 * Shows one camera's recorded clips in a pull-to-refresh list, opens a clip in the player, and
 * queues clips for download. onCreate starts a GetNextPageTask for page 1, the more button loads
 * each further page, and a pull runs GetDataTask. Both background paths fetch through synchronized
 * methods and post list changes to the UI thread, where RecordAdapter reads mListItems. Back
 * navigation goes either to the device list or to the camera's live stream, chosen by a stored
 * flag.
 */
package com.player.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.Device;
import com.app.RecordItem;
import com.app.activities.DevicesLenovoActivity;
import com.app.activities.DownloadActivity;
import com.app.download.dao.RecordDao;
import com.peltavia.widget.TopBar;
import com.welvavo.R;
import com.player.JvMediaPlayer;
import com.utils.Network;
import com.utils.SDCardSizeUtil;
import com.utils.SecurityRecodeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Lists recorded clips for camera mLastCameraIndex, fetched from the native layer 64 per page.
 * Pull-to-refresh puts records newer than the list head at its top, and the more button appends
 * the next page.
 */
public class PullToRefreshRecordActivity extends ListActivity 
{
	private final static String ACTIVITY_TAG = "Log";
	/**
	 * Id of the list head at the last pull; only records with a larger id are added by a refresh.
	 * It stays 0 until a pull finds the list non-empty.
	 */
	private int mHeadRecordId = 0; // 上拉刷新不重新加载数据
	/**
	 * Camera index from the launching intent, used for every native fetch and for the live stream
	 * path on back.
	 */
	private int mLastCameraIndex = 0;
	private Device device;
	/**
	 * Next page number to request; it starts at 1 and advances after each page load that does not
	 * throw.
	 */
	private int mRecordPage = 1;
    private Handler mHandler;
    /**
     * Records in display order, with pulled records first; it is only changed inside Runnables
     * posted to the UI thread.
     */
    private LinkedList<RecordItem> mListItems;
    private RecordAdapter mListItemAdapter;
    Button mMoreButton;//加载更多按钮
    LinearLayout tv_down_hint;//已添加到下载
    private TopBar mTopbar;
    
    
    /**
     * Holds the "NotOnline" flag read on back and the "recordId" written when a download is
     * queued.
     */
    SharedPreferences mSettings; 

    
	@Override
	public void setContentView(int layoutResID) {
		mTopbar = new TopBar(this);		
		mTopbar.setBackgroundResource(R.drawable.nav_bg);
		mTopbar.setHomeIcon(R.drawable.draw_back);
		mTopbar.setOnHomeClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Goes through the same navigation as the back key, then finishes.
				onBackPressed();
				finish();			
			}
		});
		
    	LinearLayout linearlayout = new LinearLayout(this);
    	linearlayout.setOrientation(LinearLayout.VERTICAL);
    	
    	LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View userView = factory.inflate(layoutResID, null);
    	
		// 适应手机屏幕尺寸 设置TopBar尺寸
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);		
		// TopBar height scales with screen height at 60 px per 800 px, so a 1280 px tall screen
		// gives scale 1.6 and a 96 px bar.
		float scale = dm.heightPixels * 1.0f / 800 ;
		int newSize = (int) (60 * scale);

    	linearlayout.addView(mTopbar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, newSize));
    	linearlayout.addView(userView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
    	
    	super.setContentView(linearlayout);
	}
	
    public TopBar getTopBar() {
        return mTopbar;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
		mSettings = getSharedPreferences("LeLink-Config", MODE_PRIVATE); 
        Intent intent = getIntent(); 
        if(intent != null)
        {
        	mLastCameraIndex = intent.getIntExtra("LastCameraIndex", 0); 
        }

		Log.e(ACTIVITY_TAG, mLastCameraIndex + "");

        // Must run before the findViewById calls below, because those views exist only inside the
        // inflated layout.
        setContentView(R.layout.pull_to_refresh);
        tv_down_hint=(LinearLayout)findViewById(R.id.tv_down_hint);
        tv_down_hint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PullToRefreshRecordActivity.this, DownloadActivity.class);
				startActivity(intent);
				 
			}
		});
        getTopBar().setTitle("录像事件");
        mMoreButton = (Button) findViewById(R.id.button_nextpage);
		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
				if (mListItems != null)
				{
					// Click positions run one ahead of mListItems, so position 1 opens the first
					// record.
					RecordItem curRecord = mListItems.get(pos - 1);
					
					Log.d("RecordDebug", "RecordId:"+curRecord.id);
					if(curRecord!=null){
						Intent intent = new Intent();
						ArrayList<String> pathList = new ArrayList<String>();
						String path = "llsrec://"+curRecord.id+"@"+curRecord.vodHost+":"+curRecord.vodPort+"/.h264";
						pathList.add(path);
						intent.putExtra("selected", 0);
						intent.putExtra("playlist", pathList);
						intent.putExtra("recordId", curRecord.id+"");
						intent.putExtra("isPlayerRecord", true);
						intent.setClass(PullToRefreshRecordActivity.this, PlayerActivityNew.class);
						startActivity(intent);
						// The list closes once the player is started.
						finish();
					}
				}
				
			}
        });
        
		((PullToRefreshListView) this.getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 刷新未完成时禁用加载更多
                mMoreButton.setEnabled(false);
                mMoreButton.setText("正在加载更多……");
                
                // 刷新未完成不响应点击事件
                PullToRefreshRecordActivity.this.getListView().setClickable(false);
                // GetDataTask's onPostExecute re-enables the button and list clicks when the pull
                // finishes.
                new GetDataTask().execute();
            }
        });
        
        mMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no connection, only a dialog is shown and the button stays enabled.
				if (!Network.isConnect(PullToRefreshRecordActivity.this))
				{
					new AlertDialog.Builder(PullToRefreshRecordActivity.this)
						.setIcon(R.drawable.help_ico)
						.setTitle("提示")
						.setMessage("对不起，网络已断开！")
						.setPositiveButton("确定", null)
						.show();
				}
				else
                {
	                // 加载更多未完成不响应点击
	                mMoreButton.setEnabled(false);
	                mMoreButton.setText("正在加载更多……");
                	// 加载分页查询操作在新线程进行，不阻塞界面显示
		            new GetNextPageTask().execute();
                }
			}
        });
        
        // The list and adapter are set before the first task starts, because the fetch posts
        // additions into mListItems.
        mListItems = new LinkedList<RecordItem>();
        mListItemAdapter = new RecordAdapter(); 
        setListAdapter(mListItemAdapter);
        
        // 加载分页查询操作在新线程进行，不阻塞界面显示
        new GetNextPageTask().execute();
        
    }
    
    /**
     * Loads page mRecordPage off the UI thread. The list itself is changed on the UI thread, where
     * the adapter is told at once.
     */
    private class GetNextPageTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
	        refreshNextPage();
	        return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The row count and scroll below read the list view, so the adapter is notified first.
			mListItemAdapter.notifyDataSetChanged();	
                       
            int bottom_pos = PullToRefreshRecordActivity.this.getListView().getCount();
            // 跳到列表末尾
            PullToRefreshRecordActivity.this.getListView().setSelection(bottom_pos);
		 
            // The more-button row shows only when the list view holds more than 16 rows and is
            // hidden at 16 or fewer.
            if (bottom_pos <= 16)
            {
            	findViewById(R.id.linearlayout_nextpage_button).setVisibility(View.GONE);
            }
            else if (bottom_pos>16)
            {
				findViewById(R.id.linearlayout_nextpage_button).setVisibility(View.VISIBLE);
            }
        	
            // Restores the button that the click handler disabled, whatever the fetched page held.
            mMoreButton.setText("加载更多……");
            mMoreButton.setEnabled(true);
			
			super.onPostExecute(result);
		}
    }
    
    //配置发生改变时
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Every branch below is an empty statement, so orientation and keyboard changes get only
        // the superclass handling.
        super.onConfigurationChanged(newConfig);

        //横屏或竖屏
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            ;
        else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            ;
        
        //如果隐藏了键盘，或者所显示
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
            ;
        else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
            ;
    }
    

    /**
     * Synchronized with getNextPageRecord so a refresh and a page load never fetch at the same
     * time. Always asks for page 1. With head id 120 and fetched ids 125, 121, 120, only 125 and
     * 121 are added, in that order before the head.
     */
    synchronized void getTopPageRecord() {
		// 根据当前摄像头ID获取录像列表
		final int recordCount = 64;
		// Each slot gets a fresh RecordItem for the native call to fill, and only the first count
		// slots are read afterwards.
		RecordItem[] recordItems = new RecordItem[recordCount];
		for (int i = 0; i < recordItems.length; i++)
			recordItems[i] = new RecordItem();
		int count = JvMediaPlayer.nativeGetRecordClipPageList(mLastCameraIndex, 1, recordItems);
		if (count > 0) {
			// 只保留比列表首项更新的记录
			if (!mListItems.isEmpty()) {
				// When the list is empty the previous head id is kept, which is 0 on a first pull,
				// so every fetched record with a positive id passes.
				mHeadRecordId = mListItems.get(0).getId();
			}
			final ArrayList<RecordItem> items = new ArrayList<RecordItem>();
			for (int i = 0; i < count; i++) {
				RecordItem item = recordItems[i];					
				if (item.getId()>mHeadRecordId)
				{
					items.add(item);
				}
			}
			runOnUiThread(new Runnable() {
				public void run() {
					// Inserting at index 0 keeps the fetched order above the old head.
					mListItems.addAll(0, items);
					mListItemAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	synchronized int getNextPageRecord(int nextPage) throws UnsatisfiedLinkError {
		// 每页64 条数据，初始查询加载第一页
		final int recordCount = 64;
		// Final so the posted Runnable can read the filled array after this method has returned.
		final RecordItem[] recordItems = new RecordItem[recordCount];
		for (int i = 0; i < recordItems.length; i++)
			recordItems[i] = new RecordItem();
		final int count = JvMediaPlayer.nativeGetRecordClipPageList(mLastCameraIndex, nextPage, recordItems);
		// Additions run on the UI thread, where the adapter reads the list; this method returns
		// before they run.
		runOnUiThread(new Runnable() {
			public void run() {
				for (int i = 0; i < count; i++) {
					mListItems.add(recordItems[i]);// 添加到链表
				}
				mListItemAdapter.notifyDataSetChanged();
			}
		});
		// Returns the page size rather than count, so the caller advances the page after every
		// call that returns, even one that fetched nothing.
		return recordCount ;	
	}
	
    /**
     * Called from GetNextPageTask's background thread. An UnsatisfiedLinkError from the native
     * call gives 0 and leaves mRecordPage unchanged, so the same page is requested next time.
     */
    int refreshNextPage() {
        int result=0;
		try {
			result = getNextPageRecord(mRecordPage);
		} catch (UnsatisfiedLinkError e) {
			result=0;
		}
        if(result>0) mRecordPage++;//翻至下一页
        return result;
    }
    
    @Override
    public void onBackPressed() 
    {
    	// A missing flag counts as false and leads to the player branch.
    	boolean notOnline = mSettings.getBoolean("NotOnline", false);
    	if(notOnline){
    		Intent intent = new Intent(PullToRefreshRecordActivity.this,DevicesLenovoActivity.class);//返回到摄像头列表
    		startActivity(intent);
    		finish();
    	}else{
    		Intent intent = new Intent();
    		ArrayList<String> pathList = new ArrayList<String>();
    		String path = "lls://" + mLastCameraIndex + "@203.0.113.10:2000/.h264";
    		pathList.add(path);
    		intent.putExtra("selected", 0);
    		intent.putExtra("playlist", pathList);
    		intent.putExtra("isPlayerRecord", false);
    		intent.setClass(PullToRefreshRecordActivity.this, PlayerActivityNew.class);
    		startActivity(intent);
    		finish();
    	}     
        // Runs after finish has already been requested on either branch.
        super.onBackPressed();
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();
    }
    
    private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
	        getTopPageRecord();
	        return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mListItemAdapter.notifyDataSetChanged();	
			((PullToRefreshListView) PullToRefreshRecordActivity.this.getListView()).onRefreshComplete();		
                       
            // A count of exactly 1 is taken as no records and shows a dialog; otherwise the
            // more-button row follows the same 16-row rule as GetNextPageTask.
            int bottom_pos = PullToRefreshRecordActivity.this.getListView().getCount();

            if(bottom_pos == 1){
		    	new AlertDialog.Builder(PullToRefreshRecordActivity.this)
		    	.setTitle("温馨提示")
		    	.setMessage("对不起！暂无录像资料！")
		    	.show()
		    	.setCanceledOnTouchOutside(true);
            }
            else if (bottom_pos <= 16)
            {
            	findViewById(R.id.linearlayout_nextpage_button).setVisibility(View.GONE);
            }
            else if (bottom_pos>16)
            {
				findViewById(R.id.linearlayout_nextpage_button).setVisibility(View.VISIBLE);
            }
            // Restores the button state set in onRefresh.
            mMoreButton.setText("加载更多……");
            mMoreButton.setEnabled(true);
            
            // 刷新完成后恢复点击响应
            PullToRefreshRecordActivity.this.getListView().setClickable(true);

			super.onPostExecute(result);
		}
	}
    
    /**
     * Adapter over mListItems, whose getItemId gives 0 for every row.
     */
    private final class RecordAdapter extends BaseAdapter {    
        public int getCount() {
            return mListItems.size();
        }
        
        public Object getItem(int pos) {
            return mListItems.get(pos);
        }
        
        public long getItemId(int id) {
            return 0;
        }
        
		public View getView(final int pos, View convertView, ViewGroup parent) {
			View v = convertView;
	    	RecordViewWrapper wrapper = null;
			// A new row stores a RecordViewWrapper as its tag. A reused row has its icon reset to
			// download_logo1, so it does not keep the downloaded icon of the record it showed
			// before.
			if (v == null) {  
	        	v = getLayoutInflater().inflate(R.layout.record_list_item, null);//用自定义的record_list_item.xml载入
	        	wrapper = new RecordViewWrapper(v);
	        	v.setTag(wrapper);	        	
	        } else {            
	        	wrapper = (RecordViewWrapper) v.getTag();
	        	wrapper.getIv_down_logo().setImageResource(R.drawable.download_logo1);
	        }
			
			final RecordItem item = mListItems.get(pos);
			String dbName=SecurityRecodeUtil.Get("username");
			// Each bind opens a RecordDao for the database named by the stored user name and
			// switches the icon when this record's id is found there.
			RecordDao recordDao=new RecordDao(PullToRefreshRecordActivity.this,dbName);
			if(recordDao.find(item.getId()+"")!=null)//数据库中存在相同数据，存在修改icon
			{
				wrapper.getIv_down_logo().setImageResource(R.drawable.download_logo2);
			}
			wrapper.getId().setText(""+item.getId());
			wrapper.getStart_time().setText(item.getBeginTime());
			String beginDateTimeStr = item.beginTime;
			String endDateTimeStr = item.endTime;
			// Duration is end minus begin in whole seconds, truncated, so 10:00:00 to 10:01:30
			// gives 90000 ms and is shown as 90. A parse failure leaves millis at 0.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date beginDateTime;
			Date endDateTime;
			long millis = 0;
			try {
				beginDateTime = df.parse(beginDateTimeStr);
				endDateTime = df.parse(endDateTimeStr);
				millis = endDateTime.getTime() - beginDateTime.getTime();
			} catch (ParseException pe) {
				pe.printStackTrace();
			}
			wrapper.getEnd_time().setText("时长:"+millis/1000+"秒");
			
			// The listener needs a final reference to this row's wrapper so it can swap the icon.
			final RecordViewWrapper holder = wrapper;
			//下载录像按钮点击事件
	        wrapper.getLl_down().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//录像下载
					tv_down_hint.setVisibility(View.VISIBLE);
					String dbName=SecurityRecodeUtil.Get("username");
					RecordDao recordDao=new RecordDao(PullToRefreshRecordActivity.this,dbName);
					// The record is looked up by position when the button is clicked, not when the
					// row was bound.
					RecordItem item = mListItems.get(pos);
					int recordId=item.id;
					String id=recordId+"";
				 	String startTime = item.beginTime;
				 	String endTime = item.endTime;
				 	String isDown="0";
				 	// The target file is named by record id under kanjiabao on external storage
				 	// and is stored with isDown "0".
				 	String path =Environment.getExternalStorageDirectory().getAbsolutePath()+"/kanjiabao/" +item.id + ".mp4";
					// The database entry is written only when external storage is mounted and
					// SDCardSizeUtil.isAvailableSpace(20) is true; otherwise a dialog names the
					// failed check.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//判断手机SD卡
						if (SDCardSizeUtil.isAvailableSpace(20)) {//剩余空间足够
						 	// 添加到数据库，已存在时返回false
						 	boolean added=recordDao.add(id,startTime,endTime,isDown,path);
						 	if(!added){
								Toast.makeText(PullToRefreshRecordActivity.this,"已添加到下载列表", Toast.LENGTH_SHORT).show();
						 	}else{
								 // Only a new entry switches the icon, saves the id under
								 // "recordId" in preferences and starts the download service by
								 // its action; both branches show the same toast.
								 holder.getIv_down_logo().setImageResource(R.drawable.download_logo2);
								 Toast.makeText(PullToRefreshRecordActivity.this,"已添加到下载列表", Toast.LENGTH_SHORT).show();
								 Intent intent=new Intent();
								 mSettings.edit().putString("recordId", recordId+"").commit();
								 intent.setAction("com.app.service.DownService");
								 startService(intent);
						 	}
						} else {
							new AlertDialog.Builder(PullToRefreshRecordActivity.this)
							.setIcon(R.drawable.help_ico)
							.setTitle("提示")
							.setMessage("手机剩余空间不足，清理空间后再试。")
							.setPositiveButton("确认", null)
							.show()
							.setCanceledOnTouchOutside(true);
						}
					}else{
						new AlertDialog.Builder(PullToRefreshRecordActivity.this)
						.setIcon(R.drawable.help_ico)
						.setTitle("提示")
						.setMessage("手机储存卡不可用，请检查。")
						.setPositiveButton("确认", null)
						.show()
						.setCanceledOnTouchOutside(true);
					}
					
				}
			});
			return v;
		}
	}
}
