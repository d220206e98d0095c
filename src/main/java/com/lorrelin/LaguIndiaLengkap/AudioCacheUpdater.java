/*
 * Marks one URI as downloaded in a cache file. It takes the map registered under
 * AUDIO_CACHE_FILENAME, else reads that file, else starts an empty map, records PATH's file name,
 * and writes the file back. Serial and in the foreground, it never runs alongside a load or save.
 */
package com.lorrelin.LaguIndiaLengkap;

import android.content.Intent;

import java.io.File;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME that KEY is downloaded to PATH: in the map
 * registered under that name, or else in the one read from that file, and writes the file.
 */
public class AudioCacheUpdater extends RequestService
{
    public AudioCacheUpdater()
    {
        super(true);
    }

    Request newRequest(final Intent intent)
    {
        return new Request(intent) {

            protected Intent doInBackground(Void... none)
            {
                String filename = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.AUDIO_CACHE_FILENAME");
                String key = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.KEY");
                // Only PATH's name is stored; getLocalPath joins it to
                // AudioCacheMap.getDirectory(), so PATH must lie in that folder.
                File path = new File(intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.PATH"));
                File file = getFileStreamPath(filename);
                try
                {
                    AudioCacheMap map = AudioCacheService.getMap(filename);
                    if(map == null)
                        map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                    // setFileName runs before setStatus, so a listener that checks isCached on
                    // DOWNLOADED already sees the new file marked available.
                    map.setFileName(key, path.getName());
                    map.setAvailable(key, true);
                    map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                    map.write(file);
                    return broadcast("com.lorrelin.LaguIndiaLengkap.AudioCacheUpdater.broadcast.SAVED");
                }
                catch(Exception e)
                {
                    return broadcast("com.lorrelin.LaguIndiaLengkap.AudioCacheUpdater.broadcast.ERROR");
                }
            }
        };
    }

    String cancelledAction()
    {
        return "com.lorrelin.LaguIndiaLengkap.AudioCacheUpdater.broadcast.CANCELLED";
    }
}
