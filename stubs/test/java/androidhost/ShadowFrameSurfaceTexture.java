// Stand-in for the part of the platform's SurfaceTexture that keeps the timestamp of the frame that
// reached it (Robolectric's SurfaceTexture has no frames): ShadowUSBCamera sets it with each frame.
package androidhost;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SurfaceTexture.class)
public class ShadowFrameSurfaceTexture {
    volatile long timestamp;

    @Implementation
    protected long getTimestamp() {
        return timestamp;
    }
}
