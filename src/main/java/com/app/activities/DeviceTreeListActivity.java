/*
 * Android activity that lists the client's cameras as a two-level tree and opens the player for a
 * chosen one. onCreate wires the tree adapter and a main-thread Handler, then starts
 * RefreshCameraListTask, which is also started by the refresh button. The task fetches the device
 * list off the main thread, then hands a copy to setDevices on the UI thread. setDevices refills
 * the two element lists the adapter was built over and posts HANDLER_DATA_UPDATE so the adapter
 * redraws. Taps on group rows expand or collapse them, and taps on device rows go through
 * playDevice to PlayerActivityNew.
 */
package com.app.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.Client;
import com.app.Device;
import com.peltavia.widget.Element;
import com.peltavia.widget.TreeViewAdapter;
import com.welvavo.R;
import com.player.JvMediaPlayer;
import com.player.activity.PlayerActivityNew;
import com.utils.Network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceTreeListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener{
	private Client mClient;
	/**
	 * Last list fetched from the client; null until a refresh reaches the network, and playDevice
	 * does nothing while it is null.
	 */
	private List<Device> mDevices;
	private ListView mListViewCamera;
	private ProgressDialog mProgressDialog;
	private TextView mNoCameraTextView;

	/**
	 * Level-0 rows: named group headers plus devices that have no group, which sit at the top
	 * level.
	 */
	private ArrayList<Element> groupElements = new ArrayList<Element>();
	/**
	 * Level-1 rows, each pointing to its group row through its parent id.
	 */
	private ArrayList<Element> deviceElements = new ArrayList<Element>();
	private Handler mHandler;
	
	/**
	 * Message codes for mHandler; the handler acts only on HANDLER_DATA_UPDATE and
	 * HANDLER_NETWORK_DISABLE.
	 */
	private static final int HANDLER_DATA_UPDATE = 0x100;
	private static final int HANDLER_PLAY_DEVICE = 0x101;
	private static final int HANDLER_NETWORK_DISABLE = 0x102;

	/**
	 * Created on the main thread in onCreate, so its messages run there even when sent from the
	 * task's worker thread.
	 */
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_DATA_UPDATE:
					mDeviceAdapter.notifyDataSetChanged();
					mDeviceAdapter.notifyDataSetInvalidated();
					break;
				case HANDLER_NETWORK_DISABLE:
					new AlertDialog.Builder(DeviceTreeListActivity.this)
							.setIcon(R.drawable.help_ico).setTitle("提示")
							.setMessage("对不起，网络已断开！")
							.setPositiveButton("确定", null).show();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * initTreeView runs before the handler exists, which is fine because mDeviceAdapter is only
	 * read when a message is handled, after onCreate returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cameralistview);
		// A placeholder dialog, so the first onPreExecute has a dialog to dismiss.
		mProgressDialog = new ProgressDialog(this);

		mListViewCamera = (ListView) findViewById(R.id.ListViewCamera);

		initTreeView();

		findViewById(R.id.trial_button).setOnClickListener(this);
		findViewById(R.id.refresh_button).setOnClickListener(this);
		findViewById(R.id.help_button).setOnClickListener(this);
		findViewById(R.id.exit_button).setOnClickListener(this);
		findViewById(R.id.trial_button).setOnTouchListener(this);
		findViewById(R.id.refresh_button).setOnTouchListener(this);
		findViewById(R.id.help_button).setOnTouchListener(this);
		findViewById(R.id.exit_button).setOnTouchListener(this);
		initHandler();
		mNoCameraTextView = (TextView) findViewById(R.id.TextViewNoCamera);

		mClient = ((MainApp) getApplication()).getClient();
		RefreshCameraListTask task = new RefreshCameraListTask(this);
		task.execute();
	}

	@Override
	public void onStart() {
		JvMediaPlayer.loadlibrary();
		super.onStart();
	}

	/**
	 * Builds a two-level tree from device names split on "-": "Home-Door" goes under group "Home"
	 * with label "Door", and "A-B-C" gives group "A" and label "B". Runs on the UI thread, posted
	 * by the refresh task's worker thread; the adapter refresh is posted to mHandler.
	 */
	public void setDevices(List<Device> devices){
		clearDevices();
		
		HashMap<String, List<Device>> groups = new HashMap<String, List<Device>>();
		// Worked example: "Home-Door" has two parts and goes under "Home", while "Door" has one
		// part and goes under the unknown group. A null name goes there too.
		for (Device device : devices) {
			String groupname;
			if (device.name == null) {
				groupname = "未知分组";
			}else {
				String[] parts = device.name.split("-");
				if (parts.length == 0 || parts.length == 1) {
					groupname = "未知分组";
				}else{
					groupname = parts[0];
				}
			}
			List<Device> group = groups.get(groupname);
			if (group == null) {
				group = new ArrayList<Device>();
				groups.put(groupname, group);
			}
			group.add(device);
		}

		// HashMap order is unspecified, so group rows do not come out in any fixed or sorted
		// order.
		Iterator<Map.Entry<String, List<Device>>> iter = groups.entrySet().iterator();
		
		// A single counter feeds both lists, so every element id is unique, and a device's parent
		// id equals its group row's id.
		int count = 0;
		while (iter.hasNext()) {
			Map.Entry<String, List<Device>> entry = iter.next(); 
			String groupname = entry.getKey();
			List<Device> group = entry.getValue();
			// The element and its id are taken before the skip below, so the unknown group uses up
			// one id even though it gets no row.
			Element e = new Element(groupname, 0,count++, -1, true, false);

			if(groupname == "未知分组"){
				continue;
			}
			
			groupElements.add(e);
			// Every name in a named group split into at least two parts, so parts[1] is the label
			// here.
			for (Device device : group) {
				String nickname = null;
				String[] parts = device.name.split("-");
				if (parts.length == 0 || parts.length == 1) {
					nickname = device.name;
				}else{
					nickname = parts[1];
				}
				// Example: "Home--Cam" splits into "Home", "" and "Cam", so the label is empty and
				// the serial is shown instead.
				if(nickname == null || nickname.equals("")) {
					nickname = device.getSerial();
				}
				Element deviceElement = new Element(nickname, 1, count++, e.getId(), false, false);
				deviceElement.setDevice(device);
				deviceElements.add(deviceElement);
			}
		}
		
		// Unknown-group devices become level-0 leaves that carry their device, so a tap plays them
		// without any expanding.
		List<Device> group = groups.get("未知分组");
		if (group != null) {
			for (Device device : group) {
				String nickname = device.getName();
				if(nickname == null || nickname.equals("")) {
					nickname = device.getSerial();
				}
				Element e = new Element(nickname, 0,count++, -1, false, false);
				e.setDevice(device);
				groupElements.add(e);
			}
		}
		
		// The adapter is told of the change through the handler's queue instead of directly.
		mHandler.sendEmptyMessage(HANDLER_DATA_UPDATE);
	}

	public void clearDevices() {
		deviceElements.clear();
		groupElements.clear();
	}

	/**
	 * Checks run in order: device online, then network connected. Only when both pass is the
	 * device selected on the client and the player launched.
	 */
	private void playDevice(Device device) {
		if (mDevices != null) {
			if (!device.isOnline()) {
				new AlertDialog.Builder(this)
						.setIcon(R.drawable.help_ico).setTitle("提示")
						.setMessage("对不起，摄像头不能访问！")
						.setPositiveButton("确定", null).show();
			}else if (!Network.isConnect(this)){
				new AlertDialog.Builder(this)
						.setIcon(R.drawable.help_ico).setTitle("提示")
						.setMessage("对不起，网络已断开！")
						.setPositiveButton("确定", null).show();
			} else {
				((MainApp) getApplication()).getClient().selectDevice(device);

				Intent intent = new Intent();
				ArrayList<String> playlist = new ArrayList<String>();
				// A one-item playlist, with the device id placed in a stream URL on a fixed host
				// and port. "selected" 0 points the player at that item.
				playlist.add("lls://"+device.id+"@203.0.113.10:2000/.h264");
				intent.putExtra("selected", 0);
				intent.putExtra("playlist",playlist);
				intent.setClass(DeviceTreeListActivity.this, PlayerActivityNew.class);
				startActivity(intent);
			}
		}

	}
	
	/**
	 * Treats the list position as an index into mDevices, and ignores positions past its end.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mDevices != null && mDevices.size() > position) {
			Device device = mDevices.get(position);
			playDevice(device);
		}
	}

	/**
	 * The trial button has no case here, so its clicks do nothing; its touches still hide the
	 * float menu.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.refresh_button:
			RefreshCameraListTask task = new RefreshCameraListTask(this);
			task.execute();
			break;
		case R.id.help_button:
			Intent intent = new Intent();
			intent.setClass(this, HelpActivity.class);
			startActivity(intent);
			break;
		case R.id.exit_button:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Cancel just closes the dialog, while confirm ends the whole process.
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.help_ico)
		.setTitle("退出确认")
		.setMessage("确定退出程序？")
		.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {}
				})
		.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
						activityManager.restartPackage(getPackageName());
						DeviceTreeListActivity.this.onBackPressed();
						android.os.Process.killProcess(android.os.Process
								.myPid());
						System.exit(0);
					}
				}).show();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returning false leaves the event unconsumed, so the button's click still fires after the
	 * menu is hidden.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		findViewById(R.id.float_menu).setVisibility(View.GONE);
		return false;
	}

	/**
	 * Each run replaces the progress dialog, updates the device list, and sets the empty-list
	 * text.
	 */
	class RefreshCameraListTask extends AsyncTask<Void, Integer, Integer> {

		private Context context;

		RefreshCameraListTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute already runs on the UI thread, so this runnable runs right away. The
			// old dialog is dismissed before a new cancelable, indeterminate one is shown.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.dismiss();
					mProgressDialog = ProgressDialog.show(
							DeviceTreeListActivity.this, "温馨提示",
							"正在更新摄像头列表,请稍后……", true);
					mProgressDialog.setCancelable(true);
				}
			});
		}

		/**
		 * Always returns 0. With a null client nothing is fetched, and onPostExecute only updates
		 * the text and closes the dialog.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			if (mClient != null){
				// When offline, the alert is shown and the tree is emptied, but mDevices keeps its
				// earlier value.
				if (!Network.isConnect(context)){
					mHandler.sendEmptyMessage(HANDLER_NETWORK_DISABLE);
					runOnUiThread(new Runnable() {
						public void run() {
							clearDevices();
							mHandler.sendEmptyMessage(HANDLER_DATA_UPDATE);
						}
					});
				}else{
					// Blocks this worker thread while the client refreshes, which keeps the
					// network work off the UI thread.
					mClient.updateDevices();
					// The element lists that the adapter shows change only on the UI thread.
					final List<Device> devices = new ArrayList<Device>(mClient.getDeviceList());
					runOnUiThread(new Runnable() {
						public void run() {
							mDevices = devices;
							setDevices(mDevices);
						}
					});
				}
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Integer result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The runnable queued by doInBackground was posted to the main thread before
					// the result, so mDevices already holds this run's list when this runs.
					if (mDevices != null && mDevices.size() > 0) {
						mNoCameraTextView.setVisibility(View.GONE);
					} else {
						mNoCameraTextView.setText("您还尚未添加摄像头！");
						mNoCameraTextView.setVisibility(View.VISIBLE);
					}
					mProgressDialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Set by initTreeView.
	 */
	private TreeViewAdapter mDeviceAdapter;
	
	 /**
	  * Expands or collapses group rows in place by editing the adapter's element list, and plays
	  * devices for rows that have no children.
	  */
	 public class TreeViewItemClickListener implements AdapterView.OnItemClickListener {
		 private TreeViewAdapter treeViewAdapter;
	 
		 public TreeViewItemClickListener(TreeViewAdapter treeViewAdapter) {
			 this.treeViewAdapter = treeViewAdapter;
		 }
	 
		 @Override
		 public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			 final Element element = (Element) treeViewAdapter.getItem(position);
			 final ArrayList<Element> elements = treeViewAdapter.getElements();
			 final ArrayList<Element> elementsData = treeViewAdapter.getElementsData();
			
			 if (element.isHasChildren()) {
				 if (element.isExpanded()) {
					 element.setExpanded(false);
					 ArrayList<Element> elementsToDel = new ArrayList<Element>();
					 
					 // Removes the rows after the group until a row at the same or a higher level.
					 // Example: a level-0 group at 2 followed by level-1 rows 3 and 4, then level
					 // 0 at 5, drops rows 3 and 4.
					 for (int i = position + 1; i < elements.size(); i++) {
						 if (element.getLevel() >= elements.get(i).getLevel()) {
							 break;
						 }
						 
						 elementsToDel.add(elements.get(i));
					 }
					 
					 elements.removeAll(elementsToDel);
					 treeViewAdapter.notifyDataSetChanged();
				 }else {
					 element.setExpanded(true);
					 
					 // Inserts the matching children right after the group, in their data-list
					 // order, and marks each as collapsed.
					 int i = 1;
					 for (Element e : elementsData) {
						 if (e.getParentId() == element.getId()) {
							 e.setExpanded(false);
							 elements.add(position + i , e);
							 i++;
						 }
					 }
					 treeViewAdapter.notifyDataSetChanged();
				 }
			 }else {  //如果是子结点, 就直接播放视频
				 playDevice(element.getDevice());
			 }
		 }
	}

	/**
	 * The adapter is built once over groupElements and deviceElements, and setDevices later clears
	 * and refills these same list objects rather than replacing them.
	 */
	void initTreeView() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		ListView treeview = (ListView) findViewById(R.id.ListViewCamera); 
		mDeviceAdapter = new TreeViewAdapter(groupElements, deviceElements, inflater);
		TreeViewItemClickListener treeViewItemClickListener = new TreeViewItemClickListener(mDeviceAdapter);
		treeview.setAdapter(mDeviceAdapter);
		treeview.setOnItemClickListener(treeViewItemClickListener);
	}
}
