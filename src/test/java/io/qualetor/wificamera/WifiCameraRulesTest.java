/*
 * Checks, without any screen, the rules that recording and its clock depend on. These are the
 * frame rate picked from frame width, the order in which temporary video segments are joined, the
 * symmetry of the segment comparator, that ProcessInfo runs a noisy ffmpeg command to its end, and
 * the conversion of milliseconds to mm:ss text.
 */
package io.qualetor.wificamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import io.qualetor.wificamera.record.ProcessInfo;
import io.qualetor.wificamera.record.RecordVideoClass;
import io.qualetor.wificamera.utils.ComparatorDate;
import io.qualetor.wificamera.utils.WiFiTimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** The rules recording and its timer rest on. */
@RunWith(RobolectricTestRunner.class)
public class WifiCameraRulesTest {

    private static int frameRate(int width) {
        // A new recorder with audio off for each call. Frame height stays 10 pixels, so only the
        // width varies the rate read back by getFrame.
        RecordVideoClass record = new RecordVideoClass(RuntimeEnvironment.getApplication(), false, "rules");
        record.setFrame(Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888));
        return record.getFrame();
    }

    @Test
    public void frameRateFallsWithWidth() {
        assertEquals(20, frameRate(640));
        assertEquals(5, frameRate(1280));
        assertEquals(1, frameRate(2592));
        assertEquals("unknown width", 5, frameRate(1920));
    }

    @Test
    public void segmentsJoinInNumericOrderSkippingPictureFolders() throws Exception {
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "rules/temp/video");
        // Numbered segments plus a picture inside a temp3 folder. The expected path lists only the
        // .avi files and puts 10 after 2, so the join order is numeric, not textual.
        for (String name : new String[]{"10.avi", "2.avi", "0.avi", "1.avi", "temp3/00000.jpg"}) {
            File file = new File(video, name);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        RecordVideoClass record = new RecordVideoClass(RuntimeEnvironment.getApplication(), false, "rules");
        // videoPath is private and is reached by reflection; it returns the segment paths joined
        // by "|".
        Method videoPath = RecordVideoClass.class.getDeclaredMethod("videoPath");
        videoPath.setAccessible(true);
        String base = video.getPath() + "/";
        assertEquals(base + "0.avi|" + base + "1.avi|" + base + "2.avi|" + base + "10.avi", videoPath.invoke(record));
    }

    @Test
    public void segmentOrderAnswersBothWaysAlike() {
        ComparatorDate order = new ComparatorDate();
        // A name with no number sorts before a numbered one, and two unnumbered names compare
        // equal both ways, as Comparator's contract requires.
        assertEquals(-1, order.compare("a.avi", "0.avi"));
        assertEquals(1, order.compare("0.avi", "a.avi"));
        assertEquals(0, order.compare("a.avi", "b.avi"));
        assertEquals(0, order.compare("b.avi", "a.avi"));
    }

    @Test
    public void ffmpegCommandsEndThoughTheyLogMoreThanAPipeHolds() throws Exception {
        // "ffmpeg -h full" writes more than a pipe buffer holds, so processBuild must drain the
        // output or the child blocks and get never returns. Running it on its own thread lets the
        // test give up after 30 s.
        ExecutorService runner = Executors.newSingleThreadExecutor();
        Future<Boolean> done = runner.submit(() -> ProcessInfo.INSTANCE.processBuild(
                List.<String[]>of(new String[]{"ffmpeg", "-hide_banner", "-h", "full"})));
        try {
            assertTrue(done.get(30, TimeUnit.SECONDS));
        } catch (TimeoutException hung) {
            // the ffmpeg left blocked on its full pipe
            ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
            throw hung;
        } finally {
            runner.shutdownNow();
        }
    }

    @Test
    public void timeTextIsMinutesAndSeconds() {
        // Milliseconds are cut down to whole seconds: 999 gives 00:00 and 5500 gives 00:05; 725000
        // ms is 725 s, that is 12 minutes and 5 seconds.
        assertEquals("00:00", WiFiTimeUtil.INSTANCE.transTime(999));
        assertEquals("00:05", WiFiTimeUtil.INSTANCE.transTime(5500));
        assertEquals("00:10", WiFiTimeUtil.INSTANCE.transTime(10000));
        assertEquals("01:05", WiFiTimeUtil.INSTANCE.transTime(65000));
        assertEquals("01:15", WiFiTimeUtil.INSTANCE.transTime(75000));
        assertEquals("12:05", WiFiTimeUtil.INSTANCE.transTime(725000));
        assertEquals("12:30", WiFiTimeUtil.INSTANCE.transTime(750000));
    }
}
