package com.privenex.taflib.helpers;

import android.os.Environment;

import java.io.File;

public class StorageHelper {
    /** The folder named after the app at the root of the shared (external) storage. */
    public static String getStorageDir(String dirName) {
        return new File(Environment.getExternalStorageDirectory(), dirName).getPath();
    }
}
