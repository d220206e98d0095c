/*
 * Lets a bound client read and change AudioCacheService's entries by URI key, start or delete
 * downloads, and set one status listener.
 */
package com.lorrelin.LaguIndiaLengkap;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService uses.
 */
public interface CacheStatusApi
{
    interface StatusListener
    {
        /**
         * AudioCacheMap.setStatus calls this only for a changed status or an untracked key.
         */
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    CacheItem getItem(String key);

    void setStatus(String key, CacheItem.ItemStatus status);

    void setAvailable(String key, boolean available);

    void setProgress2(String key, int progress);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getLocalPath(String key);

    boolean downloadFile(String key);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String key);

    void setStatusListener(StatusListener listener);
}
