/*
 * Shows the user's camera devices in a list inside a sliding-menu activity, and opens live or
 * recorded playback when one is tapped. onCreate reads the stored user name, builds the top bar
 * and sliding menu, and wires the views. It then starts RefreshCameraListTask, which fetches a
 * validity count and the device list on a worker thread and fills the list on the main thread
 * through displayDevices. mDevices, mCurrentDevices and mDeviceAdapter are shared across these
 * steps: each display call rebuilds the element list and adapter from mDevices, and the tap
 * listener reads back through that adapter to reach the Device given to playDevice. playDevice
 * checks online state and connectivity before leaving for a player screen.
 */
package com.app.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.Client;
import com.app.Device;
import com.app.GlobalParams;
import com.peltavia.widget.Element;
import com.peltavia.widget.LenovoDevicesAdapter;
import com.peltavia.widget.LenovoDevicesGroupAdapter;
import com.peltavia.widget.TopBar;
import com.welvavo.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.player.JvMediaPlayer;
import com.player.activity.PlayerActivityNew;
import com.player.activity.PullToRefreshRecordActivity;
import com.utils.Network;
import com.lenovo.httpsecurity.SecurityCommunication;
import com.utils.SecurityRecodeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device list screen under a left sliding menu. Guest users pick one of four groups, and devices
 * are filtered by name prefix; other users see every device. The list is loaded by
 * RefreshCameraListTask when the screen is created.
 */
public class DevicesLenovoActivity extends SlidingFragmentActivity
        implements OnItemClickListener, OnClickListener,OnTouchListener
{
    /**
     * Message codes for mHandler; the background refresh sends the network-disable and data-update
     * codes, and handleMessage acts on those two.
     */
    private final static int HANDLER_DATA_UPDATE = 0x0100;
    private final static int HANDLER_PLAY_DEVICE = 0x0101;
    private final static int HANDLER_NETWORK_DISABLE = 0x0102;

    /**
     * Application-wide client taken from MainApp in onCreate; the refresh task skips all loading
     * while it is null.
     */
    private Client mClient;
    /**
     * Written by the refresh task's worker thread and read on the main thread afterwards; stays
     * null until a refresh with a working connection has run.
     */
    private List<Device> mDevices; // 设备列表

    private ListView mListViewCamera;
    private View mBtnListdo;
    private View mLayoutGroups;
    private TextView mTvCameraGroup;
    private TextView mTvOrderNumber;
    private ProgressDialog mProgressDialog;
    private TopBar mTopbar;
    /**
     * Private preferences opened in onCreate; the refresh reads a stored token from them and
     * playDevice writes the NotOnline flag into them.
     */
    SharedPreferences mSettings;

    private Handler mHandler;
    /**
     * Holds a string resource id for a group name, not a list position; 0 means no group chosen
     * yet, and displayDevices() then falls back to the first group.
     */
    private int mCurrentGroupIndex = 0;
    private TextView mNoCameraTextView;
    /**
     * Each displayDevices call replaces it.
     */
    private LenovoDevicesAdapter mDeviceAdapter;
    /**
     * Elements built by getDevicesByName for the list now on screen; row positions index this
     * list, not mDevices.
     */
    private List<Element> mCurrentDevices;
    private String mUserName;
    /**
     * Must run on the main thread so the Handler binds to its looper; handleMessage then runs
     * there even when the messages come from the refresh task's worker thread.
     */
    private void initHandler()
    {
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case HANDLER_DATA_UPDATE:
                        // 列表尚未建立时没有适配器
                        if (mDeviceAdapter != null)
                        {
                            // Both notifications go to the current adapter, so the list redraws
                            // from whatever mCurrentDevices holds.
                            mDeviceAdapter.notifyDataSetChanged();
                            mDeviceAdapter.notifyDataSetInvalidated();
                        }
                        break;
                    case HANDLER_NETWORK_DISABLE:
                        // Shown when the refresh finds no connection; it is sent as a message
                        // because the check runs on a worker thread, where the dialog can't be
                        // built.
                        new AlertDialog.Builder(DevicesLenovoActivity.this).setIcon(R.drawable.help_ico)
                        .setTitle("提示").setMessage("对不起，网络已断开！").setPositiveButton("确定", null).show();
                        break;

                }
            }

        };

    };
    
    //改变首页的4个条目
    private OnItemClickListener listenerGroupListener = new OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Starts from the current group so that a position outside 0 to 3 keeps it; the four
            // cases follow the order in which initGroupLayout builds the rows.
            int groupNameIndex = mCurrentGroupIndex;
            switch (position)
            {
                case 0:
                    groupNameIndex = R.string.adl_grouitem1;
                    break;
                case 1:
                    groupNameIndex = R.string.adl_grouitem2;
                    break;
                case 2:
                    groupNameIndex = R.string.adl_grouitem3;
                    break;
                case 3:
                    groupNameIndex = R.string.adl_grouitem4;
                    break;
            }
            // Until a device list has been loaded there is nothing to filter.
            if (mDevices != null)
                displayDevices(groupNameIndex);
            // The picker closes whether or not a list was redrawn.
            mLayoutGroups.setVisibility(View.GONE);
        }
    };

    private OnClickListener listenerGroupClick=new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Tapping the overlay itself, outside a group row, just hides it.
            mLayoutGroups.setVisibility(View.GONE);
        }
    };

    
    /**
     * Opens or closes the group picker from the list button, which onCreate makes visible only for
     * guests.
     */
    private OnClickListener listenerListdoClick=new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            toggleGroup();
        }
    };
    
    private OnClickListener listenerOrderOnClick=new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Drops the first five characters of the order-number text and all hyphens, so for
            // example "Tel: 12-34" dials 1234; the resource text must keep that five-character
            // prefix.
            String phoneNumber=getString(R.string.adl_order_number).substring(5).replaceAll("-", "");
            Intent intent = new Intent();
            // ACTION_CALL dials at once rather than opening the dialer, which needs the call-phone
            // permission.
            intent.setAction(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:"+phoneNumber));
            startActivity(intent);
        }
    };
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The menu key opens or closes the sliding menu and the event is consumed; other keys get
        // the default handling.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            toggle();
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    /**
     * This runs before any data is loaded, so mDeviceAdapter is still null here. displayDevices
     * sets a new adapter and listener once the list arrives.
     */
    void initTreeView()
    {
        ListView treeview=(ListView)findViewById(R.id.adl_lv_camera);
        // The listener keeps the adapter it is given, so it must be replaced whenever the adapter
        // is; displayDevices replaces both together.
        TreeViewItemClickListener treeViewItemClickListener = new TreeViewItemClickListener(mDeviceAdapter);

        treeview.setAdapter(mDeviceAdapter);
        treeview.setOnItemClickListener(treeViewItemClickListener);
    }
    
    
    @Override
    public void setContentView(int layoutResID)
    {
        // Wraps every layout in a vertical LinearLayout with the top bar above it; mTopbar is only
        // set here, so getTopBar returns null before the first call.
        mTopbar = new TopBar(this);
        mTopbar.setBackgroundResource(R.drawable.nav_bg);
        mTopbar.setHomeIcon(R.drawable.draw_home);
        LinearLayout layout=new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        getTopBar().setTitle("设备列表");
        getTopBar().setOnHomeClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        // Needs mUserName, which onCreate reads before calling this method.
        if(mUserName.equalsIgnoreCase("guest"))//当前是游客模式,显示查询展示列表的按钮
        {
            getTopBar().addToolButton(1011, R.drawable.adl_group_icon,
                    new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleGroup();
                }
            });
        }

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(layoutResID, null);
        DisplayMetrics dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Scales the bar height to the screen height against an 800-pixel reference: on a display
        // 1280 pixels high, scale is 1.6 and the bar gets 96 pixels.
        float scale=dm.heightPixels*1.0f/800.0f;
        layout.addView(mTopbar,new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,(int)(60*scale)));
        layout.addView(contentView,new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        super.setContentView(layout);
    }
    
    public TopBar getTopBar() {
        return mTopbar;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSettings = this.getSharedPreferences("LeLink-Config", MODE_PRIVATE);
        // Must be read before setContentView below, whose override compares this name with guest.
        mUserName= SecurityRecodeUtil.Get("username");
        setContentView(R.layout.activity_devices_lenovo);
        
        //侧滑栏
        SlidingMenu sm = getSlidingMenu();
        sm.setMode(SlidingMenu.LEFT);
        // The behind view hosts LeftMenuFragment, which the transaction below places into
        // menu_frame.
        setBehindContentView(R.layout.menu_frame);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame, new LeftMenuFragment()).commit();
        // customize the SlidingMenu
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        
        
        // Placeholder dialog; the refresh task replaces it with the one it shows and later
        // dismisses.
        mProgressDialog = new ProgressDialog(this);
        mListViewCamera = (ListView) findViewById(R.id.adl_lv_camera);
        mLayoutGroups=findViewById(R.id.adl_lay_group);
        mLayoutGroups.setOnClickListener(listenerGroupClick);
        mBtnListdo=findViewById(R.id.adl_img_listdo);
        mBtnListdo.setOnClickListener(listenerListdoClick);
        //设置订购电话监听器
        mTvOrderNumber=(TextView)findViewById(R.id.adl_tv_orderphone);
        mTvOrderNumber.setOnClickListener(listenerOrderOnClick);
        // Runs while the adapter is still null; the real adapter is set after the first load.
        initTreeView();

        if(mUserName.equalsIgnoreCase("guest"))//游客模式
        {
            mBtnListdo.setVisibility(View.VISIBLE);
            mLayoutGroups.setVisibility(View.VISIBLE);
            // Guests see the group picker at start; a worker thread waits five seconds and then
            // posts a fade-out back to the main thread.
            Thread thread=new Thread(new Runnable()
            {
                
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(5000);
                        // mHandler is assigned by initHandler further down in this onCreate, and
                        // the post relies on that having happened during the five-second wait.
                        mHandler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                Animation animation=AnimationUtils.loadAnimation(DevicesLenovoActivity.this, R.anim.anim_feda_out);
                                mLayoutGroups.setAnimation(animation);
                                mLayoutGroups.setVisibility(View.GONE);
                            }
                        });
                    }
                    catch(Exception e){}
                    
                }
            });
            thread.start();
        }
        else
        {
            mBtnListdo.setVisibility(View.GONE);
            mLayoutGroups.setVisibility(View.GONE);
        }
        // Called after the guest thread starts but before any message is sent: that thread touches
        // mHandler only after its delay, and the refresh task starts further down.
        initHandler();
        initGroupLayout();
        
        mTvCameraGroup=(TextView)findViewById(R.id.adl_tv_title);
        mNoCameraTextView=(TextView)findViewById(R.id.adl_tv_nocamera);
        // 设置当前Activity所使用的客户端
        mClient = ((MainApp) this.getApplication()).getClient();
                
        // The first load; the refresh button starts another one the same way.
        RefreshCameraListTask task = new RefreshCameraListTask(this);
        task.execute();
    }
    
    private void initGroupLayout()
    {
        // Each row map stores the drawable id as a string under icon and the group title under
        // title; only title is bound by the from and to arrays below.
        List<Map<String,String>> list=new ArrayList<Map<String,String>>();
        Map<String,String> map=new HashMap<String,String>();
        map.put("icon", String.valueOf(R.drawable.adl_group1));
        map.put("title", getString(R.string.adl_grouitem1));
        list.add(map);
        map=new HashMap<String,String>();
        map.put("icon", String.valueOf(R.drawable.adl_group2));
        map.put("title", getString(R.string.adl_grouitem2));
        list.add(map);
        map=new HashMap<String,String>();
        map.put("icon", String.valueOf(R.drawable.adl_group3));
        map.put("title", getString(R.string.adl_grouitem3));
        list.add(map);
        map=new HashMap<String,String>();
        map.put("icon", String.valueOf(R.drawable.adl_group4));
        map.put("title", getString(R.string.adl_grouitem4));
        list.add(map);
        // The row order here must match the position cases in listenerGroupListener.
        ListView group=(ListView)findViewById(R.id.adl_grouplist);
        LenovoDevicesGroupAdapter adapter=new LenovoDevicesGroupAdapter(
                this, 
                list, 
                R.layout.activity_devices_lenovo_groupitem, 
                new String[]{"title"}, 
                new int[]{R.id.adlg_tv_title});
        group.setAdapter(adapter);
        group.setOnItemClickListener(listenerGroupListener);
    }

    @Override
    public void onStart()
    {
        // Loads the player library each time the activity starts, before the superclass start
        // runs.
        JvMediaPlayer.loadlibrary();
        super.onStart();
    };

    /**
     * With a group name, keeps the devices whose trimmed name starts with it and names each after
     * the text that follows one separator character: for group X and device name " X-front ", the
     * trimmed name has length 7, more than 2, so the element is called front. Names equal to the
     * group, or only one character longer, are skipped. With a null or empty name, every device is
     * listed under its untrimmed name. Element sequence numbers count only the entries that are
     * added.
     */
    List<Element> getDevicesByName(String name) {
        List<Element> devices = new ArrayList<Element>();

        int i = 0;
        if (!TextUtils.isEmpty(name)) {
            // Callers check mDevices for null before calling; this loop does not.
            for (Device d : mDevices)
                if (d.getName().trim().startsWith(name)) {
                    String full_name = d.getName().trim();

                    // The +1 skips the separator after the group name, and this check stops
                    // substring from starting past the end.
                    if (full_name.length() > name.length()+1) {
                        String nickname = full_name.substring(name.length()+1);
                        // "name1;lens1", "name1;lens2", "name1;lens3"
                        Element element = new Element(nickname, 0, i++, -1, false, false);
                        element.setDevice(d);
                        devices.add(element);
                    }
                }
        } else {
            for (Device d : mDevices) {
                // root device
                // "name1", "name2"
                Element element = new Element(d.getName(), 0, i++, -1, false, false);
                element.setDevice(d);
                devices.add(element);
            }
        }
        return devices;
    }

    /**
     * Does nothing until a device list is loaded. NotOnline is cleared first and set again only
     * for an offline device, so afterwards it records whether the last tapped device was offline.
     */
    private void playDevice(final Device device)
    {
        if (mDevices != null)
        {
            mSettings.edit().putBoolean("NotOnline", false).commit();
            if(device.isOnline()==false)
            {
                mSettings.edit().putBoolean("NotOnline", true).commit();

                // Guests only get a notice; other users may open recorded playback instead.
                if(mUserName.equalsIgnoreCase("guest"))
                {
                    new AlertDialog.Builder(this)
                    .setIcon(R.drawable.help_ico)
                    .setTitle("提示")
                    .setMessage("摄像头处于离线状态！")
                    .setNeutralButton("确认", null)
                    .show()
                    .setCanceledOnTouchOutside(true);
                }
                else
                {
                    new AlertDialog.Builder(DevicesLenovoActivity.this)
                    .setIcon(R.drawable.help_ico).setTitle("提示")
                    .setMessage("摄像头处于离线状态！")
                    .setNeutralButton("取消", null)
                    .setPositiveButton("观看回放", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ((MainApp) DevicesLenovoActivity.this.getApplication()).getClient().selectDevice(device);
                            // The device is selected on the shared client before leaving; its id
                            // goes along as LastCameraIndex, and this list screen is finished.
                            Intent intent = new Intent(DevicesLenovoActivity.this,PullToRefreshRecordActivity.class);

                            intent.putExtra("LastCameraIndex", device.id);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            DevicesLenovoActivity.this.finish();
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(true);
                }
            }
            else if(!Network.isConnect(DevicesLenovoActivity.this))
            {
                // The device is online but this phone has no connection, so the user is warned and
                // the screen stays.
                new AlertDialog.Builder(DevicesLenovoActivity.this)
                .setIcon(R.drawable.help_ico)
                .setTitle("提示")
                .setMessage("对不起，网络已断开！")
                .setPositiveButton("确定", null)
                .show();
            }
            else
            {
                mSettings.edit().putBoolean("NotOnline", false).commit();
                ((MainApp) DevicesLenovoActivity.this.getApplication()).getClient().selectDevice(device);
                // Live view: a one-entry playlist holding a stream URL built from the device id
                // and a fixed host and port, with entry 0 selected.
                Intent intent = new Intent();
                ArrayList<String> list = new ArrayList<String>();
                list.add("lls://"+device.id+"@203.0.113.10:2000/.h264");
                intent.putExtra("selected", 0);
                intent.putExtra("playlist", list);
                intent.setClass(DevicesLenovoActivity.this, PlayerActivityNew.class);
                startActivity(intent);
                DevicesLenovoActivity.this.finish();
            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position is checked against mDevices, not against the filtered element list.
        if (mDevices != null && mDevices.size() > position)
        {
            Device device = mDevices.get(position);
            this.playDevice(device);
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // Each press builds a new task, since an AsyncTask instance can execute only once.
            case R.id.refresh_button:
                RefreshCameraListTask task = new RefreshCameraListTask(this);
                task.execute();
                break;
            case R.id.help_button:
                Intent intent = new Intent();
                intent.setClass(this, HelpActivity.class);
                this.startActivity(intent);
                break;
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // Back asks for confirmation; cancelling or tapping outside keeps the app open, and
        // confirming ends the whole process.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.help_ico)
                .setTitle("退出确认")
                .setMessage("确定退出程序？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    };
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                       ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                       manager.restartPackage(getPackageName());
                       DevicesLenovoActivity.this.onBackPressed();
                       android.os.Process.killProcess(android.os.Process.myPid());
                       System.exit(0);
                    } 
                })
                .show()
                .setCanceledOnTouchOutside(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on a view that uses this listener hides the floating menu; returning false
        // lets the view handle the touch as usual.
        findViewById(R.id.float_menu).setVisibility(View.GONE);
        return false;
    }
    //直接展示所有的条目
    private void displayDevices()
    {
        // Guests see one group at a time; other users see the whole list.
        if(mUserName.equalsIgnoreCase("guest"))//游客模式展示4分类
        {
            // 0 means no group chosen, so the first group's string id is stored and reused by
            // later refreshes; the group picker passes its own id straight to displayDevices(int)
            // and does not store it here.
            if(mCurrentGroupIndex==0)
                mCurrentGroupIndex=R.string.adl_grouitem1;
            displayDevices(mCurrentGroupIndex);
        }
        else//用户模式展示所有用户名下展示条目
        {
            displayDevicesMy();
        }
        
    };

    //指定展示4分类中的 条目
    private void displayDevices(final int index)
    {
        // index is a string resource id, resolved to the group name that serves both as the filter
        // prefix and as the title.
        String groupName=getString(index);
        mCurrentDevices=getDevicesByName(groupName);
        // A new adapter and a new listener bound to it replace the old pair, so a tap always
        // resolves through the list that is on screen.
        mDeviceAdapter=new LenovoDevicesAdapter(this,
                mCurrentDevices, R.layout.activity_devices_lenovo_item);
        mListViewCamera.setAdapter(mDeviceAdapter);
        TreeViewItemClickListener treeViewItemClickListener = new TreeViewItemClickListener(mDeviceAdapter);
        mListViewCamera.setOnItemClickListener(treeViewItemClickListener);
        mTvCameraGroup.setText(groupName);
        getTopBar().setTitle(groupName);
    };


    //指定展示 所有条目
    private void displayDevicesMy()
    {
        // Same steps as displayDevices(int), but with no filter and with a fixed title.
        String groupName = "设备列表";
        mCurrentDevices=getDevicesByName(null);
        mDeviceAdapter = new LenovoDevicesAdapter(this, 
                mCurrentDevices,  R.layout.activity_devices_lenovo_item);
        mListViewCamera.setAdapter(mDeviceAdapter);
        TreeViewItemClickListener treeViewItemClickListener = new TreeViewItemClickListener(mDeviceAdapter);
        mListViewCamera.setOnItemClickListener(treeViewItemClickListener);
        mTvCameraGroup.setText(groupName);
        getTopBar().setTitle(groupName);
    };

    //显示或隐藏 展示4分类的layout
    private void toggleGroup()
    {
        // Flips the picker overlay between shown and gone; called from the list button and from
        // the guest top-bar button.
        if(mLayoutGroups.getVisibility()==View.VISIBLE)
        {
            mLayoutGroups.setVisibility(View.GONE);
        }
        else
        {
            mLayoutGroups.setVisibility(View.VISIBLE);
        }
    };
    
    /**
     * Resolves a tapped row through the adapter it was built with and plays that element's device;
     * rows that report children are ignored.
     */
    public class TreeViewItemClickListener implements AdapterView.OnItemClickListener{
        private LenovoDevicesAdapter treeViewAdapter;

        public TreeViewItemClickListener(LenovoDevicesAdapter treeViewAdapter){
            this.treeViewAdapter = treeViewAdapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            Element element = treeViewAdapter.getItem(position);
            if(!element.isHasChildren())
            {
                //点击播放
                DevicesLenovoActivity.this.playDevice(element.getDevice());
            }
        }
    };


    
    /**
     * Loads the validity count and the device list on a worker thread, then updates the home icon
     * and the list on the main thread.
     */
    class RefreshCameraListTask extends AsyncTask<Void, Integer, Integer>
    {
        private Context context;
        /**
         * Stays 0 when no token is stored or the count request fails, which keeps the plain home
         * icon.
         */
        int validityCount;

        RefreshCameraListTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            // onPreExecute already runs on the main thread, so this runs at once: it shows a
            // cancellable spinner and hides the list until results arrive.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mProgressDialog = ProgressDialog.show(DevicesLenovoActivity.this, "温馨提示",
                            "正在更新摄像头列表,请稍后……", true);
                    mProgressDialog.setCancelable(true);
                    mListViewCamera.setVisibility(View.GONE);
                }
            });
        }

        @Override
        protected void onProgressUpdate(final Integer... values)
        {

        }


        @Override
        protected Integer doInBackground(Void... params)
        {
            String count = null;
            if (mClient != null)
            {
                // The count is fetched only when a token is stored; getDeviceValidityCount returns
                // "0" on any failure.
                String token = mSettings.getString("token", null);
                if(token != null){
                    Map<String, String> params1 = new HashMap<String, String>();
                    params1.put("token", token);
                    count = getDeviceValidityCount(params1);
                    validityCount = Integer.parseInt(count);
                }
                // With no connection, the main thread shows the alert and redraws the current
                // adapter, and mDevices keeps its previous value.
                if(!Network.isConnect(DevicesLenovoActivity.this))
                {
                    mHandler.sendEmptyMessage(HANDLER_NETWORK_DISABLE);
                    mHandler.sendEmptyMessage(HANDLER_DATA_UPDATE);
                }
                else {
                    // Blocking network work on this worker thread; the list is then read back from
                    // the client.
                    mClient.updateDevices();
                    mDevices = mClient.getDeviceList();
                }
            }
            // The result is not read; onPostExecute works from the shared fields instead.
            return 0;
        }
        
        @Override
        protected void onPostExecute(final Integer result)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A positive count switches the home icon to the variant with a marker.
                    if(validityCount > 0){
                        mTopbar.setHomeIcon(R.drawable.draw_home_point);
                    } else {
                        mTopbar.setHomeIcon(R.drawable.draw_home);
                    }
                    // A null or empty list leaves the list view hidden from onPreExecute and shows
                    // the no-camera text instead.
                    if (mDevices != null && mDevices.size() > 0)
                    {
                        mNoCameraTextView.setVisibility(View.GONE);
                        mListViewCamera.setVisibility(View.VISIBLE);
                        displayDevices();
                    }
                    else
                    {
                        mNoCameraTextView.setText("您还尚未添加摄像头！");
                        mNoCameraTextView.setVisibility(View.VISIBLE);
                    }
                    // Dismisses the dialog from onPreExecute on both outcomes.
                    mProgressDialog.dismiss();
                }
            });
        }
    }


    /**
     * Posts the given parameters to the count URL and returns the yunshipin field of the JSON
     * reply as a string; network, parsing or missing-key errors all give "0". The call blocks, so
     * it is made from the refresh task's worker thread.
     */
    public String getDeviceValidityCount(Map<String, String> params)
    {
        String path = GlobalParams.GET_VALIDITY_COUNT_URL; //请求获取数量的URL
        try
        {
            String result = SecurityCommunication.post(path, params, null, null);
            JSONObject jObject = null;
            try {

                jObject = new JSONObject(result);
                return jObject.getString("yunshipin");//返回剩余次数
            }catch (JSONException e) {
                e.printStackTrace();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "0";
    }
    
}
