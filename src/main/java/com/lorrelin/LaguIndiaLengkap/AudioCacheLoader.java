/*
 * Loads a saved cache file on a worker thread and hands the AudioCacheMap read from it to
 * AudioCacheService.registerMap under the file's name. It broadcasts FILE_NOT_FOUND, LOADED, ERROR
 * or, when cancelled, CANCELLED.
 */
package com.lorrelin.LaguIndiaLengkap;

import android.content.Intent;

import java.io.File;

/**
 * Reads the cache file FILENAME from the app's files and registers its map with AudioCacheService
 * under that name.
 */
public class AudioCacheLoader extends RequestService
{
    public AudioCacheLoader()
    {
        // False: no foreground notification, and because the default serial executor is kept, a
        // load waits for any save or update queued before it.
        super(false);
    }

    Request newRequest(final Intent intent)
    {
        return new Request(intent) {

            protected Intent doInBackground(Void... none)
            {
                String filename = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME");
                File file = getFileStreamPath(filename);
                if(!file.exists())
                    return broadcast("com.lorrelin.LaguIndiaLengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                try
                {
                    // read throws on unreadable bytes, bad JSON, a missing member or an unknown
                    // status name, so in those cases registerMap is not reached.
                    AudioCacheService.registerMap(filename, AudioCacheMap.read(file));
                    return broadcast("com.lorrelin.LaguIndiaLengkap.AudioCacheLoader.broadcast.LOADED");
                }
                catch(Exception e)
                {
                    return broadcast("com.lorrelin.LaguIndiaLengkap.AudioCacheLoader.broadcast.ERROR");
                }
            }
        };
    }

    String cancelledAction()
    {
        return "com.lorrelin.LaguIndiaLengkap.AudioCacheLoader.broadcast.CANCELLED";
    }
}
