/*
 * A single background thread polls a camera through UStorageDeviceModule, decodes each frame into
 * a Bitmap and posts it, with battery data, to a caller-set Handler. It also tracks whether the
 * device is online: a frame marks it online, and zero results for 4000 ms or any negative result
 * mark it offline. Callers get the instance, set the handler, start it and stop it with
 * setRunning(false).
 */
package io.qualetor.tlotgcamera.logicrelated;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.jni.AOADeviceHandle.AOADeviceCameraData;
import com.jni.UStorageDeviceModule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LoopThreadRotation extends Thread {
	private static LoopThreadRotation instance;
	private static Lock mLock = new ReentrantLock();

	public int CURRENT_DEVICE_STATUS = OFFLINE_STATUS; //0 在线 1 离线

	public static final int ONLINE_STATUS = 0; //在线
	public static final int OFFLINE_STATUS = 1;//离线
	public static final int REFLASH_IMAGE_SHOW = 100; //处理图片信息
	public static final int TAKE_VIDEO_RECODER_ERROR = 101;

	public static final int DEVICE_OFFLINE = 102; //设备离线
	public static final int DEVICE_ELECTRICITY = 304; //电池电量

	public static final int IMAGE_ZOOM_SMALL = 301; //图像缩小
	public static final int IMAGE_ZOOM_BIG = 302; //图像放大

	public static final int CHANGE_CAMERA = 303; //更换摄像头

	public static final int NURSING_MODEL = 0; //护理模式
	public static final int BLACK_MODEL = 2; //黑灰模式
	public static final int STERILIZATION_MODEL = 3; //灭菌模式
	public static int CURRENT_CAMERA_MODEL = 2; //当前设备模式

	private Handler mHandler;

	private Bitmap bitmap;

	/**
	 * Volatile so setRunning(false) from another thread ends the loop after the current poll;
	 * because a Thread starts only once, the singleton cannot run again after that.
	 */
	private volatile boolean isRunning = true;

	private boolean mIsStart = false;

	private AOADeviceCameraData aoaDeviceCameraData = new AOADeviceCameraData();
	/**
	 * Milliseconds without a frame before an online device counts as offline; mStartTime holds the
	 * time of the last frame or of the first empty poll.
	 */
	private long mMaxTime = 4000;
	private long mCurrentTime = 0;
	private long mStartTime = 0;

	private LoopThreadRotation() {

	}

	public static LoopThreadRotation getInstance() {
		if (instance == null) {
			mLock.lock();
			if (instance == null) {
				instance = new LoopThreadRotation();
			}
			mLock.unlock();
		}

		return instance;
	}

	@Override
	public void run() {
		mIsStart = true;
		try {
			while (isRunning) {
				try {
					acceptImageData();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				catch (OutOfMemoryError oomErr) {

				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void acceptImageData() {
		// cameraGet fills the shared aoaDeviceCameraData in place, and its result picks the
		// branch: positive with data, zero with nothing yet, negative treated as the device being
		// gone.
		int ret = UStorageDeviceModule.getInstance().gStorageCommandHandle.cameraGet(aoaDeviceCameraData);

		if (ret > 0) {
			if (aoaDeviceCameraData.data == null) {
				SystemClock.sleep(10);
				return;
			}
			else {
				//离线状态下收到数据时切换为在线状态
				if (CURRENT_DEVICE_STATUS == OFFLINE_STATUS) {
					CURRENT_DEVICE_STATUS = ONLINE_STATUS;
					// If no handler is set on the offline-to-online frame, that frame is dropped;
					// later frames send to mHandler unchecked, so set the handler before starting.
					if (mHandler == null) {
						return;
					}
				}

				if (aoaDeviceCameraData.take == 1) {

				}

				if (aoaDeviceCameraData.take == 2) {

				}

				if (CURRENT_CAMERA_MODEL != aoaDeviceCameraData.mode) {
					CURRENT_CAMERA_MODEL = aoaDeviceCameraData.mode;
				}

				CURRENT_CAMERA_MODEL = aoaDeviceCameraData.mode;

				// obj carries the charge value, arg1 the poweroff flag and arg2 the charging flag,
				// all copied from the frame.
				Message batteryMessage = Message.obtain();
				batteryMessage.what = DEVICE_ELECTRICITY;
				batteryMessage.obj = aoaDeviceCameraData.electricity;
				batteryMessage.arg1 = aoaDeviceCameraData.poweroff;
				batteryMessage.arg2 = aoaDeviceCameraData.charging;
				mHandler.sendMessage(batteryMessage);

				Bitmap bitmap = byteToBitmap(aoaDeviceCameraData.data);

				Message message = Message.obtain();

				message.what = REFLASH_IMAGE_SHOW;
				message.obj = bitmap;
				// arg1 is the encoded frame size in bytes, and obj is null when decoding failed.
				message.arg1 = aoaDeviceCameraData.data.length;
				mHandler.sendMessage(message);
				mCurrentTime = 0;
				mStartTime = System.currentTimeMillis();
			}
		}
		else if (ret == 0) {
			if (mStartTime == 0) {
				mStartTime = System.currentTimeMillis();
			}
			// Example: a frame at t=10000 sets mStartTime=10000, and an empty poll at t=14000
			// gives mCurrentTime=4000, which reaches mMaxTime and marks the device offline.
			mCurrentTime = System.currentTimeMillis() - mStartTime;
			if (mCurrentTime >= mMaxTime && CURRENT_DEVICE_STATUS == ONLINE_STATUS) {
				//超时
				CURRENT_DEVICE_STATUS = OFFLINE_STATUS;
			}
			SystemClock.sleep(20);
			return;
		}
		else if (ret < 0) {
			mCurrentTime = 0;
			// Resetting the timer here makes the 4000 ms window start fresh after recovery, while
			// the 500 ms sleep backs off when the device is unavailable.
			mStartTime = System.currentTimeMillis();
			if (CURRENT_DEVICE_STATUS == ONLINE_STATUS) {
				CURRENT_DEVICE_STATUS = OFFLINE_STATUS;
			}
			SystemClock.sleep(500);
			return;
		}
	}

	public Bitmap byteToBitmap(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inBitmap = this.bitmap;
		// inSampleSize 1 decodes at full resolution; BitmapFactory returns null for bytes it
		// cannot decode.
		options.inSampleSize = 1;
		InputStream is = new ByteArrayInputStream(data);
		SoftReference softRef = new SoftReference(BitmapFactory.decodeStream(is, null, options));
		Bitmap bitmap = (Bitmap)softRef.get();
		try {
			is.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private Bitmap rotateBitmap(Bitmap origin, float alpha) {
		if (origin == null) {
			return null;
		}
		int width = origin.getWidth();
		int height = origin.getHeight();
		Matrix matrix = new Matrix();
		matrix.setRotate(alpha);
//围绕原地进行旋转
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
		if (newBM.equals(origin)) {
			return newBM;
		}
		origin.recycle();
		return newBM;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean running) {
		isRunning = running;
	}

	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public AOADeviceCameraData getAoaDeviceCameraData() {
		return aoaDeviceCameraData;
	}

	public void setAoaDeviceCameraData(AOADeviceCameraData aoaDeviceCameraData) {
		this.aoaDeviceCameraData = aoaDeviceCameraData;
	}

	public boolean ismIsStart() {
		// Becomes true once run begins, so callers can tell whether this single-use thread has
		// already been started.
		return mIsStart;
	}
}
