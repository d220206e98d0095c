/*
 * Tests drive AudioCacheService through a Phone helper that first sends it START, then sends
 * command intents and counts the broadcast actions it has received. A local com.sun HttpServer on
 * a free port serves the audio downloads. Most tests first write or select a JSON cache file in
 * the app's files directory, then wait with runUntil or settle before checking statuses, files on
 * disk and broadcasts. The server handler and the tests share the release latch, so a /slow
 * request stays open until a test or tearDown counts it down, which lets a test act while a
 * download is still running.
 */
package com.lorrelin.LaguIndiaLengkap;

import static com.lorrelin.LaguIndiaLengkap.AudioCacheRun.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrelin.LaguIndiaLengkap.AudioCacheRun.Phone;
import com.lorrelin.LaguIndiaLengkap.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Each job of AudioCacheService as Android runs it; audio comes from an HTTP server on 127.0.0.1
 * that answers /missing* with 404, /page* with an HTML page, /slow* only once release is counted
 * down, and anything else with AUDIO.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Forty thousand zero bytes; the download test compares the stored file's length with this
     * array's length.
     */
    private static final byte[] AUDIO = new byte[40000];
    /**
     * A new latch for each test instance; one countDown frees every waiting /slow handler, and any
     * later await returns at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Phone phone;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 takes any free port, and uri() reads the real port back from getAddress, so no
        // test fixes a port number.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.startsWith("/page");
            // Only /page paths get the HTML body; a /missing path still sends the AUDIO bytes, but
            // with status 404.
            byte[] body = page ? "<html></html>".getBytes(StandardCharsets.UTF_8) : AUDIO;
            try
            {
                // The ten-second timeout bounds a /slow request that no test releases; the await
                // result is ignored, so the response is sent either way.
                if(path.startsWith("/slow"))
                    release.await(10, TimeUnit.SECONDS);
            }
            catch(InterruptedException e)
            {
                // Keeps the interrupt flag set for the server thread, then still answers the
                // request.
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // Passing body.length fixes the response length before the body is written.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        phone = new Phone(null);
        // Every test starts from a service that has handled START; the first test checks that
        // START created the notification channel and the broadcast listener.
        service = phone.send("START");
    }

    @After
    public void tearDown()
    {
        // Counting down before stop(0) lets any handler still blocked on a /slow request return.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void startCreatesTheChannelAndListens() throws Exception
    {
        NotificationManager manager = phone.app.getSystemService(NotificationManager.class);
        assertEquals("Audio downloads", manager.getNotificationChannel("audio_cache").getName());
        // A DOWNLOADING broadcast as FileDownloader would send it, with an empty cache filename,
        // which the service should still record as the status of "u".
        Intent downloading = new Intent("com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.DOWNLOADING").putExtra(EXTRA + "FROM_URI", "u").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "");
        LocalBroadcastManager.getInstance(phone.app).sendBroadcast(downloading);
        phone.runUntil(() -> phone.count("DOWNLOADING") == 1);
        assertEquals(ItemStatus.DOWNLOADING, service.getItem("u").status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientHearsEveryStatusChange() throws Exception
    {
        CacheStatusApi api = ((LocalServiceBinder<AudioCacheService>)service.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        api.setStatusListener((key, status) -> heard.add(key + " " + status));
        // Setting the same status twice and then calling setAvailable should give only one
        // listener call and one STATUS_CHANGE broadcast, so repeated or availability-only updates
        // are not reported as status changes.
        api.setStatus("u", ItemStatus.QUEUED);
        api.setStatus("u", ItemStatus.QUEUED);
        api.setAvailable("u", true);
        phone.runUntil(() -> phone.count("STATUS_CHANGE") == 1);
        assertEquals(Arrays.asList("u QUEUED"), heard);
        assertEquals(Arrays.asList("QUEUED"), statuses());
        assertTrue(api.isTracked("u"));
        assertFalse(api.isCached("u"));
        // A key the service does not track gives an item with READY status instead of null.
        assertEquals(ItemStatus.READY, api.getItem("untracked").status);
    }

    @Test
    public void selectedFileIsLoadedAndMergedWithEntriesSetMeanwhile() throws Exception
    {
        write("a.json", "{" + entry("old", "old.mp3") + "}");
        // The load starts here, but setStatus runs before LOADED arrives, and the test expects the
        // loaded entry and the new entry to both end up in the map.
        service.selectFile("a.json", false);
        service.setStatus("new", ItemStatus.ERROR);
        phone.runUntil(() -> phone.count("LOADED") == 1);
        assertTrue(service.isCached("old"));
        assertEquals(ItemStatus.ERROR, service.getItem("new").status);
    }

    @Test
    public void loadRegistersTheMapOrReportsAMissingOrBrokenFile() throws Exception
    {
        write("b.json", "{" + entry("old", "old.mp3") + "}");
        write("broken.json", "{not json");
        // One file that parses, one absent file and one that does not parse; settle after each
        // send keeps the outcomes apart, so the two bad names give two ERROR broadcasts.
        for(String name : new String[] {"b.json", "missing.json", "broken.json"})
        {
            phone.send("LOAD_CACHE", "FILENAME", name);
            phone.settle();
        }
        assertTrue(AudioCacheService.getMap("b.json").isCached("old"));
        assertEquals(2, phone.count("ERROR"));
    }

    @Test
    public void saveWritesTheMapOnlyIfChangedWhenAsked() throws Exception
    {
        select("s.json", "{}");
        service.setStatus("u", ItemStatus.QUEUED);
        // The first save writes the pending QUEUED change; the second, with ONLY_IF_CHANGED, finds
        // nothing new, so SAVED is counted once.
        phone.send("SAVE_CACHE");
        phone.settle();
        phone.send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        phone.settle();
        assertEquals(1, phone.count("SAVED"));
        assertEquals(ItemStatus.QUEUED, AudioCacheMap.read(file("s.json")).getItem("u").status);
    }

    @Test
    public void loadAskedDuringASaveWaitsForIt() throws Exception
    {
        select("q.json", "{}");
        // onStartCommand is called directly with start ids 1 and 2, so both commands arrive before
        // either runs; only AudioCacheSaver is started at this point, which shows the load is held
        // back.
        service.onStartCommand(phone.intent("SAVE_CACHE"), 0, 1);
        service.onStartCommand(phone.intent("LOAD_CACHE", "FILENAME", "q.json"), 0, 2);
        assertEquals(Arrays.asList(AudioCacheSaver.class.getName()), shadowOf(phone.app).getAllStartedServices().stream().map(i -> i.getComponent().getClassName()).collect(Collectors.toList()));
        phone.runUntil(() -> phone.count("LOADED") == 2);
        // The first LOADED comes from select, then SAVED, then the held-back load; the action
        // prefix is removed to compare short names.
        assertEquals(Arrays.asList("LOADED", "SAVED", "LOADED"), phone.received.stream().map(i -> i.getAction().replace(AudioCacheRun.ACTION + "broadcast.", "")).collect(Collectors.toList()));
    }

    @Test
    public void downloadStoresTheAudioUnderANewNameThenSavesAndPlays() throws Exception
    {
        select("d.json", "{}");
        // An empty song.mp3 already takes the name, so the download must be stored as song-1.mp3.
        File taken = new File(service.cacheMap.getDirectory(), "song.mp3");
        taken.getParentFile().mkdirs();
        taken.createNewFile();
        String uri = uri("song.mp3");
        phone.send("DOWNLOAD", "FROM_URI", uri, "AUTOPLAY", true, "AUTOPLAY_INTENT", AudioCacheRun.autoplay(phone.app, uri));
        phone.runUntil(() -> phone.count("SAVED") == 1);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(AUDIO.length, new File(taken.getParentFile(), "song-1.mp3").length());
        // The autoplay intent is sent as the first broadcast once the download is done.
        assertEquals(AudioCacheRun.PLAY, shadowOf(phone.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The same URI, now cached, is answered with ALREADY_IN_CACHE and does not put the service
        // back in the foreground.
        phone.send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(1, phone.count("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsEndInErrorAndLeaveNoFile() throws Exception
    {
        select("e.json", "{}");
        for(String name : new String[] {"missing.mp3", "page.mp3"})
            phone.send("DOWNLOAD", "FROM_URI", uri(name));
        phone.settle();
        // The two downloads run at the same time, so the error texts are sorted before comparing;
        // for ERROR the text is read from the FILE extra.
        List<String> messages = phone.received.stream().filter(i -> i.getAction().endsWith("ERROR")).map(i -> i.getStringExtra(EXTRA + "FILE")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("HTTP 404 Not Found", "Unacceptable content type text/html; charset=utf-8"), messages);
        assertEquals(ItemStatus.ERROR, service.getItem(uri("page.mp3")).status);
        // No partial file is left for the HTML response that was refused.
        assertFalse(new File(service.getLocalPath(uri("page.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        // With external storage reported as removed, downloadFile refuses at once and returns
        // false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.downloadFile(uri("song.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stoppedDownloaderCancelsTheDownload() throws Exception
    {
        select("c.json", "{}");
        String uri = uri("slow.mp3");
        phone.send("DOWNLOAD", "FROM_URI", uri);
        phone.runUntil(() -> phone.count("DOWNLOADING") == 1);
        // FileDownloader is destroyed while the /slow response is held; releasing the latch
        // afterwards lets the transfer end, and the test waits for CANCELLED.
        phone.destroy(FileDownloader.class);
        release.countDown();
        phone.runUntil(() -> service.getItem(uri).status == ItemStatus.CANCELLED);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(new File(service.getLocalPath(uri)).exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception
    {
        select("first.json", "{}");
        String uri = uri("slow.mp3");
        phone.send("DOWNLOAD", "FROM_URI", uri, "AUTOPLAY", true, "AUTOPLAY_INTENT", AudioCacheRun.autoplay(phone.app, uri));
        phone.runUntil(() -> phone.count("DOWNLOADING") == 1);
        // Switching files while a download is running; the finished download must be recorded in
        // first.json, not in the map that is now current.
        select("second.json", "{}");
        release.countDown();
        phone.runUntil(() -> phone.count("DOWNLOADED") == 1);
        assertTrue(AudioCacheMap.read(file("first.json")).isCached(uri));
        assertFalse(service.isTracked(uri));
        // Only the one autoplay broadcast is sent through the app, even though the file was
        // switched.
        assertEquals(1, shadowOf(phone.app).getBroadcastIntents().size());
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws Exception
    {
        File directory = new File(service.cacheMap.getDirectory());
        // "stuck" is a non-empty directory, so deleting it fails; "gone" has no file on disk, yet
        // its entry is still removed, so the test expects one DELETED and one ERROR.
        new File(directory, "stuck/inside").mkdirs();
        new File(directory, "a.mp3").createNewFile();
        select("del.json", "{" + entry("a", "a.mp3") + "," + entry("gone", "gone.mp3") + "," + entry("stuck", "stuck") + "}");
        for(String uri : new String[] {"a", "gone", "stuck"})
            phone.send("DELETE", "FROM_URI", uri);
        phone.runUntil(() -> phone.count("DELETED") == 1 && phone.count("ERROR") == 1);
        assertFalse(new File(directory, "a.mp3").exists());
        assertFalse(service.isCached("a") || service.isCached("gone"));
        assertTrue(service.isCached("stuck"));
        // The error for "stuck" is the last broadcast received, and its message names the local
        // path.
        assertEquals("Unable to delete " + service.getLocalPath("stuck"), phone.received.get(phone.received.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void mergeAndDeleteJoinsAnOldFileIntoTheCurrentOne() throws Exception
    {
        File directory = new File(service.cacheMap.getDirectory());
        directory.mkdirs();
        // Only a-old.mp3 exists; merging keeps the current a.mp3 entry for "a", removes old.json's
        // file for "a" and adds "b".
        new File(directory, "a-old.mp3").createNewFile();
        select("current.json", "{" + entry("a", "a.mp3") + "}");
        write("old.json", "{" + entry("a", "a-old.mp3") + "," + entry("b", "b.mp3") + "}");
        // AudioCacheLoader is started directly, with MERGE_AND_DELETE, for a file that is not the
        // selected one.
        phone.app.startService(new Intent(phone.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        phone.runUntil(() -> phone.count("DELETED") == 1 && !file("old.json").exists());
        assertTrue(service.isCached("b"));
        assertEquals(new File(directory, "a.mp3").getPath(), service.getLocalPath("a"));
        assertFalse(new File(directory, "a-old.mp3").exists());
        // After the merge, old.json is reported as not found.
        assertTrue(AudioCacheService.isNotFound(phone.app, "old.json"));
    }

    @Test
    public void destroyedServiceSavesItsChangesAndStopsListening() throws Exception
    {
        select("stop.json", "{}");
        service.setStatus("u", ItemStatus.QUEUED);
        // Destroying the service writes the pending change to stop.json but sends no SAVED
        // broadcast.
        phone.destroy(AudioCacheService.class);
        phone.settle();
        assertEquals(ItemStatus.QUEUED, AudioCacheMap.read(file("stop.json")).getItem("u").status);
        assertEquals(0, phone.count("SAVED"));
    }

    private String uri(String name)
    {
        // Builds a URL on the test server using the port it actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static String entry(String uri, String file)
    {
        // The values are not escaped, so a URI or file name passed in must not contain quotes.
        return "\"" + uri + "\":{\"status\":\"DOWNLOADED\",\"available\":true,\"file\":\"" + file + "\",\"progress\":100}";
    }

    private File file(String name)
    {
        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // tests keep their cache JSON files.
        return phone.app.getFileStreamPath(name);
    }

    private void write(String name, String json) throws Exception
    {
        Files.write(file(name).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Makes the cache file name, holding json, the current one, as a bound client does.
     */
    private void select(String name, String json) throws Exception
    {
        write(name, json);
        // The count is taken before selecting, so waiting for it to rise still works after earlier
        // LOADED broadcasts, as when a test selects a second file.
        int loaded = phone.count("LOADED");
        service.selectFile(name, false);
        phone.runUntil(() -> phone.count("LOADED") > loaded);
    }

    private List<String> statuses()
    {
        // STATUS extras from STATUS_CHANGE broadcasts, in the order they were received.
        return phone.received.stream().filter(i -> i.getAction().endsWith("STATUS_CHANGE")).map(i -> i.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList());
    }
}
