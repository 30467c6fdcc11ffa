/*
 * Shows the user's cameras in a list and opens the player when an online one is tapped. On create
 * and on the refresh button, RefreshCameraListTask asks the shared Client for devices off the UI
 * thread. It then stores a copy in mDevices on the UI thread and rebuilds the adapter rows through
 * setDevices, while mHandler redraws the list and shows the network alert. A tap checks online
 * status and connectivity, marks the device as selected on the Client and starts PlayerActivityNew
 * with a one-item playlist. Back and the exit button ask for confirmation before ending the
 * process.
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.app.Client;
import com.app.Device;
import com.welvavo.R;
import com.player.JvMediaPlayer;
import com.player.activity.PlayerActivityNew;
import com.utils.Network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener {
	private ProgressDialog mProgressDialog;
	private ListView mListViewCamera;
	private TextView mNoCameraTextView;
	private Client mClient;
	/**
	 * Devices behind the rows, in the same order, so a row position indexes this list; it is
	 * assigned only on the UI thread.
	 */
	private List<Device> mDevices;
	/**
	 * Row maps backing mDeviceAdapter, keyed like the adapter's from-array; setDevices never puts
	 * "desc", so that text view stays empty.
	 */
	private ArrayList<HashMap<String, Object>> mDeviceArrayList = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter mDeviceAdapter;

	private Handler mHandler;
	private static final int HANDLER_DATA_UPDATE = 0x100;
	private static final int HANDLER_PLAY_DEVICE = 0x101;
	private static final int HANDLER_NETWORK_DISABLE = 0x102;

	private void initHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Redraws the list after mDeviceArrayList has been rebuilt or cleared.
				case HANDLER_DATA_UPDATE:
					mDeviceAdapter.notifyDataSetChanged();
					mDeviceAdapter.notifyDataSetInvalidated();
					break;
				case HANDLER_NETWORK_DISABLE:
					new AlertDialog.Builder(DeviceListActivity.this)
							.setIcon(R.drawable.help_ico).setTitle("提示")
							.setMessage("对不起，网络已断开！")
							.setPositiveButton("确定", null).show();
					break;
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cameralistview);

		mProgressDialog = new ProgressDialog(DeviceListActivity.this);

		mListViewCamera = (ListView) findViewById(R.id.ListViewCamera);
		mDeviceAdapter = new SimpleAdapter(
				this,
				mDeviceArrayList,
				R.layout.cameralistitem,
				new String[] { "icon", "name", "desc", "status" },
				new int[] { R.id.ImageViewDevice, R.id.TextViewDeviceName,
						R.id.TextViewDeviceNumber, R.id.ImageViewStatus });
		mListViewCamera.setAdapter(mDeviceAdapter);
		mListViewCamera.setOnItemClickListener(this);
		mListViewCamera.setOnTouchListener(this);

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

		// The same Client that onItemClick later marks the selection on, obtained from MainApp.
		mClient = ((MainApp) getApplication()).getClient();

		RefreshCameraListTask task = new RefreshCameraListTask(this);
		task.execute();
	}

	@Override
	public void onStart() {
		// Calls loadlibrary on every start, before the base start logic.
		JvMediaPlayer.loadlibrary();
		super.onStart();
	}

	/**
	 * Rebuilds the row maps from devices: a device with an empty name shows its serial instead,
	 * and the status icon follows isOnline. It clears the adapter's data, so it is called on the
	 * UI thread, and the update message then redraws the list.
	 */
	public void setDevices(List<Device> devices) {
		mDeviceArrayList.clear();

		for (Device device : devices) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("icon", R.drawable.device);
			if (!device.name.equals(""))
				map.put("name", device.getName());
			else
				map.put("name", device.getSerial());

			if (device.isOnline())
				map.put("status", R.drawable.online_);
			else
				map.put("status", R.drawable.offline_);

			mDeviceArrayList.add(map);
		}
		mHandler.sendEmptyMessage(HANDLER_DATA_UPDATE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Ignores taps that arrive before a refresh has delivered devices or at positions the
		// current list doesn't cover.
		if (mDevices == null || mDevices.size() <= position) {
			return;
		}

		Device selectedDevice = mDevices.get(position);

		if (!selectedDevice.isOnline()) {
			new AlertDialog.Builder(DeviceListActivity.this)
					.setIcon(R.drawable.help_ico).setTitle("提示")
					.setMessage("对不起，摄像头不能访问！")
					.setPositiveButton("确定", null).show();
			return;
		}
		if (!Network.isConnect(DeviceListActivity.this)) {
			new AlertDialog.Builder(DeviceListActivity.this)
					.setIcon(R.drawable.help_ico).setTitle("提示")
					.setMessage("对不起，网络已断开！")
					.setPositiveButton("确定", null).show();
			return;
		}

		((MainApp) getApplication()).getClient().selectDevice(selectedDevice);
		// The player receives a one-entry playlist built from the device id, with index 0
		// selected.
		Intent intent = new Intent();
		ArrayList<String> playlist = new ArrayList<String>();
		playlist.add("lls://" + selectedDevice.id
				+ "@203.0.113.1:2000/.h264");
		intent.putExtra("selected", 0);
		intent.putExtra("playlist", playlist);

		intent.setClass(DeviceListActivity.this, PlayerActivityNew.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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
			// Exit goes through the same confirmation dialog as the back key.
			DeviceListActivity.this.onBackPressed();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(DeviceListActivity.this)
				.setIcon(R.drawable.help_ico).setTitle("退出确认")
				.setMessage("确定退出程序？")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					public void onClick(DialogInterface dialog, int whichButton) {
						// Confirming ends the whole process through restartPackage, killProcess
						// and then System.exit.
						ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
						activityManager
								.restartPackage(getPackageName());
						DeviceListActivity.this.onBackPressed();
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

	class RefreshCameraListTask extends AsyncTask<Void, Integer, Integer> {
		private Context context;

		RefreshCameraListTask(Context context) {
			this.context = context;
		}

		/**
		 * Dismisses the previous dialog before showing a new cancelable one, so repeated refreshes
		 * don't stack progress dialogs.
		 */
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mProgressDialog.dismiss();
					mProgressDialog = ProgressDialog.show(
							DeviceListActivity.this, "温馨提示",
							"正在更新摄像头列表,请稍后……", true);
					mProgressDialog.setCancelable(true);
				}
			});
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// With no Client nothing is fetched, and onPostExecute shows the hint unless an
			// earlier refresh filled mDevices.
			if (mClient != null) {
				// When offline, it posts the alert and empties the visible rows without calling
				// the Client.
				if (Network.isConnect(DeviceListActivity.this) == false) {
					mHandler.sendEmptyMessage(HANDLER_NETWORK_DISABLE);
					runOnUiThread(new Runnable() {
						public void run() {
							mDeviceArrayList.clear();
							mHandler.sendEmptyMessage(HANDLER_DATA_UPDATE);
						}
					});
				} else {
					// The native fetch runs here, off the UI thread.
					mClient.updateDevices();
					// The list and the adapter's data change only on the UI thread, from a copy.
					final List<Device> devices = new ArrayList<Device>(mClient.getDeviceList());
					runOnUiThread(new Runnable() {
						public void run() {
							mDevices = devices;
							setDevices(mDevices);
						}
					});
				}
			}
			// The result is always 0; onPostExecute reads mDevices instead.
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Integer result) {
			DeviceListActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A null mDevices means no fetch has reached the UI yet; both null and empty
					// show the "no camera added" hint.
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

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		findViewById(R.id.float_menu).setVisibility(View.GONE);
		return false;
	}
}
