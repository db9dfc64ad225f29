/*
 * Tests the track info dialog that context action group 6 opens for the row whose index is the
 * item id, against a LoopbackServer that is created for each test and closed after it. Each test
 * saves a playlist, launches the screen, and checks the dialog's title, description and station
 * text for bundled, remote, live and unreachable items, and that only one dialog shows. Two tests
 * deliver the action while idling only the main looper, which leaves the AsyncTask queued in
 * AndroidSystem. They then cancel the dialog or recreate the activity while the lookup is pending.
 */
package com.alromex.songandlrics.wahyudev;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackInfoTest extends ScreenTestBase {

    /**
     * A field initializer cannot throw a checked exception, so newServer wraps the IOException in
     * an unchecked one.
     */
    private final LoopbackServer server = newServer();

    private static LoopbackServer newServer() {
        try {
            return new LoopbackServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The dialog on top, which must be the track info dialog. */
    private Dialog infoDialog() {
        // Returns the last dialog shown, after asserting that it is still showing and holds the
        // info layout's title view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.title_text) != null);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aBundledSongAndARemoteFileShowTheirTitleAndDescription() throws Exception {
        // 2048 zero bytes with an audio type are enough, because only the title and description
        // are checked.
        server.serve("/song.wav", new byte[2048], "audio/wav", null);
        savePlaylist(new String[] { "Bundled Song", "morning_song.wav", "ASSET" },
                new String[] { "Remote Song", server.url("/song.wav"), "REMOTE" });
        launch();
        contextAction(6, 0);
        assertEquals("Bundled Song", text(infoDialog(), R.id.title_text));
        // Exactly one dialog is showing, so the lookup did not leave a second one up.
        assertEquals(1, countShowing());
        assertEquals("About Bundled Song", text(infoDialog(), R.id.description_text));
        // Dismissed so that only the second item's dialog is showing when it is checked.
        infoDialog().dismiss();
        contextAction(6, 1);
        assertEquals("Remote Song", text(infoDialog(), R.id.title_text));
        assertEquals("About Remote Song", text(infoDialog(), R.id.description_text));
    }

    @Test
    public void aLiveStationShowsWhatTheStationReports() throws Exception {
        // After the name come online 1, current 12, unique 9, peak 25, max 100 and bitrate 128;
        // /7.html writes them in the order current,online,peak,max,unique,bitrate, so the parser
        // must map the positions back.
        server.station("/stream", "Test FM", 1, 12, 9, 25, 100, 128);
        savePlaylist(new String[] { "Station", server.url("/stream"), "LIVE" });
        launch();
        contextAction(6, 0);
        String newline = System.getProperty("line.separator");
        // The title is the item title, a blank line, and then the icy-name header that the stream
        // sends.
        assertEquals("Station" + newline + newline + "Test FM", text(infoDialog(), R.id.title_text));
        assertEquals("Station is online" + newline + "Listeners: 12 (9 unique)" + newline + "Peak listeners: 25"
                + newline + "Max listeners: 100" + newline + "Bitrate: 128 kbps", text(infoDialog(), R.id.shoutcast_text));
    }

    @Test
    public void anUnreachableStationOrAMissingAssetShowsTheItem() throws Exception {
        // The URL is read before the server closes, so it points at a port where nothing listens
        // any more.
        String closed = server.url("/stream");
        server.close();
        savePlaylist(new String[] { "Gone FM", closed, "LIVE" }, new String[] { "Lost Song", "lost.wav", "ASSET" });
        launch();
        contextAction(6, 0);
        assertEquals("Gone FM", text(infoDialog(), R.id.title_text));
        // No report could be read, so the station text stays empty while the item's title still
        // shows.
        assertEquals("", text(infoDialog(), R.id.shoutcast_text));
        infoDialog().dismiss();
        contextAction(6, 1);
        assertEquals("Lost Song", text(infoDialog(), R.id.title_text));
        assertEquals(1, countShowing());
    }

    @Test
    public void cancellingTheLookupShowsNothingAndTheDialogOutlivesARotation() throws Exception {
        server.station("/stream", "Test FM", 1, 12, 9, 25, 100, 128);
        savePlaylist(new String[] { "Station", server.url("/stream"), "LIVE" });
        launch();
        // Without AndroidSystem.idle the AsyncTask stays in its waiting queue, so idling the main
        // looper shows the dialog while the lookup has not started.
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 0, 0, "info"));
        shadowOf(Looper.getMainLooper()).idle();
        // cancel() runs the dialog's cancel listener, which dismiss() would not.
        ShadowDialog.getLatestDialog().cancel();
        AndroidSystem.idle();
        assertEquals(0, countShowing());
        // Cancelling also drops the screen's reference to the pending lookup.
        assertNull(screen.trackInfoTask);

        contextAction(6, 0);
        ScrollView scroll = (ScrollView) infoDialog().findViewById(R.id.scrollview);
        // Scrolled to 30 so the check after recreation proves the dialog's state was restored
        // rather than rebuilt at 0.
        scroll.scrollTo(0, 30);
        // recreate() destroys the activity and builds a new one from its saved state, so screen
        // must be read again from the controller.
        controller.recreate();
        screen = controller.get();
        AndroidSystem.idle();
        assertEquals(30, ((ScrollView) infoDialog().findViewById(R.id.scrollview)).getScrollY());
        assertEquals("About Station", text(infoDialog(), R.id.description_text));
        // Only the end is compared, because the title starts with the item title and line breaks
        // before the station name.
        assertTrue(text(infoDialog(), R.id.title_text).endsWith("Test FM"));
    }

    @Test
    public void aRotationWhileABundledSongsLookupWaitsForThePlaylistShowsTheSong() throws Exception {
        savePlaylist(new String[] { "Bundled Song", "morning_song.wav", "ASSET" });
        launch();
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 0, 0, "info"));
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup is still queued, so it completes only after the new activity exists.
        controller.recreate();
        screen = controller.get();
        AndroidSystem.idle();
        assertEquals("Bundled Song", text(infoDialog(), R.id.title_text));
        // The song shows in one dialog, not in one dialog per activity.
        assertEquals(1, countShowing());
    }

    private static int countShowing() {
        int showing = 0;
        // A dialog shown more than once can appear repeatedly in getShownDialogs, so the set
        // counts each dialog once.
        for (Dialog dialog : new HashSet<Dialog>(ShadowDialog.getShownDialogs()))
            showing += dialog.isShowing() ? 1 : 0;
        return showing;
    }
}
