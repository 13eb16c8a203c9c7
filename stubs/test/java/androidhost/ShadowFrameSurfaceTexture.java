// Stand-in for the part of the platform's SurfaceTexture that keeps the timestamp of the frame that
// reached it (Robolectric's SurfaceTexture has no frames): ShadowUSBCamera sets it with each frame. It
// also finds the SurfaceTexture behind a Surface made from one (the platform's native link), by the
// name that the Surface takes from it, in either of Robolectric's graphics modes.
package androidhost;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(SurfaceTexture.class)
public class ShadowFrameSurfaceTexture {
    private static final Map<String, WeakReference<SurfaceTexture>> textures = new ConcurrentHashMap<>();

    volatile long timestamp;

    @Implementation
    protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode, WeakReference<SurfaceTexture> weakSelf) {
        textures.put(weakSelf.get().toString(), weakSelf);
    }

    @Implementation
    protected long getTimestamp() {
        return timestamp;
    }

    /** The SurfaceTexture that surface was made from, null for another surface. */
    static SurfaceTexture of(Surface surface) {
        WeakReference<SurfaceTexture> texture = textures.get(ReflectionHelpers.<String>getField(surface, "mName"));
        return texture == null ? null : texture.get();
    }
}
