/*
 * Wraps a native UVC camera library, loaded when the class is initialized, so that Java code can
 * list and pick video formats, stream frames and adjust image controls. A camera is built from a
 * USB file descriptor, with an optional raw descriptor, and initialize() opens it through the
 * native layer before building the image controls. Each VideoControl queries the opened device in
 * its constructor, and only controls that pass those checks are kept in the control list. Frame
 * formats come from native lists, are grouped or ranked against caller preference lists, and are
 * then handed back to the native selectFormat. Control values cross the native boundary as
 * little-endian byte arrays that getControlValue and setControlValue build and decode.
 */
package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.util.Log;
import android.view.Surface;

import io.qualetor.otgcamera.R;

import java.util.ArrayList;
import java.util.List;

public class USBCamera {
    /**
     * Status codes with 0 meaning success. initialize returns openCamera's code unchanged, and a
     * negative controlUnit result is negated into a positive code stored in ControlException.
     */
    public static final int uvcSuccess = 0;
    public static final int uvcErrorUninitialized = 1;
    public static final int uvcErrorReadingUsbDescriptor = 2;
    public static final int uvcErrorParsingUsbDescriptor = 3;
    public static final int uvcErrorNoVideoStreamingInterface = 4;
    public static final int uvcErrorUnsupportedVideoStreamingInterface = 5;
    public static final int uvcErrorNoControlInterface = 6;
    public static final int uvcErrorFrameFormatNotFound = 7;
    public static final int uvcErrorNoSuitableAlternateSettings = 8;
    public static final int uvcErrorIo = 9;
    public static final int uvcErrorBufferTooSmall = 10;
    public static final int uvcErrorCreatingThread = 11;
    public static final int uvcErrorNoDevice = 12;
    public static final int uvcErrorIncorrectBitmap = 13;
    public static final int uvcErrorCorruptedJpeg = 14;
    public static final int uvcErrorNoFrameReady = 15;
    public static final int uvcErrorInternal = 16;
    public static final int uvcErrorInvalidState = 17;
    public static final int uvcErrorNotEnoughBandwidth = 18;
    public static final int uvcErrorAlreadyDisconnected = 19;
    public static final int uvcErrorCameraShutdown = 20;
    public static final int uvcErrorIncorrentParameter = 21;
    public static final int uvcErrorIncorrectControl = 22;
    public static final int uvcErrorControlNotReady = 23;
    public static final int uvcErrorControlWrongState = 24;
    public static final int uvcErrorControlWrongValue = 25;
    public static final int uvcErrorControlWrongUnit = 26;
    public static final int uvcErrorControlWrongRequest = 27;

    /**
     * Sentinel meaning "automatic". It is the starting value of every VideoControl's current
     * value, and passing it to setCurrent calls setAutoMode(true) instead of writing it to the
     * device.
     */
    public static final long autoValue = Long.MAX_VALUE;

    /**
     * Plain holder of USB identity strings and ids. Its constructor is private, so code outside
     * USBCamera cannot create one, and instances are returned by the native getDeviceInfo.
     */
    public static class DeviceInfo {

        private int mVid;
        private int mPid;
        private String mManufacturer;
        private String mProduct;
        private String mSerialNumber;

        private DeviceInfo(int vid, int pid, String manufacturer, String product, String serialNumber) {
            mVid = vid;
            mPid = pid;
            mManufacturer = manufacturer;
            mProduct = product;
            mSerialNumber = serialNumber;
        }

        public int getVid() {
            return mVid;
        }

        public int getPid() {
            return mPid;
        }

        public String getManufacturer() {
            return mManufacturer;
        }

        public String getProduct() {
            return mProduct;
        }

        public String getSerialNumber() {
            return mSerialNumber;
        }
    }

    public static class FrameFormat {
        public static final String uvcYUY2 = "YUY2";
        public static final String uvcMJPEG = "MJPEG";
        public static final String uvcI420 = "I420";
        public static final String uvcM420 = "M420";

        private String mFormat;
        private int mFrameTypeIndex;

        private int mWidth;
        private int mHeight;

        private int mInterval;

        /**
         * Holds a primitive description of a UVC frame format (data format, frame size and rate)
         * @param format A format name, i.e. MJPEG, YUY2, etc
         * @param frameType One of the bFrameIndex values in the device's format list
         * @param width Frame width in pixels
         * @param height Frame height in pixels
         * @param interval Interval between two consecutive frames in units of 100ns, i.e., frame rate = 1000*1000*10/interval
         */
        private FrameFormat(String format, int frameType, int width, int height, int interval) {
            mFormat = format;
            mFrameTypeIndex = frameType;
            mWidth = width;
            mHeight = height;
            mInterval = interval;
        }

        /**
         * @return Format name
         */
        public String getFormat() {
            return mFormat;
        }

        /**
         * @return Frame type index
         */
        public int getFrameType() {
            return mFrameTypeIndex;
        }

        /**
         * @return Frame width, in pixels
         */
        public int getWidth() {
            return mWidth;
        }

        /**
         * @return Frame height, in pixels
         */
        public int getHeight() {
            return mHeight;
        }

        /**
         * @return Interval between two consecutive frames in units of 100ns, i.e., frame rate = 1000*1000*10/interval
         */
        public int getInterval() {
            return mInterval;
        }

        /**
         * @return Frame rate in frames per second
         */
        public int getFps() {
            // Adding half the interval before the integer division rounds to the nearest whole
            // rate: an interval of 400000 gives (10000000 + 200000) / 400000 = 25. An interval of
            // zero or less returns 0 instead of dividing.
            return (mInterval > 0) ? ((10000000 + mInterval / 2) / mInterval) : 0;
        }

    }

    /**
     * One data format name with its frame formats, filled in by getFrameDataFormatList only when
     * the list is non-empty.
     */
    public static class FrameDataFormat {
        public String dataFormat;
        public FrameFormat[] frameFormats;
    }

    /**
     * Extends Throwable directly rather than Exception, so a catch of Exception does not catch it
     * and callers must name ControlException.
     */
    public static class ControlException extends Throwable {
        private int mErrorCode;

        public ControlException(int error) {
            super();
            mErrorCode = error;
        }

        public int getErrorCode() {
            return mErrorCode;
        }
    }

    /**
     * Value sizes in bytes. A negative size marks a signed value: getControlValue uses its
     * absolute value as the buffer length and sign-extends the result.
     */
    public static final int valueByte = 1;
    public static final int valueWord = 2;
    public static final int valueDword = 4;
    public static final int valueSignedWord = -2;

    /**
     * Request codes passed as the second argument to controlUnit; commandSetCur is used by
     * setControlValue and the rest by getControlValue callers.
     */
    public static final int commandSetCur = 0x00;
    public static final int commandGetCur = 0x01;
    public static final int commandGetDef = 0x02;
    public static final int commandGetMin = 0x03;
    public static final int commandGetMax = 0x04;
    public static final int commandGetRes = 0x05;
    public static final int commandGetInfo = 0x06;

    /**
     * Registered through the native setErrorCallback; it receives one of the status codes above
     * and whether the error is fatal.
     */
    public interface ErrorCallback {
        void error(int uvcErrorCode, boolean fatal);
    }

    /**
     * Control ids are always passed together with a unit id to isControlSupported and controlUnit,
     * so the same number appears in more than one group below.
     */
    public static final  int controlScanningMode = 0;
    public static final  int controlAutoExposureMode = 1;
    public static final  int controlAutoExposurePriority = 2;
    public static final  int controlExposureTimeAbsolute = 3;
    public static final  int controlExposureTimeRelative = 4;
    public static final  int controlFocusAbsolute = 5;
    public static final  int controlFocusRelative = 6;

    public static final  int controlFocusAuto = 17;
    public static final  int controlPrivacy = 18;

    public static final  int controlIrisAbsolute = 7;
    public static final  int controlIrisRelative = 8;
    public static final  int controlZoomAbsolute = 9;
    public static final  int controlZoomRelative = 10;
    public static final  int controlPanTiltAbsolute = 11;
    public static final  int controlPanTiltRelative = 12;
    public static final  int controlRollAbsolute = 13;
    public static final  int controlRollRelative = 14;
    public static final  int controlDigitalMultiplier = 14;
    public static final  int controlDigitalMultiplierLimit = 15;
    public static final  int controlAnalogVideoStandard = 16;
    public static final  int controlAnalogVideoLockStatus = 17;
    public static final  int controlGamma = 5;

    public static final  int controlPowerLineFrequency = 0x0a;
    public static final  int controlHueAuto = 0x0b;
    public static final  int controlWhiteBalanceTemperature = 0x06;
    public static final  int controlWhiteBalanceTemperatureAuto = 0x0c;
    public static final  int controlWhiteBalanceComponent = 0x07;
    public static final  int controlWhiteBalanceComponentAuto = 0x0d;
    public static final  int controlBacklightCompensation = 0x08;
    public static final  int controlGain = 0x09;

    public static final  int controlBrightness = 0;
    public static final  int controlContrast = 1;
    public static final  int controlHue = 2;
    public static final  int controlSaturation = 3;
    public static final  int controlSharpness = 4;

    /**
     * Non-static inner class, since its constructor and setters call the enclosing camera's native
     * methods; it must be created only after openCamera has succeeded, as initialize does.
     */
    public class VideoControl {

        protected int mControl;
        protected int mValueSize;
        protected int mDescriptionTextResource;
        protected String mNameInPreferences;

        /**
         * Gates addVideoControl: a control whose device checks fail is never added to the control
         * list.
         */
        protected boolean mCameraHasThisControl;
        protected long mMinValue;
        protected long mMaxValue;
        protected long mRes;
        protected long mDefault;
        protected long mCurrent;

        /**
         * Zero means no unit with this control was found, and the device queries in the
         * constructor are then skipped.
         */
        protected int mUnitId;

        public VideoControl(int textResource, int control, boolean isProcessingUnitControl, int valueSize, String nameInPreferences) {
            mCurrent = autoValue;
            mCameraHasThisControl = false;
            mUnitId = 0;

            // For processing-unit controls the first unit id reporting support wins; a camera
            // terminal id of 0 means there is no terminal to ask.
            if (isProcessingUnitControl) {
                int[] processingUnitIds = getProcessingUnitIds();
                for (int unitId : processingUnitIds) {
                    if (isControlSupported(unitId, control)) {
                        mUnitId = unitId;
                        break;
                    }
                }
            } else {
                int cameraTerminalId = getCameraTerminalId();
                if (cameraTerminalId != 0  && isControlSupported(cameraTerminalId, control)) {
                    mUnitId = cameraTerminalId;
                }
            }

            if (mUnitId != 0) { // if no camera unit or processing unit is with this specific control, then just leave it.
                try {
                    // The info byte is read as a single byte whatever the value size, and the
                    // range is queried only when the bit with value 2 is set.
                    long caps = getControlValue(mUnitId, commandGetInfo, control, valueByte);
                    if ((caps & 2) != 0) {
                        mMinValue = getControlValue(mUnitId, commandGetMin, control, valueSize);
                        mMaxValue = getControlValue(mUnitId, commandGetMax, control, valueSize);
                        mRes = getControlValue(mUnitId, commandGetRes, control, valueSize);
                        mDefault = getControlValue(mUnitId, commandGetDef, control, valueSize);
                        // Range sanity check: min 0, max 255, res 1, default 128 passes, while min
                        // 0, max 10, res 3 fails because 10 % 3 is 1. A negative default fails as
                        // well, even for signed controls.
                        if (mRes > 0 && mDefault >= 0 && mMaxValue >= mMinValue
                                        && ((mMaxValue - mMinValue) % mRes) == 0
                                        && mDefault >= mMinValue && mDefault <= mMaxValue
                                        && ((mDefault - mMinValue) % mRes) == 0) {

                            // These fields are set only when the check passes; otherwise the range
                            // fields stay as read and the control is reported as absent.
                            mDescriptionTextResource = textResource;
                            mControl = control;
                            mValueSize = valueSize;
                            mNameInPreferences = nameInPreferences;

                            mCameraHasThisControl = true;
                        }
                    }
                } catch (ControlException e) {
                    // A failed query leaves the control marked absent, so it is logged and not
                    // added.
                    Log.d("Camera", String.format("Exception during query: %d", e.getErrorCode()));
                }
            }
         }

        public boolean cameraHasThisControl() {
            return mCameraHasThisControl;
        }

        public long getMinValue() {
            return mMinValue;
        }

        public long getMaxValue() {
            return mMaxValue;
        }

        public long getRes() {
            return mRes;
        }

        public long getDefault() {
            return mDefault;
        }

        public String getTextDescription(Context context) {
            return context.getString(mDescriptionTextResource);
        }

        public long getCurrent() {
            return mCurrent;
        }

        /**
         * The cached current value changes only after the device write succeeds, so a failed write
         * leaves getCurrent unchanged.
         */
        public boolean setCurrent(long value) {
            if (value == autoValue)
                return setAutoMode(true);
            try {
                setControlValue(mUnitId, mControl, value, mValueSize);
                mCurrent = value;
            } catch (ControlException e) {
                Log.d("Camera", String.format("Cannot set value, error=%d", e.getErrorCode()));
                return false;
            }
            return true;
        }

        /**
         * The base version has no separate auto switch: both modes write the default value, and
         * only the cached value differs, being autoValue in auto mode and the default otherwise.
         */
        public boolean setAutoMode(boolean autoMode) {
            try {
                setControlValue(mUnitId, mControl, mDefault, mValueSize);
                mCurrent = autoMode ? autoValue : mDefault;
            } catch (ControlException e) {
                return false;
            }
            return true;
        }

        /**
         * The stored value may be autoValue, which readFromPreferences later turns back into
         * setAutoMode(true) through setCurrent.
         */
        public void saveToPreferences(USBCameraPreferences pref) {
            pref.setVideoControlParameter(mNameInPreferences, mCurrent);
        }

        public void readFromPreferences(USBCameraPreferences pref) {
            setCurrent(pref.getVideoControlParameter(mNameInPreferences));
        }
    }

    /**
     * Hue has a separate auto switch on the same processing unit; the constructor checks it
     * against the unit the superclass chose.
     */
    private class HueControl extends VideoControl {
        boolean isAutoModeSupported;

        public HueControl() {
            super(R.string.uvc_hue, controlHue, true, valueSignedWord, "hue");
            isAutoModeSupported = isControlSupported(mUnitId, controlHueAuto);
        }

        @Override
        public boolean setAutoMode(boolean autoMode) {
            try {
                if (isAutoModeSupported) {
                    setControlValue(mUnitId, controlHueAuto, autoMode ? 1 : 0, valueByte);
                    // In manual mode the hue the device now reports is read back and written
                    // again, so the cached value matches the device.
                    mCurrent = autoMode ? autoValue : getControlValue(mUnitId, commandGetCur, mControl, valueSignedWord);
                    if (!autoMode)
                        setControlValue(mUnitId, mControl, mCurrent, valueSignedWord);
                    return true;
                } else {
                    // Without a hue auto switch it falls back to writing the default value.
                    return super.setAutoMode(autoMode);
                }
            } catch (ControlException e) {
                return false;
            }
        }
    }

    private class WhiteBalanceControl extends VideoControl {
        // white balance needs special treatment, while it's needed to query GetMin and others with control = controlWhiteBalanceTemperature, it's
        // setting and getting of mode status need to be set with controlWhiteBalanceTemperatureAuto. But still, uvc layer needs to known controlWhiteBalanceTemperature,
        // the parameter controlling white balance temperature itself for reading and writing. So we have to keep controlWhiteBalanceTemperatureAuto and controlWhiteBalanceTemperature synced.
        public WhiteBalanceControl() {
            super(R.string.uvc_white_balance, controlWhiteBalanceTemperature, true, valueWord, "whiteBalance");
            // The temperature control is dropped entirely unless the auto switch exists on the
            // same unit.
            if (!isControlSupported(mUnitId, controlWhiteBalanceTemperatureAuto))
                mCameraHasThisControl = false;
        }

        @Override
        public boolean setAutoMode(boolean autoMode) {
            try {
                // The mode switch is written first, so that in manual mode the value read back is
                // the one the device now uses, and that value is then written to the temperature
                // control. In auto mode the temperature is left to the device.
                setControlValue(mUnitId, controlWhiteBalanceTemperatureAuto, autoMode ? 1 : 0, valueByte);
                mCurrent = autoMode ? autoValue : getControlValue(mUnitId, commandGetCur, mControl, valueWord);
                if (!autoMode)
                    setControlValue(mUnitId, mControl, mCurrent, valueWord);
                return true;
            } catch (ControlException e) {
                return false;
            }
        }
    }

    /**
     * Exposure time on the camera terminal, switched between auto and manual through the
     * auto-exposure mode control rather than a simple on/off switch.
     */
    private class AbsoluteExposureControl extends VideoControl {
        private long mExposureAutoOn;
        private long mExposureAutoOff;
        private static final long valueCap = 1000;

        public AbsoluteExposureControl() {
            super(R.string.uvc_exposure, controlExposureTimeAbsolute, false, valueDword, "exposure");

            if (!isControlSupported(mUnitId, controlAutoExposureMode)) {
                mCameraHasThisControl = false;
                return;
            }

            // Reset after the superclass checks, so the control counts as present only once the
            // mode bitmap below is accepted.
            mCameraHasThisControl = false;

            try {
                // Query the bitmap of supported auto-exposure modes
                long caps = getControlValue(mUnitId, commandGetRes, controlAutoExposureMode, valueByte);
                // Needs at least one mode from bits 0x1 or 0x4, which the code uses for auto off,
                // and one from 0x2 or 0x8, used for auto on; a negative result is rejected.
                if (caps < 0 || (caps & 0x5) == 0 || (caps & 0xA) == 0)
                    return;

                // identify auto-off and auto-on flags
                if ((caps & 0x4) != 0) {
                    mExposureAutoOff = 4;
                } else {
                    mExposureAutoOff = 1;
                }
                if ((caps & 0x2) != 0) {
                    mExposureAutoOn = 2;
                } else {
                    mExposureAutoOn = 8;
                }

                // cap the maximum value at valueCap
                if (mMaxValue > valueCap && mMinValue <= valueCap) {
                    // Rounds the cap down to a whole number of steps from the minimum: with min 3
                    // and res 10 the new maximum is 3 + (997 / 10) * 10 = 993.
                    mMaxValue = mMinValue + ((valueCap - mMinValue) / mRes) * mRes; // adjust the boundary to match integral steps.
                }

                mCameraHasThisControl = true;
            } catch (ControlException e) {
            }
        }

        @Override
        public boolean setAutoMode(boolean autoMode) {
            try {
                // Only the mode is written here; in manual mode the exposure time in use is read
                // back into the cache, but no time is written.
                setControlValue(mUnitId, controlAutoExposureMode, autoMode ? mExposureAutoOn : mExposureAutoOff, valueByte);
                mCurrent = autoMode ? autoValue : getControlValue(mUnitId, commandGetCur, mControl, valueDword);
                return true;
            } catch (ControlException e) {
                return false;
            }
        }
    }

    static {
        // Loaded once during class initialization; every native method below depends on this
        // library.
        System.loadLibrary("usbcamera");
    }

    private long ndkHandle = 0;
    private int mFd = -1;
    /**
     * Stays null when the one-argument constructor is used and is passed as-is to openCamera.
     */
    private byte[] mDescriptor;
    /**
     * Holds only controls that passed their device checks, in the order initialize adds them.
     */
    private ArrayList<VideoControl> mVideoControls = new ArrayList<>();

    public USBCamera(int fd) {
        mFd = fd;
        mDescriptor = null;
    }

    public USBCamera(int fd, byte[] descriptor) {
        mFd = fd;
        mDescriptor = descriptor;
    }

    /**
     * Formats whose frame list is null or empty are skipped; the result is null instead of an
     * empty array when nothing remains or the native format list is null.
     */
    public FrameDataFormat[] getFrameDataFormatList(int streamingInterface) {
        String[] formats = getFormatList(streamingInterface);
        if (formats == null) {
            return null;
        }

        ArrayList<FrameDataFormat> dataFormatArrayList = new ArrayList<FrameDataFormat>();
        for (String formatString : formats) {
            FrameFormat[] frameFormatList = getFrameTypeList(streamingInterface, formatString);
            if (frameFormatList != null && frameFormatList.length > 0) {
                FrameDataFormat dataFormat = new FrameDataFormat();
                dataFormat.dataFormat = formatString;
                dataFormat.frameFormats = frameFormatList;
                dataFormatArrayList.add(dataFormat);
            }
        }
        if (dataFormatArrayList.size() > 0) {
            return dataFormatArrayList.toArray(new FrameDataFormat[dataFormatArrayList.size()]);
        } else {
            return null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Makes the same closeCamera(false) call as close() when the object is collected.
        closeCamera(false);
        super.finalize();
    }

    /**
     * A failed open returns the native code and adds no controls. Controls are built only after a
     * successful open because their constructors query the device, and each call appends new
     * control objects to the list.
     */
    public int initialize() {
        int ret = openCamera(mFd, mDescriptor);
        if (ret != uvcSuccess) {
            return ret;
        }

        addVideoControl(new VideoControl(R.string.uvc_brightness, controlBrightness, true, valueSignedWord, "brightness"));
        addVideoControl(new VideoControl(R.string.uvc_contrast, controlContrast, true, valueWord, "contrast"));
        addVideoControl(new WhiteBalanceControl());
        addVideoControl(new VideoControl(R.string.uvc_gamma, controlGamma, true, valueWord, "gamma"));
        addVideoControl(new VideoControl(R.string.uvc_saturation, controlSaturation, true, valueWord, "saturation"));
        addVideoControl(new HueControl());
        addVideoControl(new VideoControl(R.string.uvc_backlight_compensation, controlBacklightCompensation, true, valueWord, "backlightCompensation"));
        return uvcSuccess;
    }

    public void close() {
        closeCamera(false);
    }

    public void reset() {
        // Same as close() but asks the native layer to reset the USB host as well.
        closeCamera(true);
    }

    /**
     * Adds the index of the first matching entry in the preference list to the score. A 0 entry
     * ends the list and matches any format at its own index. No match, an empty list or an
     * incoming Integer.MAX_VALUE yields Integer.MAX_VALUE. Example: widths {1920, 1280, 0} give 1
     * for width 1280 and 2 for width 640.
     */
    private int updateFrameFormatScore(int scoreIn, int[] valueList, FrameFormat frameFormat, FrameFormatPredicate predicate) {
        int i;
        if (scoreIn == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        for (i = 0; i < valueList.length; ++i) {
            if (valueList[i] == 0) {
                break;
            }
            if (predicate.matches(frameFormat, valueList[i])) {
                break;
            }
        }
        if (i >= valueList.length) {
            return Integer.MAX_VALUE;
        }
        return scoreIn + i;
    }

    /**
     * Lower totals win, and the strict comparison keeps the earlier format on ties. With widths
     * {1920, 1280, 0}, heights {1080, 720, 0} and fps {30, 0}, 1280x720 at 30 scores 1+1+0 = 2,
     * while 1920x1080 at 15 scores 0+0+1 = 1 and is picked. Null is returned if every format
     * scores Integer.MAX_VALUE.
     */
    public FrameFormat pickSuitableFrameFormat(int streamingInterface, String dataFormat, int[] widthList, int[] heightList, int[] fpsList) {
        FrameFormat[] frameFormatList = getFrameTypeList(streamingInterface, dataFormat);
        if (frameFormatList == null) {
            return null;
        }

        FrameFormat suitableFormat = null;
        int bestScore = Integer.MAX_VALUE;
        int score;
        for (FrameFormat frameFormat : frameFormatList) {
            score = updateFrameFormatScore(0, widthList, frameFormat, (f, v) -> f.getWidth() == v);
            score = updateFrameFormatScore(score, heightList, frameFormat, (f, v) -> f.getHeight() == v);
            score = updateFrameFormatScore(score, fpsList, frameFormat, (f, v) -> f.getFps() == v);
            if (score < bestScore) {
                bestScore = score;
                suitableFormat = frameFormat;
            }
        }

        return suitableFormat;
    }

    public int selectFrameFormat(int streamingInterface, FrameFormat frameFormat) {
        // Only the format name, frame index and interval reach the native side; width and height
        // are not passed.
        return selectFormat(streamingInterface, frameFormat.getFormat(), frameFormat.getFrameType(), frameFormat.getInterval());
    }

    private void addVideoControl(VideoControl videoControl) {
        if (videoControl.cameraHasThisControl()) {
            mVideoControls.add(videoControl);
        }
    }

    public List<VideoControl> getVideoControls() {
        // Returns the live internal list, so changes made by callers affect this camera.
        return mVideoControls;
    }

    /**
     * Applies stored values control by control; failures are only logged inside setCurrent, and no
     * overall result is returned.
     */
    public void readPreferences(USBCameraPreferences pref) {
        for (VideoControl control : mVideoControls) {
            control.readFromPreferences(pref);
        }
    }

    private interface FrameFormatPredicate {
        boolean matches(FrameFormat frameFormat, int value);
    }

    /**
     * Decodes only the bytes controlUnit reports as filled, lowest byte first, and a negative
     * result becomes a ControlException. A signed word read as 0xFFF6 = 65526 is at least 32768,
     * so it becomes 65526 - 65536 = -10.
     */
    public long getControlValue(int unitId, int controlCommand, int controlId, int valueSize) throws ControlException {
        boolean isSigned = valueSize < 0;
        long result = 0;
        valueSize = Math.abs(valueSize);
        byte[] value = new byte[valueSize];
        int ret = controlUnit(unitId, controlCommand, controlId, value);
        if (ret < 0) {
            throw new ControlException(-ret);
        }

        for (int i = 0, shift = 0; i < ret; ++i, shift += 8) {
            result |= (value[i] & 0xFFL) << shift;
        }

        if (isSigned && (result >= ((long)1 << (valueSize * 8)) / 2)) {
            result -= (long)1 << (valueSize * 8);
        }
        return result;
    }

    /**
     * Encodes lowest byte first, dropping bits above the size: -10 as a word is written as 0xF6,
     * 0xFF.
     */
    public void setControlValue(int unitId, int controlId, long value, int valueSize) throws ControlException {
        valueSize = Math.abs(valueSize);
        byte[] valueBuf = new byte[valueSize];
        for (int i = 0; i < valueSize; ++i) {
            valueBuf[i] = (byte)(value & 0xFF);
            value >>= 8;
        }
        int ret = controlUnit(unitId, commandSetCur, controlId, valueBuf);
        if (ret < 0) {
            throw new ControlException(-ret);
        }
    }

    /**
     * Native methods backed by the library loaded above; getFrameDataFormatList and
     * pickSuitableFrameFormat build on the two format lists.
     */
    public native String[] getFormatList(int streamingInterface);

    private native int selectFormat(int streamingInterface, String format, int frameType, int interval);

    public native FrameFormat[] getFrameTypeList(int streamingInterface, String format);

    public native int startStreaming(Runnable readyCallback, int flags);

    public native void stopStreaming();

    public native int processPendingFrames();

    public native long getLastTimestamp();

    public native void setErrorCallback(ErrorCallback errorCallback);
    public native int setMaxFramesInQueue(int number);

    public native FrameFormat getCurrentFormat();
    /**
     * Private, reached through initialize; closeCamera is reached through close, reset and
     * finalize.
     */
    private native int openCamera(int fd, byte[] descriptor);
    private native void closeCamera(boolean resetUsbHost);
    public native int setRenderingSurface(Surface surface);

    public native int[] getStreamingInterfaces();
    public native DeviceInfo getDeviceInfo();
    public native void disconnectAudioInterfaces();

    /**
     * Used by the VideoControl constructors to find the unit that owns each control.
     */
    public native int getCameraTerminalId();
    public native int[] getProcessingUnitIds();
    public native boolean isControlSupported(int unitId, int control);
    /**
     * Returns the number of bytes filled in controlValue, or a negative error that getControlValue
     * and setControlValue turn into a ControlException.
     */
    public native int controlUnit(int unitId, int request, int control, byte[] controlValue);

    public static native String getExtendedLog();
}
