/*
 * Shows up to two USB video cameras in preview panes and lets the user take photos and record MP4
 * video from them. The host activity calls onCameraListUpdated with the current device list. That
 * method keeps mOnScreenUSBCameras, selects a frame format, starts streaming and binds each camera
 * to the preview pane chosen by its paneIndex. Recording work is posted on the activity's camera
 * operation queue, and view changes are posted to the main looper through mMainThreadHandler.
 * While recording, pane 0's frame callback feeds every camera texture into one VideoEncoder, and
 * stopping writes a metadata file and triggers a media scan. startCameras and stopCameras, guarded
 * by mIsActive, follow the fragment's start, stop and visibility callbacks, while refreshLayout
 * switches the toolbar between photo, video, gallery and recording states by integer tag.
 */
package io.qualetor.otgcamera.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.qualetor.otgcamera.OTGPlayActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.camera.USBCameraTexture;
import io.qualetor.otgcamera.camera.USBDeviceFilter;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.models.USBDeviceInfo;
import io.qualetor.otgcamera.setting.GlobalSettings;
import io.qualetor.otgcamera.utils.DeviceInfoUtil;
import io.qualetor.otgcamera.utils.FadeAnimator;
import io.qualetor.otgcamera.utils.MainThreadTimer;
import io.qualetor.otgcamera.utils.Media;
import io.qualetor.otgcamera.utils.OTGSettingUtils;
import io.qualetor.otgcamera.utils.RenderThread;
import io.qualetor.otgcamera.utils.TimeUtil;
import io.qualetor.otgcamera.video.VideoEncoder;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * Handles clicks for the toolbar, title and tips views itself, while the record button, photo
 * button, root view and pane 0 use their own lambdas or callbacks.
 */
public class IntubateFragment extends OTGPlayActivity.FragmentBase implements View.OnClickListener {
    private TextView tv_gallery, tv_photo, tv_video;
    private ImageView iv_back, iv_take_photo, iv_record, iv_stop_record, iv_record_dot;
    private RelativeLayout rl_photo, rl_record, rl_title, rl_mirror, rl_switch, iv_back_rl, iv_rota_rl, rl_tipsView;
    private LinearLayout ll_photo_video, ll_recording;
    private Media media;
    private ImageView mRotaBtn, mMirrorBtn;
    private RelativeLayout.LayoutParams mRecordBarBottomLayout, mRecordBarCenteredLayout;

    /**
     * Starts true in onCreateView and flips on each rotate-button click, so it follows the
     * orientation that was requested rather than reading the current configuration.
     */
    public boolean isLandScape;

    /**
     * Whether pane 0 is flipped horizontally; together with pane 0's isOtoScope it picks one of
     * four mirror-button icons.
     */
    private boolean isMirror;

    /**
     * Flipped by a tap on pane 0 and read only by refreshLayout(16) to show or hide the overlay
     * controls.
     */
    public boolean isShowUI;

    /**
     * Set on the UI thread when a start or stop is requested, before the queued camera work runs,
     * so the overlay can already show the stop button.
     */
    private boolean isRecording;

    private TextView tv_title;

    private RelativeLayout rl_buttons;

    public IntubateFragment() {
    }

    /**
     * All three flags are OR-ed in and masked out together; the sticky immersive flag lets the
     * bars return briefly after a swipe and then hide again.
     */
    private static final int fullScreenFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Holds at most two cameras after each onCameraListUpdated. List position equals paneIndex,
     * including after a pane-preference swap, and capture, recording and broadcasts all read it in
     * that order.
     */
    private final ArrayList<UVCDevice> mOnScreenUSBCameras = new ArrayList<>();
    /**
     * Rebuilt on each list update as one toString line per device.
     */
    private String mUvcDevicesStr = "";
    /**
     * Bound to the main looper, so view changes requested from camera code run on the UI thread.
     */
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns true only when the device's errorCode is zero at the end. Only the first streaming
     * interface is used, so an empty interface array would throw at index 0. When no preferences
     * are saved, a default instance is used, so the size and fps requested below always have
     * values.
     */
    private boolean selectCameraFormat(UVCDevice uvcDeviceIn) {
        USBCamera usbCamera = uvcDeviceIn.usbCamera;
        int[] streamingInterfaces = usbCamera.getStreamingInterfaces();
        USBCameraPreferences preferences = USBCameraPreferences.getPreferencesForCamera(uvcDeviceIn.vid, uvcDeviceIn.pid, uvcDeviceIn.serialNumber, false);
        if (preferences == null) {
            preferences = new USBCameraPreferences();
        }
        uvcDeviceIn.setDefaultPreferences(preferences);

        // use the first reported format, MJPEG if the camera reports none
        String[] formatList = usbCamera.getFormatList(streamingInterfaces[0]);
        String formatName = formatList.length > 0 ? formatList[0] : "MJPEG";
        // Example: preferences of 1280 by 720 at 30 give the arrays {1280, 0}, {720, 0} and {30,
        // 0}, passed together with the first format name.
        USBCamera.FrameFormat frameFormat = usbCamera.pickSuitableFrameFormat(streamingInterfaces[0], formatName,
                new int[]{preferences.mFrameWidth, 0},
                new int[]{preferences.mFrameHeight, 0},
                new int[]{preferences.mFps, 0});
        // With no suitable match, fall back to the first frame type of the format. A format that
        // has no frame types gets uvcErrorFrameFormatNotFound.
        if (frameFormat == null) {
            USBCamera.FrameFormat[] frameTypeList = usbCamera.getFrameTypeList(streamingInterfaces[0], formatName);
            if (frameTypeList != null && frameTypeList.length > 0) {
                frameFormat = frameTypeList[0];
            } else {
                uvcDeviceIn.errorCode = USBCamera.uvcErrorFrameFormatNotFound;
            }
        }

        // This catches the not-found code set just above, and also any nonzero code the device
        // already carried on entry.
        if (uvcDeviceIn.errorCode != 0) {
            return false;
        }
        // The code is stored on the device so that onCameraListUpdated can choose between
        // resetDevice and the error dialog.
        uvcDeviceIn.errorCode = usbCamera.selectFrameFormat(streamingInterfaces[0], frameFormat);
        return uvcDeviceIn.errorCode == 0;
    }

    // 获取权限完成，打开摄像头
    @Override
    public void onCameraListUpdated(ArrayList<UVCDevice> uvcDeviceListIn) {
        // Does nothing while the fragment is stopped. It first returns if any error dialog is
        // showing, then adds newly initialized devices, drops devices in other states, caps the
        // list at two, orders it by saved pane preference and binds each camera to its pane.
        // Finally it broadcasts and posts a pane layout update.
        if (!mIsActive) {
            return;
        }

        // 有错误信息弹窗提示，直接退出摄像头逻辑
        for (UVCDevice uvcDevice : mOnScreenUSBCameras) {
            if (uvcDevice.state == UVCDevice.State.stateErrorDialogDisplayed) {
                return;
            }
        }

        // The string is built in the same loop that checks for an error dialog, so an early return
        // leaves only the devices seen before the one with the dialog.
        mUvcDevicesStr = "";
        for (UVCDevice uvcDevice : uvcDeviceListIn) {
            mUvcDevicesStr += uvcDevice.device.toString() + "\n";
            // 有错误信息弹窗提示，直接退出摄像头逻辑
            if (uvcDevice.state == UVCDevice.State.stateErrorDialogDisplayed) {
                return;
            }
        }

        // 添加视频设备
        for (UVCDevice uvcDevice : uvcDeviceListIn) {
            // indexOf compares with equals, so a device that is already on screen is not added a
            // second time.
            if (uvcDevice.state == UVCDevice.State.stateVideoInitialized) {
                int index = mOnScreenUSBCameras.indexOf(uvcDevice);
                if (index < 0) {
                    mOnScreenUSBCameras.add(uvcDevice);
                }
            }
        }

        // The index grows only for a device that is kept, because remove(i) shifts the next device
        // into slot i. Example: for [A started, B stopped-by-error state, C initialized], A gets
        // paneIndex 0, B is shut down and removed, and C moves to slot 1 and gets paneIndex 1.
        for (int i = 0; i < mOnScreenUSBCameras.size(); ) {
            UVCDevice uvcDevice = mOnScreenUSBCameras.get(i);
            switch (uvcDevice.state) {
                case stateVideoInitialized:
                case stateVideoStarted:
                case statePermissionGranted:
                case stateVideoStopped:
                    uvcDevice.paneIndex = i++;
                    continue;
                default:
            }
            // Ends any recording before a camera leaves, since the encoder composes textures from
            // every on-screen camera; the call returns at once when nothing is recording.
            cameraStopRecording();
            if (uvcDevice.previewPane != null) {
                uvcDevice.previewPane.setUSBCamera(null);
                uvcDevice.previewPane = null;
            }
            uvcDevice.shutdown();
            mOnScreenUSBCameras.remove(i);
        }

        // Only two preview panes exist, so any camera after the second is dropped from the list.
        while (mOnScreenUSBCameras.size() > 2) {
            mOnScreenUSBCameras.remove(2);
        }

        // honour the pane preference saved for each camera
        if (mOnScreenUSBCameras.size() == 2) {
            // A camera with no saved preferences counts as Auto.
            USBCameraPreferences.Pane[] panes = new USBCameraPreferences.Pane[2];
            for (int i = 0; i < 2; i++) {
                UVCDevice uvcDevice = mOnScreenUSBCameras.get(i);
                USBCameraPreferences cameraPreferences = USBCameraPreferences.getPreferencesForCamera(uvcDevice.vid, uvcDevice.pid, uvcDevice.serialNumber, false);
                panes[i] = (cameraPreferences != null) ? cameraPreferences.mPane : USBCameraPreferences.Pane.Auto;
            }

            // Swaps the two cameras when the first wants Second and the second does not, or the
            // second wants First and the first does not. Examples: [Second, Auto] swaps, [Auto,
            // First] swaps, [Second, Second] and [First, First] stay as they are. Removing slot 0
            // and appending it reverses the order, and paneIndex is updated to match.
            if ((panes[0] == USBCameraPreferences.Pane.Second && panes[1] != USBCameraPreferences.Pane.Second) ||
                    (panes[1] == USBCameraPreferences.Pane.First && panes[0] != USBCameraPreferences.Pane.First)) {
                UVCDevice uvcDevice0 = mOnScreenUSBCameras.get(0);
                UVCDevice uvcDevice1 = mOnScreenUSBCameras.get(1);
                mOnScreenUSBCameras.remove(0);
                mOnScreenUSBCameras.add(uvcDevice0);
                uvcDevice0.paneIndex = 1;
                uvcDevice1.paneIndex = 0;
            }
        }

        Log.e("usb device size", mOnScreenUSBCameras.size() + "");

        // paneIndex picks which of the two preview panes each camera draws into.
        for (UVCDevice uvcDevice : mOnScreenUSBCameras) {
            USBCameraPreview previewPane = mPreviewPanes[uvcDevice.paneIndex];
            switch (uvcDevice.state) {
                case stateVideoInitialized:
                    // An initialized camera is streamed only after a format is selected; saved
                    // preferences are then applied to the running camera and the camera is bound
                    // to its pane and marked started.
                    if (selectCameraFormat(uvcDevice)) {
                        uvcDevice.errorCode = uvcDevice.usbCamera.startStreaming(null, 1);
                        if (uvcDevice.errorCode == 0) {
                            USBCameraPreferences savedPreferences = USBCameraPreferences.getPreferencesForCamera(uvcDevice.vid, uvcDevice.pid, uvcDevice.serialNumber, false);
                            if (savedPreferences != null) {
                                uvcDevice.usbCamera.readPreferences(savedPreferences);
                            }
                            // Unbinds the old pane first, so it stops drawing this camera before
                            // the new pane takes it.
                            if (uvcDevice.previewPane != null) {
                                uvcDevice.previewPane.setUSBCamera(null);
                            }
                            uvcDevice.previewPane = previewPane;
                            previewPane.setUSBCamera(uvcDevice.usbCamera);
                            uvcDevice.state = UVCDevice.State.stateVideoStarted;
                            try {
                                if (mDeviceFilter != null) {
                                    // The filter check is posted to the main thread because it
                                    // changes view visibility; a device that does not match shows
                                    // the unsupported message and hides its preview.
                                    mMainThreadHandler.post(() -> updateCameraDisabledVisible(!mDeviceFilter.matchesHostDevice(uvcDevice.device), uvcDevice.paneIndex, uvcDevice.device));
                                }
                                continue;
                            } catch (Exception e) {
                                mEncoder = null;
                                return;
                            }
                        }
                    }

                    // An I/O error resets the device instead of showing the error dialog.
                    if (uvcDevice.errorCode == USBCamera.uvcErrorIo) {
                        uvcDevice.resetDevice();
                    } else {
                        mMainActivity.cameraDisplayErrorDialogIfNeeded(uvcDevice);
                    }
                    // Returning here skips the remaining cameras, the broadcast and the layout
                    // update for this pass.
                    return;
                case stateVideoStarted:
                    // A started camera whose paneIndex changed, for example after the swap above,
                    // is moved: the old pane is cleared with this camera as the expected current
                    // value, then the new pane is bound.
                    if (previewPane != uvcDevice.previewPane) {
                        uvcDevice.previewPane.setUSBCameraIfPreviousValuesMatches(null, uvcDevice.usbCamera);
                        uvcDevice.previewPane = previewPane;
                        previewPane.setUSBCamera(uvcDevice.usbCamera);
                    }
                    continue;
                default:
                    continue;
            }
        }

        final int cameraCount = mOnScreenUSBCameras.size();

        // Flag 1 is sent after each completed update; the gallery button sends 2 and the back
        // button sends 3.
        sendBroadcast(1);

        // getView is null once the view is gone, in which case no layout update is posted; the
        // camera count is captured now because the list can change before the post runs.
        final View view = getView();
        if (view != null) {
            mMainThreadHandler.post(() -> updateVideoPaneLayout(view, cameraCount));
        }
    }

    /**
     * Called from click listeners on the UI thread. It saves one JPEG for each on-screen camera,
     * from pane i's snapshot. The write-permission prompt reruns this method once permission is
     * granted.
     */
    private void cameraSnapshot() {

        // Names have a resolution of one second, so two snapshots taken within the same second get
        // the same file name.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        final String timeString = simpleDateFormat.format(new java.sql.Date(System.currentTimeMillis()));

        // When permission is asked for, the timestamp just computed is discarded and the rerun
        // computes a new one.
        if (!isWritePermissionGranted()) {
            askForWritePermission(this::cameraSnapshot, null);
            return;
        }

        // mEncoder is non-null only while recording, so no photo is taken during a recording.
        if (mEncoder != null) {
            return;
        }

        if (mOnScreenUSBCameras.size() == 0) {
            return;
        }

        final String outputPathDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "SmartEndoscope/" + getDevicePath();
        File file = new File(outputPathDirectory);
        boolean result = file.mkdirs();
        // mkdirs returns false for a directory that already exists, so isDirectory decides whether
        // the folder can be used.
        if (!result && !file.isDirectory()) {
            return;
        }

        final int photos = mOnScreenUSBCameras.size();

        // Snapshots run only when no encoder exists, so replacing this array, which is shared with
        // recording, does not affect a recording.
        mCamerasToEncode = new USBCameraTexture[mOnScreenUSBCameras.size()];
        for (int i = 0; i < photos; i++) {

            USBCamera.FrameFormat frameFormat = mOnScreenUSBCameras.get(i).usbCamera.getCurrentFormat();
            mCamerasToEncode[i] = mOnScreenUSBCameras.get(i).previewPane.getCameraTexture();

            // The photo is scaled to the size pane i is showing, not to the camera frame size; the
            // frame width and height are only logged.
            final int previewWidth = mPreviewPanes[i].getFrameShowingWidth();
            final int previewHeight = mPreviewPanes[i].getFrameShowingHeight();
            final int width = frameFormat.getWidth();
            final int height = frameFormat.getHeight();
            // The second pane's photo gets a suffix, so it does not overwrite the first one.
            final String paneSuffix = i == 0 ? "" : "_" + (i + 1);
            // media is created in onStart and set to null in onStop, and one shutter sound plays
            // per camera.
            media.playShutter();

            mPreviewPanes[i].snapshot(new USBCameraPreview.SnapshotCallback() {
                @Override
                public void success(Bitmap bitmap) {
                    // The persistent photo counter is advanced once for each snapshot that reaches
                    // success.
                    int photoNumber = GlobalSettings.getInt(getContext(), GlobalSettings.Name.PhotoNumber, 1);
                    // mPhotoFileName is a shared field, but it is set and then read within this
                    // same callback.
                    mPhotoFileName = String.format(Locale.US, "%s%sPhoto_%s%s.jpg", outputPathDirectory, File.separator, timeString, paneSuffix);
                    GlobalSettings.putInt(getContext(), GlobalSettings.Name.PhotoNumber, photoNumber + 1);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    Log.d("PREVIEW", String.format("width: %d, height:%d", width, height));
                    // The local reference now points at the scaled bitmap, and the recycle at the
                    // end applies to that one.
                    bitmap = Bitmap.createScaledBitmap(bitmap, previewWidth, previewHeight, true);

                    // The image is compressed in memory at quality 95 and then written to the file
                    // in a single call.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                    byte[] byteArray = outputStream.toByteArray();

                    try {
                        File myCaptureFile = new File(mPhotoFileName);
                        // try-with-resources closes the stream even when the write fails; both
                        // failure types show the error toast, and the bitmap is still recycled
                        // afterwards.
                        try (FileOutputStream fos = new FileOutputStream(myCaptureFile)) {
                            fos.write(byteArray);
                        }
                        Toast.makeText(mMainActivity, "Picture saved successfully", Toast.LENGTH_LONG).show();
                        // The media scan makes the new file visible to gallery apps.
                        scanFileAsync(mPhotoFileName);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        error();
                    } catch (IOException e) {
                        e.printStackTrace();
                        error();
                    }

                    bitmap.recycle();
                }

                @Override
                public void error() {
                    Toast.makeText(mMainActivity, "Capture Photo failed, please try again...", Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    /**
     * Set in cameraStartRecording once construction succeeds and cleared in cameraStopRecording.
     * Buttons and cameraSnapshot use it as the "recording" flag.
     */
    private VideoEncoder mEncoder;
    /**
     * Filled with formats and settings when recording starts, and completed with duration and
     * frame count when it stops.
     */
    private VideoMetadata mVideoMetadata;

    /**
     * One texture per on-screen camera, in list order, composed into each encoded frame.
     */
    private USBCameraTexture[] mCamerasToEncode;

    /**
     * Runs on the camera operation queue, posted by startRecording. It prepares metadata, creates
     * the encoder and output file, captures each camera's texture, and hooks pane 0's frame
     * callback to drive encoding.
     */
    private void cameraStartRecording() {
        if (mOnScreenUSBCameras.size() == 0) {
            return;
        }
        // A second queued start, for example from a quick double tap, is ignored here because the
        // first one already set mEncoder.
        if (mEncoder != null) {
            return;
        }

        if (mOnScreenUSBCameras.size() == 0) {
            return;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        final String timeString = simpleDateFormat.format(new java.sql.Date(System.currentTimeMillis()));
        final String outputPathDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "SmartEndoscope/" + getDevicePath();

        File file = new File(outputPathDirectory);
        boolean result = file.mkdirs();
        if (!result && !file.isDirectory()) {
            return;
        }

        // Each camera's width, height and fps are recorded at start, so later format changes do
        // not affect the metadata.
        mVideoMetadata = new VideoMetadata();
        mVideoMetadata.mDateTimeTaken = new java.util.Date();
        mVideoMetadata.mCameraFrameFormats = new VideoMetadata.CameraFrameFormat[mOnScreenUSBCameras.size()];
        for (int i = 0; i < mOnScreenUSBCameras.size(); i++) {
            USBCamera.FrameFormat frameFormat = mOnScreenUSBCameras.get(i).usbCamera.getCurrentFormat();
            // Anonymous subclass with an instance initializer; frameFormat is a new
            // effectively-final local on each iteration, so each entry copies its own camera.
            mVideoMetadata.mCameraFrameFormats[i] = new VideoMetadata.CameraFrameFormat() {{
                mWidth = frameFormat.getWidth();
                mHeight = frameFormat.getHeight();
                mFps = frameFormat.getFps();
            }};
        }

        // Both hospital fields default to an empty string when not set.
        mVideoMetadata.mHospital = GlobalSettings.getString(getContext(), GlobalSettings.Name.Hospital, "");
        mVideoMetadata.mHospitalUnit = GlobalSettings.getString(getContext(), GlobalSettings.Name.HospitalUnit, "");

        int recordNumber = GlobalSettings.getInt(getContext(), GlobalSettings.Name.RecordNumber, 1);

        // The base name has no extension so the same stem can be used for both the .mp4 file and
        // the .metadata file.
        mVideoFileNameSansExt = String.format(Locale.US, "%s%sRecord_%s", outputPathDirectory, File.separator, timeString);

        GlobalSettings.putInt(getContext(), GlobalSettings.Name.RecordNumber, recordNumber + 1);

        try {
            // The encoder always gets the fixed arguments 1920, 1080, 10000000 and 30, whatever
            // formats the cameras use. On IOException no encoder exists, so the button icon and
            // indicator are left unchanged.
            mEncoder = new VideoEncoder(1920, 1080, 10000000, 30, new File(mVideoFileNameSansExt + ".mp4"));
        } catch (IOException e) {
            mEncoder = null;
            return;
        }

        final int cameras = mOnScreenUSBCameras.size();

        mCamerasToEncode = new USBCameraTexture[mOnScreenUSBCameras.size()];
        for (int i = 0; i < cameras; i++) {
            mCamerasToEncode[i] = mOnScreenUSBCameras.get(i).previewPane.getCameraTexture();
        }

        // Render objects are set up through RenderThread before recording starts, so that frames
        // reaching composeFrame have them.
        RenderThread.render(mEncoder::initializeRenderObjects);
        mEncoder.startRecording();
        // Only pane 0's frames drive encoding, so pane 0's frame timing sets both the frame rate
        // and the timestamps of the composed video for every camera.
        mPreviewPanes[0].setCameraFrameCallback(new USBCameraPreview.CameraFrameCallback() {
            @Override
            public void newFrame(long presentationTimeInNs) {
                // mEncoder is read once, because cameraStopRecording may clear it meanwhile. The
                // lock is the callback object, not the fragment.
                synchronized (this) {
                    VideoEncoder encoder = mEncoder;
                    if (encoder != null)
                        encoder.composeFrame(mCamerasToEncode, presentationTimeInNs);
                }
            }
        });

        // The button icon and the blinking indicator are view changes, so they are posted to the
        // main thread.
        mMainThreadHandler.post(() -> {
            mRecordButton.setImageResource(R.drawable.ic_stop_record);
            startRecIndicatorBlinking();
        });
    }

    /**
     * Returns at once when not recording. It is called from the queue, from stopCameras, and for
     * each camera that onCameraListUpdated removes.
     */
    private void cameraStopRecording() {
        if (mEncoder == null) {
            return;
        }
        String outputFileName;
        // The frame callback is detached first and the field is cleared after the stop, so a frame
        // arriving meanwhile finds either the running encoder or null.
        mPreviewPanes[0].setCameraFrameCallback(null);
        mEncoder.stopRecording();
        final VideoEncoder encoder = mEncoder;
        outputFileName = mEncoder.getFileName();
        mEncoder = null;
        final long numberOfFrames = encoder.getNumberOfFrames();
        // A recording with zero frames writes no metadata file and, further down, shows no toast
        // and triggers no scan.
        if (numberOfFrames > 0) {
            mVideoMetadata.mRunningTimeInNs = encoder.getRunningTimeInNs();
            mVideoMetadata.mNumberOfFrames = numberOfFrames;
            mVideoMetadata.saveToFile(mVideoFileNameSansExt + ".metadata");
        }
        // Render objects are released through RenderThread only after stopRecording.
        RenderThread.render(encoder::releaseRenderObjects);

        mMainThreadHandler.post(() -> {
            mRecordButton.setImageResource(R.drawable.ic_start_record);
            stopRecIndicatorBlinking();
            // The success toast, media scan and named broadcast happen only while at least one
            // preview pane is visible.
            if (mPreviewPanes[0].getVisibility() == View.VISIBLE || mPreviewPanes[1].getVisibility() == View.VISIBLE) {
                if (numberOfFrames > 0) {
                    Toast.makeText(mMainActivity, "Video saved successfully", Toast.LENGTH_LONG).show();
                    scanFileAsync(outputFileName);
                    sendBroadcastWithName("VideoSaveSuccessed");
                }
            }
        });
    }

    /**
     * Sends an implicit intent that carries only the given action, with no extras.
     */
    private void sendBroadcastWithName(String name) {
        mMainActivity.sendBroadcast(new Intent(name));
    }

    /**
     * 通过异步方式提示手机媒体进行扫描
     */
    public void scanFileAsync(String filePath) {
        // Asks the media scanner to index the file through a file URI broadcast, and returns
        // without waiting for the scan.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(filePath)));
        getContext().sendBroadcast(scanIntent);
    }

    private String mVideoFileNameSansExt;
    private String mPhotoFileName;

    /**
     * Index 0 and 1 match the two preview panes; all four arrays are filled in onCreateView.
     */
    private RelativeLayout[] mPreviewPaneLayouts = new RelativeLayout[2];
    private USBCameraPreview[] mPreviewPanes = new USBCameraPreview[2];
    private TextView[] mCameraNames = new TextView[2];
    private TextView[] mCameraDisableds = new TextView[2];
    private LinearLayout mVideoPaneLayout;
    private TextView mConnectCamerasPromptTextView;

    /**
     * Example: with cameras set to 1, pane 1's layout is shown, pane 2's is gone and the name
     * labels are hidden; with 2, both panes and both labels are shown. With 0, the record and
     * photo buttons become invisible.
     */
    private void updateVideoPaneLayout(View view, final int cameras) {
        mPreviewPaneLayouts[0].setVisibility(cameras >= 1 ? View.VISIBLE : View.GONE);
        mPreviewPaneLayouts[1].setVisibility(cameras >= 2 ? View.VISIBLE : View.GONE);

        // With no activity attached, the layout is treated as landscape.
        boolean isPortrait = getActivity() != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        updateRecordBarLayout(isPortrait);

        // INVISIBLE rather than GONE keeps the buttons' space in the layout.
        int recordVideo_visibility = (cameras > 0) ? View.VISIBLE : View.INVISIBLE;
        view.findViewById(R.id.camera_rec_bar_record_video).setVisibility(recordVideo_visibility);
        view.findViewById(R.id.camera_rec_bar_take_photo).setVisibility(recordVideo_visibility);

        // The record bar ends hidden after each layout update; updateCameraDisabledVisible shows
        // it only for a device the filter does not match.
        mRecordBar.setVisibility(View.GONE);

        for (TextView textView : mCameraNames) {
            textView.setVisibility(cameras == 2 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With disabledIn true, the unsupported message and record bar are shown while the pane
     * preview and connect prompt are hidden; with false, each of these flips. The connect prompt
     * always follows the preview's visibility.
     */
    private void updateCameraDisabledVisible(boolean disabledIn, int paneIndex, UsbDevice usbDeviceIn) {

        final String disabledMessage = "The device is not supported by the APP";
        int visibility = disabledIn ? View.VISIBLE : View.INVISIBLE;
        int previewVisibility = disabledIn ? View.INVISIBLE : View.VISIBLE;
        try {
            String vendorName = usbDeviceIn.getManufacturerName();
            if (vendorName == null) {
                usbDeviceIn.getProductName();
            }
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
        mCameraDisableds[paneIndex].setText(disabledMessage);

        mCameraDisableds[paneIndex].setVisibility(visibility);
        mRecordBar.setVisibility(visibility);
        mPreviewPanes[paneIndex].setVisibility(previewVisibility);
        mConnectCamerasPromptTextView.setVisibility(previewVisibility);

    }

    private LinearLayout ll_rec_indicator;
    private TextView tv_rec_time;
    private ImageView mRecordButton, mPhotoButton, mRecIndicator;
    private LinearLayout mRecordBar;
    private MainThreadTimer mFlashRecTimer = new MainThreadTimer();
    /**
     * Serves as both the blink period of the dot and the step added to the recording clock on each
     * tick.
     */
    private static final long flashRecIndicatorAtInterval = 500;
    private static final long recordBarAnimationInterval = 200;
    private static final long recordBarDisplayInterval = 3000;
    private FadeAnimator mRecordBarFadeAnimator;
    /**
     * A new executor is created at each blink start and shut down and cleared at each stop.
     */
    private ScheduledThreadPoolExecutor timeScheduler;

    // Blinking record indicator

    private boolean mIsRecIndicatorBlinking;
    /**
     * Flipped on every timer tick to drive the dot's visibility.
     */
    private boolean mRecIndicatorShown;

    /**
     * Runs on the main thread after recording starts, and a repeat call does nothing. The timer
     * toggles iv_record_dot, which is a different view from mRecIndicator.
     */
    public void startRecIndicatorBlinking() {
        if (mIsRecIndicatorBlinking) {
            return;
        }

        mIsRecIndicatorBlinking = true;
        ll_rec_indicator.setVisibility(View.GONE);
        mRecIndicator.setVisibility(View.VISIBLE);
        mRecIndicatorShown = true;
        updateTimeThreadExecutor();
        // The first toggle comes after 500 ms and then every 500 ms, so the dot is shown at 0,
        // hidden at 500 and shown again at 1000.
        mFlashRecTimer.schedule(() -> {

            mRecIndicatorShown = !mRecIndicatorShown;
            iv_record_dot.setVisibility(mRecIndicatorShown ? View.VISIBLE : View.INVISIBLE);

        }, flashRecIndicatorAtInterval, flashRecIndicatorAtInterval);
    }

    /**
     * Does nothing unless blinking is on. Shutting down the executor also cancels its periodic
     * clock task.
     */
    public void stopRecIndicatorBlinking() {
        if (!mIsRecIndicatorBlinking) {
            return;
        }

        mFlashRecTimer.cancel();
        if (timeScheduler != null) {
            timeScheduler.shutdown();
            timeScheduler = null;
        }
        mIsRecIndicatorBlinking = false;
        ll_rec_indicator.setVisibility(View.GONE);
        mRecIndicator.setVisibility(View.INVISIBLE);

        tv_rec_time.setText("");

        tv_record_time.setText("");
        // Reset so the next recording's clock starts from zero.
        recordMillis = 0;
    }

    private ViewGroup mContainer;
    private LayoutInflater mLayoutInflater;
    /**
     * Taken from the activity's static shared instance when the fragment is constructed, not from
     * getActivity.
     */
    private OTGPlayActivity mMainActivity = OTGPlayActivity.getSharedMainActivity();

    /**
     * Set by onStart and not cleared by onStop, so becoming visible only restarts the cameras
     * after the first start.
     */
    private boolean mIsStarted;
    /**
     * Guards startCameras, stopCameras and onCameraListUpdated, so that updates arriving while
     * stopped are ignored.
     */
    private boolean mIsActive;

    /**
     * Resets the UI flags, inflates the layout, finds and wires the views, builds a vertically
     * centered copy of the record bar's layout params, lays out for zero cameras and opens in
     * photo mode.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceStates) {

        isLandScape = true;
        isMirror = false;
        isShowUI = true;
        isRecording = false;

        mLayoutInflater = inflater;
        mContainer = container;

        View rootView = inflater.inflate(R.layout.fragment_intubate, container, false);

        // touchTime starts at 0, so the first click never counts; it is updated after every check,
        // so any two clicks less than 200 ms apart pop the fragment.
        rootView.setOnClickListener(v -> {
            if (System.currentTimeMillis() - touchTime < 200) {// 如果时间间隔小于200，则为双击事件
                popFragment();
            }
            touchTime = System.currentTimeMillis();
        });

        // If the filter XML fails to load, mDeviceFilter stays null and onCameraListUpdated skips
        // the unsupported-device check.
        try {
            mDeviceFilter = new USBDeviceFilter(rootView.getContext().getResources().getXml(R.xml.device_filter));
        } catch (Exception e) {
            e.printStackTrace();
        }
        rl_buttons = rootView.findViewById(R.id.rl_buttons);
        mVideoPaneLayout = rootView.findViewById(R.id.camera_layout);
        mConnectCamerasPromptTextView = rootView.findViewById(R.id.connect_cameras_prompt);

        mPreviewPaneLayouts[0] = rootView.findViewById(R.id.camera_pane1_layout);
        mPreviewPaneLayouts[1] = rootView.findViewById(R.id.camera_pane2_layout);

        mPreviewPanes[0] = rootView.findViewById(R.id.camera_pane1);
        // The frame-size callback only logs its values.
        mPreviewPanes[0].setUpDateShowingFrameCallBack(new USBCameraPreview.UpDateShowingFrameCallBack() {
            @Override
            public void updateFrame(int frameShowingWidth, int frameShowingHeight, float fmScale) {
                Log.d("updateFrame", String.format("width:%d,height:%d,fmScale:%f", frameShowingWidth, frameShowingHeight, fmScale));
            }
        });

        // A tap on pane 0 toggles the overlay controls through refreshLayout(16).
        mPreviewPanes[0].setClickPreviewCallBack(new USBCameraPreview.ClickPreviewCallBack() {

            @Override
            public void onClicked() {

                isShowUI = !isShowUI;
                refreshLayout(16);

            }
        });
        mPreviewPanes[1] = rootView.findViewById(R.id.camera_pane2);

        mCameraNames[0] = rootView.findViewById(R.id.camera_pane1_name);
        mCameraNames[1] = rootView.findViewById(R.id.camera_pane2_name);

        mCameraDisableds[0] = rootView.findViewById(R.id.camera_pane1_disabled);
        mCameraDisableds[1] = rootView.findViewById(R.id.camera_pane2_disabled);

        mRecordBar = rootView.findViewById(R.id.camera_rec_bar);

        mRecordButton = rootView.findViewById(R.id.camera_rec_bar_record_video);
        // mEncoder is read on the UI thread but set on the camera queue, so two fast taps can
        // queue two starts; cameraStartRecording ignores the second.
        mRecordButton.setOnClickListener(v -> {
            if (mEncoder == null)
                startRecording();
            else
                stopRecording();
        });

        mPhotoButton = rootView.findViewById(R.id.camera_rec_bar_take_photo);
        mPhotoButton.setOnClickListener(v -> cameraSnapshot());

        mRecordBar.setVisibility(View.VISIBLE);

        // The centered copy drops the bottom alignment and vertical margins and keeps the
        // horizontal ones, which lets updateRecordBarLayout switch between the two params objects.
        mRecordBarBottomLayout = (RelativeLayout.LayoutParams) mRecordBar.getLayoutParams();
        mRecordBarCenteredLayout = new RelativeLayout.LayoutParams(mRecordBarBottomLayout);
        mRecordBarCenteredLayout.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mRecordBarCenteredLayout.setMargins(mRecordBarBottomLayout.leftMargin, 0, mRecordBarBottomLayout.rightMargin, 0);
        mRecordBarCenteredLayout.addRule(RelativeLayout.CENTER_VERTICAL);

        mRecIndicator = rootView.findViewById(R.id.iv_record_dot);
        ll_rec_indicator = rootView.findViewById(R.id.ll_rec_indicator);
        tv_rec_time = rootView.findViewById(R.id.tv_record_time);
        mIsRecIndicatorBlinking = false;
        mRecIndicator.setVisibility(View.INVISIBLE);

        mRecIndicatorShown = false;
        ll_rec_indicator.setVisibility(View.GONE);

        // Starts with zero cameras: pane layouts gone, capture buttons invisible and record bar
        // hidden until a list update arrives.
        updateVideoPaneLayout(rootView, 0);

        mVideoPaneLayout.setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? LinearLayout.HORIZONTAL
                : LinearLayout.VERTICAL);

        rootView.findViewById(R.id.camera_crash).setVisibility(View.GONE);

        rl_photo = rootView.findViewById(R.id.rl_photo);
        rl_record = rootView.findViewById(R.id.rl_record);
        iv_take_photo = rootView.findViewById(R.id.iv_take_photo);
        iv_record = rootView.findViewById(R.id.iv_record);
        ll_photo_video = rootView.findViewById(R.id.ll_video_photo);
        tv_gallery = rootView.findViewById(R.id.tv_galley);
        tv_photo = rootView.findViewById(R.id.tv_photo);
        tv_video = rootView.findViewById(R.id.tv_video);
        ll_recording = rootView.findViewById(R.id.ll_recording);
        iv_stop_record = rootView.findViewById(R.id.iv_stop_record);
        tv_record_time = rootView.findViewById(R.id.record_time);
        iv_record_dot = rootView.findViewById(R.id.record_dot);
        rl_title = rootView.findViewById(R.id.rl_title);
        tv_title = rootView.findViewById(R.id.tv_title);


        mRotaBtn = rootView.findViewById(R.id.rota_button);
        rl_mirror = rootView.findViewById(R.id.rl_mirror);
        mMirrorBtn = rootView.findViewById(R.id.mirror_button);
        iv_back_rl = rootView.findViewById(R.id.iv_back_rl);
        iv_rota_rl = rootView.findViewById(R.id.rota_button_rl);
        rl_switch = rootView.findViewById(R.id.rl_switch);

        iv_take_photo.setOnClickListener(this);
        iv_record.setOnClickListener(this);
        tv_gallery.setOnClickListener(this);
        tv_photo.setOnClickListener(this);
        tv_video.setOnClickListener(this);
        iv_stop_record.setOnClickListener(this);
        iv_back_rl.setOnClickListener(this);
        iv_rota_rl.setOnClickListener(this);
        rl_switch.setOnClickListener(this);
        mMirrorBtn.setOnClickListener(this);

        // Left and right icons are used in scope mode and symmetry icons otherwise; the unmirrored
        // one is shown first, matching isMirror being false.
        if (mPreviewPanes[0].isOtoScope) {
            mMirrorBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_left));
        } else {
            mMirrorBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_symmetry));
        }

        rl_tipsView = rootView.findViewById(R.id.rl_tips_view);
        rl_tipsView.setOnClickListener(this);


        // Tag 10 is photo mode with the mirror and switch controls shown; onStart then picks photo
        // or video mode from the saved media type.
        refreshLayout(10);

        return rootView;
    }

    /**
     * Dispatches by view id. Back, gallery and tips close the activity with a fade, while the
     * other ids change capture state or the pane view.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back_rl) {
            // Flag 3 is broadcast before finishing, while the camera list is still available for
            // the device fields.
            sendBroadcast(3);
            mMainActivity.finish();
            mMainActivity.overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_out);
        } else if (v.getId() == R.id.iv_take_photo) {
            cameraSnapshot();
        } else if (v.getId() == R.id.iv_record) {
            // The recording layout is shown only when a camera exists, but the start request is
            // made even with none, and cameraStartRecording then returns early.
            if (mOnScreenUSBCameras.size() > 0) {
                refreshLayout(14);
            }
            if (mEncoder == null) {
                startRecording();
            }

        } else if (v.getId() == R.id.tv_galley) {

            // Marks the gallery tab, broadcasts flag 2 and closes the activity.
            refreshLayout(11);

            sendBroadcast(2);
            mMainActivity.finish();
            mMainActivity.overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_out);

        } else if (v.getId() == R.id.tv_photo) {

            refreshLayout(12);

        } else if (v.getId() == R.id.tv_video) {

            refreshLayout(13);

        } else if (v.getId() == R.id.iv_stop_record) {

            refreshLayout(15);

            if (mEncoder != null) {
                stopRecording();
            }

        } else if (v.getId() == R.id.rota_button_rl) {

            // Requests the opposite orientation and flips both the pane's and the fragment's
            // landscape flags; the active icon marks landscape.
            toggleScreenOrientation();
            mPreviewPanes[0].isLandScape = !mPreviewPanes[0].isLandScape;
            isLandScape = !isLandScape;

            if (isLandScape) {
                mRotaBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_change_active));
            } else {
                mRotaBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_change));
            }

        } else if (v.getId() == R.id.mirror_button) {
            // Mirroring flips pane 0 only, and the icon is chosen by both isMirror and scope mode.
            isMirror = !isMirror;
            if (isMirror) {
                if (mPreviewPanes[0].isOtoScope) {
                    mMirrorBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_right));
                } else {
                    mMirrorBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_symmetry_mirror));
                }
                mPreviewPanes[0].transform(USBCameraTexture.Transformation.FLIP_HORIZONTAL);
            } else {
                if (mPreviewPanes[0].isOtoScope) {
                    mMirrorBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_left));
                } else {
                    mMirrorBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_symmetry));
                }
                mPreviewPanes[0].transform(USBCameraTexture.Transformation.NONE);
            }

        } else if (v.getId() == R.id.rl_switch) {

            // The new scope mode is saved, and the zoom reset is marked before requestLayout so it
            // applies on that next layout pass.
            mPreviewPanes[0].isOtoScope = !mPreviewPanes[0].isOtoScope;

            OTGSettingUtils.saveIsOtoScope(mPreviewPanes[0].isOtoScope);

            mPreviewPanes[0].mResetZoomOnNextLayout = true;
            mPreviewPanes[0].requestLayout();

            if (mPreviewPanes[0].isOtoScope) {
                if (isMirror) {
                    mMirrorBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_right));
                } else {
                    mMirrorBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_left));
                }
            } else {
                if (isMirror) {
                    mMirrorBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_symmetry_mirror));
                } else {
                    mMirrorBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_symmetry));
                }
            }

            Log.d("XXXXXXXX", "点击了切换圆形视窗");

        } else if (v.getId() == R.id.rl_tips_view) {
            // Sends the tips action by name, then closes the activity with the same fade.
            sendBroadcastWithName("io.qualetor.smartCamera.goToTips");
            mMainActivity.finish();
            mMainActivity.overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_out);
        }
    }

    /**
     * Reads the current configuration, so each call requests the orientation that is not showing;
     * a square or undefined orientation falls to the landscape request.
     */
    public void toggleScreenOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * recordMillis counts milliseconds. Each 500 ms tick adds 500, so 3 s of
     * recording gives 3000. It runs on a daemon thread, and the text update is posted to the UI
     * thread.
     */
    private void updateTimeThreadExecutor() {
        try {
            // A single daemon thread is used for the clock; any exception while creating or
            // scheduling it is caught and ignored, leaving the clock text unchanged.
            timeScheduler = new ScheduledThreadPoolExecutor(1, new BasicThreadFactory.Builder().namingPattern("play-stream-time-thread").daemon(true).build());
            timeScheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Adds one 500 ms step per tick, so the clock text advances every half second.
                    recordMillis += flashRecIndicatorAtInterval;
                    IntubateFragment.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_record_time.setText(TimeUtil.INSTANCE.transTime(recordMillis));
                        }
                    });
                }
            }, flashRecIndicatorAtInterval, flashRecIndicatorAtInterval, TimeUnit.MILLISECONDS);
        } catch (Exception e) {

        }
    }

    /**
     * Sends an explicit broadcast to a fixed receiver component in another package. Device fields
     * come from the first on-screen camera, or zeros and empty strings when none is on screen, and
     * the flag tells the receiver which event occurred.
     */
    private void sendBroadcast(int flag) {
        Intent intent = new Intent();
        intent.setAction("io.qualetor.otgcamera");
        USBDeviceInfo deviceInfo = new USBDeviceInfo();
        if (mOnScreenUSBCameras != null && mOnScreenUSBCameras.size() > 0) {
            deviceInfo.setDeviceId(mOnScreenUSBCameras.get(0).device.getDeviceId());
            deviceInfo.setDeviceVendorId(mOnScreenUSBCameras.get(0).device.getVendorId());
            deviceInfo.setDeviceName(mOnScreenUSBCameras.get(0).deviceName);
            // The product name is read only on API 21 and above; on older versions that field is
            // left unset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                deviceInfo.setDeviceProductName(mOnScreenUSBCameras.get(0).device.getProductName());
            }
        } else {
            deviceInfo.setDeviceId(0);
            deviceInfo.setDeviceVendorId(0);
            deviceInfo.setDeviceName("");
            deviceInfo.setDeviceProductName("");
        }
        deviceInfo.setDevicePath(getDevicePath());
        deviceInfo.setDeviceCount(mOnScreenUSBCameras.size());
        deviceInfo.setFlag(flag);
        intent.putExtra("deviceInfo", deviceInfo);
        intent.putExtra("deviceMsg", DeviceInfoUtil.getInstance().deviceInfo);
        intent.setComponent(new ComponentName("io.qualetor.app.smartcamera", "io.qualetor.app.smartcamera.MainActivity$MyReceiver"));
        mMainActivity.sendBroadcast(intent);
    }

    /**
     * Hides the navigation and status bars, and the listener re-applies the flags whenever the
     * system clears any of them.
     */
    private void enterFullScreen() {
        // 隐藏导航栏和状态栏，全屏显示摄像头图像
        View decorView = mMainActivity.getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            // Example: when the user reveals the navigation bar, the visibility value lacks the
            // hide-navigation bit, so all three flags are OR-ed back in.
            if ((visibility & fullScreenFlags) != fullScreenFlags) {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | fullScreenFlags);
            }
        });
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | fullScreenFlags);
    }

    /**
     * The listener is removed first so it cannot re-add the flags, then only these three flags are
     * cleared and other UI bits are kept.
     */
    private void exitFullScreen() {
        View decorView = getActivity().getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(null);
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~fullScreenFlags);
    }


    /**
     * Stops the indicator and timer, and queues GPU release for both panes on the camera queue
     * before the base class destroys the fragment.
     */
    @Override
    public void onDestroy() {

        stopRecIndicatorBlinking();
        mFlashRecTimer.cancel();
        mMainActivity.postOnCameraOperationQueue(() -> {
            if (mPreviewPanes[0] != null) {
                mPreviewPanes[0].releaseGPUResources();
            }
            if (mPreviewPanes[1] != null) {
                mPreviewPanes[1].releaseGPUResources();
            }
        });
        super.onDestroy();
    }


    /**
     * The permission prompt reruns this method after it is granted; isRecording is set before the
     * queued start actually creates the encoder.
     */
    private void startRecording() {
        if (!isWritePermissionGranted()) {
            askForWritePermission(this::startRecording, null);
            return;
        }
        isRecording = true;
        mMainActivity.postOnCameraOperationQueue(this::cameraStartRecording);
    }

    /**
     * Clears isRecording at once; the queued stop returns early if no encoder exists.
     */
    private void stopRecording() {
        isRecording = false;
        mMainActivity.postOnCameraOperationQueue(this::cameraStopRecording);
    }

    /**
     * Returns if already active. mIsActive is set before sendCameraUpdateToFragment, so a list
     * update it delivers passes the check in onCameraListUpdated.
     */
    private void startCameras() {
        if (mIsActive) {
            return;
        }
        mIsActive = true;


        mMainActivity.sendCameraUpdateToFragment();

        enterFullScreen();
    }

    /**
     * Returns if not active. It ends recording, stops streaming and unbinds panes for started
     * cameras on the camera queue, and sets them back to initialized so the next list update
     * restarts them.
     */
    private void stopCameras() {
        if (!mIsActive) {
            return;
        }
        exitFullScreen();

        mIsActive = false;
        // Clears any animation left on the record bar.
        mRecordBar.setAnimation(null);
        mMainActivity.postOnCameraOperationQueue(() -> {
            cameraStopRecording();
            for (UVCDevice uvcDevice : mOnScreenUSBCameras) {
                if (uvcDevice.state == UVCDevice.State.stateVideoStarted) {
                    uvcDevice.usbCamera.stopStreaming();
                    uvcDevice.state = UVCDevice.State.stateVideoInitialized;
                    if (uvcDevice.previewPane != null) {
                        uvcDevice.previewPane.setUSBCamera(null);
                        uvcDevice.previewPane = null;
                    }
                }
            }
        });
    }

    /**
     * Centered params are used only in portrait with the second pane shown; every other case keeps
     * the bar at the bottom.
     */
    private void updateRecordBarLayout(boolean isPortrait) {
        mRecordBar.setLayoutParams(isPortrait && (mPreviewPaneLayouts[1].getVisibility() == View.VISIBLE)
                ? mRecordBarCenteredLayout
                : mRecordBarBottomLayout);
    }

    /**
     * Handle returned by displayWarningMessage, kept so the warning can be cancelled later.
     */
    private Object mOrientationWarning = null;

    /**
     * Cancels any earlier warning, then warns when two panes are shown outside portrait or one
     * pane is shown in portrait; with no pane shown, no warning appears.
     */
    private void warnIfWrongOrientation(boolean isPortrait) {
        if (mOrientationWarning != null) {
            mMainActivity.cancelWarningMessage(mOrientationWarning);
            mOrientationWarning = null;
        }

        if (mPreviewPaneLayouts[1].getVisibility() == View.VISIBLE) {
            if (!isPortrait) {
                mOrientationWarning = mMainActivity.displayWarningMessage(
                        getString(R.string.intubate_rotate_to_portrait),
                        false);
            }
        } else if (mPreviewPaneLayouts[0].getVisibility() == View.VISIBLE) {
            if (isPortrait) {
                mOrientationWarning = mMainActivity.displayWarningMessage(
                        getString(R.string.intubate_rotate_to_landscape),
                        false);
            }
        }
    }

    /**
     * Creates the shutter sound player, starts cameras and picks the toolbar mode; the cast needs
     * the stored mediaType to be a non-null Integer, and 1 selects photo while any other value
     * selects video.
     */
    @Override
    public void onStart() {
        super.onStart();
        media = new Media(this.getContext());
        mIsStarted = true;
        startCameras();
        if ((int) DeviceInfoUtil.getInstance().deviceInfo.get("mediaType") == 1) {
            refreshLayout(12);
        } else {
            refreshLayout(13);
        }
    }

    /**
     * Stops cameras before the base class handles the stop; media is cleared, so shutter sounds
     * are only available between onStart and onStop.
     */
    @Override
    public void onStop() {
        stopCameras();
        media = null;
        super.onStop();
    }

    /**
     * Stops cameras and cancels any orientation warning while hidden.
     */
    @Override
    public void onFragmentBecameInvisible() {
        stopCameras();
        if (mOrientationWarning != null) {
            mMainActivity.cancelWarningMessage(mOrientationWarning);
            mOrientationWarning = null;
        }
    }

    /**
     * Restarts cameras only if onStart has already run.
     */
    @Override
    public void onFragmentBecameVisible() {
        if (mIsStarted) {
            startCameras();
        }
    }

    /**
     * Portrait stacks the panes vertically and landscape places them side by side, and the record
     * bar's position is recomputed for the new orientation.
     */
    @Override
    public void onOrientationChanged(boolean isPortrait) {
        mVideoPaneLayout.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        updateRecordBarLayout(isPortrait);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * True while either pane layout is visible, that is while at least one camera is on screen.
     */
    @Override
    public boolean suppressBatteryWarning() {

        return (mPreviewPaneLayouts[0].getVisibility() == View.VISIBLE)
                || (mPreviewPaneLayouts[1].getVisibility() == View.VISIBLE);

    }

    /**
     * Hides the tips view after the base class handles the event.
     */
    @Override
    public void onHiddenTipsView() {
        super.onHiddenTipsView();
        rl_tipsView.setVisibility(View.GONE);
    }

    /**
     * Tags: 10 opens photo mode with the mirror and switch controls, 11 gallery, 12 photo, 13
     * video, 14 recording, 15 back to video after a stop, and 16 shows or hides the overlay. The
     * selected tab gets black text on the selected background; any other tag changes nothing.
     */
    private void refreshLayout(int tag) {
        switch (tag) {
            case 16:
                // While recording, showing brings back only the stop button and buttons; the title
                // and mode toolbar reappear only when not recording.
                if (isShowUI) {
                    Log.d("XXXXXXXXXX", "显示UI");

                    if (isRecording) {
                        iv_stop_record.setVisibility(View.VISIBLE);
                    }
                    if (!isRecording) {
                        rl_title.setVisibility(View.VISIBLE);
                        ll_photo_video.setVisibility(View.VISIBLE);

                    }
                    rl_buttons.setVisibility(View.VISIBLE);
                } else {
                    // Hides the title, mode toolbar and buttons, and also the stop button when
                    // recording.
                    if (isRecording) {
                        iv_stop_record.setVisibility(View.GONE);
                    }
                    rl_title.setVisibility(View.GONE);
                    ll_photo_video.setVisibility(View.GONE);
                    rl_buttons.setVisibility(View.GONE);
                    Log.d("XXXXXXXXXX", "隐藏UI");
                }

                break;
            case 10:

                rl_mirror.setVisibility(View.VISIBLE);
                rl_switch.setVisibility(View.VISIBLE);
                ll_photo_video.setVisibility(View.VISIBLE);
                rl_photo.setVisibility(View.VISIBLE);
                rl_record.setVisibility(View.GONE);
                ll_recording.setVisibility(View.GONE);

                rl_title.setVisibility(View.VISIBLE);
                tv_title.setText(getString(R.string.title_photo));

                tv_gallery.setTextColor(getResources().getColor(R.color.white));
                tv_photo.setTextColor(getResources().getColor(R.color.black));
                tv_video.setTextColor(getResources().getColor(R.color.white));
                tv_gallery.setBackgroundResource(R.drawable.bottom_widget_default_bg);
                tv_photo.setBackgroundResource(R.drawable.bottom_widget_select_bg);
                tv_video.setBackgroundResource(R.drawable.bottom_widget_default_bg);
                break;
            case 11:

                ll_photo_video.setVisibility(View.VISIBLE);
                rl_photo.setVisibility(View.GONE);
                rl_record.setVisibility(View.GONE);
                ll_recording.setVisibility(View.GONE);
                rl_title.setVisibility(View.VISIBLE);
                tv_title.setText(getString(R.string.title_gallery));

                tv_gallery.setTextColor(getResources().getColor(R.color.black));
                tv_photo.setTextColor(getResources().getColor(R.color.white));
                tv_video.setTextColor(getResources().getColor(R.color.white));
                tv_gallery.setBackgroundResource(R.drawable.bottom_widget_select_bg);
                tv_photo.setBackgroundResource(R.drawable.bottom_widget_default_bg);
                tv_video.setBackgroundResource(R.drawable.bottom_widget_default_bg);
                break;
            case 12:
                ll_photo_video.setVisibility(View.VISIBLE);
                rl_photo.setVisibility(View.VISIBLE);
                rl_record.setVisibility(View.GONE);
                ll_recording.setVisibility(View.GONE);
                rl_title.setVisibility(View.VISIBLE);
                tv_title.setText(getString(R.string.title_photo));

                tv_gallery.setTextColor(getResources().getColor(R.color.white));
                tv_photo.setTextColor(getResources().getColor(R.color.black));
                tv_video.setTextColor(getResources().getColor(R.color.white));
                tv_gallery.setBackgroundResource(R.drawable.bottom_widget_default_bg);
                tv_photo.setBackgroundResource(R.drawable.bottom_widget_select_bg);
                tv_video.setBackgroundResource(R.drawable.bottom_widget_default_bg);
                break;
            case 13:

                ll_photo_video.setVisibility(View.VISIBLE);
                rl_photo.setVisibility(View.GONE);
                rl_record.setVisibility(View.VISIBLE);
                ll_recording.setVisibility(View.GONE);
                rl_title.setVisibility(View.VISIBLE);
                tv_title.setText(getString(R.string.title_video));

                tv_gallery.setTextColor(getResources().getColor(R.color.white));
                tv_photo.setTextColor(getResources().getColor(R.color.white));
                tv_video.setTextColor(getResources().getColor(R.color.black));
                tv_gallery.setBackgroundResource(R.drawable.bottom_widget_default_bg);
                tv_photo.setBackgroundResource(R.drawable.bottom_widget_default_bg);
                tv_video.setBackgroundResource(R.drawable.bottom_widget_select_bg);
                break;
            // The mode toolbar and title are hidden and the recording controls shown, while the
            // video tab stays marked as selected.
            case 14:
                ll_photo_video.setVisibility(View.GONE);
                rl_photo.setVisibility(View.GONE);
                rl_record.setVisibility(View.GONE);
                ll_recording.setVisibility(View.VISIBLE);
                rl_title.setVisibility(View.GONE);
                tv_gallery.setTextColor(getResources().getColor(R.color.white));
                tv_photo.setTextColor(getResources().getColor(R.color.white));
                tv_video.setTextColor(getResources().getColor(R.color.black));
                tv_gallery.setBackgroundResource(R.drawable.bottom_widget_default_bg);
                tv_photo.setBackgroundResource(R.drawable.bottom_widget_default_bg);
                tv_video.setBackgroundResource(R.drawable.bottom_widget_select_bg);
                break;
            case 15:
                ll_photo_video.setVisibility(View.VISIBLE);
                rl_photo.setVisibility(View.GONE);
                rl_record.setVisibility(View.VISIBLE);
                ll_recording.setVisibility(View.GONE);
                rl_title.setVisibility(View.VISIBLE);
                tv_title.setText(getString(R.string.title_video));
                tv_gallery.setTextColor(getResources().getColor(R.color.white));
                tv_photo.setTextColor(getResources().getColor(R.color.white));
                tv_video.setTextColor(getResources().getColor(R.color.black));
                tv_gallery.setBackgroundResource(R.drawable.bottom_widget_default_bg);
                tv_photo.setBackgroundResource(R.drawable.bottom_widget_default_bg);
                tv_video.setBackgroundResource(R.drawable.bottom_widget_select_bg);
                break;
        }
    }

    /**
     * Adds 0.5 before truncating to round to the nearest value; example: 101 px at density 2.0
     * gives 50.5 + 0.5 = 51.0, so the result is 51.
     */
    private int px2dip(float pxValue) {
        final float scale = getActivity().getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Same rounding; example: 10 dp at density 1.5 gives 15.0 + 0.5 = 15.5, which truncates to 15.
     */
    private int dip2px(float dipValue) {
        final float scale = getActivity().getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Built from the device_filter XML in onCreateView, and null if loading fails.
     */
    private USBDeviceFilter mDeviceFilter;

    /**
     * Time of the last root-view click in milliseconds, used for the 200 ms double-tap test.
     */
    private long touchTime = 0;

    /**
     * Returns a constant folder name used for both photo and video paths and sent in every device
     * broadcast.
     */
    private String getDevicePath() {
        return "OTGCamera";
    }

    /**
     * Milliseconds recorded, grown by 500 per clock tick and reset to 0 by
     * stopRecIndicatorBlinking.
     */
    private int recordMillis = 0;

    private TextView tv_record_time;

}
