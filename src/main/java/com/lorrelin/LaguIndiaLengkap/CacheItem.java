package com.lorrelin.LaguIndiaLengkap;

/**
 * One entry of an AudioCacheMap: the status of a URI and the file it is cached in.
 */
public class CacheItem
{
    public enum ItemStatus
    {
        /**
         * read maps stored names back with valueOf, so renaming or removing a constant makes older
         * cache files fail to load.
         */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    ItemStatus status = ItemStatus.READY;
    boolean available;
    /**
     * Name of the file in AudioCacheMap.getDirectory(). The empty string means none.
     */
    String fileName = "";
    int progress;

    /**
     * The item of a URI that no map tracks.
     */
    static CacheItem empty()
    {
        return new CacheItem();
    }
}
