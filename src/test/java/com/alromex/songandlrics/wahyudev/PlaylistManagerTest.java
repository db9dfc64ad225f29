/*
 * Tests the playlist manager service through its broadcasts, its saved status and the playlist
 * file. listen records broadcasts, and actions turns each recorded action into the name after
 * "broadcast."; status reads the state the manager stored. The tests cover a first start with no
 * file, loading a saved file, a file that has gone stale, refreshing, saving on leave, cancelling,
 * and empty file names.
 */
package com.alromex.songandlrics.wahyudev;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlaylistManagerTest extends ScreenTestBase {

    private static final List<String> SONGS = Arrays.asList("Morning Song", "Evening Song", "Night Song");
    /**
     * Broadcast and action names carry this prefix, while extra keys use the separate EXTRA
     * prefix, which has no screen name in it.
     */
    private static final String PREFIX = "com.alromex.songandlrics.wahyudev.Audio490388.PlaylistManager.";
    private static final String EXTRA = "com.alromex.songandlrics.wahyudev.PlaylistManager.extra.";

    private final List<Intent> broadcasts = new ArrayList<Intent>();

    /** Records the manager's broadcasts from now on. */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
        return actions;
    }

    private PlaylistLoadStatus status() {
        return Audio490388_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aFirstStartExpandsTheArraysAndSavesThem() {
        listen();
        launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(SONGS, rows());
        assertTrue(playlistFile().exists());
        assertEquals(PlaylistLoadStatus.SAVED, status());
    }

    @Test
    public void theNextStartLoadsTheSavedFileUnlessItIsADayOld() throws Exception {
        savePlaylist(new String[] { "Saved Song", "morning_song.wav", "ASSET" });
        listen();
        launch();
        assertEquals("PLAYLIST_LOADED", actions().get(0));
        assertEquals(Arrays.asList("Saved Song"), rows());

        // Stopping the screen writes the playlist, so the test writes its file again afterwards,
        // then ages it.
        controller.pause().stop().destroy();
        AndroidSystem.idle();
        savePlaylist(new String[] { "Saved Song", "morning_song.wav", "ASSET" });
        // Dates the file 25 hours back, so the next start reports it STALE and expands the default
        // songs again.
        assertTrue(playlistFile().setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        broadcasts.clear();
        launch();
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(SONGS, rows());
    }

    @Test
    public void refreshRunsTheSpinnerUntilTheExpansionEnds() {
        launch();
        selectOption(R.id.refresh);
        // A refresh through selectOption has ended by the time it returns, so the spinner is gone.
        assertEquals(SONGS, rows());
        assertNull(optionsMenu().findItem(R.id.refresh).getActionView());

        // Selecting the item directly, with no idle, catches the refresh still running and the
        // spinner in place.
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.refresh));
        assertTrue(optionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        // With no playlist to expand, the manager ends in ERROR_EXPANDING.
        Audio490388_PlaylistManager.setCurrentPlaylist(null);
        AndroidSystem.idle();
        assertEquals(PlaylistLoadStatus.ERROR_EXPANDING, status());
        assertNull(optionsMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void refreshKeepsThePlayingSongCurrent() {
        launch();
        tapRow(2);
        selectOption(R.id.refresh);
        // After the refresh, the playing third row stays activated.
        assertTrue(screen.playlistView.findViewHolderForAdapterPosition(2).itemView.isActivated());
        click(R.id.next);
        // Next from the third song gives the first.
        assertEquals("Morning Song", player().getTrackTitle());
    }

    @Test
    public void leavingSavesAndComingBackReloads() throws Exception {
        launch();
        // The file is removed so that its return proves the stop saved it.
        playlistFile().delete();
        controller.pause().stop();
        AndroidSystem.idle();
        assertTrue(playlistFile().exists());

        savePlaylist(new String[] { "Saved Song", "morning_song.wav", "ASSET" });
        controller.restart();
        AndroidSystem.idle();
        assertEquals(Arrays.asList("Saved Song"), rows());
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() {
        listen();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The CANCEL is sent before the LOAD, and the load that follows ends as cancelled: one
        // ERROR broadcast with status CANCELLED_LOADING.
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio490388_PlaylistManager.class));
        app.startService(Audio490388_PlaylistManager.createLoadIntent(app, "Audio490388_playlist.json"));
        AndroidSystem.idle();
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // An empty playlist gives the expansion something to cancel.
        Audio490388_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "title").build());
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio490388_PlaylistManager.class));
        app.startService(new Intent(PREFIX + "action.EXPAND", null, app, Audio490388_PlaylistManager.class));
        AndroidSystem.idle();
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        // The cancelled expansion wrote no playlist file.
        assertFalse(playlistFile().exists());
    }

    @Test
    public void anEmptyFileNameIsAnError() {
        listen();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // An empty file name fails the load with ERROR_LOADING.
        app.startService(Audio490388_PlaylistManager.createLoadIntent(app, ""));
        AndroidSystem.idle();
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        Audio490388_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "title").build());
        app.startService(new Intent(PREFIX + "action.SAVE", null, app, Audio490388_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", ""));
        AndroidSystem.idle();
        // An empty name fails the save as well, and each failure sends exactly one ERROR
        // broadcast.
        assertEquals("ERROR_SAVING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(Arrays.asList("ERROR", "ERROR"), actions());
    }
}
