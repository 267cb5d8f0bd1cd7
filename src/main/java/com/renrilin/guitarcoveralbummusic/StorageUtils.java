/*
 * Tells whether the primary external storage is mounted with read and write access.
 */
package com.renrilin.guitarcoveralbummusic;

import android.os.Environment;

final class StorageUtils {
    private StorageUtils() {
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
