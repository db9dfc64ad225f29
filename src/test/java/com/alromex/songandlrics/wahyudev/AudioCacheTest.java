/*
 * Tests the audio cache against a song served over a loopback HTTP server, checking the broadcasts
 * the cache sends, the items and files it keeps, and how it behaves across stopped screens,
 * cancelled or failed downloads, and lost connections. Each test first serves the asset bytes at a
 * fixed path, and launchWith saves a playlist pointing there and launches the screen. The receiver
 * registered in the setup records broadcast names into reports, which the tests compare against
 * expected sequences. Several tests hold a response behind a CountDownLatch so they can act while
 * a download is still running. Other tests cover the cache map being saved to a file and read
 * back, and being merged with the screen's own cache file.
 */
package com.alromex.songandlrics.wahyudev;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioCacheTest extends ScreenTestBase {

    private static final String PREFIX = "com.alromex.songandlrics.example.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the last word of each broadcast action, in arrival order, with no two equal entries in
     * a row.
     */
    private final List<String> reports = new ArrayList<String>();
    private LoopbackServer server;
    private byte[] song;
    private String uri;

    @Before
    public void serveASong() throws IOException {
        server = new LoopbackServer();
        // The served bytes are kept so tests can compare the cached file and the refusal cases
        // against them.
        try (InputStream in = app.getAssets().open("evening_song.wav")) {
            song = in.readAllBytes();
        }
        uri = server.url("/song.wav");
        // Registers the map name the tests later read and save under; it is registered again after
        // a simulated new process.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED" })
            filter.addAction(PREFIX + name);
        // A broadcast matches only if every category it carries is in the filter, so adding the
        // default category lets intents that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot:
                // "com.alromex.songandlrics.example.FileDownloader.broadcast.PROGRESS" becomes
                // "PROGRESS".
                String report = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // Drops a report equal to the one before it, so a run of progress broadcasts
                // counts once; this is why the expected sequence holds a single PROGRESS.
                if (reports.isEmpty() || !report.equals(reports.get(reports.size() - 1)))
                    reports.add(report);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private AudioCacheService cache() {
        return AndroidSystem.service(AudioCacheService.class);
    }

    private void launchWith(String[]... items) throws IOException {
        savePlaylist(items);
        launch();
        // Clears what was recorded during the launch so later comparisons see only the test's own
        // actions.
        reports.clear();
    }

    @Test
    public void downloadingPutsTheSongInTheCacheOnce() throws Exception {
        server.serve("/song.wav", song, "audio/wav", null);
        launchWith(new String[] { "Remote Song", uri, "REMOTE" });
        contextAction(12, 0);
        // The first request reports three distinct steps, in this order.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), reports);
        assertTrue(cache().isItemCached(uri));
        // The cached file must hold exactly the bytes the server sent.
        assertArrayEquals(song, Files.readAllBytes(new File(cache().getItemPath(uri)).toPath()));

        contextAction(12, 0);
        // Indices 0 to 2 hold the first download's reports, so the second request's report lands
        // at index 3.
        assertEquals("ALREADY_IN_CACHE", reports.get(3));
        // Neither request leaves a foreground notification recorded on the cache service.
        assertNull(shadowOf(cache()).getLastForegroundNotification());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        server.serve("/song.wav", song, "audio/wav", null);
        launchWith(new String[] { "Remote Song", uri, "REMOTE" });
        contextAction(11, 0);
        assertTrue(cache().isItemCached(uri));
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals("Remote Song", player().getTrackTitle());
        assertFalse(player().isStreaming());
        // The song runs between 3,000 and 3,999 ms, which the m:ss format shows as "0:03".
        assertEquals("0:03", text(R.id.time_total));
    }

    /** Starts the download of the first song and waits until its server holds it at the gate. */
    private void startDownloadHeldAtTheGate() throws InterruptedException {
        // Selects the menu item directly with group 12 and item 0, the same pair the other tests
        // pass to contextAction.
        screen.onContextItemSelected(new RoboMenu(screen).add(12, 0, 0, "download"));
        // Polls at most 500 times, 10 ms apart, so the wait gives up after about five seconds; it
        // stops early once PROGRESS is reported, because the latch keeps the rest of the body
        // back. A timeout fails nothing here, so the assertions that follow catch it.
        for (int wait = 0; wait < 500 && !reports.contains("PROGRESS"); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aDownloadThatEndsAfterTheScreenStoppedIsCachedAndPlaysFromTheCache() throws Exception {
        // The server holds the response until this latch is counted down.
        CountDownLatch gate = new CountDownLatch(1);
        server.serve("/song.wav", song, "audio/wav", gate);
        launchWith(new String[] { "Remote Song", uri, "REMOTE" });
        startDownloadHeldAtTheGate();
        // Stops the screen while the download is still held, so it finishes with no screen in the
        // foreground.
        controller.pause().stop();
        gate.countDown();
        AndroidSystem.idle();
        controller.restart();
        AndroidSystem.idle();
        // The item is cached even though the screen was stopped when the download ended.
        assertTrue(cache().isItemCached(uri));
        tapRow(0);
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        // Tapping the row plays the local file instead of the stream.
        assertFalse(player().isStreaming());
    }

    @Test
    public void cancellingOrAServerErrorLeavesNothingCached() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        server.serve("/song.wav", song, "audio/wav", gate);
        // The second song's path answers with HTTP status 500.
        server.fail("/broken.wav", 500);
        launchWith(new String[] { "Remote Song", uri, "REMOTE" }, new String[] { "Broken Song", server.url("/broken.wav"), "REMOTE" });
        startDownloadHeldAtTheGate();
        // While the latch holds the response, the item is recorded as downloading.
        assertEquals(CacheItem.ItemStatus.DOWNLOADING, cache().getItem(uri).status);
        screen.onContextItemSelected(new RoboMenu(screen).add(13, 0, 0, "cancel"));
        // Runs the cancel on the main looper before the gate opens; if the gate opened first, the
        // download could finish before the cancel arrived.
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        AndroidSystem.idle();
        assertTrue(reports.contains("CANCELLED"));
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache().getItem(uri).status);
        assertFalse(cache().isItemCached(uri));
        // Beyond the item being marked cancelled, no partial file is left at its path.
        assertFalse(new File(cache().getItemPath(uri)).exists());

        // Same action on the second row, whose server answers with an error.
        contextAction(12, 1);
        assertEquals("ERROR", reports.get(reports.size() - 1));
        assertEquals(CacheItem.ItemStatus.ERROR, cache().getItem(server.url("/broken.wav")).status);
        assertFalse(cache().isItemCached(server.url("/broken.wav")));
    }

    @Test
    public void deletingAndResettingProgress() throws Exception {
        server.serve("/song.wav", song, "audio/wav", null);
        launchWith(new String[] { "Remote Song", uri, "REMOTE" });
        contextAction(12, 0);
        // The path is read before the delete so the file can be checked afterwards.
        File file = new File(cache().getItemPath(uri));
        cache().setProgress(uri, 2000);
        contextAction(18, 0);
        // Group 18 on the row takes the stored progress from 2000 back to 0.
        assertEquals(0, cache().getItem(uri).progress);

        contextAction(19, 0);
        // Group 19 deletes the item, and the last report is DELETED.
        assertEquals("DELETED", reports.get(reports.size() - 1));
        assertFalse(file.exists());
        assertFalse(cache().isItemCached(uri));
    }

    @Test
    public void theCacheMapIsSavedAndLoadedBack() throws Exception {
        server.serve("/song.wav", song, "audio/wav", null);
        launchWith(new String[] { "Remote Song", uri, "REMOTE" });
        contextAction(12, 0);
        // Asks the service to write the map to the named file in the app's file area.
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        AndroidSystem.idle();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A new process: no service and no map in memory
        AndroidSystem.newProcess();
        // The new process has no map in memory, so one is registered again before the load.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        app.startService(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FILENAME", "audio_cache.dat"));
        AndroidSystem.idle();
        // The map read back from the file still marks the song as cached.
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(uri));
    }

    /** A map that holds the song as cached in a file of that name, which is written. */
    private AudioCacheMap songCachedAs(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(uri, filename);
        map.setCached(uri, true);
        File file = new File(map.getPath(uri));
        // The cache folder may not exist yet, and writing the file fails without it.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), song);
        return map;
    }

    @Test
    public void theScreensOwnCacheFileIsMergedOnceAndDeleted() throws Exception {
        // Saves the map under the screen's own cache file name before the screen starts.
        songCachedAs("kept.wav").save(app, "Audio490388_cache.dat");
        launchWith(new String[] { "Remote Song", uri, "REMOTE" });
        assertTrue(cache().isItemCached(uri));
        // After the launch merges it, the screen's file is deleted and marked as not found.
        assertFalse(app.getFileStreamPath("Audio490388_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio490388_cache.dat"));
    }

    @Test
    public void inAMergeTheLiveRecordWinsOverTheScreensOwnFile() throws Exception {
        AudioCacheMap live = songCachedAs("song.wav");
        // The live map names song.wav and marks the song cached, while the screen's own file names
        // old.wav with an error status.
        AudioCacheService.registerCacheMap("audio_cache.dat", live);
        AudioCacheMap own = new AudioCacheMap(null);
        own.setFileName(uri, "old.wav");
        own.setStatus(uri, CacheItem.ItemStatus.ERROR);
        own.save(app, "Audio490388_cache.dat");
        launchWith(new String[] { "Remote Song", uri, "REMOTE" });
        assertTrue(cache().isItemCached(uri));
        // After the merge, the path comes from the live map.
        assertEquals(live.getPath(uri), cache().getItemPath(uri));
    }

    @Test
    public void withNoConnectionADownloadIsRefused() throws Exception {
        server.serve("/song.wav", song, "audio/wav", null);
        launchWith(new String[] { "Remote Song", uri, "REMOTE" });
        // With no active network reported, the download request is refused.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        contextAction(12, 0);
        assertEquals(CacheItem.ItemStatus.NONE, cache().getItem(uri).status);
        assertFalse(cache().hasItem(uri));
        // The refusal sends no broadcast at all, and the item never enters the cache.
        assertTrue(reports.isEmpty());
        assertNull(shadowOf(cache()).getLastForegroundNotification());
    }
}
