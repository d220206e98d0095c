package com.lorrelin.LaguIndiaLengkap;

import android.os.Environment;

final class StorageUtils
{
    /**
     * True when external storage, where the audio files are kept, is mounted.
     */
    static boolean isStorageAvailable()
    {
        // Only MEDIA_MOUNTED counts; storage mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
