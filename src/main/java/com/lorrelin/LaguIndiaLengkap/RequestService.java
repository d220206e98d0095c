package com.lorrelin.LaguIndiaLengkap;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The part that AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDownloader share:
 * each request they are started with runs as a Request off the main thread, whose doInBackground
 * gives the one local broadcast that tells its outcome; every broadcast carries all extras of the
 * request. The service stops itself when no request is left, and cancels those still running or
 * queued when it is destroyed.
 */
abstract class RequestService extends Service
{
    /**
     * An inner class, so it uses the service's requests, context and cancelledAction.
     */
    abstract class Request extends AsyncTask<Void, Long, Intent>
    {
        private final Intent request;

        Request(Intent request)
        {
            this.request = request;
        }

        protected void onPostExecute(Intent result)
        {
            send(result);
            // Comes after send. stopSelf runs only when this was the last request.
            finish();
        }

        protected void onCancelled()
        {
            // Sent in place of the doInBackground result, which AsyncTask drops for a cancelled
            // task.
            send(broadcast(cancelledAction()));
            finish();
        }

        /**
         * A broadcast with the action that carries all extras of the request.
         */
        Intent broadcast(String action)
        {
            Intent intent = new Intent(action);
            // A receiver's IntentFilter must list this category, since every category of the
            // intent has to be in the filter.
            intent.addCategory("android.intent.category.DEFAULT");
            // Carries the request's extras, such as FROM_URI, so a receiver can tell which request
            // it is about.
            intent.putExtras(request);
            return intent;
        }

        void send(Intent intent)
        {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        private void finish()
        {
            // Only the main thread touches requests (start, results, cancels, destroy), so the set
            // needs no lock.
            requests.remove(this);
            if(requests.isEmpty())
                stopSelf();
        }
    }

    private final Set<Request> requests = new HashSet<>();
    private final boolean foreground;
    /**
     * Runs the requests: by default one at a time, across all services, so that no cache file is
     * read and written at once.
     */
    Executor executor = AsyncTask.SERIAL_EXECUTOR;

    /**
     * A service that is started with startForegroundService passes true, and enters the
     * foreground with every request.
     */
    RequestService(boolean foreground)
    {
        this.foreground = foreground;
    }

    abstract Request newRequest(Intent intent);

    abstract String cancelledAction();

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(foreground)
        {
            // Entered at once, since a service started with startForegroundService must enter the
            // foreground soon after it starts.
            Notification notification = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setSmallIcon(android.R.drawable.stat_notify_sync).setOnlyAlertOnce(true).setShowWhen(false).build();
            // An id of its own, apart from AudioCacheService's download notification.
            startForeground(1, notification);
        }
        Request request = newRequest(intent);
        requests.add(request);
        request.executeOnExecutor(executor);
        // Not restarted after its process dies, so no null intent comes from a restart.
        return Service.START_NOT_STICKY;
    }

    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onDestroy()
    {
        for(Request request : new ArrayList<>(requests))
            request.cancel(true);
        super.onDestroy();
    }
}
