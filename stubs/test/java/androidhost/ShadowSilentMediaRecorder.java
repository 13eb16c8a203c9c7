// Stand-in for the phone's microphone: Robolectric's MediaRecorder writes nothing, so this shadow writes
// a silent AAC-LC file (ADTS, 44.1 kHz, mono) as long as the recorded span to the output file at stop().
package androidhost;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowSilentMediaRecorder extends ShadowMediaRecorder {
    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_FRAME = 1024;
    /** ADTS header: MPEG-4, no CRC, AAC LC, 44.1 kHz, 1 channel, frame length 11 bytes. */
    private static final byte[] HEADER = {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x01, 0x7F, (byte) 0xFC};
    /** Raw data block: one channel element, global gain 160, long window, no bands (silence); end. */
    private static final byte[] SILENCE = {0x01, 0x40, 0x20, 0x07};

    private String path;
    private long startedNanos;

    @Implementation
    @Override
    protected void setOutputFile(String path) {
        super.setOutputFile(path);
        this.path = path;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedNanos = System.nanoTime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long frames = Math.max(1, (System.nanoTime() - startedNanos) / 1000 * SAMPLE_RATE / SAMPLES_PER_FRAME / 1_000_000);
        try (FileOutputStream out = new FileOutputStream(path)) {
            for (long i = 0; i < frames; i++) {
                out.write(HEADER);
                out.write(SILENCE);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
