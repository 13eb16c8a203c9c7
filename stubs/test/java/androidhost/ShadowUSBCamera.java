// Stand-in for the native UVC library of USBCamera (libusbcamera, which drives the USB device): a
// Robolectric shadow of USBCamera's native methods that talks to the attached UvcCameraDevice. It
// opens the camera, lists its streaming interfaces, formats and frame types, selects one, answers
// control requests from the camera's own values (GET_INFO/CUR/MIN/MAX/RES/DEF, SET_CUR checked
// against range and step) with the library's negative error codes for bad calls, and while
// streaming hands a frame to the rendering surface at the frame rate: the frame's timestamp is set
// on the SurfaceTexture behind the surface and its frame-available event is posted, as the platform
// does when a frame reaches a SurfaceTexture. A camera pulled out while streaming reports a fatal
// uvcErrorNoDevice through the error callback.
package androidhost;

import static io.qualetor.otgcamera.camera.USBCamera.*;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import io.qualetor.otgcamera.camera.USBCamera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

/**
 * Answers USBCamera's native calls from the attached UvcCameraDevice.camera, which openCamera
 * keeps in mCamera until closeCamera stops streaming and clears it; before that, most calls give
 * null, false, 0, an empty array or a (negated) uvcErrorUninitialized. Calls go openCamera,
 * selectFormat (matching frame type and interval, refused while streaming), then startStreaming,
 * which needs that format. The stream thread wakes every interval times 100 ns (333333 gives about
 * 33.3 ms), stamps System.nanoTime on the SurfaceTexture behind the current surface and posts its
 * frame-available event with no image data, running the ready callback on the first such frame; if
 * UvcCameraDevice.camera changes, the thread stops and calls the error callback with
 * uvcErrorNoDevice and true. controlUnit finds controls under unitId << 8 | control and moves
 * c.size bytes little-endian, sign-extending signed ones (two bytes FF FF read as -1), and returns
 * a byte count or a negated error code.
 */
@Implements(USBCamera.class)
public class ShadowUSBCamera {
    private UvcCameraDevice mCamera;
    private USBCamera.FrameFormat mCurrentFormat;
    private volatile Surface mSurface;
    private volatile USBCamera.ErrorCallback mErrorCallback;
    private Thread mStreamThread;
    private volatile boolean mStreaming;

    @Implementation
    protected int openCamera(int fd, byte[] descriptor) {
        if (mCamera != null)
            return uvcErrorInvalidState;
        UvcCameraDevice camera = UvcCameraDevice.camera;
        if (camera == null)
            return uvcErrorNoDevice;
        if (camera.streamingInterfaces.length == 0)
            return uvcErrorNoVideoStreamingInterface;
        mCamera = camera;
        return uvcSuccess;
    }

    @Implementation
    protected void closeCamera(boolean resetUsbHost) {
        stopStreaming();
        mCamera = null;
        mCurrentFormat = null;
        mSurface = null;
    }

    @Implementation
    protected int[] getStreamingInterfaces() {
        return mCamera == null ? null : mCamera.streamingInterfaces.clone();
    }

    @Implementation
    protected USBCamera.DeviceInfo getDeviceInfo() {
        if (mCamera == null)
            return null;
        return ReflectionHelpers.callConstructor(USBCamera.DeviceInfo.class,
                ClassParameter.from(int.class, mCamera.vid), ClassParameter.from(int.class, mCamera.pid),
                ClassParameter.from(String.class, mCamera.manufacturer), ClassParameter.from(String.class, mCamera.product),
                ClassParameter.from(String.class, mCamera.serial));
    }

    private boolean hasStreamingInterface(int streamingInterface) {
        if (mCamera != null)
            for (int i : mCamera.streamingInterfaces)
                if (i == streamingInterface)
                    return true;
        return false;
    }

    @Implementation
    protected String[] getFormatList(int streamingInterface) {
        if (!hasStreamingInterface(streamingInterface))
            return null;
        return mCamera.formats.keySet().toArray(new String[0]);
    }

    @Implementation
    protected USBCamera.FrameFormat[] getFrameTypeList(int streamingInterface, String format) {
        if (!hasStreamingInterface(streamingInterface) || !mCamera.formats.containsKey(format))
            return null;
        int[][] types = mCamera.formats.get(format);
        USBCamera.FrameFormat[] list = new USBCamera.FrameFormat[types.length];
        for (int i = 0; i < types.length; i++)
            list[i] = frameFormat(format, types[i]);
        return list;
    }

    private static USBCamera.FrameFormat frameFormat(String format, int[] type) {
        return ReflectionHelpers.callConstructor(USBCamera.FrameFormat.class, ClassParameter.from(String.class, format),
                ClassParameter.from(int.class, type[0]), ClassParameter.from(int.class, type[1]),
                ClassParameter.from(int.class, type[2]), ClassParameter.from(int.class, type[3]));
    }

    @Implementation
    protected int selectFormat(int streamingInterface, String format, int frameType, int interval) {
        if (mCamera == null)
            return uvcErrorUninitialized;
        if (!hasStreamingInterface(streamingInterface) || format == null)
            return uvcErrorIncorrentParameter;
        if (mStreaming)
            return uvcErrorInvalidState;
        int[][] types = mCamera.formats.get(format);
        if (types != null)
            for (int[] type : types)
                if (type[0] == frameType && type[3] == interval) {
                    mCurrentFormat = frameFormat(format, type);
                    return uvcSuccess;
                }
        return uvcErrorFrameFormatNotFound;
    }

    @Implementation
    protected USBCamera.FrameFormat getCurrentFormat() {
        return mCurrentFormat;
    }

    @Implementation
    protected int setRenderingSurface(Surface surface) {
        if (mCamera == null)
            return uvcErrorUninitialized;
        mSurface = surface;
        return uvcSuccess;
    }

    @Implementation
    protected void setErrorCallback(USBCamera.ErrorCallback errorCallback) {
        mErrorCallback = errorCallback;
    }

    @Implementation
    protected int startStreaming(Runnable readyCallback, int flags) {
        if (mCamera == null)
            return uvcErrorUninitialized;
        if (mCurrentFormat == null || mStreaming)
            return uvcErrorInvalidState;
        final UvcCameraDevice camera = mCamera;
        final long intervalNs = mCurrentFormat.getInterval() * 100L;
        mStreaming = true;
        mStreamThread = new Thread(() -> {
            boolean first = true;
            while (mStreaming) {
                if (UvcCameraDevice.camera != camera) {
                    mStreaming = false;
                    USBCamera.ErrorCallback callback = mErrorCallback;
                    if (callback != null)
                        callback.error(uvcErrorNoDevice, true);
                    return;
                }
                Surface surface = mSurface;
                if (surface != null) {
                    SurfaceTexture texture = ShadowFrameSurfaceTexture.of(surface);
                    if (texture != null) {
                        ((ShadowFrameSurfaceTexture) Shadow.extract(texture)).timestamp = System.nanoTime();
                        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
                        if (first && readyCallback != null)
                            readyCallback.run();
                        first = false;
                    }
                }
                try {
                    Thread.sleep(intervalNs / 1000000, (int) (intervalNs % 1000000));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "UVC stream");
        mStreamThread.setDaemon(true);
        mStreamThread.start();
        return uvcSuccess;
    }

    @Implementation
    protected void stopStreaming() {
        mStreaming = false;
        Thread thread = mStreamThread;
        mStreamThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Implementation
    protected int getCameraTerminalId() {
        return mCamera == null ? 0 : UvcCameraDevice.cameraTerminalId;
    }

    @Implementation
    protected int[] getProcessingUnitIds() {
        return mCamera == null ? new int[0] : new int[]{UvcCameraDevice.processingUnitId};
    }

    @Implementation
    protected boolean isControlSupported(int unitId, int control) {
        return mCamera != null && mCamera.controls.containsKey(unitId << 8 | control);
    }

    /** Returns the number of bytes in the reply (or taken), or a negated uvcError code. */
    @Implementation
    protected int controlUnit(int unitId, int request, int control, byte[] value) {
        if (mCamera == null)
            return -uvcErrorUninitialized;
        if (value == null)
            return -uvcErrorIncorrentParameter;
        if (unitId != UvcCameraDevice.cameraTerminalId && unitId != UvcCameraDevice.processingUnitId)
            return -uvcErrorControlWrongUnit;
        UvcCameraDevice.Control c = mCamera.controls.get(unitId << 8 | control);
        if (c == null)
            return -uvcErrorIncorrectControl;
        long reply;
        switch (request) {
            case commandGetInfo:
                if (value.length < 1)
                    return -uvcErrorBufferTooSmall;
                value[0] = (byte) c.info;
                return 1;
            case commandSetCur: {
                if (value.length != c.size)
                    return -uvcErrorIncorrentParameter;
                long v = 0;
                for (int i = 0; i < c.size; i++)
                    v |= (value[i] & 0xFFL) << (8 * i);
                if (c.signed && v >= 1L << (8 * c.size - 1))
                    v -= 1L << (8 * c.size);
                if (v < c.min || v > c.max || (v - c.min) % c.res != 0)
                    return -uvcErrorControlWrongValue;
                c.cur = v;
                return c.size;
            }
            case commandGetCur: reply = c.cur; break;
            case commandGetMin: reply = c.min; break;
            case commandGetMax: reply = c.max; break;
            case commandGetRes: reply = c.res; break;
            case commandGetDef: reply = c.def; break;
            default:
                return -uvcErrorControlWrongRequest;
        }
        if (value.length < c.size)
            return -uvcErrorBufferTooSmall;
        for (int i = 0; i < c.size; i++)
            value[i] = (byte) (reply >> (8 * i));
        return c.size;
    }
}
