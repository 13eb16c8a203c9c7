/*
 * Drives the camera screens through Robolectric as real activities. Each test opens PlayActivity,
 * PhotoViewActivity or VideoViewActivity with the extras an intent carries, taps views by id, and
 * checks toasts, view visibility, sticky EventBus events and the files written under the public
 * Pictures and Movies folders. setUp starts the host offline and attaches the camera device before
 * any screen opens. Every activity built through open is recorded so tearDown can destroy those
 * still alive. Frames arrive over a local HTTP stream, so runUntil advances the main looper in
 * real-time steps until a condition holds. ffmpeg and ffprobe run as external processes to make
 * test media and to inspect the streams in recorded MP4 files.
 */
package io.qualetor.wificamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidhost.Start;
import androidhost.WifiCameraDevice;

import io.qualetor.wificamera.event.UpdateMediaEvent;
import io.qualetor.wificamera.media.PhotoViewActivity;
import io.qualetor.wificamera.media.VideoViewActivity;
import io.qualetor.wificamera.models.DeviceInfo;
import io.qualetor.wificamera.models.MediasInfo;
import io.qualetor.wificamera.record.RecordVideoClass;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** W1-W6: the Wi-Fi camera's screens, run as the host opens them, on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class WifiCameraJobsTest {
    /**
     * Set afresh in setUp for each test; used for intents, strings and the shadow that records
     * started activities and permissions.
     */
    private Application app;
    /**
     * Every controller built by open, so tearDown can take screens a test leaves open through
     * pause, stop and destroy before the next test starts.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /**
     * Messages of UpdateMediaEvent received while this test is registered on the bus; only
     * shareAndDelete registers, and it expects exactly one entry here.
     */
    private final List<String> updates = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Start.offline();
        WifiCameraDevice.attach(app, "0");
        // Sticky events stay on the default bus from one test to the next, so they are cleared
        // before any test reads getStickyEvent.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        // Screens a test already finished and destroyed are skipped, so each controller goes
        // through the lifecycle only once.
        for (ActivityController<? extends Activity> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Guarded because only tests that call shareAndDelete register this object on the bus.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Called by EventBus for each posted UpdateMediaEvent once this test is registered, and
     * collects the messages so shareAndDelete can check which were posted.
     */
    @Subscribe
    public void onUpdateMedia(UpdateMediaEvent event) {
        updates.add(event.getMsg());
    }

    private String streamUrl() {
        // Points at the port the attached device reports on loopback, so PlayActivity reads a live
        // stream.
        return "http://127.0.0.1:" + WifiCameraDevice.port() + "/?action=stream";
    }

    private static String closedPortUrl() throws Exception {
        // Binding port 0 lets the OS pick a free port, and the socket closes on leaving the try.
        // The returned URL therefore names a port nothing listens on, and connecting to it is
        // refused, which drives the error paths.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/?action=stream";
        }
    }

    /** PlayActivity as the host's pushToWifi opens it. */
    private PlayActivity play(String url, String devicePath) {
        DeviceInfo info = new DeviceInfo();
        info.setDeviceUrl(url);
        info.setDevicePath(devicePath);
        info.setDeviceType(1);
        info.setMediaType(1);
        // The extra key "deviceInfo" matches the key the jump intent in w1 carries.
        return open(PlayActivity.class, new Intent(app, PlayActivity.class).putExtra("deviceInfo", info));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity
        // already has its views laid out and clickable.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Runs the main looper in step with real time until the condition holds (or the time is up). */
    private boolean runUntil(double seconds, java.util.function.BooleanSupplier done) throws Exception {
        // The deadline comes from the monotonic nanoTime; for example, 1.7 seconds puts the end
        // 1,700,000,000 ns ahead.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                // Returns false instead of failing, so each caller decides whether to assert; w3
                // passes a condition that never holds to sample for the full time.
                return false;
            }
            // The sleep lets background threads make real progress, while idleFor moves the paused
            // main looper on by the same 10 ms, so posted runnables and delayed timers run roughly
            // as in real time.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return true;
    }

    private boolean hasFrame(PlayActivity activity) {
        try {
            // Reads the private field lastPreview by reflection and takes a non-null value as the
            // sign that a frame was decoded; renaming that field turns this into an
            // AssertionError.
            java.lang.reflect.Field field = PlayActivity.class.getDeclaredField("lastPreview");
            field.setAccessible(true);
            return field.get(activity) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so the assert catches a view
        // with none; idle then runs whatever the click posted to the main looper.
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File[] files(String directory, String devicePath, String suffix) {
        // The match on the suffix is case-sensitive, so videos are looked for as .MP4. listFiles
        // gives null when the folder does not exist, and that becomes an empty array so counts
        // read 0.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(directory), devicePath)
                .listFiles((dir, name) -> name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    private static String toast() {
        // Text of the latest toast shown in this test, or null when none was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String ffprobeStreams(File file) throws Exception {
        // Prints one codec_type per stream in CSV form without a key, and error output is merged
        // into the same pipe. Lines are trimmed and joined by spaces, so a file with video then
        // audio yields "video audio". The pipe is drained before waitFor, so a full buffer cannot
        // block the process.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                "-of", "csv=p=0", file.getPath()).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(probe.getInputStream()))) {
            reader.lines().forEach(line -> out.append(line.trim()).append(' '));
        }
        probe.waitFor();
        return out.toString().trim();
    }

    @Test
    public void w1_showsTheStreamFromP4OrTheErrorToast() throws Exception {
        PlayStreamActivity demo = open(PlayStreamActivity.class, new Intent(app, PlayStreamActivity.class));
        click(demo, R.id.jump);
        Intent jump = shadowOf(app).getNextStartedActivity();
        assertEquals(streamUrl(), ((DeviceInfo) jump.getSerializableExtra("deviceInfo")).getDeviceUrl());
        PlayActivity activity = open(PlayActivity.class, jump);
        assertTrue("a frame arrives", runUntil(10, () -> hasFrame(activity)));

        play(closedPortUrl(), "W1");
        assertTrue(runUntil(10, () -> app.getString(R.string.mjpeg_play_error).equals(toast())));
    }

    @Test
    public void w2_takesAPhotoIntoPictures() throws Exception {
        PlayActivity noFrame = play(closedPortUrl(), "W2");
        click(noFrame, R.id.iv_take_photo);
        assertEquals(app.getString(R.string.wait), toast());
        PlayActivity activity = play(streamUrl(), "W2");
        assertTrue(runUntil(10, () -> hasFrame(activity)));

        click(activity, R.id.iv_take_photo);
        assertEquals(app.getString(R.string.save_successful), toast());
        File[] photos = files(Environment.DIRECTORY_PICTURES, "W2", ".jpg");
        assertEquals(1, photos.length);
        assertEquals(640, BitmapFactory.decodeFile(photos[0].getPath()).getWidth());

        // Changes what Environment reports as the storage state, so the same tap now takes the
        // no-storage branch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(activity, R.id.iv_take_photo);
        assertEquals(app.getString(R.string.save_pic_no_sdcard), toast());
    }

    @Test
    public void w3_recordsAnMp4WithAndWithoutAudio() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PlayActivity withAudio = play(streamUrl(), "W3a");
        PlayActivity silent = play(streamUrl(), "W3b");
        assertTrue(runUntil(10, () -> hasFrame(withAudio) && hasFrame(silent)));

        click(withAudio, R.id.tv_video);
        assertEquals(View.VISIBLE, withAudio.findViewById(R.id.ll_record).getVisibility());
        click(withAudio, R.id.iv_record);
        assertEquals(app.getString(R.string.start_record), toast());
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(silent, R.id.tv_video);
        click(silent, R.id.iv_record);

        View dot = withAudio.findViewById(R.id.iv_record_dot);
        // seen[0] marks a visible dot and seen[1] a hidden one. The condition always returns
        // false, so runUntil samples for the whole 1.7 s, and a blink in that span sets both.
        boolean[] seen = new boolean[2];
        runUntil(1.7, () -> {
            seen[dot.getVisibility() == View.VISIBLE ? 0 : 1] = true;
            return false;
        });
        assertTrue("the dot blinks", seen[0] && seen[1]);
        assertEquals(View.VISIBLE, withAudio.findViewById(R.id.ll_recording).getVisibility());
        // The pattern accepts 00:01 through 00:09: at least one second counted, but fewer than
        // ten.
        assertTrue("the clock counts seconds", runUntil(10,
                () -> ((TextView) withAudio.findViewById(R.id.tv_record_time)).getText().toString().matches("00:0[1-9]")));

        click(silent, R.id.iv_recording);
        // the permission is read again at the stop: each recording stops as it started
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(withAudio, R.id.iv_recording);
        assertEquals(app.getString(R.string.video_create), toast());
        assertEquals(View.VISIBLE, withAudio.findViewById(R.id.ll_record).getVisibility());
        assertEquals("00:00", ((TextView) withAudio.findViewById(R.id.tv_record_time)).getText().toString());

        // Encoding finishes in the background after the stop, hence the long wait. The check also
        // waits for the temporary W3a/audio folder to be gone, so cleanup must end too, not only
        // the MP4.
        assertTrue("both videos land", runUntil(40, () -> files(Environment.DIRECTORY_MOVIES, "W3a", ".MP4").length == 1
                && files(Environment.DIRECTORY_MOVIES, "W3b", ".MP4").length == 1
                && !new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "W3a/audio").exists()));
        assertEquals("video audio", ffprobeStreams(files(Environment.DIRECTORY_MOVIES, "W3a", ".MP4")[0]));
        assertEquals("video", ffprobeStreams(files(Environment.DIRECTORY_MOVIES, "W3b", ".MP4")[0]));
    }

    private static long pictureThreads() {
        // Counts live JVM threads named pic-thread; zero means every picture writer started by the
        // recording has ended.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("pic-thread")).count();
    }

    @Test
    public void w3_picturesNumberedInTurnThreadsEndAndTheVideoLandsWithoutARecorder() throws Exception {
        RecordVideoClass record = new RecordVideoClass(app, false, "W3c");
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        record.setFrame(frame);
        record.setBitmap(frame);
        assertEquals(4, record.startRecord());
        // At the 20 frames per second a 640-wide frame gets (see WifiCameraRulesTest), one second
        // should write well over the 10 pictures asserted below.
        Thread.sleep(1000);
        // the stop tap reads the audio permission again: granted now, though no recorder was started
        record.setAudio(true);
        record.endRecording();

        assertTrue("each picture's thread ends", runUntil(5, () -> pictureThreads() == 0));
        String[] pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "W3c/temp/video/temp0").list();
        // list() returns names in no set order, so they are sorted. With five-digit zero padding,
        // text order equals numeric order, and the loop requires 00000.jpg, 00001.jpg and so on
        // with no gap.
        Arrays.sort(pictures);
        assertTrue(pictures.length >= 10);
        for (int i = 0; i < pictures.length; i++) {
            assertEquals(String.format("%05d.jpg", i), pictures[i]);
        }
        assertTrue("the video lands", runUntil(40, () -> files(Environment.DIRECTORY_MOVIES, "W3c", ".MP4").length == 1));
        assertEquals("video", ffprobeStreams(files(Environment.DIRECTORY_MOVIES, "W3c", ".MP4")[0]));
    }

    @Test
    public void w4_tabsCloseGalleryAndDoubleBack() throws Exception {
        PlayActivity activity = play(streamUrl(), "W4");
        click(activity, R.id.tv_video);
        assertEquals(app.getString(R.string.title_video), ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_photo).getVisibility());
        click(activity, R.id.tv_photo);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_photo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_record).getVisibility());

        activity.onBackPressed();
        assertEquals(app.getString(R.string.exit_message), toast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        for (int close : new int[]{R.id.rl_title, R.id.iv_back}) {
            // Cleared on each turn so the check reads the event this screen posted, not the one
            // left by the previous screen.
            EventBus.getDefault().removeAllStickyEvents();
            PlayActivity closing = play(streamUrl(), "W4");
            click(closing, close);
            assertTrue(closing.isFinishing());
            assertEquals("close", EventBus.getDefault().getStickyEvent(UpdateMediaEvent.class).getMsg());
        }

        PlayActivity gallery = play(streamUrl(), "W4");
        click(gallery, R.id.tv_galley);
        assertTrue(gallery.isFinishing());
        assertEquals("display media", EventBus.getDefault().getStickyEvent(UpdateMediaEvent.class).getMsg());
    }

    /** Shares through the chooser, then deletes after the dialog: file gone, toast, "update media", closed. */
    private Uri shareAndDelete(Activity activity, File file) {
        click(activity, R.id.iv_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, and that intent's EXTRA_STREAM
        // is the shared Uri handed back to the caller.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);

        // Registered only now so updates collects the events of the delete alone; tearDown
        // unregisters.
        EventBus.getDefault().register(this);
        click(activity, R.id.iv_delete);
        // The confirm button lives in the dialog, not the activity, so it is clicked on the latest
        // dialog and the looper is idled by hand.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(app.getString(R.string.dialog_toast), toast());
        // List equality needs exactly one event carrying that message.
        assertEquals(List.of("update media"), updates);
        assertTrue(activity.isFinishing());
        return shared;
    }

    @Test
    public void w5_photoScreenShowsSharesAndDeletes() throws Exception {
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "W5");
        // mkdirs returns false when the folder already exists, so this also requires W5 to be
        // absent before the test.
        assertTrue(pictures.mkdirs());
        File shown = new File(pictures, "2026-01-01 10:00:00.jpg");
        // ffmpeg's lavfi testsrc writes a single 320x240 frame as JPEG; exit code 0 means the file
        // was written.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240",
                "-frames:v", "1", shown.getPath()).start().waitFor());

        PhotoViewActivity activity = open(PhotoViewActivity.class, new Intent(app, PhotoViewActivity.class)
                .putExtra("mediaInfo", new MediasInfo(shown.getPath(), shown.getName(), 1)));
        ImageView image = activity.findViewById(R.id.iv_photo);
        assertTrue("the photo shows", runUntil(10, () -> image.getDrawable() != null));

        Uri shared = shareAndDelete(activity, shown);
        // A FileProvider URI under the pictures path, with the space encoded as %20 and each colon
        // as %3A.
        assertEquals("content://io.qualetor.wificamera.fileprovider/pictures/W5/2026-01-01%2010%3A00%3A00.jpg",
                shared.toString());
    }

    @Test
    public void w6_videoScreenPlaysSharesAndDeletes() throws Exception {
        // a recorded video, indexed by the media scanner
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/W6/");
        Uri indexed = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        File video;
        // The DATA column gives the file path assigned to the new row; the file itself is then
        // created at that path.
        try (Cursor row = app.getContentResolver().query(indexed, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            video = new File(row.getString(0));
        }
        assertTrue(video.getParentFile().mkdirs());
        // One second of testsrc video at 5 frames per second, written to the indexed path.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=5",
                "-t", "1", video.getPath()).start().waitFor());

        VideoViewActivity activity = open(VideoViewActivity.class, new Intent(app, VideoViewActivity.class)
                .putExtra("mediaInfo", new MediasInfo(video.getPath(), video.getName(), 2)));
        ShadowVideoView player = shadowOf((VideoView) activity.findViewById(R.id.video_view));
        assertEquals(video.getPath(), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // Expects the share URI to come from MediaStore with the inserted row's id, not from the
        // FileProvider as for photos.
        assertEquals("content://media/external/video/media/" + ContentUris.parseId(indexed),
                shareAndDelete(activity, video).toString());
    }
}
