package com.alromex.songandlrics.wahyudev;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts the screen as the app's launcher does, with the Android system stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

    ActivityController<Audio490388> controller;
    Audio490388 screen;

    @Before
    public void newProcess() {
        AndroidSystem.newProcess();
        Playlist.invalidateCache();
        Audio490388_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    Audio490388 launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), Audio490388.class));
    }

    Audio490388 launch(Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible before
        // AndroidSystem.idle runs its work.
        controller = Robolectric.buildActivity(Audio490388.class, intent).setup();
        screen = controller.get();
        AndroidSystem.idle();
        return screen;
    }

    /** Saves a playlist of these items, each {title, uri, type}, as the manager would load it. */
    static void savePlaylist(String[]... items) throws IOException {
        // The JSON is built by appending text without escaping, so titles, uris and types must not
        // contain quotes or backslashes. For example, {"A","a.wav","ASSET"} gives
        // items:[{"title":"A","uri":"a.wav","type":"ASSET","description":"About A"}].
        StringBuilder json = new StringBuilder("{\"playlistId\":\"Audio490388/playlist_924517_714959_490388\",\"items\":[");
        // A comma goes before each item unless the last character is still '[', which is true only
        // for the first item; with no items the result is "items":[].
        for (String[] item : items)
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"title\":\"").append(item[0])
                    .append("\",\"uri\":\"").append(item[1]).append("\",\"type\":\"").append(item[2])
                    .append("\",\"description\":\"About ").append(item[0]).append("\"}");
        // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file; playlistFile() names
        // the same file.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio490388_playlist.json", 0)) {
            out.write(json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static File playlistFile() {
        return RuntimeEnvironment.getApplication().getFileStreamPath("Audio490388_playlist.json");
    }

    /**
     * Advances the main looper's clock by millis and runs whatever falls due, then lets
     * AndroidSystem drain services and tasks.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AndroidSystem.idle();
    }

    /**
     * Returns null when no AudioService is running.
     */
    AudioService player() {
        return AndroidSystem.service(AudioService.class);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        AndroidSystem.idle();
    }

    /** Taps the list's row at index. */
    void tapRow(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so index
        // must be a visible row or this throws.
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        AndroidSystem.idle();
    }

    List<String> rows() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        // Only laid-out children are read, so rows scrolled off screen are missing from the list;
        // each row keeps its title in android.R.id.text1.
        for (int index = 0; index < list.getChildCount(); index++)
            titles.add(((TextView) list.getChildAt(index).findViewById(android.R.id.text1)).getText().toString());
        return titles;
    }

    Menu optionsMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    void selectOption(int id) {
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        AndroidSystem.idle();
    }

    /** Delivers the context action of the group for the track, as the system does. */
    void contextAction(int group, int index) {
        // add(group, itemId, order, title) carries the action group as the group and the track
        // index as the item id, which is what onContextItemSelected reads.
        screen.onContextItemSelected(new RoboMenu(screen).add(group, index, 0, "action"));
        AndroidSystem.idle();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
