/*
 * Builds the side menu: a list of four fixed entries (download, renewal fees, feedback, about) and
 * an exit button that clears the remembered-password flag and returns to the login screen. An
 * inner adapter draws each row. For the renewal row it fetches a count from the server on a
 * background thread and, if the count is above zero, posts back to the main thread to show a red
 * dot on that row. Clicks are routed by list position, so the order in which rows are added in
 * onCreateView must match the switch in the click listener.
 */
package com.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.app.GlobalParams;
import com.welvavo.R;
import com.umeng.fb.FeedbackAgent;
import com.lenovo.httpsecurity.SecurityCommunication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class LeftMenuFragment extends Fragment{
	/**
	 * One worker thread, so count requests run one after another; it stops taking tasks after
	 * onDestroy.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(1);	
	private Intent intent;
	SharedPreferences mSettings;
	int validityCount;
	/**
	 * Created along with the fragment, so runnables posted to it run on the thread that built the
	 * fragment, where views may be changed.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mSettings = this.getActivity().getSharedPreferences("LeLink-Config", Context.MODE_PRIVATE); 

		View view = inflater.inflate(R.layout.left_menu_fragment, null);
		
		view.findViewById(R.id.lmf_btn_exit).setOnClickListener(onExitClickListener);
		
		// Each row is a map whose "logo" key holds a drawable id as a string and whose "title" key
		// holds text; the order of adds fixes the positions the click listener switches on.
		List<Map<String, String>> itemList = new ArrayList<Map<String, String>>();
		Map<String, String> item1 = new HashMap<String, String>();
		item1.put("logo", String.valueOf(R.drawable.download_logo));
		item1.put("title", getString(R.string.download));
		itemList.add(item1);
		
		Map<String, String> item2 = new HashMap<String, String>();
		item2.put("logo", String.valueOf(R.drawable.renewalfees_icon));
		item2.put("title", getString(R.string.renewalfees));
		itemList.add(item2);
		
		Map<String, String> item3 = new HashMap<String, String>();
		item3.put("logo", String.valueOf(R.drawable.feedback_logo));
		item3.put("title", getString(R.string.feedback));
		itemList.add(item3);
		
		Map<String, String> item4 = new HashMap<String, String>();
		item4.put("logo", String.valueOf(R.drawable.about_icon));
		item4.put("title", getString(R.string.about));
		itemList.add(item4);
		
		ListView lvItem = (ListView)view.findViewById(R.id.lmf_menulist);
		// SimpleAdapter binds only "title" itself; the logo is set by hand in getView.
		SimpleAdapter adapter = new MenuItemAdapter(this.getActivity(), itemList, R.layout.left_menu_item, new String[] {"title"}, new int[] {R.id.lfi_title});
		lvItem.setAdapter(adapter);
		
		lvItem.setOnItemClickListener(itemClickedListener);
		
		return view;
	}

	@Override
	public void onDestroy() {
		executorService.shutdown();
		super.onDestroy();
	}
	
	private View.OnClickListener onExitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// commit writes synchronously, so the flag is stored before the login screen starts.
			mSettings.edit().putBoolean("RememberPassword", false).commit();
			Intent intent = new Intent();
			intent.setClass(LeftMenuFragment.this.getActivity(), LoginActivity.class); 
			// If LoginActivity is already in the task, the activities above it are removed instead
			// of a new copy being stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
            startActivity(intent); 
            LeftMenuFragment.this.getActivity().finish();
		} 		
	};
	
	private AdapterView.OnItemClickListener itemClickedListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Positions follow the order of itemList, e.g. position 2 is the third map added
			// (feedback), which opens the feedback agent's own screen rather than an app activity.
			switch (position) {
			case 0:
				intent = new Intent();
				intent.setClass(LeftMenuFragment.this.getActivity(), DownloadActivity.class);
				startActivity(intent);
				break;
			case 1:
				intent = new Intent();
				intent.setClass(LeftMenuFragment.this.getActivity(), RenewalFeesActivity.class);
				startActivity(intent);
				break;
			case 2:
				FeedbackAgent agent = new FeedbackAgent(LeftMenuFragment.this.getActivity());
				agent.startFeedbackActivity();
				break;
			case 3:
				intent = new Intent();
				intent.setClass(LeftMenuFragment.this.getActivity(), AboutActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
			
		}		
	};

	/**
	 * 获取机器到期数量
	 */
	public String getDeviceValidityCount(Map<String, String> param) {
		// Posts the params to the fixed URL and reads the "yunshipin" field of the JSON reply; any
		// network or parse failure is printed and becomes "0".
		String address = GlobalParams.GET_VALIDITY_COUNT_URL;
		try {
			String json = SecurityCommunication.post(address, param, null, null);
			JSONObject jsonObj = new JSONObject(json);
			return jsonObj.getString("yunshipin");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0";
	}
	
	private class MenuItemAdapter extends SimpleAdapter {

		public MenuItemAdapter(Context context, List<? extends Map<String, ?>> data, 
				int resource, String[] from, int[] to) {
			super(context,data,resource,from,to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View itemView;
			// A recycled row skips super.getView, so SimpleAdapter's binding is not reapplied; the
			// setters below fill both logo and title.
			if (convertView == null) {			
				itemView = super.getView(position, convertView, parent);
			} else {
				itemView = convertView;
			}
			@SuppressWarnings("unchecked")
			Map<String, String> item = (Map<String, String>)getItem(position);
			String logo = item.get("logo");
			String title = item.get("title");
			// Compares the title to a fixed literal, so the badge check runs only when the renewal
			// string resource resolves to exactly that text.
			if(title.equals("续费服务")) {
				// Submitted on each getView call for this row, e.g. every time it is redrawn or
				// scrolls back into view.
				executorService.submit(new Runnable() {
					@Override
					public void run() {
						String token = mSettings.getString("token", null);
						if (token != null) {
							Map<String, String> param = new HashMap<String, String>();
							param.put("token", token);
							String validityCountStr = getDeviceValidityCount(param);
							validityCount = Integer.parseInt(validityCountStr);
							// Example: a reply of "3" makes validityCount 3 and shows the dot;
							// "0", including a failed request, leaves the row as laid out.
							if(validityCount > 0) {
								// Views may only change on the main thread, so the visibility
								// change goes through mHandler.
								mHandler.post(new Runnable(){
									@Override
									public void run() {
										ImageView redImageView = (ImageView)itemView.findViewById(R.id.lfi_redpoint);
										redImageView.setVisibility(View.VISIBLE);
									} 										
								});
							}
						}
					}
				});
			}
			
			ImageView imgLogo = (ImageView)itemView.findViewById(R.id.lfi_logo);
			TextView txtTitle = (TextView)itemView.findViewById(R.id.lfi_title);
			// Turns the stored string back into the drawable id saved in onCreateView.
			imgLogo.setImageResource(Integer.parseInt(logo));
			txtTitle.setText(title);
			return itemView;
		}
	}
}
