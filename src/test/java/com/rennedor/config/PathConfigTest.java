package com.rennedor.config;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PathConfigTest {

    @Test
    public void pathsUnderTheChosenVolume() {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String avi = PathConfig.getAVIPath();
        assertTrue(avi, avi.matches(Pattern.quote(root + "/MoView/Videos/") + "\\d{14}\\.avi"));
        assertTrue(new File(avi).getParentFile().isDirectory());
    }
}
