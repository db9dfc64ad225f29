/*
 * Drives the player through the screen, checking its state, track title, displayed times and
 * buttons after taps, clicks, menu choices and simulated time. The default playlist is Morning,
 * Evening and Night Song, each about three seconds long. idleFor advances the clock so position,
 * blinking and the end of a song can be observed. Other tests send PLAY intents straight to the
 * audio service, carrying a pending intent that loads a saved playlist, and check share texts read
 * from the started activity.
 */
package com.alromex.songandlrics.wahyudev;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends ScreenTestBase {

    @Test
    public void tappingASongPlaysIt() {
        launch();
        // Row 1 of the default playlist is Evening Song.
        tapRow(1);

        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals("Evening Song", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("0:03", text(R.id.time_total));
        // One second of simulated time moves the position shown to "0:01".
        idleFor(1000);
        assertEquals("0:01", text(R.id.time_current));
        // The seek bar counts in milliseconds: after 1,000 ms its progress is 1,000, give or take
        // 100.
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 100);
    }

    @Test
    public void pauseKeepsThePlaceAndBlinksPlayResumesStopRewinds() {
        launch();
        tapRow(0);
        idleFor(1000);
        click(R.id.pause);
        int position = player().getPosition();
        // While paused, the current time is hidden at 500 ms and shown again at 1,000 ms, so it
        // blinks.
        idleFor(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // A second of pause does not move the position.
        assertEquals(position, player().getPosition());
        assertTrue(shown(R.id.play));

        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        // Play resumes within 50 ms of where pause left it.
        assertEquals(position, player().getPosition(), 50);

        selectOption(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        // Stop rewinds: the time shown returns to "0:00".
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void tappingAnotherSongWhileOneIsPausedPlaysItFromItsStart() {
        launch();
        tapRow(0);
        idleFor(1000);
        click(R.id.pause);
        tapRow(1);
        assertEquals("Evening Song", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        // The newly tapped song starts from zero, not from the paused song's position.
        assertEquals(0, player().getPosition(), 50);
    }

    @Test
    public void nextAndPreviousMoveThePlayingAndTheStoppedSong() {
        launch();
        click(R.id.next);
        // Next with nothing playing moves only the current index, from 0 to 1, and marks that row
        // activated, without starting playback.
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertTrue(screen.playlistView.findViewHolderForAdapterPosition(1).itemView.isActivated());

        click(R.id.play);
        assertEquals("Evening Song", player().getTrackTitle());
        click(R.id.next);
        assertEquals("Night Song", player().getTrackTitle());
        click(R.id.prev);
        // Two steps back from Night Song, at index 2, reach Morning Song at index 0.
        click(R.id.prev);
        assertEquals("Morning Song", player().getTrackTitle());
        assertEquals(AudioService.PlayerState.Playing, player().getState());
    }

    @Test
    public void movingTheSeekBarSeeks() {
        launch();
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Passes fromUser as true, as a drag by the user would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AndroidSystem.idle();
        assertEquals(2000, player().getPosition(), 50);
        // The seek moves the player to 2,000 ms, give or take 50, and the shown time follows.
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSwitchShowAndStay() {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        // Each repeat click moves on one mode: the current song, then all songs, then off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        Menu menu = optionsMenu();
        screen.onPrepareOptionsMenu(menu);
        // The menu's checked items match the modes chosen with the indicators.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        selectOption(R.id.repeat_mode_single);
        selectOption(R.id.shuffle_mode_off);
        // The choices made through the menu outlast the screen being destroyed and launched again.
        controller.pause().stop().destroy();
        launch();
        screen.onPrepareOptionsMenu(optionsMenu());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    }

    @Test
    public void theEndOfASongFollowsTheRepeatRule() {
        launch();
        selectOption(R.id.repeat_mode_single);
        tapRow(2);
        // 3,100 ms passes the end of the roughly three-second song; with repeat single, Night Song
        // plays again.
        idleFor(3100);
        assertEquals("Night Song", player().getTrackTitle());
        assertEquals(AudioService.PlayerState.Playing, player().getState());

        selectOption(R.id.repeat_mode_all);
        idleFor(3100);
        // With repeat all, the end of the last song wraps to the first.
        assertEquals("Morning Song", player().getTrackTitle());

        selectOption(R.id.repeat_mode_off);
        tapRow(2);
        idleFor(3100);
        // With repeat off, the end of the last song stops playback and rewinds.
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theAutoPlayExtraPlaysItsSong() {
        // The extra's value 2 is a row index, so the third song plays.
        launch(new Intent(RuntimeEnvironment.getApplication(), Audio490388.class).putExtra("AutoPlayTrack", 2));
        assertEquals("Night Song", player().getTrackTitle());
        assertEquals(AudioService.PlayerState.Playing, player().getState());
    }

    /** Asks the player for the second song of the app's playlist, which it loads if it lacks it. */
    private static void playTheSecondSongOfThePlaylist() {
        Context app = RuntimeEnvironment.getApplication();
        // The load intent reads the saved playlist file; it is wrapped in a pending intent so the
        // service can run it when it lacks the playlist the id names.
        Intent load = Audio490388_PlaylistManager.createLoadIntent(app, "Audio490388_playlist.json");
        app.startService(new Intent("com.alromex.songandlrics.wahyudev.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.alromex.songandlrics.wahyudev.extra.TRACK_INDEX", 1)
                .putExtra("com.alromex.songandlrics.wahyudev.extra.PLAYLIST_ID", "Audio490388/playlist_924517_714959_490388")
                .putExtra("com.alromex.songandlrics.wahyudev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        AndroidSystem.idle();
    }

    @Test
    public void aPlayForAPlaylistThePlayerLacksLoadsItFirst() throws Exception {
        savePlaylist(new String[] { "Saved Song", "morning_song.wav", "ASSET" }, new String[] { "Other Song", "night_song.wav", "ASSET" });
        playTheSecondSongOfThePlaylist();
        // "Other Song" is the second entry of the saved file, so the file was loaded before the
        // index was applied.
        assertEquals("Other Song", player().getTrackTitle());
        assertEquals(AudioService.PlayerState.Playing, player().getState());
    }

    @Test
    public void aPlayWaitingForAPlaylistWithNoSavedFilePlaysItOnceTheScreenExpandsIt() {
        // With no saved file, the PLAY waits until the launched screen expands the default
        // playlist, and then plays its index 1.
        playTheSecondSongOfThePlaylist();
        launch();
        assertEquals("Evening Song", player().getTrackTitle());
        assertEquals(AudioService.PlayerState.Playing, player().getState());
    }

    @Test
    public void shareNamesThePlayingTheCurrentOrTheSelectedSong() {
        launch();
        selectOption(R.id.share);
        // With nothing playing, share names the current song, which is at index 0.
        assertEquals("Listening to Morning Song", sharedText());
        tapRow(1);
        selectOption(R.id.share);
        assertEquals("Listening to Evening Song", sharedText());
        contextAction(4, 2);
        // Group 4 on row 2 shares that row's song.
        assertEquals("Listening to Night Song", sharedText());
    }

    @Test
    public void shareNamesTheAppWithNoSong() throws Exception {
        savePlaylist();
        launch();
        selectOption(R.id.share);
        // An empty playlist makes share name the app instead of a song.
        assertEquals("Listening to Song and Lyrics", sharedText());
    }

    @Test
    public void goToCurrentTrackAndTheContextPauseAndStop() {
        launch();
        selectOption(R.id.goto_current_track);
        assertEquals("No song is playing", ShadowToast.getTextOfLatestToast());
        tapRow(1);
        // Groups 16 and 17 on the playing row pause it and then stop it.
        contextAction(16, 1);
        assertEquals(AudioService.PlayerState.Paused, player().getState());
        contextAction(17, 1);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
    }

    private String sharedText() {
        // Each call takes the next started activity, so every share must be read once, in order.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }
}
