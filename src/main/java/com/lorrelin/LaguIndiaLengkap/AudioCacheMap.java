package com.lorrelin.LaguIndiaLengkap;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem for each URI, kept in one folder on external storage. Changes are
 * made under the map's lock, so a worker thread can read or write it while the main thread
 * changes it. It is stored as a JSON object with one member per URI.
 */
public class AudioCacheMap
{
    interface DeleteCallback
    {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * A map with no delete callback.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteCallback deleteCallback;
    CacheStatusApi.StatusListener statusListener;
    /**
     * A ConcurrentHashMap, so the unsynchronized readers (isTracked, getItem, getLocalPath) can
     * run while a synchronized method changes it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    boolean isTracked(String key)
    {
        // A ConcurrentHashMap throws on a null key, so null is answered here.
        return key != null && items.containsKey(key);
    }

    boolean isCached(String key)
    {
        // An untracked key gets the empty item, so it never counts as cached.
        CacheItem item = getItem(key);
        return item.available && item.fileName.length() > 0;
    }

    CacheItem getItem(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        // Never null, so callers read fields without a check. The empty item belongs to no map, so
        // writing to it changes nothing.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Tells statusListener when the status changes or the entry is new.
     */
    synchronized void setStatus(String key, CacheItem.ItemStatus status)
    {
        // Read before obtain adds the entry. Afterwards every key is tracked, and a new entry
        // whose status stays READY would go unreported.
        boolean tracked = isTracked(key);
        CacheItem item = obtain(key);
        if(!tracked || item.status != status)
        {
            item.status = status;
            if(statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setAvailable(String key, boolean available)
    {
        obtain(key).available = available;
    }

    synchronized void setProgress(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    /**
     * The folder of the audio files of all maps.
     */
    String getDirectory()
    {
        // All maps share this folder, so a name is only known to be free by looking at the disk.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A name that no file in getDirectory() has yet, made from the URI's last path segment: the
     * segment itself, or with "-1", "-2" and so on before its extension.
     */
    String createFileName(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        if(name == null || name.length() == 0)
            name = "audio";
        int dot = name.lastIndexOf('.');
        // A dot must be past the first character, so ".mp3" has no extension and becomes ".mp3-1"
        // next.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        for(int i = 1; new File(getDirectory(), fileName).exists(); i++)
            fileName = base + "-" + i + extension;
        return fileName;
    }

    /**
     * A file that the entry had before is deleted, and the outcome goes to deleteCallback.
     */
    synchronized void setFileName(String key, String fileName)
    {
        CacheItem item = obtain(key);
        // Read before fileName changes, because getLocalPath works from the item's current name.
        String previous = getLocalPath(key);
        item.fileName = fileName != null ? fileName : "";
        // The old file is deleted only when the path really changes; setting the same name again
        // keeps the file.
        if(previous.length() > 0 && !previous.equals(getLocalPath(key)))
            deleteFile(key, previous);
    }

    /**
     * The path of the entry's file, or "" when it has none.
     */
    String getLocalPath(String key)
    {
        CacheItem item = getItem(key);
        if(item.fileName.length() == 0)
            return "";
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * Takes in the entries of other as the newer ones: their status and progress win, and so do
     * their file and its availability, where they have one.
     */
    synchronized void mergeFrom(AudioCacheMap other)
    {
        // Java locks are reentrant, so the synchronized setters below run under the lock already
        // held. setStatus reports to statusListener as it goes.
        for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            String key = entry.getKey();
            CacheItem newer = entry.getValue();
            setStatus(key, newer.status);
            setProgress(key, newer.progress);
            // An entry of other with no file leaves this map's file and its availability as they
            // are.
            if(newer.fileName.length() > 0)
            {
                setFileName(key, newer.fileName);
                setAvailable(key, newer.available);
            }
        }
    }

    static AudioCacheMap read(File file) throws IOException, JSONException
    {
        // The whole file is read at once, into a buffer the size of the file.
        byte[] data = new byte[(int)file.length()];
        try(DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            in.readFully(data);
        }
        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        for(Iterator<String> keys = json.keys(); keys.hasNext();)
        {
            String key = keys.next();
            // Every member must be present. A missing member, or a status name not in ItemStatus,
            // throws and fails the whole read.
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.status = CacheItem.ItemStatus.valueOf(value.getString("status"));
            item.available = value.getBoolean("available");
            item.fileName = value.getString("file");
            item.progress = value.getInt("progress");
            // Put directly, not through setStatus, so no listener hears of loaded entries.
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Under the lock, so no change lands between the entries written.
     */
    synchronized void write(File file) throws IOException, JSONException
    {
        JSONObject json = new JSONObject();
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("status", item.status.name());
            value.put("available", item.available);
            value.put("file", item.fileName);
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        // Opening the stream empties the file before the new content is written.
        try(OutputStream out = new FileOutputStream(file))
        {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Not atomic by itself. Every caller is a synchronized method, which holds the lock.
     */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if(item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void deleteFile(final String key, final String path)
    {
        // When no file is there, no task runs and deleteCallback is not called.
        if(!new File(path).exists())
            return;
        // The delete runs off the main thread. onComplete, and so deleteCallback, comes back on
        // the main thread.
        new FileDeleteTask(new FileDeleteTask.DeleteTaskCallback() {

            public final void onComplete(boolean deleted)
            {
                if(deleteCallback != null)
                    deleteCallback.onDeleted(key, path, deleted);
            }
        }).execute(path);
    }
}
