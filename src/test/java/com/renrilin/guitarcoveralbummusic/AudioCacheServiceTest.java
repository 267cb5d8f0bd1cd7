/*
 * Drives AudioCacheService under Robolectric: each test creates it, reaches its AudioCacheApi
 * through the ServiceBinder from onBind, sends it intents with startCommand and lets a
 * ServiceRunner run the services it starts, while a receiver records the suffix of every
 * AudioCache broadcast in order. A TestServer serves an audio file and an HTML page for checks of
 * downloads, cancels, deletes, saving and loading the cache file, merging another cache file and
 * errors. Each test has a cache file named after it, starts with no broadcasts recorded, and has
 * every service it created destroyed afterwards.
 */
package com.renrilin.guitarcoveralbummusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * AudioCacheService's jobs, the service started and bound as Android does and its helper
 * services run as Android would run the intents it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.renrilin.guitarcoveralbummusic.";
    /**
     * The body of /song.mp3, compared against the cached file's content.
     */
    private static final String SONG = "an audio file's bytes";

    @Rule
    public final TestName test = new TestName();

    private final Application context = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private final List<String> broadcasts = new ArrayList<>();
    private TestServer server;
    private ServiceController<AudioCacheService> service;
    private AudioCacheApi api;
    private String cacheFile;
    /**
     * Every service made through bind, destroyed in stopService.
     */
    private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();

    @Before
    public void startService() throws Exception {
        // External storage is reported mounted so the cache can use the public Music directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TestServer().page("/song.mp3", "audio/mpeg", SONG).page("/page.html", "text/html", "<html></html>");

        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"SAVED", "LOADED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED", "DELETED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // An intent matches only if the filter lists each of its categories, so DEFAULT is listed
        // here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix, e.g. "SAVED", so tests compare short names.
                broadcasts.add(intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
            }
        }, filter);

        // The cache registry outlives a test, so each test keeps its own cache file.
        cacheFile = test.getMethodName();
        // Created but not started; bind calls onBind directly instead of going through Android's
        // binding.
        api = bind(service = Robolectric.buildService(AudioCacheService.class).create());
        api.setCurrentFilename(cacheFile);
        runner.runStarted();
        // Broadcasts caused by setup are dropped so each test sees only its own.
        broadcasts.clear();
    }

    @After
    public void stopService() {
        // Its receivers would outlive the test in the shared LocalBroadcastManager.
        for (ServiceController<AudioCacheService> controller : started) {
            controller.destroy();
        }
        server.close();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheApi bind(ServiceController<AudioCacheService> controller) {
        started.add(controller);
        return ((ServiceBinder<AudioCacheApi>) controller.get().onBind(new Intent(context, AudioCacheService.class))).getService();
    }

    private String download(String path) {
        final String uri = server.url(path);
        // Delivers a DOWNLOAD intent with FROM_URI as a start request and returns the full URL.
        service.withIntent(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri)).startCommand(0, 1);
        return uri;
    }

    private String downloaded(String path) throws Exception {
        final String uri = download(path);
        // Returns only once the API reports the URI cached.
        runner.runUntil(() -> api.isInCache(uri));
        return uri;
    }

    @Test
    public void downloadsATrackIntoTheCacheAndSavesTheCache() throws Exception {
        final String uri = downloaded("/song.mp3");
        runner.runUntil(() -> broadcasts.contains("SAVED"));
        // The whole list must match, so no other broadcast may come in between or after.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts);

        final File file = new File(api.getCachePath(uri));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), file.getParentFile());
        assertEquals(SONG, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem(uri).status);
        assertTrue(AudioCacheMap.read(context, cacheFile).isDownloaded(uri));

        broadcasts.clear();
        download("/song.mp3");
        // A second request for a cached URI only answers ALREADY_IN_CACHE, with no new download
        // and no foreground notification.
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), broadcasts);
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void cancelsADownload() throws Exception {
        // The latch is counted down only after the cancel has been handled, so the download can't
        // finish first.
        server.hold = new CountDownLatch(1);
        final String uri = download("/song.mp3");
        runner.runUntil(() -> api.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);
        api.cancelDownload(uri);
        runner.runStarted();
        server.hold.countDown();

        runner.runUntil(() -> api.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        // A cancelled download leaves no file at its cache path and no cache entry.
        assertFalse(new File(api.getCachePath(uri)).exists());
        assertFalse(api.isInCache(uri));
    }

    @Test
    public void deletesACachedItem() throws Exception {
        final String uri = downloaded("/song.mp3");
        final File file = new File(api.getCachePath(uri));
        // A DELETE for the cached URI must remove both its file and its entry.
        service.withIntent(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(PREFIX + "extra.FROM_URI", uri)).startCommand(0, 2);

        runner.runUntil(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(api.isInCache(uri));
    }

    @Test
    public void keepsTheCacheInANamedFile() throws Exception {
        final String uri = server.url("/song.mp3");
        api.setItemDownloaded(uri, true);
        service.withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
        runner.runUntil(() -> broadcasts.contains("SAVED"));
        // destroy returns its controller, which is taken off started so stopService doesn't
        // destroy it twice.
        started.remove(service.destroy());

        // Drops the map registered under this name so the new service must read the file, which
        // the LOADED broadcast confirms.
        AudioCacheService.registerCacheMap(cacheFile, null);
        final AudioCacheApi restarted = bind(Robolectric.buildService(AudioCacheService.class).create());
        restarted.setCurrentFilename(cacheFile);
        runner.runUntil(() -> broadcasts.contains("LOADED"));
        assertTrue(restarted.isInCache(uri));
    }

    @Test
    public void itemsTrackedBeforeTheFirstCacheFileStayTracked() throws Exception {
        final String uri = server.url("/song.mp3");
        final AudioCacheApi first = bind(Robolectric.buildService(AudioCacheService.class).create());
        first.setItemDownloaded(uri, true);
        first.setCurrentFilename(cacheFile + ".first");
        runner.runStarted();
        assertTrue(first.isInCache(uri));
    }

    @Test
    public void mergesAnotherCacheFileKeepingOneFileOfAnItemBothHold() throws Exception {
        final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        final File mine = new File(music, "mine.mp3");
        final File theirs = new File(music, "theirs.mp3");
        music.mkdirs();
        // Both files must exist before the merge so the check below can see that one was deleted.
        assertTrue(mine.createNewFile() && theirs.createNewFile());
        final String both = server.url("/both.mp3");
        // Writes the path straight into the service's map, giving the shared item a file of its
        // own before the merge.
        service.get().cacheMap.setPath(both, mine.getPath());
        api.setItemDownloaded(both, true);

        final AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(both, theirs.getPath());
        other.setDownloaded(both, true);
        // A second item that only the other file holds, with no path and not downloaded.
        other.setPath(server.url("/only.mp3"), "");
        other.write(context, "other");

        api.mergeCache("other");
        // Waits for the merged item to appear and for the source file to be removed.
        runner.runUntil(() -> api.isItemTracked(server.url("/only.mp3")) && !context.getFileStreamPath("other").exists());
        // Exactly one of the two files survives, and it is the one the cache points at.
        assertTrue(mine.exists() != theirs.exists());
        assertTrue(new File(api.getCachePath(both)).exists());
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void recordsADownloadStartedForAnotherCacheFile() throws Exception {
        final String uri = download("/song.mp3");
        // Switching names mid-download: the result must land in the file the download began under,
        // not in the new current one.
        api.setCurrentFilename(cacheFile + ".next");
        runner.runUntil(() -> broadcasts.contains("DOWNLOADED"));

        final AudioCacheMap started = AudioCacheMap.read(context, cacheFile);
        assertTrue(started.isDownloaded(uri));
        assertTrue(new File(started.getPath(uri)).exists());
        assertFalse(api.isItemTracked(uri));
    }

    @Test
    public void aRefusedMimeTypeOrAnHttpErrorEndsInErrorWithNoFile() throws Exception {
        // /page.html is served as text/html and /missing.mp3 isn't served at all, so one is
        // refused by type and the other fails by status.
        final String page = download("/page.html");
        final String missing = download("/missing.mp3");
        runner.runUntil(() -> api.getCacheItem(page).status == CacheItem.Status.ERROR && api.getCacheItem(missing).status == CacheItem.Status.ERROR);
        assertFalse(new File(api.getCachePath(page)).exists());
        assertFalse(new File(api.getCachePath(missing)).exists());
        // One ERROR for each, and neither leaves a file.
        assertEquals(2, Collections.frequency(broadcasts, "ERROR"));
    }

    @Test
    public void cancellingAnItemNeitherQueuedNorDownloadingSendsNothing() {
        api.cancelDownload(server.url("/song.mp3"));
        // Nothing was queued or downloading, so no service is started.
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void aMergeSourceThatDoesNotExistIsFlaggedAndNotAskedForAgain() throws Exception {
        api.mergeCache("absent");
        // The first merge of an absent file starts AudioCacheLoader; once that has run, a second
        // merge of the same name starts nothing.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(context).peekNextStartedService().getComponent().getClassName());
        runner.runStarted();

        api.mergeCache("absent");
        assertNull(shadowOf(context).getNextStartedService());
    }
}
