/*
 * Writes the AudioCacheMap that AudioCacheService holds under FILENAME to the app file of that
 * name. It runs on the shared serial executor and broadcasts SAVED, ERROR or CANCELLED.
 */
package com.lorrelin.LaguIndiaLengkap;

import android.content.Intent;

/**
 * Writes the map that AudioCacheService has registered under FILENAME to that file of the app.
 */
public class AudioCacheSaver extends RequestService
{
    public AudioCacheSaver()
    {
        // True: each save enters the foreground, so it must be started with
        // startForegroundService.
        super(true);
    }

    Request newRequest(final Intent intent)
    {
        return new Request(intent) {

            protected Intent doInBackground(Void... none)
            {
                String filename = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME");
                AudioCacheMap map = AudioCacheService.getMap(filename);
                // With no registered map the file is left untouched and ERROR is sent.
                if(map == null)
                    return broadcast("com.lorrelin.LaguIndiaLengkap.AudioCacheSaver.broadcast.ERROR");
                try
                {
                    // write holds the map's lock, so main-thread changes wait until the JSON is
                    // built and written.
                    map.write(getFileStreamPath(filename));
                    return broadcast("com.lorrelin.LaguIndiaLengkap.AudioCacheSaver.broadcast.SAVED");
                }
                catch(Exception e)
                {
                    return broadcast("com.lorrelin.LaguIndiaLengkap.AudioCacheSaver.broadcast.ERROR");
                }
            }
        };
    }

    String cancelledAction()
    {
        return "com.lorrelin.LaguIndiaLengkap.AudioCacheSaver.broadcast.CANCELLED";
    }
}
