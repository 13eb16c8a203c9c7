/*
 * A plain holder of a recording's date, camera formats, hospital fields, running time and frame
 * count. saveToFile writes them as indented UTF-8 JSON to the given path, replacing any existing
 * file. A failure to open, write or build the JSON is printed and reported as false.
 */
package io.qualetor.otgcamera.video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * What is known of a recording, saved next to its video as JSON.
 */
public class VideoMetadata {
    public static class CameraFrameFormat {
        public int mWidth;
        public int mHeight;
        public int mFps;
    }

    public Date mDateTimeTaken;
    public CameraFrameFormat[] mCameraFrameFormats;
    public String mHospital;
    public String mHospitalUnit;
    public long mRunningTimeInNs;
    public long mNumberOfFrames;

    public boolean saveToFile(String fileName) {
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            JSONArray cameras = new JSONArray();
            if (mCameraFrameFormats != null) {
                for (CameraFrameFormat format : mCameraFrameFormats) {
                    // Adds one object per camera in array order; a null array gives an empty
                    // "cameras" list.
                    cameras.put(new JSONObject().put("width", format.mWidth).put("height", format.mHeight).put("fps", format.mFps));
                }
            }
            // org.json drops a key put with a null value, so a missing date or hospital field is
            // left out rather than written as null. The date carries its zone offset in the form
            // +0200.
            JSONObject json = new JSONObject()
                    .put("dateTimeTaken", mDateTimeTaken == null ? null
                            : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(mDateTimeTaken))
                    .put("cameras", cameras)
                    .put("hospital", mHospital)
                    .put("hospitalUnit", mHospitalUnit)
                    .put("runningTimeInNs", mRunningTimeInNs)
                    .put("numberOfFrames", mNumberOfFrames);
            // Indents two spaces per level.
            out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
