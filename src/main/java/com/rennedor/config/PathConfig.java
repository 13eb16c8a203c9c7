/*
 * Builds and creates storage locations for photos and videos, writes image bytes and bitmaps to
 * files, lists media in folders, reports space in MB and deletes directory trees. The static
 * sdcardItem picks the root for every root-based method. BUILT_IN uses
 * SdCardUtils.getFirstExternPath; EXTERNAL uses getSecondExternPath, and the methods return null
 * or exit when that path is absent. Generated file names use yyyyMMddHHmmss, so calls within the
 * same second produce the same name. getVideosList fills one shared static list through the
 * recursive getVideoList.
 */
package com.rennedor.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.rennedor.nativelibs.MLUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PathConfig {

	private static final String PARENTFOLDER = "MoView";
	private static final String PHOTOS = "Photos";
	private static final String VIDEOS = "Videos";

	/**
	 * PHOTOS_PATH starts with a slash and VIDEOS_PATH does not. The callers append the first
	 * directly to the root and the second after an added "/". For a root R, both give one
	 * separator: R/MoView/Photos/ and R/MoView/Videos/.
	 */
	public static final String PHOTOS_PATH = "/" + PARENTFOLDER + "/" + PHOTOS;
	public static final String VIDEOS_PATH = PARENTFOLDER + "/" + VIDEOS;
	public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1;

	public enum SdcardSelector {
		BUILT_IN,
		EXTERNAL
	};
	/**
	 * Static and shared. setSdcardItem is an instance method, but it writes this field and so
	 * changes the root for every caller.
	 */
	public static SdcardSelector sdcardItem =SdcardSelector.BUILT_IN;
	
	public void setSdcardItem(SdcardSelector sdcardSelector){
		sdcardItem = sdcardSelector;
	}
	public static String getPhotoPath() {
		String path = null;
		try {
			String mParentPath = null;
			if (sdcardItem == SdcardSelector.BUILT_IN)
				mParentPath = SdCardUtils.getFirstExternPath();
			else {
				mParentPath = SdCardUtils.getSecondExternPath();
				if (mParentPath == null) // 是否有外置sd卡
					return null;
			}

			String photosPath = mParentPath + PHOTOS_PATH + "/";
			File f = new File(photosPath);
			if (!f.exists()) {
				f.mkdirs();
			}
			// One-second resolution. A capture at 14:03:07 gets a name ending in 140307.jpg, and a
			// second call in that same second returns the same path.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale
					.getDefault());
			Date date = new Date(System.currentTimeMillis());
			String dateString = sdf.format(date);

			// Only the directory is created here; the photo file itself is not. Any exception is
			// printed and null is returned.
			path = new File(photosPath + dateString + ".jpg").getAbsolutePath();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return path;
	}

	/**
	 * folder is taken relative to the selected root. The file is created empty if missing, so a
	 * non-null result names an existing file.
	 */
	public String getVideoPath(String folder, String filename) {
		String path = null;
		try {
			String mParentPath = null;
			if (sdcardItem == SdcardSelector.BUILT_IN)
				mParentPath = SdCardUtils.getFirstExternPath();
			else {
				mParentPath = SdCardUtils.getSecondExternPath();
				if (mParentPath == null) // 是否有外置sd卡
					return null;
			}
			String videoPath = mParentPath + "/" + folder + "/";
			File f = new File(videoPath);
			if (!f.exists()) {

				f.mkdirs();
			}

			File videoFile = new File(videoPath + filename);
			if (!videoFile.exists()) {
				videoFile.createNewFile();
			}
			path = videoFile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();

		}

		return path;

	}

	public static String getVideoPath() {
		String path = null;
		try {
			String mParentPath = null;
			if (sdcardItem == SdcardSelector.BUILT_IN)
				mParentPath = SdCardUtils.getFirstExternPath();
			else {
				mParentPath = SdCardUtils.getSecondExternPath();
				if (mParentPath == null) // 是否有外置sd卡
					return null;
			}

			// Same steps as getPhotoPath, but under the Videos folder with a .mp4 name; the file
			// is not created.
			String videoPath = mParentPath + "/" + VIDEOS_PATH + "/";
			File f = new File(videoPath);
			if (!f.exists()) {
				f.mkdirs();
			}

			final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale
					.getDefault());
			Date date = new Date(System.currentTimeMillis());
			String dateString = sdf.format(date);
			path = new File(videoPath + dateString + ".mp4").getAbsolutePath();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return path;
	}

	/**
	 * Identical to getVideoPath() except for the .avi extension.
	 */
	public static String getAVIPath() {
		String path = null;
		try {
			String mParentPath = null;
			if (sdcardItem == SdcardSelector.BUILT_IN)
				mParentPath = SdCardUtils.getFirstExternPath();
			else {
				mParentPath = SdCardUtils.getSecondExternPath();
				if (mParentPath == null) // 是否有外置sd卡
					return null;
			}
			String videoPath = mParentPath + "/" + VIDEOS_PATH + "/";
			File f = new File(videoPath);
			if (!f.exists()) {

				f.mkdirs();
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			Date date = new Date(System.currentTimeMillis());
			String dateString = sdf.format(date);
			path = new File(videoPath + dateString + ".avi")
					.getAbsolutePath();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return path;
	}

	/**
	 * Returns null only in EXTERNAL mode when no second storage path exists. Nothing is created
	 * and no exception is caught here.
	 */
	public static String getRootPath() {
		String mParentPath = null;
		if (sdcardItem == SdcardSelector.BUILT_IN)
			mParentPath = SdCardUtils.getFirstExternPath();
		else {
			mParentPath = SdCardUtils.getSecondExternPath();
			if (mParentPath == null) // 是否有外置sd卡
				return null;
		}
		return mParentPath;
	}

	/**
	 * Writes the bytes to root/folder/filename. FileOutputStream truncates, so an existing file is
	 * overwritten. It returns silently when there is no root. imgdata must be non-null, because
	 * only FileNotFoundException and IOException are caught.
	 */
	public static void savePhoto(Context c, String folder, String filename,
			byte[] imgdata) {

		String parentPath = null;
		parentPath = getRootPath();
		if (parentPath == null)
			return;

		try {
			String dirpath = parentPath + "/" + folder + "/";
			File parentFile = new File(dirpath);
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			File file1 = new File(dirpath, filename);
			if (!file1.exists()) {
				file1.createNewFile();
			}
			String path = file1.getAbsolutePath();
			Log.e("path", path);

			// try-with-resources closes the stream even when write throws.
			try (FileOutputStream fos = new FileOutputStream(path)) {
				fos.write(imgdata, 0, imgdata.length);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * parentPath is used as a complete directory path. getRootPath only gates the call: with no
	 * selected root, nothing is written. The bitmap is stored as JPEG at quality 90.
	 */
	public static void savePhotoBmp(Context c, String parentPath,
			String filename, Bitmap bmp) {

		String parentPathString = getRootPath();
		if (parentPathString == null)
			return;

		try {

			File parentFile = new File(parentPath);
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			File file1 = new File(parentPath, filename);
			if (!file1.exists()) {
				file1.createNewFile();
			}
			String path = file1.getAbsolutePath();

			Log.e("path", path);
			try (FileOutputStream fos = new FileOutputStream(path)) {
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 保存图片到公共图片目录
	 *
	 * @param c 上下文
	 * @param b 图片数据Bitmap
	 * @return 返回图片保存后的文件
	 */
	public static String savePhoto(Context c, Bitmap b) {
		String parentPath;

		// The root check gates the save even though the file goes to the public Pictures
		// directory, not under the root.
		parentPath = getRootPath();
		if (parentPath == null) {
			return null;
		}
		try {
			// 日期
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale
					.getDefault());
			Date date = new Date(System.currentTimeMillis());
			String dateString = sdf.format(date);
			// 设置文件夹名称
			String folder = "SmartEndoscope/"
					+ MLUtils.getInstance().deviceInfo.get("devicePath").toString().replaceAll(" ", "");
			// The folder is SmartEndoscope/ plus the device's devicePath with every space removed,
			// so "a b" becomes "ab". A missing devicePath entry throws NullPointerException, which
			// neither catch clause handles.
			File dirPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
			Log.d("PathConfig", "save file:" + dirPath.toString());
			File parentFile = new File(dirPath.getAbsolutePath());
			if (!parentFile.exists()) {
				parentFile.mkdirs();
				Log.d("PathConfig:", "create folder " + dirPath.toString());
			}
			String filename = dateString + ".jpg";
			File file1 = new File(dirPath, filename);
			if (!file1.exists()) {
				file1.createNewFile();
			}
			String path = file1.getAbsolutePath();
			// 保存图片
			try (FileOutputStream fos = new FileOutputStream(path)) {
				// Quality 80 here versus 90 in savePhotoBmp, so photos from this method are more
				// compressed.
				b.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			}
			// 通知媒体库扫描此文件
			scanFile(c, path);
			Log.e("path", path);
			// Toasts need a Looper thread, so the message is posted through the Activity.
			// Non-Activity contexts get no success toast.
			if (c instanceof Activity) {
				((Activity) c).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(c, "Picture saved successfully", Toast.LENGTH_SHORT).show();
					}
				});
			}
			// 返回当前图片文件的路径
			return path;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(c, "Picture save failed", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Keeps regular files whose lowercased path ends in .bmp, .jpg or .png. listFiles returns null
	 * when dir is not a readable directory, and then the list is empty. Order follows listFiles,
	 * which is unspecified.
	 */
	public static List<String> getImagesList(File dir) {
		List<String> imgList = new ArrayList<String>();
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isFile()
						&& (file.getAbsolutePath().toLowerCase().endsWith(".bmp")
								|| file.getAbsolutePath().toLowerCase().endsWith(".jpg") || file.getAbsolutePath().toLowerCase().endsWith(".png"));
			}
		});
		if (files != null && files.length > 0) {
			for (File f : files) {
				if (imgList.indexOf(f.getAbsolutePath()) == -1) {
					imgList.add(f.getAbsolutePath());
				}

			}
		}
		return imgList;
	}

	/**
	 * The same list object is cleared and refilled by each getVideosList call, so a list returned
	 * earlier changes contents on the next call.
	 */
	private static List<String> videoList = new ArrayList<String>();

	public static List<String> getVideosList(File dir) {
		videoList.clear();
		getVideoList(dir);
		return videoList;
	}

	/**
	 * Recursive variant that collects the video files themselves (.avi, .3gp, .mp4, .mkv) rather
	 * than thumbnails. It appends to the shared videoList without clearing it first.
	 */
	private static void getVideoListNew(File file) {
		List<String> videoList2 = new ArrayList<String>();
		File[] files = file.listFiles();
		if (files == null || files.length <= 0) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				if (files[i].getAbsolutePath().toLowerCase().endsWith(".avi")
						|| files[i].getAbsolutePath().toLowerCase().endsWith(".3gp")
						|| files[i].getAbsolutePath().toLowerCase()
								.endsWith(".mp4")
						|| files[i].getAbsolutePath().toLowerCase()
								.endsWith(".mkv")) {
					String imagePath = files[i].getAbsolutePath();

					File image = new File(imagePath);

					if (image.exists()
							&& (videoList2.indexOf(image.getAbsolutePath()) == -1)) {
						videoList2.add(image.getAbsolutePath());
						videoList.add(image.toString());
					}
				}
			} else if (files[i].isDirectory()) {
				// 跳过隐藏目录
				if (!(files[i].getPath().indexOf("/.") != -1)) {
					// The "/." test looks at the whole path, so any directory whose own name or
					// any parent's name starts with a dot is skipped.
					getVideoListNew(files[i]);
				}
			}
		}
	}

	/**
	 * For each .avi, .3gp or .mp4 file, builds a sibling path with a .jpg extension and adds that
	 * path only if the image exists. Videos without a thumbnail are left out, and the list holds
	 * image paths. Example: clip.MP4 matches the lowercased check, and (?i)\.mp4 turns it into
	 * clip.jpg. replaceAll affects every match in the path, so a folder named x.mp4dir would
	 * change too. videoList2 is local to each call, so duplicates are screened only within one
	 * directory.
	 */
	private static void getVideoList(File file) {
		List<String> videoList2 = new ArrayList<String>();
		File[] files = file.listFiles();
		if (files == null || files.length <= 0) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				if (files[i].getAbsolutePath().toLowerCase().endsWith(".avi")
						|| files[i].getAbsolutePath().toLowerCase().endsWith(".3gp")
						|| files[i].getAbsolutePath().toLowerCase()
								.endsWith(".mp4")) {
					String temp = files[i].getAbsolutePath().toLowerCase();
					String imagePath = files[i].getAbsolutePath();
					if (temp.contains(".avi"))
						imagePath = imagePath.replaceAll("(?i)\\.avi", ".jpg");
					else if (temp.contains(".mp4"))
						imagePath = imagePath.replaceAll("(?i)\\.mp4", ".jpg");
					else if (temp.contains(".3gp"))
						imagePath = imagePath.replaceAll("(?i)\\.3gp", ".jpg");

					File image = new File(imagePath);

					if (image.exists()
							&& (videoList2.indexOf(image.getAbsolutePath()) == -1)) {
						videoList2.add(image.getAbsolutePath());
						videoList.add(image.toString());
					}
				}
			} else if (files[i].isDirectory()) {
				// 跳过隐藏目录
				if (!(files[i].getPath().indexOf("/.") != -1)) {
					getVideoList(files[i]);
				}
			}
		}
	}

	/**
	 * Free blocks times block size, converted to MB with integer division. For example, 262144
	 * free blocks of 4096 bytes give 1073741824 bytes, which is 1024 MB. Both values are long
	 * before multiplying, so the product does not overflow. A null root makes new File(path)
	 * throw.
	 */
	public static int getSdcardAvilibleSize() {
		// 取得sdcard文件路径
		int availableSize = 0;
		String path = getRootPath();

		StatFs statFs = new StatFs(new File(path).getPath());
		// 获取单个数据块的大小(Byte)
		long blockSize = statFs.getBlockSize();
		// 空闲的数据块的数量
		long freeBlocks = statFs.getAvailableBlocks();
		// 返回MB大小值
		availableSize = (int) (freeBlocks * blockSize / 1024 / 1024);
		return availableSize;
	}

	/**
	 * Same calculation over all blocks rather than free ones.
	 */
	public int getSdcardTotalSize() {
		// 取得sdcard文件路径
		int totalSize = 0;
		String path = getRootPath();
		StatFs statFs = new StatFs(new File(path).getPath());
		// 获取单个数据块的大小(Byte)
		long blockSize = statFs.getBlockSize();
		// 获取所有数据块数
		long totalBlocks = statFs.getBlockCount();
		// 返回MB大小值
		totalSize = (int) (totalBlocks * blockSize / 1024 / 1024);
		return totalSize;
	}

	/**
	 * Sorts the given list in place, oldest lastModified first, and returns the same list.
	 * Comparing the sign of diff avoids casting a long difference to int.
	 */
	public List<File> sortVideoList(List<File> flist) {
		Collections.sort(flist, new Comparator<File>() {

			@Override
			public int compare(File arg0, File arg1) {
				long diff = arg0.lastModified() - arg1.lastModified();
				if (diff > 0)
					return 1;
				else if (diff < 0)
					return -1;
				else
					return 0;
			}

		});
		return flist;
	}

	/**
	 * Depth-first: children are removed before their directory, because File.delete fails on a
	 * non-empty directory. Failed deletions are not reported.
	 */
	public static void deleteFiles(File root) {
		if (root.exists()) {
			if (root.isFile()) {
				root.delete();
			} else if (root.isDirectory()) {
				File files[] = root.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					deleteFiles(files[i]);
				}
			}
			root.delete();
		}
	}

	/**
	 * Creates root/MoView/Videos and requests a media scan only when the folder did not exist yet.
	 * Errors are printed, not thrown.
	 */
	public static void createVideoPath(Context c) {

		String mParentPath = null;
		try {
			if (sdcardItem == SdcardSelector.BUILT_IN)
				mParentPath = SdCardUtils.getFirstExternPath();
			else {
				mParentPath = SdCardUtils.getSecondExternPath();
				if (mParentPath == null) // 是否有外置sd卡
					return;
			}
			String videoPath = mParentPath + "/" + VIDEOS_PATH;
			File f = new File(videoPath);
			if (!f.exists()) {
				f.mkdirs();
				scanFile(c, videoPath);
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with a file Uri so the media store indexes the
	 * path. An empty path is ignored.
	 */
	private static void scanFile(Context context, String path) {
		if (path.length() == 0)
			return;
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(path);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		context.sendBroadcast(mediaScanIntent);

	}
}
