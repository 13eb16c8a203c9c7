/*
 * Checks PathConfig against Robolectric's external storage: the AVI path it builds, the order
 * sortVideoList gives to files whose modification times repeat, and that savePhoto announces a
 * file only once it is fully written.
 */
package com.rennedor.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.rennedor.nativelibs.MLUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PathConfigTest {

    @Test
    public void pathsUnderTheChosenVolume() {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String avi = PathConfig.getAVIPath();
        // The file name must be exactly 14 digits plus .avi, directly under MoView/Videos in the
        // external storage root.
        assertTrue(avi, avi.matches(Pattern.quote(root + "/MoView/Videos/") + "\\d{14}\\.avi"));
        // The folder must already exist once getAVIPath returns.
        assertTrue(new File(avi).getParentFile().isDirectory());
    }

    @Test
    public void videosSortedOldestFirstWhenTimesRepeat() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), PathConfig.VIDEOS_PATH);
        assertTrue(dir.mkdirs());
        List<File> videos = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            File video = new File(dir, i + ".mp4");
            assertTrue(video.createNewFile());
            // i % 3 gives only three times, 0, 1 or 2 seconds after the base, so the 32 files have
            // many ties; the order must still never decrease.
            assertTrue(video.setLastModified(1600000000000L + i % 3 * 1000));
            videos.add(video);
        }
        List<File> sorted = new PathConfig().sortVideoList(videos);
        for (int i = 1; i < sorted.size(); i++) {
            assertTrue(sorted.get(i - 1).lastModified() <= sorted.get(i).lastModified());
        }
    }

    @Test
    public void photoScannedOnceWritten() {
        MLUtils.getInstance().deviceInfo.put("devicePath", "Test cam");
        List<Long> scannedSizes = new ArrayList<>();
        // Replaces sendBroadcast so that each broadcast records the size the file named by its
        // data URI has at that moment.
        ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public void sendBroadcast(Intent intent) {
                scannedSizes.add(new File(intent.getData().getPath()).length());
            }
        };
        String path = PathConfig.savePhoto(context, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        assertTrue(new File(path).length() > 0);
        // There must be exactly one broadcast, and the size it saw must equal the final size, so
        // the photo was complete when it was announced.
        assertEquals(List.of(new File(path).length()), scannedSizes);
    }
}
