/*
 * Shows a live camera stream and lets the user take photos, record video, zoom, mirror, rotate and
 * pick a stream resolution. StreamSelf draws frames into the SurfaceView and reports recording
 * events through the shared handler, which also receives remote key commands from
 * MLCamera.cmdSocket. A recording runs from message 16, which stores the AVI path and starts a
 * half-second UI ticker, to message 17, which stops the ticker and transcodes the AVI to MP4 with
 * ffmpeg. Background timers poll the connection and battery state; after four missed connection
 * checks the screen broadcasts a back event and closes. Saving files is gated by a storage
 * permission flag that the permission callbacks keep up to date.
 */
package com.rennedor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rennedor.Views.ButtonGroup;
import com.rennedor.Views.HeaderView;
import com.rennedor.Views.RecordTimeView;
import com.rennedor.config.PathConfig;
import com.rennedor.images.SurfaceView;
import com.rennedor.nativelibs.MLCamera;
import com.rennedor.nativelibs.MLUtils;
import com.rennedor.nativelibs.StreamSelf;

import io.qualetor.wificamera.ffmpeg.FFmpegCmd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ImageViewActivity extends CheckPermissonActivity implements View.OnClickListener {

    private final static String TAG = "ImageViewActivity";
    private SurfaceView mSurfaceView;
    private ImageView takePhotoBtn;
    private ImageView recordVideoBtn;
    private ButtonGroup bottomBtnGroup;
    private HeaderView mHeaderView;
    private RecordTimeView mRecordTimeView;
    private ImageView mBatteryView;
    private ImageView mRotaBtn;
    private ImageView mMirrorBtn;
    private Context mContext;
    private StreamSelf mStreamSelf;
    /**
     * Set by checkPermission or the permission result callback; photo and record actions run only
     * while it is true.
     */
    private boolean canSaveFile;
    private AlertDialog alertDialog;
    private static final int NOT_NOTICE = 2;//如果勾选了不再提示
    private AlertDialog mDialog;
    private Timer showTimer;
    private boolean isCharging;
    /**
     * Read once when the activity object is built, so MLUtils.deviceInfo must already hold
     * "deviceDes" by then; it picks model-specific layout, controls and ffmpeg scaling.
     */
    String deviceDes = MLUtils.getInstance().deviceInfo.get("deviceDes").toString();
    /**
     * Wall-clock second last seen by setTime; recTime advances only when the current second
     * differs from it.
     */
    private int second;
    private int recTime;//录制时间
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Cleared in finish so the connection task stops reacting once the screen is closing.
     */
    private boolean isActive;
    private Timer batteryTimer;
    private Timer checkConnectTimer;
    private TimerTask batteryTimerTask;
    private TimerTask checkConnectTimerTask;
    /**
     * Starts above every battery threshold so no low-power toast or warning appears before the
     * first reading.
     */
    private int batteryVol = 10000;
    private TextView popMenuBtn;
    /**
     * Filled by getResolutions as "WIDTHXHEIGHT" strings, e.g. "1280X720"; setResolutions splits
     * on the same "X".
     */
    private ArrayList<String> mResolutions = new ArrayList<String>();
    private PopupMenu popupMenu;
    /**
     * Count of consecutive one-second checks without a connection; reset to 0 by any check that
     * sees a connection.
     */
    public int lostCount = 0;
    private boolean isLandScape;
    /**
     * Zoom factor shared with the SurfaceView, moved in 0.5 steps between 1 and 3.0.
     */
    private float currentScale = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        isLandScape = false;
        lostCount = 0;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_image_view);

        mContext = this;
        getScreenSize();
        mSurfaceView = findViewById(R.id.yc_SurfaceView);
        // Needs getScreenSize to have run first, because the square size comes from mScreenWidth.
        setSurfaceViewSize();
        // The handler passed here is how StreamSelf reports recording start (16), end (17) and
        // other events back to this screen.
        mStreamSelf = new StreamSelf(this, mSurfaceView, handler);
        takePhotoBtn = findViewById(R.id.takePhotoBtn);
        recordVideoBtn = findViewById(R.id.videoBtn);
        bottomBtnGroup = findViewById(R.id.bottom_button_group);
        mHeaderView = findViewById(R.id.top_header_view);
        mRecordTimeView = findViewById(R.id.bottom_record_time_view);
        mBatteryView = findViewById(R.id.battery_view);
        mRotaBtn = findViewById(R.id.rotaBtn);
        popMenuBtn = findViewById(R.id.popMenu);

        // Only this model string shows the battery icon; the same string also starts the battery
        // polling thread below.
        if (deviceDes.equals("Model: SA39A")) {
            mBatteryView.setVisibility(View.VISIBLE);
        }
        mMirrorBtn = findViewById(R.id.mirrorBtn);
        if (deviceDes.equals("Model: WF150")) {
            mMirrorBtn.setVisibility(View.GONE);
            popMenuBtn.setVisibility(View.VISIBLE);
        }
        mMirrorBtn.setOnClickListener(this);
        takePhotoBtn.setOnClickListener(this);
        recordVideoBtn.setOnClickListener(this);
        mHeaderView.setBackBtnClickListener(this);
        mHeaderView.setRotaButtonClickListener(this);

        // Bottom group index 0 leaves for the gallery, 1 and 2 switch between photo and video
        // mode.
        initButtonGroupClickCallBack();

        showTimer = new Timer();
        batteryTimer = new Timer();
        checkConnectTimer = new Timer();
        // Runs once a minute on the Timer thread and only reads batteryVol, which the polling
        // thread updates; below 3500 it warns on the UI thread.
        batteryTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (batteryVol < 3500) {
                    ImageViewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Your device is low power, please charge it in time", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        };
        // Runs every second on the Timer thread; a connected check resets lostCount, so only an
        // unbroken run of misses counts.
        checkConnectTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (MLCamera.getInstance().isConnect) {
                    lostCount = 0;
                } else {
                    lostCount++;
                }
                // lostCount > 3 means four misses in a row, about four seconds without a
                // connection; isActive turns false in finish, so the back broadcast and finish
                // happen only once.
                if (lostCount > 3 && isActive) {
                    ImageViewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Your device is disconnected", Toast.LENGTH_LONG).show();
                        }
                    });
                    sendBroadcastWithName("com.smartCamera.click.back");
                    finish();
                }
            }
        };
        //设置相机模式
        if (MLUtils.getInstance().deviceInfo.get("mediaType").equals(2)) {//视频
            // mediaType is compared with equals(2), which boxes to Integer, so video mode is
            // chosen only when the stored value is an Integer 2; anything else falls back to photo
            // mode.
            takePhotoBtn.setVisibility(View.GONE);
            recordVideoBtn.setVisibility(View.VISIBLE);
        } else {//图片
            takePhotoBtn.setVisibility(View.VISIBLE);
            recordVideoBtn.setVisibility(View.GONE);
        }
        // Remote key presses from the command socket arrive on the same handler as stream events,
        // as messages 21 to 24.
        MLCamera.cmdSocket.setHandler(handler);
        if (deviceDes.equals("Model: SA39A")) {
            // Only this model polls the battery, once per second, on its own thread, until the
            // screen is destroyed. The battery view is shown only for this model too.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!isDestroyed()) {
                        updateBatteryVol();
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {

                        }
                    }
                }
            }).start();
        }

        // A delay of 0 makes the first low-power check run at once, before any battery reading may
        // exist, which is why batteryVol starts high.
        batteryTimer.schedule(batteryTimerTask, 0, 60 * 1000);
        // First connection check runs immediately; the timer is cancelled in onDestroy.
        checkConnectTimer.schedule(checkConnectTimerTask, 0, 1000);
        // Queried once per screen, so the popup menu lists whatever the camera reported at
        // creation.
        getResolutions();
    }

    /*--------------------Resolutions-------------------*/

    private void getResolutions() {
        // Layout read below: one count byte, then five bytes per entry as width low, width high,
        // height low, height high, fps.
        byte[] resolutions = mStreamSelf.getmNativeLibs().getResolutions(MLCamera.defaultIpAddr);
        if (resolutions != null && resolutions.length > 0) {
            int index = 0;
            // The count byte drives the loop; a null or empty reply leaves mResolutions empty and
            // the popup menu shows no items.
            byte resCount = resolutions[index];
            for (int i = 0; i < resCount; i++) {
                index++;
                int width = byteToInt(resolutions[index]);
                index++;
                // Low and high bytes combine little-endian; for bytes 0x00, 0x05 the width is 0 +
                // (5 << 8) = 1280, and 0xD0, 0x02 give a height of 208 + 512 = 720.
                width += resolutions[index] << 8;
                index++;
                int height = byteToInt(resolutions[index]);
                index++;
                height += resolutions[index] << 8;
                index++;
                // The fifth byte of each entry is read to keep index aligned with the next entry;
                // only width and height go into the list.
                int fps = resolutions[index];
                mResolutions.add(width + "X" + height);
            }
        }
    }

    /**
     * Splits a menu title such as "1280X720" into 1280 and 720 and sends them to the camera at its
     * default address.
     */
    private void setResolutions(String str) {
        int width = Integer.valueOf(str.split("X")[0]);
        int height = Integer.valueOf(str.split("X")[1]);
        int ret = mStreamSelf.getmNativeLibs().setResolution(width,height,MLCamera.defaultIpAddr);
        // The native call's result is checked against 1 for success; any other value shows the
        // failure toast.
        if (ret == 1) {
            Toast.makeText(mContext,"Resolution is set successfully",Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext,"VResolution setting failed",Toast.LENGTH_SHORT).show();
        }
    }

    public void popMenu(View view){
        // Builds a new menu on each call, one item per stored resolution, in the order
        // getResolutions added them.
        popupMenu = new PopupMenu(this, view, Gravity.START, 0, R.style.AppTheme);
        int i = 0;
        while (i < mResolutions.size()) {
            popupMenu.getMenu().add(mResolutions.get(i));
            i++;
        }
        popupMenu.setGravity(Gravity.CENTER);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                popMenuBtn.setText(item.getTitle());
                setResolutions(item.getTitle().toString());
                // The chosen title is shown on the button before it is sent, so the label changes
                // even when setting the resolution fails.
                return false;
            }
        });
        popupMenu.show();
    }

    /*--------------------Battery-------------------*/

    private void updateBatteryVol() {
        // -1 means no reading, and the icon and batteryVol keep their last values.
        int data = mStreamSelf.getmNativeLibs().getBatteryVol();
        if (data == -1) {
            return;
        } else {
            // The low 16 bits carry the level value; e.g. data 3900 gives vol 3900 and a charging
            // bit of 0.
            final int vol = 65535 & data;
            // Bit 16 is the charging flag; e.g. 65536 + 3840 = 69376 gives vol 3840 and
            // chargingBit 1.
            int chargingBit = (65536 & data) >> 16;
            if (chargingBit == 1) {
                this.isCharging = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBatteryView.setImageDrawable(getBatteryDrawable(true, vol));
                    }
                });
            } else {
                this.isCharging = false;
                Log.d(TAG, "updateBatteryVol: " + vol);
                // batteryVol changes only in this branch, so the minute task never warns from a
                // value read while charging.
                batteryVol = vol;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBatteryView.setImageDrawable(getBatteryDrawable(false, vol));
                    }
                });
            }

        }
    }

    /**
     * Picks the icon for a charging flag and a level value; charging always shows the charging
     * icon whatever the level.
     */
    private Drawable getBatteryDrawable(boolean isCharing, int vol) {
        if (isCharing) {
            return getDrawable(R.drawable.ic_charging);
        } else {
            // Bands: 4025 and up level 4, 3817–4024 level 3, 3609–3816 level 2, 3500–3608 level 1,
            // below 3500 the warning icon; e.g. 3900 gives level 3.
            if (vol >= 4025) {
                return getDrawable(R.drawable.ic_battery_4);
            } else if (vol < 4025 && vol >= 3817) {
                return getDrawable(R.drawable.ic_battery_3);
            } else if (vol< 3817 && vol >= 3609) {
                return getDrawable(R.drawable.ic_battery_2);
            } else if (vol< 3609 && vol >= 3500) {
                return getDrawable(R.drawable.ic_battery_1);
            } else {
                return getDrawable(R.drawable.ic_battery_warming);
            }
        }
    }

    /*--------------------Screen-------------------*/

    private void getScreenSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
    }

    private void setSurfaceViewSize() {
        String deviceDes = MLUtils.getInstance().deviceInfo.get("deviceDes").toString();
        Log.d(TAG, "deviceDes: " + deviceDes);
        if (deviceDes.equals("Model: WF150")) {
        } else {
            // Square view 100 px narrower than the screen, centred; e.g. a width of 1080 gives 980
            // x 980. The model matched above keeps the layout from XML.
            int size = mScreenWidth - 100;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mSurfaceView.setLayoutParams(params);
        }
    }

    /*--------------------LiftCycle-------------------*/

    @Override
    protected void onResume() {
        super.onResume();
        // Streaming and the remote key thread start on every resume and stop in onStop, so they
        // run only while the screen is visible.
        mStreamSelf.startStream();
        MLCamera.cmdSocket.startRunKeyThread();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onResume; leaving and returning restarts both.
        mStreamSelf.stopStream();
        MLCamera.cmdSocket.stopRunKeyThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the stream before the timers are cancelled.
        mStreamSelf.destroy();

        // The timers stop here. The battery polling thread is separate and ends by itself once
        // the screen is destroyed.
        showTimer.cancel();
        checkConnectTimer.cancel();
        checkConnectTimerTask = null;

        batteryTimer.cancel();
        batteryTimer = null;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs for every finish path: back key, header back button, gallery button and lost
        // connection.
        overridePendingTransition(R.anim.activity_open_anim, 0);
        isActive = false;
    }

    /*--------------------RemoteKey-------------------*/

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 松开返回键时返回
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Other screens learn of the exit through this broadcast, sent before finishing.
            sendBroadcastWithName("com.smartCamera.click.back");
            finish();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /*--------------------RemoteControl-------------------*/

    private void videoZoomIn() {

        // Allowed while below 2.5, so the scale steps 1, 1.5, 2, 2.5, 3.0 and stops at 3.0.
        if (currentScale < 2.5){
            currentScale = currentScale + 0.5f;
            mSurfaceView.setCurrentScale(currentScale);
            Log.d(TAG, "videoZoomIn: " + currentScale);
        } else {
            Toast.makeText(mContext,"ZOOM MAX",Toast.LENGTH_SHORT).show();
        }
    }

    private void videoZoomOut() {
        // Steps back by 0.5 and stops at 1; at 1 only the "ZOOM MIN" toast appears.
        if (currentScale > 1){
            currentScale = currentScale - 0.5f;
            mSurfaceView.setCurrentScale(currentScale);
            Log.d(TAG, "videoZoomOut: " + currentScale);
        } else {
            Toast.makeText(mContext,"ZOOM MIN",Toast.LENGTH_SHORT).show();
        }
    }

    /*---------------------UIEvents----------------*/

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.headerView_back) {
            sendBroadcastWithName("com.smartCamera.click.back");
            finish();
        } else if (id == R.id.takePhotoBtn) {
            try {
                takePhoto();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.videoBtn) {
            recordVideo();
        } else if (id == R.id.mirrorBtn) {
            Log.d(TAG, "onClick: 点击了镜像按钮");
            // The view's and the stream's mirror flags are flipped together so they stay equal;
            // the icon follows the stream's flag.
            mSurfaceView.isMirror = !mSurfaceView.isMirror;
            mStreamSelf.isMirror = !mStreamSelf.isMirror;
            if (!mStreamSelf.isMirror) {
                mMirrorBtn.setImageDrawable(getDrawable(R.drawable.ic_left));
            } else {
                mMirrorBtn.setImageDrawable(getDrawable(R.drawable.ic_right));
            }
        } else if (id == R.id.rotaBtn) {
            Log.d(TAG, "onClick: 点击了旋转按钮");
            // Toggles the stream's landscape flag and the local copy together; the local flag only
            // drives the button icon.
            mStreamSelf.isLandScape = !mStreamSelf.isLandScape;
            isLandScape = !isLandScape;
            if (isLandScape) {
                mRotaBtn.setImageDrawable(getDrawable(R.drawable.ic_change_active));
            } else {
                mRotaBtn.setImageDrawable(getDrawable(R.drawable.ic_change));
            }
        }
    }

    private void initButtonGroupClickCallBack() {
        bottomBtnGroup.setButtonGroupClickCallBack(new ButtonGroup.ButtonClickCallBack() {
            @Override
            public void clickButtonWithIndex(int index) {
                switch (index) {
                    case 0:
                        // Leaving for the gallery also closes this screen after broadcasting.
                        mHeaderView.setHeaderTitle("GALLERY");
                        sendBroadcastWithName("com.smartCamera.click.gallery");
                        finish();
                        break;
                    case 1:
                        mHeaderView.setHeaderTitle("PHOTO");
                        takePhotoBtn.setVisibility(View.VISIBLE);
                        recordVideoBtn.setVisibility(View.GONE);
                        break;
                    case 2:
                        mHeaderView.setHeaderTitle("VIDEO");
                        takePhotoBtn.setVisibility(View.GONE);
                        recordVideoBtn.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /*--------------------PhotoAndVideo-------------------*/

    private void takePhoto() throws FileNotFoundException {
        // If permission is missing this only sends a request; the result arrives later through
        // onRequestPermissionsResult, so canSaveFile decides this call.
        checkPermission();
        if (canSaveFile) {
            mStreamSelf.takePhoto();
        } else {
            checkPermission();
        }

    }

    private void recordVideo() {
        checkPermission();
        if (canSaveFile) {
            // The video path is created before recording starts. Message 16 later carries the AVI
            // path that StreamSelf records to.
            PathConfig.createVideoPath(this);
            mStreamSelf.takeRecord();
        } else {
            checkPermission();
        }
    }

    private void saveImage() {
        // The file name is the last path segment, e.g. "a/b/IMG_1.jpg" gives "IMG_1.jpg"; the
        // folder under public Pictures is devicePath with spaces removed, e.g. "My Cam" becomes
        // "MyCam".
        String patt = PathConfig.getPhotoPath();
        String[] patts = patt.split("/");
        String fileName = patts[patts.length - 1];
        String filePath = MLUtils.getInstance().deviceInfo.get("devicePath").toString().replaceAll(" ", "");
        ContentValues values = null;
        OutputStream fos = null;
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(path, filePath);
        try {
            file.mkdirs();
            String targetPath = new File(file, fileName).getAbsolutePath();
            values = new ContentValues();
            ContentResolver resolver = mContext.getContentResolver();
            values.put(MediaStore.Images.ImageColumns.DATA, targetPath);
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpg");
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, "" + System.currentTimeMillis());
            // Inserts a MediaStore row first, then writes the image bytes through the returned
            // URI; a null URI skips writing and shows no toast.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                fos = resolver.openOutputStream(uri);
                Bitmap bitmap = BitmapFactory.decodeFile(patt);
                // Re-encodes the file at patt as JPEG at quality 100 into the MediaStore stream,
                // which is flushed and closed in the finally block.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                if (mContext instanceof Activity) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "图片保存成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveVideo() {
        Toast.makeText(mContext, "Video saving ...", Toast.LENGTH_SHORT).show();
        // videoPath was stored by message 16 and names the AVI that was recorded.
        String fullPatt = MLUtils.getInstance().videoPath;
        String[] patts = fullPatt.split("/");
        String fileName = patts[patts.length - 1];//xxx.avi
        // Drops the last four characters, the ".avi" suffix, e.g. "rec01.avi" becomes "rec01.mp4".
        String fileNameMp4 = fileName.substring(0, fileName.length() - 4) + ".mp4";//xxx.mp4
        boolean isExists = fileIsExists(fullPatt);
        // Output folder is Pictures/SmartEndoscope/ plus devicePath with spaces removed; mkdirs
        // returns false when the folder already exists.
        String filePath = "SmartEndoscope/" + MLUtils.getInstance().deviceInfo.get("devicePath").toString().replaceAll(" ", "");
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(path, filePath);
        Log.d(TAG, "saveVideo: " + file.mkdirs());
        Log.d(TAG, "saveVideo: " + file);
        String outputPath = file.getAbsolutePath() + "/" + fileNameMp4;
        ArrayList<String> parms = new ArrayList<>();
        parms.add("ffmpeg");
        parms.add("-i");
        parms.add(fullPatt);
        parms.add("-vcodec");
        parms.add("mpeg4");
        // ffmpeg arguments: input AVI, MPEG-4 video codec at 2000k bitrate, then the MP4 output
        // path last.
        parms.add("-b:v");
        parms.add("2000k");
        // Every model except this one string is scaled to 1280x720; for that model ffmpeg keeps
        // the source size.
        if (!deviceDes.equals("Model: WF150")) {
            parms.add("-s");
            parms.add("1280x720");
        }
        parms.add(outputPath);
        String[] cmd = parms.toArray(new String[parms.size()]);
        try {
            // Both outcomes clear isSavingVideo, set to true by message 17, and both send the
            // "VideoSaveSuccessed" broadcast, so listeners must not treat it as success alone.
            FFmpegCmd.exec(cmd, 0, new FFmpegCmd.OnCmdExecListener() {
                @Override
                public void onSuccess() {
                    scanFile(mContext, outputPath);
                    if (mContext instanceof Activity) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MLUtils.getInstance().isSavingVideo = false;
                                Toast.makeText(mContext, "Video saved successfully", Toast.LENGTH_SHORT).show();
                                sendBroadcastWithName("VideoSaveSuccessed");
                            }
                        });
                    }
                    // The AVI is deleted only after a successful transcode; on failure it stays on
                    // disk.
                    deleteAVIFile(fullPatt);
                }

                @Override
                public void onProgress(float progress) {
                }

                @Override
                public void onFailure() {
                    if (mContext instanceof Activity) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "Video save failed", Toast.LENGTH_SHORT).show();
                                MLUtils.getInstance().isSavingVideo = false;
                                sendBroadcastWithName("VideoSaveSuccessed");
                            }
                        });
                    }

                }
            });
        } catch (Exception e) {

        }

    }

    private static void scanFile(Context context, String filePath) {
        // An empty path is ignored; otherwise a media scan broadcast is sent so the new MP4 shows
        // up in media listings.
        if (filePath.length() == 0) return;
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(filePath)));
        context.sendBroadcast(scanIntent);
    }

    /**
     * Returns false when the file is missing or the check throws.
     */
    public boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when an existing regular file was deleted; a directory or missing path
     * returns false.
     */
    public boolean deleteAVIFile(String fileName) {
        File file = new File(fileName);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /*--------------------Timer-------------------*/

    private void setTime() {
        Time t = new Time();
        t.setToNow();
        // Called every 500 ms by message 19, twice a second, so every change of the wall-clock
        // second is seen and recTime counts elapsed seconds.
        int temSecond = t.second;
        if (second != temSecond) {
            second = temSecond;
            recTime += 1;
            // Splits seconds into minutes and seconds, e.g. recTime 75 gives "01:15"; hours are
            // dropped, so 3725 seconds shows "02:05".
            int fen = recTime / 60;
            int miao = recTime % 60;
            int shi = fen / 60;
            fen = fen % 60;
            // 只显示分:秒
            mRecordTimeView.setTimeViewText(String.format("%02d", fen) + ":" + String.format("%02d", miao));
        }
    }

    private void initTime() {
        // Seeds second with the current second so the first tick in the same second does not
        // count.
        recTime = 0;
        Time t = new Time();
        t.setToNow();
        second = t.second;
    }

    private void clearTime() {
        second = 0;
        // Relies on message 16 having run startShowTimer before message 17 arrives.
        showTimerTask.cancel();
        showTimerTask = null;
    }

    private class ShowTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread; the handler moves the time update onto the UI thread.
            handler.sendEmptyMessage(19);
        }
    };
    private ShowTimerTask showTimerTask;

    private void startShowTimer() {
        // An earlier ticker is cancelled first so only one task posts message 19.
        if (showTimer != null && this.showTimerTask != null) {
            showTimerTask.cancel();
        }
        showTimerTask = new ShowTimerTask();
        showTimer.schedule(showTimerTask, 500, 500);
    }

    private void sendBroadcastWithName(String name) {
        Intent intent = new Intent(name);
        sendBroadcast(intent);
    }

    /*--------------------Permission-------------------*/

    private void checkPermission() {
        // When permission is missing this only requests it and leaves canSaveFile as it was; the
        // result callback sets it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ImageViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PathConfig.REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
        } else {
            canSaveFile = true;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code matches the one used by checkPermission.
        if (requestCode == PathConfig.REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
            // Each requested permission sets canSaveFile, so the last result in the array decides
            // its final value.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    canSaveFile = true;
                } else {
                    canSaveFile = false;
                    // False after a denial means the system will not ask again, so the dialog
                    // opens the app settings instead of re-requesting.
                    boolean flag = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    if (!flag) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Tips").setMessage("App needs storage permission to save videos and pictures").setPositiveButton("To allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (mDialog != null && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                // NOT_NOTICE marks the settings round trip; onActivityResult
                                // re-checks permission when it returns.
                                startActivityForResult(intent, NOT_NOTICE);
                            }
                        });
                        mDialog = builder.create();
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Tips").setMessage("App needs storage permission to save videos and pictures").setPositiveButton("To allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                                // Re-requests with the same code, so the answer comes back through
                                // this method again.
                                ActivityCompat.requestPermissions(ImageViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PathConfig.REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                            }
                        });
                        alertDialog = builder.create();
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NOT_NOTICE) {
            //由于不知道是否选择了允许所以需要再次判断
            checkPermission();
        }
    }


    /*--------------------Handler-------------------*/

    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The handler is built during field setup on the main thread, so these cases run on
            // the UI thread and may touch views.
            switch (msg.what) {
                case 18:// SDCARD_FULL
                    Log.d(TAG, "handleMessage: SDCARD_FULL");
                    break;
                case 20:// HAS_GET_STREAM
                    Log.d(TAG, "handleMessage: HAS_GET_STREAM");
                    break;
                case 16:// recording started
                    // Recording start: reset the counter, hide the bottom buttons, show the timer
                    // view and keep the AVI path for saveVideo.
                    initTime();
                    recordVideoBtn.setImageDrawable(getDrawable(R.drawable.record_active));
                    bottomBtnGroup.setVisibility(View.GONE);
                    mRecordTimeView.setVisibility(View.VISIBLE);
                    MLUtils.getInstance().videoPath = (String) msg.obj;
                    startShowTimer();
                    break;
                case 17:// TAKERECORD_END
                    // Marks a save in progress before transcoding; the ffmpeg callbacks clear it.
                    MLUtils.getInstance().isSavingVideo = true;
                    clearTime();
                    recordVideoBtn.setImageDrawable(getDrawable(R.drawable.record_default));
                    bottomBtnGroup.setVisibility(View.VISIBLE);
                    mRecordTimeView.setTimeViewText("00:00");
                    mRecordTimeView.setVisibility(View.GONE);
                    saveVideo();
                    break;
                case 19:// recoding timer
                    setTime();
                    mRecordTimeView.setDotViewVisibility();
                    break;
                case 22:// CMD_REMOTE_TAKE_RECORD
                    Log.d(TAG, "handleMessage: REMOTE_TAKE_RECORD");
                    // Remote record and photo keys call StreamSelf directly, without the
                    // permission check used by the on-screen buttons.
                    mStreamSelf.takeRecord();
                    break;
                case 21:// CMD_REMOTE_TAKE_PHOTO
                    Log.d(TAG, "handleMessage: REMOTE_TAKE_PHOTO");
                    mStreamSelf.takePhoto();
                    break;
                case 24:// VideoZoomOut
                    videoZoomOut();
                    break;
                case 23:// VideoZoomIn
                    videoZoomIn();
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Turns a signed byte into 0–255, e.g. -48 becomes 208, so low bytes add up correctly in
     * getResolutions.
     */
    private static int byteToInt(byte b) {
        //Java 总是把 byte 当做有符号处理，这里转成无符号值
        return b < 0 ? b + 256 : b;
    }
}
