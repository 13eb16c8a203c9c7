/*
 * Shows live frames from a camera attached as a USB accessory, lets the user mirror or rotate
 * them, saves photos and records video that is converted from AVI to MP4. onCreate shows a
 * progress HUD and registers the USB permission receiver. Once permission is held, it sets the
 * camera resolution on a worker thread and then starts the shared LoopThreadRotation, whose frame
 * messages reach mHandler. mHandler transforms each frame, displays it and keeps it in mBitmap,
 * which takePhoto writes to a JPEG. Recording time is counted by a java.util.Timer whose ticks are
 * relayed to the UI thread through a Handler.
 */
package io.qualetor.tlotgcamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jni.AOADeviceHandle.AOADeviceCameraConfig;
import com.jni.AOADeviceHandle.AOADeviceCameraData;
import com.jni.AOADeviceHandle.AOADevicePlugHandle;
import com.jni.UStorageDeviceModule;
import com.kaopiz.kprogresshud.KProgressHUD;

import io.qualetor.app.smartCamera.R;
import io.qualetor.tlotgcamera.Views.ButtonGroup;
import io.qualetor.tlotgcamera.Views.HeaderView;
import io.qualetor.tlotgcamera.Views.RecordTimeView;
import io.qualetor.tlotgcamera.logicrelated.LoopThreadRotation;
import io.qualetor.tlotgcamera.logicrelated.UstorageDeviceInstance;
import io.qualetor.tlotgcamera.utils.MainFrameHandleInstance;
import io.qualetor.otgcamera.utils.Media;
import io.qualetor.tlotgcamera.utils.TLUtils;
import io.qualetor.tlotgcamera.utils.UtilTools;
import io.qualetor.wificamera.ffmpeg.FFmpegCmd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for its own buttons and for the header buttons, and onClick tells
 * them apart by view id.
 */
public class CameraMainActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG                          =   "CameraMainActivity";

    private  static  final int PERMISSION_GRANTED            =   0;
    /**
     * Message code that ShowTimerTask sends to handler on every timer tick.
     */
    private  static  final int UPDATE_RECORDTIME             =   1;
    /**
     * Request code for the app settings screen, so that onActivityResult can re-check storage
     * permission when the user returns.
     */
    private  static  final int NOT_NOTICE                    =   2;

    private ButtonGroup       mButtonGroup;
    private HeaderView        mHeaderView;
    private ImageView         mTakePhotoBtn;
    private ImageView         mRecordVideoBtn;
    private RecordTimeView    mRecordTimeView;
    private ImageView         mCameraView;
    private ImageView         mRotaBtn;
    private ImageView         mMirrorBtn;
    private UsbManager        mUsbManager;
    private KProgressHUD      mHUD;

    private Media media;

    private Context mContext;
    private LoopThreadRotation mThread;

    private boolean isRecording;
    /**
     * Set to true by checkPermission or by a granted result, and set back to false only by a
     * denied result in onRequestPermissionsResult.
     */
    private boolean canSaveFile;                                    //  保存文件权限
    private AlertDialog alertDialog;
    private AlertDialog mDialog;
    /**
     * Read by mHandler for every frame, so toggling it changes the very next displayed frame and
     * nothing already saved.
     */
    private boolean isLandScape;                                    // 旋转
    private boolean isMirror;                                       // 镜像
    /**
     * Holds exactly the bitmap last put on mCameraView, after mirror and rotation, and takePhoto
     * saves a copy of it; it stays null until the first frame arrives.
     */
    private Bitmap mBitmap;                                                                 //  mainActivity展示数据

    /**
     * Type codes passed to fileSystemInitType; only 0, 1 and 3 have a case there, and any other
     * code does nothing.
     */
    private static final int                    USBDEVICE_DEVICE_INPUT              = 0;
    private static final int                    USBDEVICE_DEVICE_INPUT_END          = 1;
    private static final int                    USBDEVICE_DEVICE_OUTPUT             = 2;
    private static final int                    USBDEVICE_DEVICE_OUTPUT_END         = 3;
    private static final int                    USBDEVICE_CARD_INPUT                = 4;
    private static final int                    USBDEVICE_CARD_INPUT_END            = 5;
    private static final int                    USBDEVICE_CARD_OUTPUT               = 6;
    private static final int                    USBDEVICE_CARD_OUTPUT_END           = 7;
    /**
     * The same action string is used for the PendingIntent in requestUsbAccessoryPermission and
     * for this receiver's IntentFilter, which is how the permission result finds its way back
     * here.
     */
    private static final String USB_ACCESSORY_REQUEST_ACTION = "UsbAccessoryRequestAction";


    private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts with another action, or with no accessory extra, are ignored without
            // touching the HUD.
            if (!USB_ACCESSORY_REQUEST_ACTION.equals(action)) {
                return;
            }

            UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            if (accessory == null) {
                return;
            }

            boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (permissionGranted) {
                // Both outcomes start the file-system attach and the frame thread, so the device
                // is still used when the resolution setting is rejected; the only difference is
                // the order of the HUD dismissal.
                setCameraResolution(new CameraConfigCallBack() {
                    @Override
                    public void success() {
                        initSDK();
                        initDeviceData();
                        mHUD.dismiss();
                        Log.d("XXXXXXX", "success: ");
                    }

                    @Override
                    public void failed() {
                        mHUD.dismiss();
                        initSDK();
                        initDeviceData();
                        Log.d("XXXXXX", "filed: ");
                    }
                });
            } else {
                // A refused permission closes the screen, because no frames can be read without
                // it.
                finish();
            }
        }
    };

    private AOADevicePlugHandle.IFileSystemInitSucc iFileSystemInitSucc = new AOADevicePlugHandle.IFileSystemInitSucc() {
        @Override
        public void fileSystemInitType(final int type, final int result, int extra) {
            // The callback may come from a non-UI thread, so each handled case posts its broadcast
            // work to the UI thread through runOnUiThread on mContext.
            switch (type) {
                case USBDEVICE_DEVICE_INPUT: {
                    /** 文件系统注册 */
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            // Any result other than -1 counts as a successful registration; for
                            // example 0 or 5 sends the find-device notice, while -1 sends nothing.
                            if (result != -1) {
                                /** 注册成功 */
                                MainFrameHandleInstance.getInstance().sendFindDeivceBoradcastNotify(mContext);
                            }
                        }
                    });
                    break;
                }
                case USBDEVICE_DEVICE_INPUT_END : {
                    /** 文件系统注销 */
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            // Here the split is at zero: 0 or above sends the success notice, and
                            // any negative value, not just -1, sends the error notice.
                            if (result >= 0) {
                                /** 注册成功 */
                                MainFrameHandleInstance.getInstance().sendRegistSuccfulBoradcastNotify(mContext);
                            } else {
                                /** 注册失败 */
                                MainFrameHandleInstance.getInstance().sendRegistErrorBoradcastNotify(mContext);
                            }
                        }
                    });
                    break;
                }
                case USBDEVICE_DEVICE_OUTPUT_END : {
                    /** 设备断开 */
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            // The offline notice is sent before the device module is torn down.
                            MainFrameHandleInstance.getInstance().sendDeviceOfflineBoradcastNotify(mContext);
                            UstorageDeviceInstance.getInstance().dectoryDeviceModule();
                        }
                    });
                    break;
                }

                default:break;
            }
        }
    };  //!< 操作端设备回调函数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shown first so that the user sees progress while the resolution is set off the UI
        // thread; each CameraConfigCallBack path dismisses it.
        mHUD = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Camera configuring . . .");
        mHUD.show();

        media = new Media(this);
        // screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //! 视图
        setContentView(R.layout.activity_camera_main);

        //! 注册USB广播
        registerReceiver(mUsbPermissionReceiver,new IntentFilter(USB_ACCESSORY_REQUEST_ACTION));
        // Must be set before checkUsbPermission and requestUsbAccessoryPermission, both of which
        // read the accessory list from it.
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // Created once per activity so that startShowTimer can schedule tasks; onDestroy cancels
        // it, and after that it can take no further task.
        showTimer = new Timer();
        // Set before any USB callback can fire, because the receivers and file-system callbacks
        // cast it to Activity.
        mContext = this;
        isRecording = false;
        isLandScape = false;
        isMirror = false;
        //! 初始化视图
        initViews();


        // When permission is already held, only initDeviceData runs after the config call, and
        // only on success; initSDK is called only from the permission receiver's path.
        if (checkUsbPermission()){
            setCameraResolution(new CameraConfigCallBack() {
                @Override
                public void success() {
                    initDeviceData();
                    mHUD.dismiss();
                }

                @Override
                public void failed() {
                    mHUD.dismiss();
                }
            });

        }else {
            requestUsbAccessoryPermission();
        }

    }

    /**
     * The config call runs on a new thread, so success() and failed() are called on that thread,
     * not the UI thread. Only a result of 0 counts as success.
     */
    private void setCameraResolution(CameraConfigCallBack callBack){
        new Thread("setResolution ") {
            @Override
            public void run() {
                super.run();
                // Requests format type 1 at 1280 by 720 with a fixed frame interval; these numbers
                // go straight to the native config call unchanged.
                AOADeviceCameraConfig cameraConfig = new AOADeviceCameraConfig();
                cameraConfig.bFormatType            = 1;
                cameraConfig.wWidth                 = 1280;
                cameraConfig.wHeight                = 720;
                cameraConfig.dwFrameInterval        = 400000;
                int result = UStorageDeviceModule.getInstance().gStorageCommandHandle.cameraConfigSet(cameraConfig, 0);
                Log.d(TAG, "onCreate: " + result);
                if (result == 0) {
                    callBack.success();
                } else {
                    callBack.failed();
                }
            }
        }.start();
    }

    /**
     * Only the first accessory is checked; no list (no accessory attached) or an empty one means no
     * permission.
     */
    private Boolean checkUsbPermission(){
        UsbAccessory[] accessories = mUsbManager.getAccessoryList();
        boolean  isUsbPermission = false;
        if (accessories == null || accessories.length == 0){
            return isUsbPermission;
        }else {
            if (accessories.length > 0) {
                UsbAccessory accessory = accessories[0];
                isUsbPermission = mUsbManager.hasPermission(accessory);
                if (isUsbPermission) {
                    return true;
                }
            }
        }
        return isUsbPermission;
    }

    /**
     * One request is sent per attached accessory. All of them use the same action, so the receiver
     * may run once for each. With no accessory attached there is no list and nothing is asked.
     */
    private  void requestUsbAccessoryPermission() {

        UsbAccessory[] accessories = mUsbManager.getAccessoryList();
        if (accessories == null) {
            return;
        }
        for (UsbAccessory accessory : accessories) {
            mUsbManager.requestPermission(accessory, PendingIntent.getBroadcast(this,0, new Intent(USB_ACCESSORY_REQUEST_ACTION),0));
        }
    }

    /**
     * Runs the device attach on a worker thread, and its progress comes back through
     * iFileSystemInitSucc.
     */
    public void initSDK() {
        new Thread() {
            public void run() {
                UstorageDeviceInstance.getInstance().tryAttcheDeviceHandle(mContext, iFileSystemInitSucc);
            }
        }.start();
    }

    private void initViews() {
        Log.d(TAG, "initViews: 初始化界面");
        //!ButtonGroup
        mButtonGroup = findViewById(R.id.bottom_button_group);
        //! HeaderView
        mHeaderView  = findViewById(R.id.top_header_view);
        //! Take Photo
        mTakePhotoBtn = findViewById(R.id.takePhotoBtn);
        //! Record Video
        mRecordVideoBtn = findViewById(R.id.videoBtn);
        //! RecordTimeView
        mRecordTimeView  = findViewById(R.id.bottom_record_time_view);
        //! 图像
        mCameraView = findViewById(R.id.main_image_view);
        //! 旋转
        mRotaBtn = findViewById(R.id.rotaBtn);

        // Must follow the lookup of mCameraView, since it replaces that view's layout parameters.
        setImageViewSize();

        //! 镜像
        mMirrorBtn = findViewById(R.id.mirrorBtn);

        // equals(2) compares against a boxed Integer, so only an Integer 2 stored under mediaType
        // selects video mode; a Long or a String "2" falls to photo mode.
        if (TLUtils.getInstance().deviceInfo.get("mediaType").equals(2)){
            mTakePhotoBtn.setVisibility(View.GONE);
            mRecordVideoBtn.setVisibility(View.VISIBLE);
        }else {
            mTakePhotoBtn.setVisibility(View.VISIBLE);
            mRecordVideoBtn.setVisibility(View.GONE);
        }

        //! 监听
        mTakePhotoBtn.setOnClickListener(this);
        mRecordVideoBtn.setOnClickListener(this);
        // The back and rotate buttons inside the header are routed to this activity's onClick like
        // the other buttons.
        mHeaderView.setBackBtnClickListener(this);  //后退按钮
        mHeaderView.setRotaButtonClickListener(this);
        mMirrorBtn.setOnClickListener(this);

        initButtonGroupClickCallBack();
        // Registered from initViews, and so once per onCreate; onDestroy unregisters it.
        registerBoadcastReceiverHandle();
    }


    private void setImageViewSize(){
        // Makes a square, centred view 40 px narrower than the screen; for example, a display 1080
        // px wide gives a 1040 by 1040 view.
        int imageViewWidth = getWindowManager().getDefaultDisplay().getWidth()-40;  //您屏幕的宽
        //通过 new RelativeLayout.LayoutParams() 设置到 ImageView
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageViewWidth,imageViewWidth);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);//设置居中
        mCameraView.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers registered in onCreate are removed here; the USB one stays registered for
        // the whole life of the screen.
        unregisterReceiver(mRegisterBoadcastReceiver);
        unregisterReceiver(mUsbPermissionReceiver);
        // The record clock's timer thread ends with the screen.
        showTimer.cancel();
    }

    /**
     *
     *  退出动画
     *
     */
    @Override
    public void finish() {
        super.finish();
        // Passing 0 as the exit animation leaves the closing activity without one, while the next
        // screen plays activity_open_anim.
        overridePendingTransition(R.anim.activity_open_anim,0);
    }

    /**
     * 设备数据渲染到图像上
     */
    private void initDeviceData(){
        Log.d(TAG, "initDeviceData: 初始化设摄像头设备");
        // The frame thread is a shared instance, so the handler is swapped to this activity's
        // mHandler first, and start is called only while ismIsStart is false, since a Java thread
        // cannot be started twice.
        mThread = LoopThreadRotation.getInstance();
        mThread.setmHandler(mHandler);
        if (mThread.ismIsStart() == false){
            mThread.start();
        }


    }

    private Handler mHandler =  new Handler(){
        @Override
        public void dispatchMessage(Message msg) {

            // dispatchMessage is overridden instead of handleMessage, so every message passes
            // through here, and any code other than REFLASH_IMAGE_SHOW is dropped.
            if (msg.what == LoopThreadRotation.REFLASH_IMAGE_SHOW){
                // 设备端请求拍照
                AOADeviceCameraData cameraData = LoopThreadRotation.getInstance().getAoaDeviceCameraData();
                // A device-side capture request of 1 or 3 saves mBitmap before this message's
                // frame replaces it, so the photo holds the previously displayed frame.
                if (cameraData.take == 1 || cameraData.take == 3){
                    takePhotoClick();
                }

                // Mirroring is always applied before rotation; for a 1280 by 720 frame with both
                // flags on, the flip keeps 1280 by 720 and the rotation then gives 720 by 1280.
                Bitmap bitmapGet = (Bitmap) msg.obj;
                if (isMirror){
                    Bitmap bitmapMirror = horizontalMirrorBitmap(bitmapGet);
                    // 竖屏+ 竖镜像
                    if (isLandScape){
                        // 竖屏+ 竖镜像 + 横屏旋转
                        Bitmap targetLandscapeBitmap = rotaBitmap(bitmapMirror);
                        // mBitmap is updated together with the view in each branch, so a later
                        // photo matches what is on screen.
                        mCameraView.setImageBitmap(targetLandscapeBitmap);
                        mBitmap  =  targetLandscapeBitmap;
                    }else {
                    // 竖屏+ 横镜像
                        mCameraView.setImageBitmap(bitmapMirror);
                        mBitmap  = bitmapMirror;
                    }

                }else {
                    // 横屏旋转
                    if (isLandScape){
                        Bitmap targetLandscapeBitmap = rotaBitmap(bitmapGet);
                        mCameraView.setImageBitmap(targetLandscapeBitmap);
                        mBitmap  =  targetLandscapeBitmap;
                    }else {
                    // 竖屏
                        mCameraView.setImageBitmap(bitmapGet);
                        mBitmap  =  bitmapGet;
                    }
                }

            }
        }
    };

    /**
     *  手动选择旋转
     */
    private Bitmap rotateBitmap(Bitmap bitmap,float rotateDegree) {

        // Rotates by any angle without filtering; for angles that are not multiples of 90 the
        // result is enlarged to hold the rotated corners.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateDegree);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
    }

    /**
     *
     * 镜像 ,竖镜像
     */

    Bitmap horizontalMirrorBitmap(Bitmap bitmap) {
        // A scale of -1 on x flips the frame left to right at its original size, with filtering
        // on.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        /** 水平翻转函数 */
        matrix.postScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /**
     *
     *  旋转 横屏
     */
    Bitmap rotaBitmap(Bitmap bitmap) {
        // A 90 degree clockwise turn that swaps width and height, so a 1280 by 720 frame becomes
        // 720 by 1280.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        /** 旋转 90 度 */
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }



    /**
     * 缩放Bitmap图片
     */
    private Bitmap scaleBitmap(Bitmap bitmap, float multiple)
    {
        // A null input returns null. Otherwise both sides are scaled by multiple; for example, 0.5
        // turns 1280 by 720 into 640 by 360.
        Bitmap resizeBitmap = null;
        if (bitmap == null)
        {
            return null;
        }
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.preScale(multiple, multiple);
        resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth,
                bmpHeight, matrix, false);
        // Bitmap.createBitmap may hand back the source itself, for example with multiple 1, so the
        // input is recycled only when a new bitmap was made. Callers must not use the input
        // afterwards in that case.
        if (resizeBitmap.equals(bitmap))
        {
            return resizeBitmap;
        }
        else
        {
            bitmap.recycle();
            return resizeBitmap;
        }
    }


    private InitFrameRegisterReceiver mRegisterBoadcastReceiver = null;
    /** 注册广播处理函数 */
    public void registerBoadcastReceiverHandle() {
        // Listens only for the device-offline notice, which closes the screen.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MainFrameHandleInstance.DEVICE_OFFLINE_NOTIFY);
        mRegisterBoadcastReceiver = new InitFrameRegisterReceiver();
        registerReceiver(mRegisterBoadcastReceiver, intentFilter);
    }


    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Back broadcasts a plain com.tslotg.click.back intent before finishing, so listeners
        // elsewhere in the app learn of it.
        if (id == R.id.headerView_back) {
            sendBroadcastWithName("com.tslotg.click.back");
            finish();
        } else if (id == R.id.takePhotoBtn) {
            takePhotoClick();
        } else if (id == R.id.videoBtn) {
            takeVideoClick();
        } else if (id == R.id.rotaBtn) {
            // Only the flag and the icon change here; the rotation itself is applied by mHandler
            // to later frames.
            isLandScape = !isLandScape;
            if (isLandScape){
                mRotaBtn.setImageDrawable(getDrawable(R.drawable.ic_change_active));
            }else {
                mRotaBtn.setImageDrawable(getDrawable(R.drawable.ic_change));
            }
            Log.d(TAG, "isLandScape: " + isLandScape);
        } else if (id == R.id.mirrorBtn) {
            // The log shows the value from before the toggle.
            Log.d(TAG, "isMirror: " + isMirror);
            isMirror = !isMirror;
            if (!isMirror){
                mMirrorBtn.setImageDrawable(getDrawable(R.drawable.ic_left));
            }else {
                mMirrorBtn.setImageDrawable(getDrawable(R.drawable.ic_right));
            }
        }

    }

    private void  takePhotoClick(){
        // checkPermission either sets canSaveFile at once or starts an asynchronous request, so
        // without permission the first tap saves nothing and the user has to tap again after
        // granting.
        checkPermission();
        if (canSaveFile){
            media.playShutter();
            if (takePhoto()){
                Toast.makeText(mContext, "Picture saved successfully",Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(mContext,"Picture save failed",Toast.LENGTH_SHORT).show();
            }
        }else {
            // The second request happens while a first request may still be pending, and no photo
            // is taken on this tap.
            checkPermission();
        }
    }

    private void takeVideoClick(){
        checkPermission();
        // Shares takePhotoClick's permission handling; takeVideo itself decides whether recording
        // starts or stops.
        if (canSaveFile){
            takeVideo();
        }else {
            checkPermission();
        }
    }

    /**
     *
     * 切换功能按钮回调
     */
    private void initButtonGroupClickCallBack(){
        mButtonGroup.setButtonGroupClickCallBack(new ButtonGroup.ButtonClickCallBack() {
            @Override
            public void clickButtonWithIndex(int index) {
                // Index 0 leaves for the gallery by finishing and broadcasting, while 1 and 2 only
                // swap which capture button is visible and change the title.
                switch (index){
                    case 0:
                        mHeaderView.setHeaderTitle("GALLERY");
                        finish();
                        sendBroadcastWithName("com.tslotg.click.gallery");
                        break;
                    case 1:
                        mHeaderView.setHeaderTitle("PHOTO");
                        mTakePhotoBtn.setVisibility(View.VISIBLE);
                        mRecordVideoBtn.setVisibility(View.GONE);
                        break;
                    case 2:
                        mHeaderView.setHeaderTitle("VIDEO");
                        mTakePhotoBtn.setVisibility(View.GONE);
                        mRecordVideoBtn.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });

    }

    private  void sendBroadcastWithName(String name){
        sendBroadcast(new Intent(name));
    }


    /**
     * 拍照
     */
    private boolean takePhoto(){
        // Colons in the time text are replaced by underscores in the file name; for example, a
        // time of 12:30:05 would name the file 12_30_05.jpg.
        String timeFormLong = UtilTools.getMsecTimeFromLong(System.currentTimeMillis()).replace(":", "_");
        Log.d(TAG, "timeFormLong: " + timeFormLong);
        String imageName = timeFormLong + ".jpg";
        // Spaces are removed from devicePath, so a value of "My Scope" gives the folder
        // SmartEndoscope/MyScope under the public Pictures directory.
        String devicePaths ="SmartEndoscope/" + TLUtils.getInstance().deviceInfo.get("devicePath").toString().replaceAll(" ", "");
        final File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),devicePaths);  //拍照属于媒体
        final String imagePath = mediaStorageDir.getAbsolutePath() + File.separator + imageName;


        Log.d(TAG, "imagePath: " + imagePath);
        //存储
        try {
            //create folder
            mediaStorageDir.mkdirs();
            // The image is written only when the empty file could be made, and the media scan
            // follows only in that case.
            boolean mkFileSuccess = UtilTools.createFileInfSdcard(imagePath);
            if (mkFileSuccess) {
                // A mutable ARGB_8888 copy of the displayed frame is saved with 0 degrees of
                // rotation; when no frame has arrived yet, mBitmap is null, and the exception is
                // caught below, giving false.
                mkFileSuccess = UtilTools.bytesToImageBitmap(UtilTools.rotateBitmap(mBitmap.copy(Bitmap.Config.ARGB_8888,true),0f),imagePath);
                scanFile(mContext,imagePath);
            }
            return mkFileSuccess;
        } catch (Exception ffe) {
            ffe.printStackTrace();
        }

        return false;

    }

    /**
     * 录像
     */
    private void takeVideo(){
        // The recording flag drives both directions: when it is set this tap stops and converts
        // the recording, and otherwise it starts a new one and hides the button group.
        if (isRecording){
            mRecordVideoBtn.setImageDrawable(getDrawable(R.drawable.record_default));
            mButtonGroup.setVisibility(View.VISIBLE);
            mRecordTimeView.setVisibility(View.GONE);
            stopRecordVideo();
            isRecording = false;
            clearTime();
        }else {
            mRecordVideoBtn.setImageDrawable(getDrawable(R.drawable.record_active));
            mButtonGroup.setVisibility(View.GONE);
            mRecordTimeView.setVisibility(View.VISIBLE);

            mRecordTimeView.setTimeViewText("00:00");
            // The counter is reset before recording and the timer start, so the first tick counts
            // up from 00:00.
            initTime();
            isRecording = true;
            startRecordVideo();
            startShowTimer();
        }

    }

    private String      videoPath;
    private void startRecordVideo(){


        // Uses the same naming and folder rules as takePhoto, with an .avi extension, and stores
        // the path in videoPath for stopRecordVideo.
        String timeFormLong = UtilTools.getMsecTimeFromLong(System.currentTimeMillis()).replace(":", "_");
        Log.d(TAG, "timeFormLong: " + timeFormLong);
        String videoName = timeFormLong + ".avi";
        String devicePaths ="SmartEndoscope/"+TLUtils.getInstance().deviceInfo.get("devicePath").toString().replaceAll(" ", "");//拍照属于媒体文件类型
        File videoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),devicePaths);
        videoPath = videoDir.getAbsolutePath() +  File.separator + videoName;
        videoDir.mkdirs();

        // The native module writes the AVI itself; the last three arguments are passed as fixed
        // values.
        UStorageDeviceModule.getInstance().gStorageCommandHandle
                .startAviVideoRecord(videoPath, 0, 0, 1);
    }

    private void stopRecordVideo(){
        // Stays true until one of the FFmpeg callbacks clears it on the UI thread; if exec throws,
        // the exception is ignored and the flag is not cleared.
        TLUtils.getInstance().isSavingVideo = true;
        UStorageDeviceModule.getInstance().gStorageCommandHandle.stopAviVideoRecord();

        // Example: ".../12_30_05.avi" becomes ".../12_30_05.mp4". The AVI path is kept here, as a
        // new recording may set videoPath before the conversion ends.
        final String aviVideoPath = videoPath;
        // The regex anchors ".avi" at the end, so only the final extension changes and a folder
        // name containing ".avi" is left as it is.
        String realVideoPath = videoPath.replaceAll("\\.avi$", ".mp4");

        Log.d(TAG, "realVideoPath: " + realVideoPath);

        List<String> command = new ArrayList<>();

        // 获取cmd命令
        command.add("ffmpeg");
        // Re-encodes the AVI input with the mpeg4 codec at -q:v 1, the best quality step of
        // ffmpeg's quality scale, into the MP4 path.
        command.add("-i");
        command.add(videoPath);
        command.add("-vcodec");
        command.add("mpeg4");
        command.add("-q:v");
        command.add("1");
        command.add(realVideoPath);

        String[] commandStrings = command.toArray(new String[command.size()]);
        try {
            Toast.makeText(mContext, "Video saving...",Toast.LENGTH_SHORT).show();
            // The toast is shown before conversion starts; the listener's outcome is reported
            // through further toasts, and the same broadcast name is sent either way.
            FFmpegCmd.exec(commandStrings, mFFmpegExecTime, new FFmpegCmd.OnCmdExecListener() {
                @Override
                public void onSuccess() {
                    // The MP4 is scanned so that it becomes visible to the media store.
                    scanFile(mContext,realVideoPath);
                    if (mContext instanceof Activity){
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "Video saved successfully",Toast.LENGTH_SHORT).show();
                                sendBroadcastWithName("VideoSaveSuccessed");
                                TLUtils.getInstance().isSavingVideo = false;
                            }
                        });
                    }
                    // The AVI is deleted only on success, and through the saved path rather than
                    // videoPath; after a failure the original file stays on disk.
                    deleteAVIFile(aviVideoPath);
                }

                @Override
                public void onProgress(float progress) {
                }

                @Override
                public void onFailure() {
                    if (mContext instanceof Activity){
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "Video save failed",Toast.LENGTH_SHORT).show();
                                // The failure path also sends "VideoSaveSuccessed", so listeners
                                // receive the same action name in both outcomes.
                                sendBroadcastWithName("VideoSaveSuccessed");
                                TLUtils.getInstance().isSavingVideo = false;
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Passed to FFmpegCmd.exec as its time argument; it is never changed from 0 in this class.
     */
    private long mFFmpegExecTime = 0;

    public boolean deleteAVIFile(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        // 路径为文件且存在则进行删除
        if (file.exists() && file.isFile()) {
            // Returns true only when a regular file existed and was deleted; a missing path or a
            // directory gives false.
            flag = file.delete();
        }
        return flag;
    }

    private static void scanFile(Context context, String filePath) {
        // An empty path is skipped. Otherwise a scan-file broadcast for the path's file URI is
        // sent so that the new photo or video is indexed.
        if(filePath.length() == 0)
            return;
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(filePath)));
        context.sendBroadcast(scanIntent);
    }

    /**
     * Returns false when the path does not exist or the check throws, and true otherwise.
     */
    public boolean fileIsExists(String path){
        try {
            File f=new File(path);
            if(!f.exists()) {
                return false;
            }
        }catch (Exception e) {
            return false;
        }
        return true;
    }


    private class ShowTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread, so it only posts a message and lets handler update
            // the view on the UI thread.
            handler.sendEmptyMessage(UPDATE_RECORDTIME);// 发送消息
        }
    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each 500 ms tick also toggles the recording dot, while setTime advances the clock
            // text at most once per wall-clock second.
            if (msg.what == UPDATE_RECORDTIME) {
                setTime();
                mRecordTimeView.setDotViewVisibility();
            }
            return true;
        }
    });

    /**
     * second holds the wall-clock second last seen by setTime, and recTime holds the elapsed
     * recording seconds shown in the view.
     */
    private int second;
    private int recTime;
    private Timer showTimer;
    private ShowTimerTask showTimerTask;
    /**
     * Called every 500 ms, but it counts one second only when the wall-clock second changes, so a
     * 500 ms tick never counts the same second twice. For example, recTime 125 shows "02:05", and
     * from one hour on the hours lead: 3725 shows "01:02:05".
     */
    private void setTime(){
        Time t = new Time();
        t.setToNow();
        int tempsecond = t.second;

        // The assignment to second just below updates the field, because the local second declared
        // further down is not yet in scope here; from its declaration on, that local holds only
        // the seconds part of recTime.
        if (second != tempsecond) {
            second = tempsecond;
            recTime++;
            int hour = recTime / 3600;
            int minute = (recTime % 3600) / 60;
            int second = (recTime % 3600) % 60;
            mRecordTimeView.setTimeViewText((hour > 0 ? String.format("%02d", hour) + ":" : "") + String.format("%02d", minute)+ ":" + String.format("%02d", second));
        }
    }

    private void initTime(){
        // Recording the current wall-clock second means that only the next change of second counts
        // as the first elapsed second.
        recTime = 0;
        Time t = new Time();
        t.setToNow();
        second = t.second;
    }
    private void clearTime(){
        // Only the last-seen second is reset; recTime keeps its value until the next initTime.
        second = 0;
    }

    private void startShowTimer(){
        // A TimerTask cannot be scheduled twice, so any earlier task is cancelled and a new one is
        // made each time recording starts.
        if (showTimer != null) {
            if (showTimerTask != null) {
                showTimerTask.cancel();
            }
        }
        showTimerTask = new ShowTimerTask();
        // First tick after 500 ms and then every 500 ms, twice per second, which is what lets
        // setTime catch each change of second.
        showTimer.schedule(showTimerTask, 500, 500);
    }

    private class InitFrameRegisterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            /** 回调广播事件 */
            String action = intent.getAction();
            // Only the offline notice is handled, and it closes the screen when the device goes
            // away.
            switch (action) {
                case MainFrameHandleInstance.DEVICE_OFFLINE_NOTIFY:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The two outcomes of the resolution request, called on the thread started by
     * setCameraResolution.
     */
    private interface CameraConfigCallBack{
        public void success();
        public void failed();
    }

    private void checkPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Request code 1 is the case handled in onRequestPermissionsResult; canSaveFile stays
            // unchanged until that result arrives.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            canSaveFile = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // With an empty result array the loop does nothing and canSaveFile keeps its old value.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                for (int i = 0; i < permissions.length; i++) {
                    // Each result decides canSaveFile in turn, so with several entries the last
                    // one wins.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        canSaveFile = true;
                    } else {
                        canSaveFile = false;
                        // When no rationale should be shown after a denial, which is the state
                        // after "don't ask again", a new request would not show the system prompt,
                        // so this dialog sends the user to the app's settings screen instead.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Tips")
                                    .setMessage("AApp needs storage permission to save videos and pictures")
                                    .setPositiveButton("To allow", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (mDialog != null) {
                                                if (mDialog.isShowing()) {
                                                    mDialog.dismiss();
                                                }
                                            }
                                            // Opens this package's details page and waits for the
                                            // user to come back under NOT_NOTICE.
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                                            startActivityForResult(intent, NOT_NOTICE);
                                        }
                                    });
                            mDialog = builder.create();
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Tips")
                                    .setMessage("App needs storage permission to save videos and pictures")
                                    .setPositiveButton("To allow", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (alertDialog != null) {
                                                if (alertDialog.isShowing()) {
                                                    alertDialog.dismiss();
                                                }
                                            }
                                            // Here the system prompt can still appear, so the
                                            // dialog simply asks again with the same request code
                                            // 1.
                                            ActivityCompat.requestPermissions(CameraMainActivity.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    1);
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
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the settings screen re-runs checkPermission, which either picks up a
        // grant made there or asks once more.
        switch (requestCode) {
            case NOT_NOTICE:
                //再次执行权限请求
                checkPermission();
                break;
            default:
                break;
        }
    }
}
