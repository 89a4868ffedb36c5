/*
 * Exercises AudioCacheService under Robolectric by starting its actions as intents, letting
 * AndroidHost run every service they start, and then checking three things: the local broadcasts
 * the receiver collected, the service's item state, and the files on disk. A local HttpServer on a
 * free port answers every path with TRACK. Paths starting /missing get status 404 and paths
 * starting /page are labelled text/html, so the downloader sees real HTTP successes and failures.
 * Saving a cache file in one bound service and loading it in another stands in for a process
 * restart. tearDown unregisters the receiver, destroys every service still listed and stops the
 * server.
 */
package com.evderel.mp3fullbass.nolemot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The cache as the screen uses it: AudioCacheService bound and started by the host, its loader,
 * saver, updater and downloader run as Android would run them, a local HTTP server for the tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of every extra key the service reads and sends; the tests append names such as
     * FROM_URI, TO_PATH, FILE or FILENAME.
     */
    private static final String X = "com.evderel.mp3fullbass.nolemot.extra.";

    /**
     * The server writes this as the body of every answer, including the 404 and HTML ones.
     * Downloaded files are compared with it byte for byte, and its length is the expected
     * TOTAL_BYTES of the progress broadcast.
     */
    private static final byte[] TRACK = "ID3 placeholder audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Filled in delivery order by the receiver below; last() scans it from the start, so a later
     * match replaces an earlier one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };

    /**
     * Services bound by bind() and not yet destroyed. A test that destroys one itself removes it
     * here so that tearDown does not call onDestroy on it a second time.
     */
    private final List<AudioCacheService> services = new ArrayList<>();

    private HttpServer server;

    /**
     * Overwritten by each request, so it holds the Accept header of the most recent one only.
     */
    private String acceptHeader;

    private AndroidHost host;

    private String base;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            // The content type and status are chosen by path prefix: /page.mp3 gets 200 with
            // text/html, /missing.mp3 gets 404 with audio/mpeg, and /track.mp3 gets 200 with
            // audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is TRACK's, so the 404 answer still carries a body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // Five AudioCache answers plus the downloader's progress are caught. CATEGORY_DEFAULT is
        // added because an intent matches a filter only if the filter holds every category the
        // intent carries.
        for(String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"})
            filter.addAction("com.evderel.mp3fullbass.nolemot.AudioCache.broadcast." + name);
        filter.addAction("com.evderel.mp3fullbass.nolemot.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Built after the receiver is registered; its constructor points java.io.tmpdir at the
        // app's cache directory before any service runs.
        host = new AndroidHost(app);
    }

    @After
    public void tearDown()
    {
        // The LocalBroadcastManager outlives the test, so nothing of this test may stay registered.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Only services still listed are destroyed, so those already ended by a helper are
        // skipped.
        for(AudioCacheService service : services)
            service.onDestroy();
        server.stop(0);
    }

    private AudioCacheService bind()
    {
        // The binder is registered for bindService, so the service's own bind calls and the app's
        // find this same instance.
        AudioCacheService service = host.bindCacheService();
        services.add(service);
        return service;
    }

    private void start(String action, String extra, String value) throws Exception
    {
        // The intent names AudioCacheService explicitly, because AndroidHost picks the class to
        // run from the intent's component.
        Intent intent = new Intent("com.evderel.mp3fullbass.nolemot.AudioCache.action." + action, null, app, AudioCacheService.class);
        app.startService(intent.putExtra(X + extra, value));
        // When this returns, onStartCommand has run, every IntentService the start launched has
        // handled its intents, and their broadcasts are in the list.
        host.runStartedServices();
    }

    /**
     * Waits for the FileDeleteTasks started so far, then delivers their answers.
     */
    private static void awaitDeletes() throws Exception
    {
        FutureTask<Void> done = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this empty task completes only
        // after every delete queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        // Throws TimeoutException if the queued deletes take longer than ten seconds.
        done.get(10, TimeUnit.SECONDS);
        // The delete results are posted to the main looper, so they arrive only once it is idled.
        ShadowLooper.idleMainLooper();
    }

    private Intent last(String name)
    {
        // Stays null when no broadcast of that name arrived, which the tests use to assert an
        // answer never came.
        Intent found = null;
        for(Intent intent : broadcasts)
            if(intent.getAction().endsWith("broadcast." + name))
                found = intent;
        return found;
    }

    @Test
    public void downloadCachesTheTrackThenAnswersAlreadyInCacheThenDeletes() throws Exception
    {
        AudioCacheService service = bind();
        String url = base + "track.mp3";
        // The first download of this url goes to the server and ends in DOWNLOADED with the local
        // path under TO_PATH.
        start("DOWNLOAD", "FROM_URI", url);

        Intent downloaded = last("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(X + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        // Shows the downloader asks the server for audio only.
        assertEquals("audio/*", acceptHeader);
        // The total comes from the Content-Length the server sent, TRACK.length bytes here.
        assertEquals(TRACK.length, last("PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);

        // Asking for the same url again answers ALREADY_IN_CACHE with the path the first download
        // wrote.
        start("DOWNLOAD", "FROM_URI", url);
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // Nothing is downloading, so the service is not left in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The file is removed by a FileDeleteTask, so awaitDeletes must run before DELETED and the
        // file's absence can be checked.
        start("DELETE", "FROM_URI", url);
        awaitDeletes();
        assertEquals(url, last("DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void httpErrorAndHtmlAnswerEndInErrorForThatTrack() throws Exception
    {
        AudioCacheService service = bind();
        // Each pair is a path and text the error message must contain: the status code for the 404
        // answer, and the content type for the HTML one.
        for(String[] answer : new String[][] {{"missing.mp3", "404"}, {"page.mp3", "text/html"}})
        {
            String url = base + answer[0];
            start("DOWNLOAD", "FROM_URI", url);
            Intent error = last("ERROR");
            // The error names the url under FILE rather than FROM_URI.
            assertEquals(url, error.getStringExtra(X + "FILE"));
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains(answer[1]));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(service.isCached(url));
        }
        // Neither failure may produce a DOWNLOADED answer at any point.
        assertNull(last("DOWNLOADED"));
    }

    @Test
    public void cancelDownloadLeavesTheItemCancelled() throws Exception
    {
        AudioCacheService service = bind();
        String url = base + "cancelled.mp3";
        // Both calls are made before the host runs anything the download started, so the cancel is
        // already in place when the download work runs.
        service.download(url);
        service.cancelDownload(url);
        host.runStartedServices();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertNull(last("DOWNLOADED"));
        // getFilePath yields a path even for a url that was never stored, so the check is that
        // nothing was written there.
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    /**
     * Downloads url in a service that saves its cache as filename and then ends, as its process
     * would: a new process starts with no map registered.
     */
    private void downloadAndSaveCache(String url, String filename) throws Exception
    {
        AudioCacheService service = bind();
        service.download(url);
        host.runStartedServices();
        start("SAVE_CACHE", "FILENAME", filename);
        // Ending the service and dropping it from the list keeps tearDown from destroying it
        // again.
        service.onDestroy();
        services.remove(service);
        // Clearing the registration under this name makes the next bound service read the file
        // instead of sharing the map in memory.
        AudioCacheService.putCacheMap(filename, null);
    }

    /**
     * Binds a new service that loads the cache file filename, as the next process would: with no
     * map registered under that name.
     */
    private AudioCacheService bindAndLoad(String filename) throws Exception
    {
        // Cleared first so a map left registered by an earlier step cannot stand in for the file.
        AudioCacheService.putCacheMap(filename, null);
        AudioCacheService service = bind();
        service.setCurrentFilename(filename);
        // Runs the loader that naming the file started, so the map is filled before the service is
        // returned.
        host.runStartedServices();
        return service;
    }

    @Test
    public void savedCacheIsLoadedByTheNextService() throws Exception
    {
        String url = base + "saved.mp3";
        downloadAndSaveCache(url, "saved-cache");

        // A new instance, with nothing registered under saved-cache, so it has to read the saved
        // file.
        AudioCacheService next = bind();
        // Downloaded before any cache file is named, so it is merged into the loaded one.
        next.download(base + "unnamed.mp3");
        host.runStartedServices();
        // Naming the file only now starts the load that merges it with the item already
        // downloaded.
        next.setCurrentFilename("saved-cache");
        host.runStartedServices();
        assertEquals("saved-cache", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(next.isCached(url));
        assertTrue(next.isCached(base + "unnamed.mp3"));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsBeingSavedIsSavedLater() throws Exception
    {
        AudioCacheService service = bindAndLoad("busy-cache");
        Intent saveCache = new Intent("com.evderel.mp3fullbass.nolemot.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // Called directly rather than through the host, so the saver's start stays queued and can
        // be handled by hand below.
        service.onStartCommand(saveCache.putExtra(X + "FILENAME", "busy-cache"), 0, 1);
        // The saver writes the file; its SAVED waits on the main looper while the map changes.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        // The stamps are wall-clock milliseconds: the change comes a few after the save started.
        Thread.sleep(5);
        // This item changes after the save started, so the file being written cannot hold it.
        service.setItemState(base + "late.mp3", CacheItem.Status.READY);
        // Delivers the saver's answer now, after the change, so the service has to treat its map
        // as still changed.
        ShadowLooper.idleMainLooper();
        service.onDestroy();
        services.remove(service);
        // Runs whatever the destroyed service left started, so the late item reaches busy-cache
        // before the next service loads it.
        host.runStartedServices();

        AudioCacheService next = bindAndLoad("busy-cache");
        // The late item is present, so the change made during the save was written by a later
        // save.
        assertTrue(next.hasItem(base + "late.mp3"));
    }

    @Test
    public void requestLoadMergesAnotherCacheFileAndDeletesIt() throws Exception
    {
        String url = base + "merged.mp3";
        downloadAndSaveCache(url, "other-cache");

        AudioCacheService next = bind();
        // The current map already holds this item when the other file is merged in.
        next.download(base + "current.mp3");
        next.requestLoad("other-cache");
        host.runStartedServices();
        // The merged file is removed by a delete task, which has to finish before the file check.
        awaitDeletes();
        assertEquals("other-cache", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(next.isCached(url));
        assertTrue(next.isCached(base + "current.mp3"));
        // getFileStreamPath resolves the name in the app's files directory, where cache files are
        // saved.
        assertFalse(app.getFileStreamPath("other-cache").exists());
    }

    @Test
    public void downloadForAnotherCacheFileGoesIntoThatFile() throws Exception
    {
        String url = base + "elsewhere.mp3";
        AudioCacheService service = bindAndLoad("first-cache");
        service.download(url);
        // The download ends after the service has moved on to another cache file.
        service.setCurrentFilename("second-cache");
        host.runStartedServices();
        assertEquals(url, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // DOWNLOADED still arrives, but the item is not in the map of second-cache, which is now
        // current.
        assertFalse(service.hasItem(url));

        AudioCacheService next = bindAndLoad("first-cache");
        assertTrue(next.isCached(url));
        // The item was written into first-cache together with its file, which is still on disk.
        assertTrue(new File(next.getFilePath(url)).exists());
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedEntryAndItsFileGo() throws Exception
    {
        List<String> removed = new ArrayList<>();
        // The capacity is two, and the listener records each removal as uri, path and success
        // joined by spaces.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> removed.add(fromUri + " " + toPath + " " + success));
        // createFileKey supplies a file name inside the map's cache directory; the file is created
        // so an eviction has something to delete.
        File file = new File(map.getCacheDirectory(), map.createFileKey("http://h/a.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFileKey("http://h/a.mp3", file.getName());
        map.setStatus("http://h/b.mp3", CacheItem.Status.READY);
        // Reading a's status counts as a use, so after this b is the least recently used entry,
        // followed by a.
        map.getStatus("http://h/a.mp3");
        // A third entry exceeds the capacity of 2, so b is evicted; the list of removals stays
        // empty.
        map.setStatus("http://h/c.mp3", CacheItem.Status.READY);
        assertTrue(map.hasItem("http://h/a.mp3"));
        assertFalse(map.hasItem("http://h/b.mp3"));
        assertTrue(removed.isEmpty());

        // The order is now a then c, since hasItem above did not move a. Adding d evicts a: its
        // file is deleted and the listener is told once, with success true.
        map.setStatus("http://h/d.mp3", CacheItem.Status.READY);
        assertFalse(map.hasItem("http://h/a.mp3"));
        assertFalse(file.exists());
        assertEquals(List.of("http://h/a.mp3 " + file.getPath() + " true"), removed);
        assertNotNull(map.getItem("http://h/c.mp3"));
    }
}
