/*
 * Lists a user's downloaded recordings and the files in one external-storage folder, in two panes
 * switched by the two tabs. Recordings come from a per-user RecordDao. Images come from a
 * recursive scan that is repeated on every resume. The main-thread handler redraws a pane after
 * its list changes (what 0 for recordings, 1 for images) and swaps in that pane's empty hint once
 * the list is empty. Each bound recording row registers a DownloadService listener that pushes
 * progress and state into the row, and onDestroy drops those listeners. Deleting a recording, by
 * long press or by swipe, cancels its service task, removes its database row and file, and then
 * removes its list entry.
 */
package com.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.download.dao.RecordDao;
import com.app.download.domian.Record;
import com.app.service.DownloadService;
import com.app.slidecutlistview.SlideCutListView;
import com.welvavo.R;
import com.utils.SecurityRecodeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadActivity extends BaseActivity implements View.OnClickListener,
        SlideCutListView.RemoveListener {
    private TextView tv_video;
    private TextView tv_picture;
    private LinearLayout ll_video;
    private LinearLayout ll_picture;

    private FrameLayout fl_video_hint;
    private FrameLayout fl_picture_hint;
    private SlideCutListView lv_video;
    private GridView gv_picture;
    private VideoAdapter videoAdapter;
    private PictureAdapter pictureAdapter;
    /**
     * Rows from dao.findAll(), index-aligned with the list rows. It is replaced by a fresh query
     * whenever a row's download finishes or goes back to waiting.
     */
    private List<Record> records;
    /**
     * Paths of every regular file under the scanned folder, at any depth, not only images. After a
     * scan this is the same list object as picList.
     */
    private List<String> images;
    /**
     * Accumulator that getFile appends to while it recurses. getImagePathFromSD replaces it before
     * each scan so results never pile up across scans.
     */
    private List<String> picList;

    private RecordDao dao;
    private DownloadService downloadService;
    SharedPreferences mSettings;
    
    /**
     * Created during activity construction, so it runs on the main thread and may touch views. It
     * only ever hides panes: a non-empty list is redrawn but is not made visible again here.
     * onClick does that.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                videoAdapter.notifyDataSetChanged();
                lv_video.invalidate();
                if (records.size() == 0) {
                    ll_video.setVisibility(View.GONE);
                    ll_picture.setVisibility(View.GONE);

                    fl_video_hint.setVisibility(View.VISIBLE);
                    fl_picture_hint.setVisibility(View.GONE);
                }
                break;
            case 1:
                pictureAdapter.notifyDataSetChanged();
                gv_picture.invalidate();
                if (images.size() == 0) {
                    ll_video.setVisibility(View.GONE);
                    ll_picture.setVisibility(View.GONE);
                    fl_video_hint.setVisibility(View.GONE);
                    fl_picture_hint.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
            }
        }
    };
    /**
     * Per-user name read through SecurityRecodeUtil; it selects which record store RecordDao
     * opens.
     */
    String dbName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        mSettings = getSharedPreferences("LeLink-Config", MODE_PRIVATE);
        getTopBar().setTitle(getString(R.string.download));

        // Must run before the code below, because that code changes the visibility of views that
        // init looks up.
        init();

        dbName = SecurityRecodeUtil.Get("username");
        dao = new RecordDao(this, dbName);
        records = dao.findAll();
        images = getImagePathFromSD();

        // Only the empty case is handled here. With records present, the panes keep the visibility
        // they were inflated with until a tab is clicked.
        if (records.size() == 0) {
            ll_video.setVisibility(View.GONE);
            ll_picture.setVisibility(View.GONE);

            fl_video_hint.setVisibility(View.VISIBLE);
            fl_picture_hint.setVisibility(View.GONE);
        }

        videoAdapter = new VideoAdapter();
        lv_video.setAdapter(videoAdapter);

        // 长按删除某一条录象
        lv_video.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    final int position, long id) {
                // Vibrates briefly as feedback before the confirmation dialog opens. Nothing is
                // deleted unless the positive button is pressed.
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // 震动100ms
                vibrator.vibrate(100);

                new AlertDialog.Builder(DownloadActivity.this).setIcon(R.drawable.help_ico)
                        .setTitle("提示")
                        .setMessage("确认删除录像吗？")
                        .setNeutralButton("取消", null)
                        .setPositiveButton("确认",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Every step reads records.get(position), so the list entry
                                    // must be removed last. Message 0 then redraws the list and
                                    // shows the hint if it became empty.
                                    DownloadService.instance.removeTaskById(records.get(
                                        position).getRecordId());
                                    
                                    dao.delete(records.get(position)
                                        .getRecordId());
                                    File file = new File(records.get(position)
                                        .getPath());

                                    file.delete();
                                    records.remove(position);
                                    handler.sendEmptyMessage(0);
                                    
                                    DownloadService.instance.delListener();
                                }
                            }).show().setCanceledOnTouchOutside(true);
                // Returning true consumes the long press, so the short-click handler does not also
                // open or start the recording.
                return true;
            }

        });
        // 点击录像的事件
        lv_video.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Status "2" means the file is already downloaded. The player gets a path rebuilt
                // from a fixed folder plus the id, not record.getPath(). For example, id 17 opens
                // <external storage>/<folder>/17.mp4.
                if (records.get(position).getIsDown().equals("2")) {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse("file://"
                            + Environment.getExternalStorageDirectory()
                                    .getAbsolutePath() + "/kanjiabao/"
                            + records.get(position).getRecordId() + ".mp4");

                    it.setDataAndType(uri, "video/mp4");
                    startActivity(it);
                } else {
                    // Any other status asks the download service to fetch this recording. The id
                    // is passed both as an extra and under "recordId" in the preferences.
                    // Appending "" turns the id into a String.
                    Intent intent = new Intent();
                    intent.putExtra("recordId", records.get(position)
                            .getRecordId() + "");
                    mSettings.edit().putString("recordId",
                            records.get(position).getRecordId() + "").commit();
                    intent.setAction("com.app.service.DownService");
                    startService(intent);
                }
            }

        });

        // A swipe on a row calls removeItem with that row's position.
        lv_video.setRemoveListener(this);

        pictureAdapter = new PictureAdapter();
        gv_picture.setAdapter(pictureAdapter);

        gv_picture.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                    final int position, long id) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse("file://" + images.get(position));
                intent.setDataAndType(uri, "image/*");
                startActivity(intent);
            }

        });
        gv_picture.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    final int position, long id) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // 震动100ms
                vibrator.vibrate(100);
                new AlertDialog.Builder(DownloadActivity.this).setIcon(R.drawable.help_ico)
                        .setTitle("提示")
                        .setMessage("确认删除吗？")
                        .setNeutralButton("取消", null)
                        .setPositiveButton("确认",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Deletes the file first and then its path entry. Message 1
                                    // redraws the grid and shows the picture hint once no paths
                                    // remain.
                                    File file = new File(images.get(position));
                                    file.delete();
                                    images.remove(position);
                                    handler.sendEmptyMessage(1);
                                }
                            }).show().setCanceledOnTouchOutside(true);
                return true;
            }

        });
    }

    @Override
    protected void onResume() {
        // 每次回到此页面都重新读取一次本地的图片文件
        images = getImagePathFromSD();
        pictureAdapter.notifyDataSetChanged();
        gv_picture.invalidate();

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Only this screen listens to downloads; its rows stop listening with it.
        DownloadService.listeners.clear();
        // Clears the single-listener field as well as the list, so the service keeps no callback
        // into this screen.
        DownloadService.videoDownLoadListener = null;
        super.onDestroy();
    }

    /**
     * Looks up the panes, hints and tabs, and routes both tab clicks to onClick. It must follow
     * setContentView.
     */
    private void init() {
        tv_video = (TextView) findViewById(R.id.tv_video);
        tv_picture = (TextView) findViewById(R.id.tv_picture);

        ll_video = (LinearLayout) findViewById(R.id.ll_video);
        ll_picture = (LinearLayout) findViewById(R.id.ll_picture);

        lv_video = (SlideCutListView) findViewById(R.id.lv_video);
        gv_picture = (GridView) findViewById(R.id.gv_picture);

        tv_video.setOnClickListener(this);
        tv_picture.setOnClickListener(this);

        fl_video_hint = (FrameLayout) findViewById(R.id.fl_video_hint);
        fl_picture_hint = (FrameLayout) findViewById(R.id.fl_picture_hint);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_video:
            tv_video.setBackgroundResource(R.drawable.left);
            tv_video.setTextColor(Color.WHITE);

            tv_picture.setBackgroundResource(R.drawable.right);
            tv_picture.setTextColor(0xff0099cc);

            if (records.isEmpty() || records.size() == 0) {
                ll_video.setVisibility(View.GONE);
                ll_picture.setVisibility(View.GONE);

                fl_video_hint.setVisibility(View.VISIBLE);
                fl_picture_hint.setVisibility(View.GONE);
            } else {
                ll_video.setVisibility(View.VISIBLE);
                ll_picture.setVisibility(View.GONE);

                fl_video_hint.setVisibility(View.GONE);
                fl_picture_hint.setVisibility(View.GONE);
            }
            break;
        case R.id.tv_picture:
            tv_picture.setBackgroundResource(R.drawable.right_bule);
            tv_picture.setTextColor(Color.WHITE);

            tv_video.setBackgroundResource(R.drawable.left_white);
            tv_video.setTextColor(0xff0099cc);

            if (images.isEmpty() || images.size() == 0) {
                ll_video.setVisibility(View.GONE);
                ll_picture.setVisibility(View.GONE);

                fl_video_hint.setVisibility(View.GONE);
                fl_picture_hint.setVisibility(View.VISIBLE);
            } else {
                ll_video.setVisibility(View.GONE);
                ll_picture.setVisibility(View.VISIBLE);

                fl_video_hint.setVisibility(View.GONE);
                fl_picture_hint.setVisibility(View.GONE);
            }

            break;
        }
    }

    /**
     * Shows one row per entry of records. getItem returns the position itself, not the Record.
     */
    private class VideoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            final RecordsViewHolder holder;
            if (convertView != null) {
                view = convertView;
                holder = (RecordsViewHolder) view.getTag();
            } else {
                view = View.inflate(getApplicationContext(),
                        R.layout.activity_download_item, null);
                holder = new RecordsViewHolder();
                holder.rl_video_loading = (RelativeLayout) view
                        .findViewById(R.id.rl_video_loading);
                holder.rl_video_wait = (RelativeLayout) view
                        .findViewById(R.id.rl_video_wait);
                holder.rl_video_play = (RelativeLayout) view
                        .findViewById(R.id.rl_video_play);
                holder.video_start_time = (TextView) view
                        .findViewById(R.id.video_start_time);
                holder.video_name = (TextView) view
                        .findViewById(R.id.video_name);
                holder.video_pb = (ProgressBar) view.findViewById(R.id.video_pb);

                view.setTag(holder);
            }

            // Each bind replaces the row's listener. It compares the reported id with the record at
            // this position, so only the matching row reacts. Status "1" carries progress, "2"
            // means finished and "3" waiting.
            DownloadService.listeners.remove(holder.listener);
            // Unregistering first keeps a recycled row to one listener. Otherwise old listeners
            // would still point at this holder and match their old positions. On a freshly made
            // holder the field is still null.
            DownloadService.addListener(holder.listener = new DownloadService.VideoDownLoadListener() {

                @Override
                public void onDownLoad(String downRecordId, final long length,
                        final long currentLength, final String isDown) {
                    // 只处理当前这一行对应的录像的下载状态
                    if (records.get(position).getRecordId()
                            .equals(downRecordId)) {
                        // Visibility changes are posted to the handler, but the progress bar is
                        // updated directly on the thread that delivered the callback. The casts
                        // keep only the low 32 bits, so values above 2147483647 do not fit.
                        if (isDown.equals("1")) {
                            handler.post(new Runnable() {
                                public void run() {
                                    holder.rl_video_loading
                                            .setVisibility(View.VISIBLE);
                                    holder.rl_video_wait
                                            .setVisibility(View.GONE);
                                    holder.rl_video_play
                                            .setVisibility(View.GONE);
                                }
                            });
                            holder.video_pb.setMax((int) length);
                            holder.video_pb.setProgress((int) currentLength);
                        } else if (isDown.equals("2")) {
                            handler.post(new Runnable() {
                                public void run() {
                                    holder.rl_video_wait
                                            .setVisibility(View.GONE);
                                    holder.rl_video_loading
                                            .setVisibility(View.GONE);
                                    holder.rl_video_play
                                            .setVisibility(View.VISIBLE);

                                    // Re-reads every record so the stored status is current.
                                    // Message 0 then rebinds all rows from the database state.
                                    records = dao.findAll();
                                    handler.sendEmptyMessage(0);
                                }
                            });

                        } else if (isDown.equals("3")) {
                            handler.post(new Runnable() {
                                public void run() {
                                    holder.rl_video_wait
                                            .setVisibility(View.VISIBLE);
                                    holder.rl_video_loading
                                            .setVisibility(View.GONE);
                                    holder.rl_video_play
                                            .setVisibility(View.GONE);

                                    records = dao.findAll();
                                    handler.sendEmptyMessage(0);
                                }
                            });

                        }
                    }
                }
            });

            // The shown name is the record id plus ".mp4", matching the file name the click
            // handler plays.
            Record record = records.get(position);
            holder.video_name.setText(record.getRecordId() + ".mp4");
            holder.video_start_time.setText(record.getRecordBeginTime());

            // Maps the stored status to one of three panels: "0" and "3" show waiting, "1"
            // loading, "2" play. Any other value leaves whatever panels the recycled row showed
            // before.
            String down = record.getIsDown();
            if (down.equals("0")) {
                holder.rl_video_wait.setVisibility(View.VISIBLE);
                holder.rl_video_loading.setVisibility(View.GONE);
                holder.rl_video_play.setVisibility(View.GONE);
            } else if (down.equals("1")) {
                holder.rl_video_wait.setVisibility(View.GONE);
                holder.rl_video_loading.setVisibility(View.VISIBLE);
                holder.rl_video_play.setVisibility(View.GONE);
            } else if (down.equals("2")) {
                holder.rl_video_wait.setVisibility(View.GONE);
                holder.rl_video_loading.setVisibility(View.GONE);
                holder.rl_video_play.setVisibility(View.VISIBLE);
            } else if (down.equals("3")) {
                holder.rl_video_wait.setVisibility(View.VISIBLE);
                holder.rl_video_loading.setVisibility(View.GONE);
                holder.rl_video_play.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Besides the row's views, it holds the listener currently registered for the row, so the next
     * bind can unregister it.
     */
    static class RecordsViewHolder {
        RelativeLayout rl_video_wait;
        RelativeLayout rl_video_loading;
        RelativeLayout rl_video_play;

        TextView video_start_time;
        TextView video_name;
        ProgressBar video_pb;
        /**
         * The listener this row currently has registered with DownloadService, or null before the
         * first bind.
         */
        DownloadService.VideoDownLoadListener listener;

    };

    private class PictureAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            PictureViewHolder pHolder;
            if (convertView != null) {
                view = convertView;
                pHolder = (PictureViewHolder) view.getTag();
            } else {
                view = View.inflate(getApplicationContext(),
                        R.layout.activity_download_picture_item, null);
                pHolder = new PictureViewHolder();
                pHolder.iv_pic = (ImageView) view.findViewById(R.id.iv_pic);
                view.setTag(pHolder);
            }
            String uri = images.get(position);
            pHolder.iv_pic.setImageURI(Uri.parse(uri));

            // Lets the ImageView resize its bounds to the picture's aspect ratio.
            pHolder.iv_pic.setAdjustViewBounds(true);

            return view;
        }
    }

    static class PictureViewHolder {
        ImageView iv_pic;
    };

    /**
     * Starts a fresh accumulator so each call returns a new list, then scans the folder under
     * external storage.
     */
    private List<String> getImagePathFromSD() {
        picList = new ArrayList<String>();
        String imagePath = Environment.getExternalStorageDirectory().toString()
                + "/lelink";
        return getFile(new File(imagePath));
    }

    public List<String> getFile(File file) {
        // listFiles returns null for a missing folder or a non-directory, so the accumulator comes
        // back unchanged. A missing folder therefore gives an empty list. Directories are walked
        // recursively: a.jpg plus sub/b.jpg yields both paths, in listFiles order, unsorted.
        File flist[] = file.listFiles();
        if(flist!=null){
        for (File f : flist) {
            if (f.isFile()) {
                picList.add(f.getPath());
            } else {
                getFile(f);
            }
        }
        }
        return picList;
    }

    /**
     * 按图片路径只解码尺寸信息（inJustDecodeBounds）
     */
    @SuppressWarnings("unused")
    private List<Bitmap> buildThum() {
        List<Bitmap> lists = new ArrayList<Bitmap>();
        if (!images.isEmpty()) {
            for (int i = 0; i < images.size(); i++) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                Bitmap _bm = BitmapFactory.decodeFile(images.get(i), options);

                lists.add(_bm);
            }
            return lists;
        } else {
            return lists;
        }
    }

    @Override
    public void removeItem(SlideCutListView.RemoveDirection direction, final int position) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // 震动100ms
        vibrator.vibrate(100);

        new AlertDialog.Builder(this).setIcon(R.drawable.help_ico)
                .setTitle("提示")
                .setMessage("确认删除录像吗？")
                .setNeutralButton("取消", null)
                .setPositiveButton("确认",
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                // As in the long-press path, the service task, database row and
                                // file are all removed before the list entry, since each reads
                                // records.get(position).
                                String id = records.get(position).getRecordId();
                                DownloadService.instance.removeTaskById(id);
                                
                                dao.delete(records.get(position)
                                    .getRecordId());
                                File file = new File(records.get(position)
                                    .getPath());

                                file.delete();
                                records.remove(position);
                                handler.sendEmptyMessage(0);
                                DownloadService.instance.delListener();
                        }
                    }).show().setCanceledOnTouchOutside(true);
    }
}
