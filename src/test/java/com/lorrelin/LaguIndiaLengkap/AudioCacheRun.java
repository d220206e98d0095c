/*
 * Drives AudioCacheService end to end under Robolectric. Phone stands in for Android's service
 * handling: it takes each started-service intent, creates a service once per class, destroys those
 * that stopped themselves, and records local broadcasts. The run test starts the service, binds to
 * it in-process, selects a cache file, queues downloads with autoplay, deletes URIs, saves the
 * cache, and prints each URI's entry and the file. Each phase settles before the next, so loads,
 * downloads and saves do not overlap.
 */
package com.lorrelin.LaguIndiaLengkap;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Starts AudioCacheService as Android does, with Robolectric for the phone, and runs its jobs on
 * the input given on the command line (see README.md):
 * mvn -q test -Dtest=AudioCacheRun -Dcache=NAME -Ddownload=URI[,URI...] [-Ddelete=URI[,URI...]]
 * Its Phone also serves the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRun
{
    /**
     * Prefix of AudioCacheService's actions and broadcasts, completed with "action." or
     * "broadcast." and a name.
     */
    static final String ACTION = "com.lorrelin.LaguIndiaLengkap.AudioCache.";
    static final String EXTRA = "com.lorrelin.LaguIndiaLengkap.extra.";
    static final String PLAY = "com.lorrelin.LaguIndiaLengkap.action.PLAY";

    /**
     * The phone's part: a new process, with mounted storage, that keeps one instance of each
     * service, hands it every intent that asks for it, and destroys it when it stops itself. It
     * records (and prints, given a stream) every local broadcast of AudioCacheService.
     */
    static class Phone
    {
        final Application app = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<>();
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private int startId;

        Phone(final PrintStream out) throws Exception
        {
            // Clears two static singletons so each Phone begins like a fresh process: otherwise
            // LocalBroadcastManager keeps an earlier Phone's receivers and AudioCacheService keeps
            // its maps.
            for(Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"), AudioCacheService.class.getDeclaredField("cacheMaps")})
            {
                field.setAccessible(true);
                field.set(null, null);
            }
            // StorageUtils.isStorageAvailable is true only in this state.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            IntentFilter filter = new IntentFilter();
            // An intent matches only if every one of its categories is in the filter, and
            // RequestService.broadcast adds DEFAULT.
            filter.addCategory("android.intent.category.DEFAULT");
            for(String name : new String[] {"STATUS_CHANGE", "LOADED", "SAVED", "ERROR", "CANCELLED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"})
                filter.addAction(ACTION + "broadcast." + name);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {

                public void onReceive(Context context, Intent intent)
                {
                    received.add(intent);
                    if(out != null)
                        out.println(intent.getAction().substring(ACTION.length()) + " " + intent.getExtras());
                }
            }, filter);
        }

        /**
         * Lets the main thread and the services work until done holds; fails after 10 seconds.
         */
        void runUntil(BooleanSupplier done) throws Exception
        {
            // Each call gets its own 10000 ms budget.
            long end = System.currentTimeMillis() + 10000;
            while(true)
            {
                // Pending main-looper work runs only here: AsyncTask results, broadcasts and
                // posted callbacks.
                shadowOf(Looper.getMainLooper()).idle();
                for(Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext();)
                {
                    ServiceController<? extends Service> controller = i.next();
                    // A service that called stopSelf is destroyed and forgotten, so a later intent
                    // for it creates a fresh instance.
                    if(shadowOf(controller.get()).isStoppedBySelf())
                    {
                        controller.destroy();
                        i.remove();
                    }
                }
                // One started intent per pass, and done is tested only once none is queued, so
                // even an always-true done drains the queue first.
                Intent intent = shadowOf(app).getNextStartedService();
                if(intent != null)
                    start(intent);
                else if(done.getAsBoolean())
                    return;
                else if(System.currentTimeMillis() > end)
                    throw new AssertionError("timed out; received " + received);
                else
                    Thread.sleep(5);
            }
        }

        /**
         * Runs until every service but AudioCacheService has stopped.
         */
        void settle() throws Exception
        {
            // AudioCacheService stays running between commands, so it is left out; each
            // RequestService stops itself when its last request finishes.
            runUntil(() -> services.values().stream().allMatch(c -> c.get() instanceof AudioCacheService));
        }

        @SuppressWarnings("unchecked")
        private void start(Intent intent) throws Exception
        {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if(controller == null)
            {
                // Built and created with the first intent only; later intents reach the same
                // instance.
                controller = Robolectric.buildService((Class<? extends Service>)Class.forName(name), intent).create();
                services.put(name, controller);
            }
            // onStartCommand is called directly with a rising startId, and its return value is
            // ignored.
            controller.get().onStartCommand(intent, 0, ++startId);
        }

        <T extends Service> T get(Class<T> cls)
        {
            // Throws NullPointerException when no service of that class is running.
            return cls.cast(services.get(cls.getName()).get());
        }

        void destroy(Class<? extends Service> cls)
        {
            services.remove(cls.getName()).destroy();
        }

        /**
         * An intent for AudioCacheService with the action and extras (name, value, ...).
         */
        Intent intent(String action, Object... extras)
        {
            Intent intent = new Intent(app, AudioCacheService.class).setAction(ACTION + "action." + action);
            for(int i = 0; i < extras.length; i += 2)
            {
                // Extras come in name and value pairs, and the value's type picks the putExtra
                // overload. A value of any other type fails the String cast, and an odd count
                // overruns the array.
                if(extras[i + 1] instanceof Boolean)
                    intent.putExtra(EXTRA + extras[i], (Boolean)extras[i + 1]);
                else if(extras[i + 1] instanceof PendingIntent)
                    intent.putExtra(EXTRA + extras[i], (PendingIntent)extras[i + 1]);
                else
                    intent.putExtra(EXTRA + extras[i], (String)extras[i + 1]);
            }
            return intent;
        }

        /**
         * Asks Android to start AudioCacheService with the intent, and gives the service.
         */
        AudioCacheService send(String action, Object... extras) throws Exception
        {
            app.startService(intent(action, extras));
            // The condition is true at once, so this delivers the intent and any starts it led to,
            // then returns.
            runUntil(() -> true);
            return get(AudioCacheService.class);
        }

        int count(String broadcast)
        {
            return (int)received.stream().filter(i -> i.getAction().equals(ACTION + "broadcast." + broadcast)).count();
        }
    }

    /**
     * The calling app's autoplay: a broadcast PLAY for the URI.
     */
    static PendingIntent autoplay(Context context, String uri)
    {
        // PendingIntents whose intents differ only in extras count as the same, so each URI needs
        // its own request code or it gets the first URI's extra.
        return PendingIntent.getBroadcast(context, uri.hashCode(), new Intent(PLAY).putExtra(EXTRA + "FROM_URI", uri), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void run() throws Exception
    {
        String cache = System.getProperty("cache");
        String download = System.getProperty("download");
        assertNotNull("usage: -Dcache=NAME -Ddownload=URI[,URI...] [-Ddelete=URI[,URI...]]", cache);
        // Without -Ddownload the list is empty.
        List<String> downloads = Arrays.asList(download != null ? download.split(",") : new String[0]);
        // With no -Ddelete this is a single "", which the loop below skips.
        List<String> deletes = Arrays.asList(System.getProperty("delete", "").split(","));
        final PrintStream out = System.out;
        Phone phone = new Phone(out);
        phone.app.registerReceiver(new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent)
            {
                out.println("autoplay fired: " + intent.getStringExtra(EXTRA + "FROM_URI"));
            }
        }, new IntentFilter(PLAY));
        AudioCacheService service = phone.send("START");
        @SuppressWarnings("unchecked")
        CacheStatusApi api = ((LocalServiceBinder<AudioCacheService>)service.onBind(new Intent(phone.app, AudioCacheService.class))).getService();
        service.selectFile(cache, false);
        // Waits until every helper service started by the selection has stopped.
        phone.settle();
        for(String uri : downloads)
            phone.send("DOWNLOAD", "FROM_URI", uri, "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay(phone.app, uri));
        phone.settle();
        for(String uri : deletes)
        {
            if(uri.length() == 0)
                continue;
            // The ERROR count before this delete lets the wait end on a new error as well as on
            // success.
            int errors = phone.count("ERROR");
            phone.send("DELETE", "FROM_URI", uri);
            // Ends when the entry is no longer cached or a new ERROR arrives.
            phone.runUntil(() -> !api.isCached(uri) || phone.count("ERROR") > errors);
        }
        phone.send("SAVE_CACHE");
        // Settling here means the saver has finished before the file is printed.
        phone.settle();
        // Keeps command-line order and prints a URI named in both lists once.
        Set<String> uris = new LinkedHashSet<>(downloads);
        uris.addAll(deletes);
        for(String uri : uris)
        {
            if(uri.length() > 0)
            {
                CacheItem item = api.getItem(uri);
                // An untracked URI prints CacheItem.empty()'s defaults: READY, not available, and
                // an empty path.
                out.println(uri + ": " + item.status + ", available " + item.available + ", " + api.getLocalPath(uri));
            }
        }
        // Throws NoSuchFileException when the save wrote no file.
        out.println(cache + ": " + new String(Files.readAllBytes(phone.app.getFileStreamPath(cache).toPath()), "UTF-8"));
    }
}
