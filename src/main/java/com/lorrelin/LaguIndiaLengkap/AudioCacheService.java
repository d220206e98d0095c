/*
 * Keeps a map of audio URLs to local cached files for the selected cache file, and drives the
 * separate loader, saver, downloader, updater and delete steps for those entries. Requests arrive
 * through onStartCommand or through the public methods reachable via the binder from onBind.
 * Replies from the helper services come back as local broadcasts to the four inner receivers
 * registered in onCreate, which update shared state and re-broadcast results under AudioCache
 * actions. That shared state is the current map, the loading, saving and queued file names, the
 * pending URLs and an active-download count. Maps live in a static registry keyed by file name, so
 * they outlive any one service instance, and a load asked for during a save waits until the saver
 * replies.
 */
package com.lorrelin.LaguIndiaLengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements CacheStatusApi
{
    /**
     * Handles replies from the loader service. A reply is acted on only when its file name matches
     * state held here: loadingFilename for the load in flight, currentFilename for the selected
     * file, or, with the merge flag, any file other than the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

      public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction();
        String filename;
        boolean mergeAndDelete;
        AudioCacheMap map;
        Intent loaded;
        File file;
        String path;
        // The action checks are separate ifs rather than else-ifs; since an intent carries a
        // single action, at most one branch does anything.
        if("com.lorrelin.LaguIndiaLengkap.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            filename = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME");
            if(filename != null && filename.length() > 0)
            {
                // With the merge flag the loaded file is folded into the current selection instead
                // of becoming it; afterwards the file is deleted from disk, flagged in preferences
                // and dropped from the registry under its own name.
                mergeAndDelete = intent.getBooleanExtra("com.lorrelin.LaguIndiaLengkap.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete)
                {
                  // merge the loaded map into the current one and delete its file
                  if(filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                  {
                      // If nothing is registered under the loaded name, the broadcast is ignored
                      // and no AudioCache LOADED is sent.
                      map = AudioCacheService.getMap(filename);
                      if(map != null)
                      {
                          // The loaded map is rewired to this service's callbacks so that
                          // deletions and status changes made through it are reported by this
                          // service.
                          map.deleteCallback = mapDeleteCallback;
                          map.statusListener = statusCallback;
                          // The map != cacheMap guard stops a map from merging into itself; a null
                          // current map means there is nothing to carry over.
                          if(map != cacheMap && cacheMap != null)
                            map.mergeFrom(cacheMap);
                          cacheMap = map;
                          // The merged map replaces whatever was registered under the current
                          // name, so later getMap(currentFilename) calls and saves use it. With an
                          // empty currentFilename registerMap ignores the call.
                          AudioCacheService.registerMap(currentFilename, cacheMap);
                          // getFileStreamPath resolves the bare name inside the app's private
                          // files directory.
                          file = getFileStreamPath(filename);
                          path = file.getAbsolutePath();
                          if(file.exists())
                          {
                              // The delete runs in FileDeleteTask on the absolute path; the
                              // receiver continues without waiting for it.
                              new FileDeleteTask(new FileDeleteTask.DeleteTaskCallback() {

                                  // the outcome of the deletion is not used
                                  public final void onComplete(boolean deleted)
                                  {

                                  }

                              }).execute(path);
                          }
                          // The flag is written whether or not the file still existed, so
                          // isNotFound reports true for this name from now on.
                          AudioCacheService.markNotFound(AudioCacheService.this, filename);
                          // After this removal the merged entries are reachable only under the
                          // current file name.
                          if(cacheMaps != null)
                              cacheMaps.remove(filename);
                          // Stamping the change time makes hasChanges true, so the next
                          // saveIfChanged writes the merged map out.
                          lastChangeMillis = System.currentTimeMillis();
                          loaded = new Intent();
                          loaded.setAction("com.lorrelin.LaguIndiaLengkap.AudioCache.broadcast.LOADED");
                          loaded.addCategory("android.intent.category.DEFAULT");
                          loaded.putExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME", filename);
                          broadcastManager.sendBroadcast(loaded);
                      }else
                      {
                        return;
                      }
                  }
                } else
                if(filename.equals(currentFilename))
                {
                    selectFile(filename, true);
                    // A load of this same file may have been queued behind a save; now that it has
                    // loaded, the queued request is dropped.
                    if(filename.equals(queuedFilename))
                        queuedFilename = "";
                    lastChangeMillis = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                } else
                if(filename.equals(loadingFilename))
                {
                    // The loader has registered the map; a later load of this file may run again.
                    loadingFilename = "";
                }
            }
        } if("com.lorrelin.LaguIndiaLengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            
            // A cancel is reported only for the load this service is waiting on; replies about
            // other names are dropped.
            filename = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME");
            if(filename != null && filename.equals(loadingFilename))
            {
                broadcastCancelled(filename);
                loadingFilename = "";
            }
        } if("com.lorrelin.LaguIndiaLengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
        {
            filename = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME");
            mergeAndDelete = intent.getBooleanExtra("com.lorrelin.LaguIndiaLengkap.extra.MERGE_AND_DELETE", false);
            // For a merge load a missing file is only flagged in preferences with no broadcast; a
            // normal load of the awaited file reports a generic error and frees loadingFilename.
            if(mergeAndDelete)
            {
                AudioCacheService.markNotFound(AudioCacheService.this, filename);
            } else
            if(filename != null && filename.equals(loadingFilename))
            {
                broadcastError();
                loadingFilename = "";
            }
        } if("com.lorrelin.LaguIndiaLengkap.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            filename = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME");
            mergeAndDelete = intent.getBooleanExtra("com.lorrelin.LaguIndiaLengkap.extra.MERGE_AND_DELETE", false);
            // Errors from merge loads are silent; only the awaited normal load reports a generic
            // error.
            if(!mergeAndDelete && filename != null && filename.equals(loadingFilename))
            {
                broadcastError();
                loadingFilename = "";
            }
        }
      }
    }

    /**
     * Handles replies from the saver service. Each of the three outcomes counts only when it names
     * the file in savingFilename, and each one ends that save and then starts a load that was
     * queued behind it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

      public void onReceive(Context context, Intent intent)
      {
        String filename;
        Intent saved;
        String action = intent.getAction();
        if("com.lorrelin.LaguIndiaLengkap.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            filename = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME");
            if(filename != null && filename.equals(savingFilename))
            {
                // Recording the save time makes hasChanges false until a later status change
                // stamps lastChangeMillis again; for example a change at 1000 ms and a save ending
                // at 1200 ms give 1000 > 1200, which is false.
                lastSaveMillis = System.currentTimeMillis();
                saved = new Intent();
                saved.setAction("com.lorrelin.LaguIndiaLengkap.AudioCache.broadcast.SAVED");
                saved.addCategory("android.intent.category.DEFAULT");
                saved.putExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(saved);
                // savingFilename has to be cleared before the queued load starts, because loadFile
                // re-queues any request while a save name is set.
                savingFilename = "";
                if(queuedFilename != null && queuedFilename.length() > 0)
                {
                    loadFile(queuedFilename);
                    // loadFile clears queuedFilename itself when it starts that name; clearing it
                    // here also drops the request when loadFile skipped it because that name was
                    // already loading.
                    queuedFilename = "";
                }
            }
        } if("com.lorrelin.LaguIndiaLengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            filename = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME");
            if(filename != null && filename.equals(savingFilename))
            {
                broadcastCancelled(filename);
                savingFilename = "";
                if(queuedFilename != null && queuedFilename.length() > 0)
                {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
        } if("com.lorrelin.LaguIndiaLengkap.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            filename = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME");
            if(filename != null && filename.equals(savingFilename))
            {
                // A failed save leaves lastSaveMillis untouched, so hasChanges stays true and the
                // next saveIfChanged tries again.
                broadcastError();
                savingFilename = "";
                if(queuedFilename != null && queuedFilename.length() > 0)
                {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
      }
    }

    /**
     * Handles reports from the file downloader. An event updates the current map when the download
     * was started for the current file or when the map already tracks its URL; DOWNLOADED events
     * for other cache files are also passed on to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

      public void onReceive(Context context, Intent intent)
      {
        String action;
        String filename;
        boolean forCurrentFile;
        Notification notification;
        int separator;
        String fromUri;
        long progressBytes;
        long totalBytes;
        String displayName;
        
        action = intent.getAction();
        // The cache file name the download was started under, which startDownload fills from
        // currentFilename.
        filename = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.AUDIO_CACHE_FILENAME");
        String toPath;
        // the download was started for the currently selected cache file
        forCurrentFile = filename != null && filename.equals(currentFilename);
            
        if("com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
            fromUri = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FROM_URI");
            // The isTracked check lets a download started under another cache file still update
            // this map when it holds the same URL.
            if(fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isTracked(fromUri)))
            {
                toPath = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                // Adding the URL to pendingUrls makes the later DOWNLOADED, CANCELLED or ERROR
                // event for it count against activeDownloads even when it arrives for another
                // cache file.
                addPendingUrl(fromUri);
                // The intent variable is reused for the outgoing broadcast; nothing after this in
                // the DOWNLOADING path reads the incoming one.
                intent = new Intent();
                intent.setAction("com.lorrelin.LaguIndiaLengkap.AudioCache.broadcast.DOWNLOADING");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.FROM_URI", fromUri);
                intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(intent);
            }
        }
        if("com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.PROGRESS".equals(action))
        {
            fromUri = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isTracked(fromUri)))
            {
                progressBytes = intent.getLongExtra("com.lorrelin.LaguIndiaLengkap.extra.PROGRESS_BYTES", 0L);
                totalBytes = intent.getLongExtra("com.lorrelin.LaguIndiaLengkap.extra.TOTAL_BYTES", 0L);
                toPath = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.TO_PATH");
                displayName = "";
                if(toPath != null)
                {
                    // show only the file name part of the path
                    separator = toPath.lastIndexOf('/');
                    // Example: "/data/files/song.mp3" gives separator 11 and display name
                    // "song.mp3"; a path with only backslashes such as a\b.mp3 falls back to index
                    // 1 and gives "b.mp3"; a bare name keeps separator -1 and is shown whole.
                    if(separator < 0)
                        separator = toPath.lastIndexOf('\\');
                    displayName = toPath;
                    if(separator >= 0)
                        displayName = toPath.substring(separator + 1);
                }
                // The shared builder is changed in place and reposted under the same notification
                // id, so each PROGRESS event replaces the previous one; setOnlyAlertOnce keeps
                // these repeats from alerting.
                notification = getNotificationBuilder().setContentText(displayName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
        } if("com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
            fromUri = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0)
            {
                if(forCurrentFile || cacheMap.isTracked(fromUri))
                {
                    toPath = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.TO_PATH");
                    // Both flags are set on the current map before any broadcast goes out, so
                    // listeners reacting to DOWNLOADED see the item already available.
                    cacheMap.setAvailable(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.lorrelin.LaguIndiaLengkap.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        // A cancelled PendingIntent is ignored; the download still counts as
                        // finished.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrelin.LaguIndiaLengkap.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                            }
                    }
                    // Whether this event counts is decided before the URL leaves pendingUrls,
                    // because isPending reads that set.
                    boolean counted = forCurrentFile || isPending(fromUri);
                    if(pendingUrls != null)
                    {
                        pendingUrls.remove(fromUri);
                        // An emptied set is replaced by null, which isPending and addPendingUrl
                        // both handle.
                        if(pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if(counted)
                    {
                        // Example: two downloads started give activeDownloads 2; the first finish
                        // leaves 1, the second reaches 0, which saves the map if it changed and
                        // removes the foreground notification. A value below zero is reset to 0.
                        activeDownloads = activeDownloads - 1;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if(!forCurrentFile)
                {
                    // the download belongs to another cache file, let the updater record it there
                    toPath = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.TO_PATH");
                    // All three names must be non-empty, otherwise the updater is not started and
                    // the other cache file's map is not told about the download.
                    if(filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
                    {
                        Intent update = new Intent("com.lorrelin.LaguIndiaLengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // The downloader's extras, including any AUTOPLAY flag and PendingIntent,
                        // are copied first; the cache file name, key and path are then set on top
                        // of them.
                        if(intent != null)
                            update.putExtras(intent.getExtras());
                        update.putExtra("com.lorrelin.LaguIndiaLengkap.extra.AUDIO_CACHE_FILENAME", filename);
                        update.putExtra("com.lorrelin.LaguIndiaLengkap.extra.KEY", fromUri);
                        update.putExtra("com.lorrelin.LaguIndiaLengkap.extra.PATH", toPath);
                        // startForegroundService lets the updater be started while the app is in
                        // the background; on API 26 and later the started service must then call
                        // startForeground.
                        ContextCompat.startForegroundService(AudioCacheService.this, update);
                    }
                }
            }
        }
            if("com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                fromUri = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FROM_URI");
                // A cancelled download is marked CANCELLED, but unlike an error no AudioCache
                // broadcast is sent for it.
                if(fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isTracked(fromUri)))
                {
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                    boolean counted = forCurrentFile || isPending(fromUri);
                    if(pendingUrls != null)
                    {
                        pendingUrls.remove(fromUri);
                        if(pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    if(counted)
                    {
                        activeDownloads = activeDownloads - 1;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if("com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.ERROR".equals(action))
            {
                fromUri = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isTracked(fromUri)))
                {
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                    // With a message, the error broadcast carries it in the FILE extra; without
                    // one, broadcastError sends an empty FILE.
                    String errorMessage = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        intent = new Intent();
                        intent.setAction("com.lorrelin.LaguIndiaLengkap.AudioCache.broadcast.ERROR");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(intent);
                    } else
                    {
                        broadcastError();
                    }
                    boolean counted = forCurrentFile || isPending(fromUri);
                    if(pendingUrls != null)
                    {
                        pendingUrls.remove(fromUri);
                        if(pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    if(counted)
                    {
                        activeDownloads = activeDownloads - 1;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
      }
    }

    /**
     * Handles replies from the updater service. Only URLs still in pendingUrls change the download
     * count; a SAVED reply for any other URL is still re-broadcast as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

      public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction();
        if("com.lorrelin.LaguIndiaLengkap.AudioCacheUpdater.broadcast.SAVED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.KEY");
            if(fromUri != null && fromUri.length() > 0)
            {
                String toPath = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.lorrelin.LaguIndiaLengkap.extra.AUTOPLAY", false);
                if(autoplay)
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrelin.LaguIndiaLengkap.extra.AUTOPLAY_INTENT");
                    if(autoplayIntent != null)
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch(PendingIntent.CanceledException e) { }
                }
                // A URL is pending here only when this instance started it or saw its DOWNLOADING
                // event, so only those replies decrement activeDownloads.
                if(isPending(fromUri))
                {
                    if(pendingUrls != null)
                    {
                        pendingUrls.remove(fromUri);
                        if(pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    activeDownloads -= 1;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }else
                {
                    broadcastDownloaded(fromUri, toPath);
                }
            }
        }
        // Cancel replies for URLs that are not pending are ignored and not re-broadcast.
        if("com.lorrelin.LaguIndiaLengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.KEY");
            if(fromUri != null && fromUri.length() > 0 && isPending(fromUri))
            {
                if(pendingUrls != null)
                {
                    pendingUrls.remove(fromUri);
                    if(pendingUrls.isEmpty())
                        pendingUrls = null;
                }
                activeDownloads -= 1;
                if(activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
        // As with cancel, an error for a non-pending URL changes nothing and sends no broadcast.
        if("com.lorrelin.LaguIndiaLengkap.AudioCacheUpdater.broadcast.ERROR".equals(action))
        {
            String fromUri = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.KEY");
            if(fromUri != null && fromUri.length() > 0 && isPending(fromUri))
            {
                if(pendingUrls != null)
                {
                    pendingUrls.remove(fromUri);
                    if(pendingUrls.isEmpty())
                        pendingUrls = null;
                }
                activeDownloads -= 1;
                if(activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
      }
    }

    /**
     * Downloads started by startDownload and not yet ended; raised only there, lowered by the
     * downloader and updater receivers and floored at 0. Reaching 0 triggers a save if needed and
     * removes the foreground notification.
     */
    private int activeDownloads;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Local broadcast bus for incoming replies and outgoing AudioCache events; onCreate sets it,
     * so it must run before any broadcast helper is used.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * lastSaveMillis and lastChangeMillis are wall-clock stamps compared by hasChanges; both start
     * at 0, so no save is made until something changes.
     */
    private long lastSaveMillis;
    private long lastChangeMillis;
    /**
     * A load asked for while a save runs; empty means none. Only the latest such request is kept.
     */
    private String queuedFilename;
    /**
     * URLs whose download outcome this service is waiting for; kept null rather than empty.
     */
    private Set<String> pendingUrls;
    /**
     * savingFilename and loadingFilename name the save or load in flight and are empty when idle;
     * replies naming other files are ignored.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * Name of the selected cache file, empty until selectFile runs; the receivers compare against
     * it to decide which events apply.
     */
    String currentFilename;
    /**
     * External listener set through setStatusListener; it hears each status change after the local
     * broadcast has gone out.
     */
    private CacheStatusApi.StatusListener statusListener;
    /**
     * Static registry of maps keyed by cache file name, shared by every instance and created
     * lazily by registerMap. A ConcurrentHashMap takes no null values, so registerMap removes the
     * entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheMap.DeleteCallback mapDeleteCallback;
    /**
     * Map for the selected file that every item query and download uses; set to null in onDestroy.
     */
    AudioCacheMap cacheMap;
    /**
     * Status listener installed on each map this service makes current.
     */
    private CacheStatusApi.StatusListener statusCallback;

    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Sets the file names to empty and creates both callbacks before onCreate; the first map gets
     * statusCallback only when onCreate attaches it.
     */
    public AudioCacheService()
    {
        currentFilename = "";
        queuedFilename = "";
        // Reports the outcome of deleting a file for a map entry.
        mapDeleteCallback = new AudioCacheMap.DeleteCallback() {

            // A failed delete is reported as an error carrying the key and the formatted
            // unable_to_delete_file message with the path.
            public final void onDeleted(String key, String path, boolean deleted)
            {
                if(deleted)
                {
                    broadcastDeleted(key, path);
                } else
                {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        cacheMap = new AudioCacheMap(mapDeleteCallback);
        statusCallback = new CacheStatusApi.StatusListener() {

                public final void onStatusChanged(String key, CacheItem.ItemStatus status)
                {
                    // Each status change stamps lastChangeMillis, so hasChanges turns true and the
                    // next saveIfChanged writes the map.
                    lastChangeMillis = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.lorrelin.LaguIndiaLengkap.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    // The status is sent as its enum name, and the key goes in the FILE extra, the
                    // same extra that error broadcasts use for the key.
                    intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.STATUS", status.name());
                    intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent);
                    if(statusListener != null)
                        statusListener.onStatusChanged(key, status);
                }
        };
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename; startSave
     * registers the map under that name first.
     */
    final void saveCacheFile(String filename)
    {
        startSave(filename, cacheMap);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused, so settings made by one caller, such as the progress from the
        // last PROGRESS event, stay on it until changed. Its channel id matches the channel
        // created in onCreate.
        if(notificationBuilder == null)
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    public final void setStatusListener(CacheStatusApi.StatusListener listener)
    {
        statusListener = listener;
    }

    public final void setProgress2(String key, int progress)
    {
        // Ignored once onDestroy has cleared the map.
        if(cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    /**
     * Makes filename the current file. If no map is registered for it, an empty map is registered at
     * once and filled by an asynchronous load. If merge is true, the previous map's entries are
     * merged into the selected one.
     */
    final void selectFile(String filename, boolean merge)
    {
        // Example: selecting "b" with nothing registered installs a fresh map at once, so queries
        // return empty results until the LOADED reply arrives and the loader receiver calls back
        // here with merge=true.
        AudioCacheMap map = getMap(filename);
        if(map == null)
        {
            cacheMap = new AudioCacheMap(mapDeleteCallback);
            cacheMap.statusListener = statusCallback;
            registerMap(filename, cacheMap);
            loadFile(filename);
        } else
        {
            map.deleteCallback = mapDeleteCallback;
            map.statusListener = statusCallback;
            if(merge && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }

        // currentFilename is set last, after cacheMap already points at the map for the new name.
        currentFilename = filename;
    }

    final void loadFile(String filename)
    {
        // Null or empty names do nothing, and a second request for the file already loading is
        // dropped.
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            // AudioCacheSaverReceiver starts the queued load once the save has ended.
            if(savingFilename != null && savingFilename.length() > 0)
            {
                queuedFilename = filename;
                return;
            }
            // The loader is started with plain startService, while the saver and updater go
            // through startForegroundService.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME", filename);
            // loadingFilename is set before the service starts, so repeats are dropped until a
            // loader reply clears it.
            loadingFilename = filename;

            startService(intent);
            if(filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Carries the message in ERROR_MESSAGE and the key in FILE; broadcastError sends the same
     * action with only an empty FILE, so receivers tell the two apart by their extras.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorrelin.LaguIndiaLengkap.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.lorrelin.LaguIndiaLengkap.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isNotFound(Context context, String filename)
    {
        // Reads the flag that markNotFound writes; an empty name is never flagged and gives false.
        if(filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            return preferences != null && preferences.getBoolean("notfound_" + filename, false);
        } else
        {
            return false;
        }
    }

    private static void markNotFound(Context context, String filename)
    {
        if(filename == null || filename.length() <= 0)
        {
            return;
        } else
        {
            // Flags live in the AudioCacheService preferences file under the prefix notfound_
            // followed by the file name. apply updates memory at once and writes to disk in the
            // background.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
            return;
        }
    }

    private void startSave(String filename, AudioCacheMap map)
    {
        // Does nothing for an empty name, a null map or a repeat save of the name already saving;
        // a save of a different name replaces savingFilename, so only the newest save's reply is
        // acted on.
        if(filename == null || filename.length() <= 0|| map == null|| filename.equals(savingFilename))
        {
            return;
        } else
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registering first puts the map in the static registry under this name before the
            // saver starts.
            registerMap(filename, map);
            intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
            return;
        }
    }

    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService("notification");
        // The channel exists only from API 26; it is low importance, hidden on the lock screen and
        // has no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY map is swapped for a map owned by this service before the listener is
        // attached, so status changes go to a map this service controls.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapDeleteCallback);
        cacheMap.statusListener = statusCallback;
        // Each receiver is registered at most once, guarded by its null field, and onDestroy
        // clears the fields again.
        if(downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if(saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.lorrelin.LaguIndiaLengkap.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lorrelin.LaguIndiaLengkap.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lorrelin.LaguIndiaLengkap.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // The save and load names are reset together with their receiver registration, so no
            // save or load counts as in flight for a fresh instance.
            savingFilename = "";
        }
        if(loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.lorrelin.LaguIndiaLengkap.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lorrelin.LaguIndiaLengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lorrelin.LaguIndiaLengkap.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lorrelin.LaguIndiaLengkap.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }
        if(updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.lorrelin.LaguIndiaLengkap.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lorrelin.LaguIndiaLengkap.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lorrelin.LaguIndiaLengkap.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action: START only brings the service up, SET_ITEM is accepted and
        // ignored, and any other unknown action falls through. SAVE_CACHE and LOAD_CACHE fall back
        // to currentFilename when no name is given.
        String action = intent.getAction();
        if(!action.equals("com.lorrelin.LaguIndiaLengkap.AudioCache.action.START"))
        {
            if(action.equals("com.lorrelin.LaguIndiaLengkap.AudioCache.action.SAVE_CACHE"))
            {
                String filename = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME");
                if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
                // With ONLY_IF_CHANGED the save runs only when hasChanges reports a change after
                // the last completed save.
                if(!intent.getBooleanExtra("com.lorrelin.LaguIndiaLengkap.extra.ONLY_IF_CHANGED", false) || hasChanges())
                    saveCacheFile(filename);
            } else
            if(action.equals("com.lorrelin.LaguIndiaLengkap.AudioCache.action.LOAD_CACHE"))
            {
                String filename = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME");
                if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
                loadFile(filename);
            } else
            if(!action.equals("com.lorrelin.LaguIndiaLengkap.AudioCache.action.SET_ITEM"))
                if(action.equals("com.lorrelin.LaguIndiaLengkap.AudioCache.action.DOWNLOAD"))
                {
                    String fromUri = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.lorrelin.LaguIndiaLengkap.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.lorrelin.LaguIndiaLengkap.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrelin.LaguIndiaLengkap.extra.AUTOPLAY_INTENT");
                    startDownload(fromUri, overwrite, autoplay, autoplayIntent);
                } else
                if(action.equals("com.lorrelin.LaguIndiaLengkap.AudioCache.action.DELETE"))
                {
                    String fromUri = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FROM_URI");
                    deleteCachedFile(fromUri);
                }
        }
        // START_NOT_STICKY lets the system leave the service stopped if it is killed while no
        // start requests are pending.
        return Service.START_NOT_STICKY;
    }

    public IBinder onBind(Intent intent)
    {
        return new LocalServiceBinder<>(this);
    }

    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    public void onDestroy()
    {
        // Receivers go first, then a save if needed, then the map callbacks are detached.
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver's reply cannot reach this instance because its receiver was removed above, so
        // lastSaveMillis is not updated by it.
        saveIfChanged();
        // The map stays in the static registry; removing its listener and delete callback stops it
        // reporting through this destroyed service.
        if(cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorrelin.LaguIndiaLengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorrelin.LaguIndiaLengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorrelin.LaguIndiaLengkap.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorrelin.LaguIndiaLengkap.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    public static void registerMap(String filename, AudioCacheMap map)
    {
        // Null or empty names are ignored, registering null removes the entry, and a second map
        // under an existing name replaces the first.
        if(filename != null && filename.length() > 0){
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if(map != null)
            {
                cacheMaps.put(filename, map);
            } else
            {
                cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getMap(String filename)
    {
        // Returns null for an empty name, before any registration, or when the name is not
        // registered.
        if(filename == null || filename.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Returns true for a URL already in pendingUrls, already cached with its file on disk, or
        // newly started; returns false when there is no map, the key is empty or storage is
        // unavailable. A pending URL returns at once without touching the notification or count.
        if(isPending(key))
            return true;
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Foreground is entered before the checks and left again on each early exit while no
        // download is active.
        startForeground(R.id.audio_download_notification, notification);
        if(cacheMap != null && key != null && key.length() > 0)
        {
            // A cached entry whose file is missing from disk falls through and is downloaded
            // again.
            if(!overwrite && cacheMap.isCached(key)){
                String path = cacheMap.getLocalPath(key);
                File file = new File(path);
                if(file.exists()){
                cacheMap.setStatus(key , CacheItem.ItemStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.lorrelin.LaguIndiaLengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.FROM_URI", key);
                intent.putExtra("com.lorrelin.LaguIndiaLengkap.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                if(activeDownloads <= 0)
                    stopForeground(true);
                return true;
                }

            }
            if(StorageUtils.isStorageAvailable()){
                // Only a download that is started counts, so the foreground is left when it ends.
                activeDownloads += 1;
                cacheMap.setStatus(key , CacheItem.ItemStatus.QUEUED);
                // The directory is created if missing; the mkdirs result is not checked.
                new File(cacheMap.getDirectory()).mkdirs();
                String fileName = cacheMap.createFileName(key);
                // The file name is stored on the entry first, and the TO_PATH passed below is read
                // from the map after that.
                cacheMap.setFileName(key, fileName);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.lorrelin.LaguIndiaLengkap.extra.FROM_URI", key);
                download.putExtra("com.lorrelin.LaguIndiaLengkap.extra.TO_PATH", cacheMap.getLocalPath(key));
                download.putExtra("com.lorrelin.LaguIndiaLengkap.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.lorrelin.LaguIndiaLengkap.extra.AUTOPLAY", autoplay);
                // The current file name lets the downloader receiver later decide whether the
                // finished download belongs to the selected map.
                download.putExtra("com.lorrelin.LaguIndiaLengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
                download.putExtra("com.lorrelin.LaguIndiaLengkap.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    download.putExtra("com.lorrelin.LaguIndiaLengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is always told not to overwrite, whatever overwrite was passed in.
                download.putExtra("com.lorrelin.LaguIndiaLengkap.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                download.putStringArrayListExtra("com.lorrelin.LaguIndiaLengkap.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(download);
                // Once pending, repeat calls for this URL return early until it finishes, is
                // cancelled or fails.
                addPendingUrl(key);
                return true;
            }
        }
        if(activeDownloads <= 0)
            stopForeground(true);
        return false;
    }

    private void addPendingUrl(String uri)
    {
        if(pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(uri);
    }

    public final boolean deleteCachedFile(String key)
    {
        // Returns true when the key is cached and deletion was handled (started, not needed
        // because the file is gone, or skipped for an empty path), false when there is no map,
        // storage is unavailable or the key is not cached. The result of a real delete arrives
        // later through the callback.
        if(cacheMap != null && key != null && key.length() > 0 && StorageUtils.isStorageAvailable() && cacheMap.isCached(key))
        {
            final String path = cacheMap.getLocalPath(key);
            if(path != null && path.length() > 0)
            {
                File file = new File(path);
                if(file.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteTaskCallback() {

                        public final void onComplete(boolean deleted)
                        {
                            if(deleted)
                            {
                                cacheMap.setAvailable(key, false);
                                cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
                                broadcastDeleted(key, path);
                            } else
                            {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true; } else {
                // A cached entry with no file on disk is reset at once, with no delete task and no
                // broadcast.
                cacheMap.setAvailable(key, false);
                cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
                return true;
                }

            } else
            {
                return true;
            }
        } else
        {
            return false;
        }
    }

    private void saveIfChanged()
    {
        // Uses currentFilename, so startSave does nothing while no file is selected.
        if(hasChanges())
        startSave(currentFilename, cacheMap);
    }

    private boolean hasChanges()
    {
        // Example: a status change at 5000 ms after a save finished at 4000 ms gives 5000 > 4000,
        // true; once the next SAVED reply stamps 6000 it is false.
        return lastChangeMillis > lastSaveMillis;
    }

    public final CacheItem getItem(String key)
    {
        // The item accessors below all delegate to the current map and fall back to an empty item,
        // false or an empty path once onDestroy has cleared it.
        if(cacheMap != null)
        return cacheMap.getItem(key);
        else
        return CacheItem.empty();
    }

    public final void setAvailable(String key, boolean available)
    {
        if(cacheMap != null)
        cacheMap.setAvailable(key, available);
    }

    public final void setStatus(String key, CacheItem.ItemStatus status)
    {
        if(cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final boolean isTracked(String key)
    {
        if(cacheMap != null)
        return cacheMap.isTracked(key);
        else
        return false;
    }

    public final boolean isCached(String key)
    {
        if(cacheMap != null)
        return cacheMap.isCached(key);
        else
        return false;
    }

    public final String getLocalPath(String key)
    {
        if(cacheMap != null)
        return cacheMap.getLocalPath(key);
        else
        return "";
    }

    public final boolean downloadFile(String key)
    {
        // Starts a download with no overwrite, no autoplay and no PendingIntent.
        return startDownload(key, false, false, null);
    }

    final boolean isPending(String uri)
    {
        // True only for a non-null URL in the pending set; a null set means nothing is pending.
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }
}
