/*
 * Loads per-camera settings from SharedPreferences into a static map keyed by vid, pid and serial
 * number, and hands them out per camera. readFromPreferences rebuilds the map from scratch,
 * parsing each stored value as JSON. An entry that fails to parse or names an unknown pane is
 * skipped, and the others are still loaded. The reload and the lookup share the class lock, so a
 * lookup never sees a half-built map.
 */
package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Settings of one camera (vid, pid, serial number): frame format, preview pane and video control
 * values, kept in SharedPreferences as one JSON entry per camera.
 */
public class USBCameraPreferences {
    public enum Pane {Auto, First, Second}

    static final String preferencesName = "USBCameraPreferences";
    private static final HashMap<String, USBCameraPreferences> sCameras = new HashMap<>();

    public int mFrameWidth;
    public int mFrameHeight;
    public int mFps;
    public Pane mPane = Pane.Auto;
    private String mKey;
    private final HashMap<String, Long> mVideoControls = new HashMap<>();

    private static String key(int vid, int pid, String serialNumber) {
        // Vendor and product ids become four zero-padded hex digits; for example, vid 1133, pid
        // 2085 and serial "A1" give "046d:0825:A1".
        return String.format("%04x:%04x:%s", vid, pid, serialNumber);
    }

    public static synchronized void readFromPreferences(Context context) {
        sCameras.clear();
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            try {
                // A value stored as anything but a JSON object text fails here and lands in the
                // catch.
                JSONObject json = new JSONObject(String.valueOf(entry.getValue()));
                USBCameraPreferences camera = new USBCameraPreferences();
                camera.mKey = entry.getKey();
                // optInt gives 0 for a missing field; UVCDevice.setDefaultPreferences later
                // replaces such zeros with defaults.
                camera.mFrameWidth = json.optInt("frameWidth");
                camera.mFrameHeight = json.optInt("frameHeight");
                camera.mFps = json.optInt("fps");
                // valueOf throws IllegalArgumentException for an unknown pane name; the catch then
                // drops the whole camera.
                camera.mPane = Pane.valueOf(json.optString("pane", Pane.Auto.name()));
                JSONObject controls = json.optJSONObject("controls");
                if (controls != null) {
                    for (Iterator<String> names = controls.keys(); names.hasNext(); ) {
                        String name = names.next();
                        // getLong throws for a non-numeric control value, which also drops the
                        // camera.
                        camera.mVideoControls.put(name, controls.getLong(name));
                    }
                }
                sCameras.put(camera.mKey, camera);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    // The camera's preferences, null when none are kept.
    public static synchronized USBCameraPreferences getPreferencesForCamera(int vid, int pid, String serialNumber, boolean create) {
        return sCameras.get(key(vid, pid, serialNumber));
    }

    public void setVideoControlParameter(String name, long value) {
        mVideoControls.put(name, value);
    }

    // Auto mode for a control without a kept value.
    public long getVideoControlParameter(String name) {
        Long value = mVideoControls.get(name);
        return value != null ? value : USBCamera.autoValue;
    }
}
