package io.qualetor.otgcamera.utils;

import android.content.Context;
import android.media.MediaActionSound;

/**
 * Camera sounds of the OTG and accessory camera screens.
 */
public class Media {
    private final MediaActionSound sound = new MediaActionSound();

    public Media(Context context) {
        sound.load(MediaActionSound.SHUTTER_CLICK);
    }

    public void playShutter() {
        sound.play(MediaActionSound.SHUTTER_CLICK);
    }
}
