/*
 * Launches the screen with Playlist.expandable turned off and checks the toolbar title "Songs", an
 * unselected track, both times at 0:00, and rows that match the bundled track title array in
 * order.
 */
package com.alromex.songandlrics.wahyudev;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class ScreenTest extends ScreenTestBase {

    @Test
    public void opensWithTheSongsOfTheArrays() {
        Playlist.expandable = false;
        launch();

        assertEquals("Songs", screen.getSupportActionBar().getTitle().toString());
        assertEquals("No song selected", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio490388_track_titles)), rows());
    }
}
