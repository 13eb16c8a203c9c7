package com.rennedor;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of ImageViewActivity, which asks for the storage permission itself (checkPermission) and
 * handles the answer in onRequestPermissionsResult.
 */
public class CheckPermissonActivity extends AppCompatActivity {
}
