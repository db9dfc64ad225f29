package com.alromex.songandlrics.wahyudev;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with the current track, the play order and the repeat rule.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL for the next button, TRACK_ENDED when a track plays to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The expandable setting, read from resources once. */
    static Boolean expandable;

    public String playlistId, title, subtitle, description, type, sourceFile, folder, className;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.IDLE;
    public boolean autoPlay;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indexes in play order while shuffling. */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int currentIndex;

    Playlist() {
    }

    /**
     * Makes the playlist that a loaded file holds.
     */
    Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        playlistId = json.optString("playlistId", null);
        title = json.optString("title", null);
        subtitle = json.optString("subtitle", null);
        description = json.optString("description", null);
        type = json.optString("type", null);
        sourceFile = json.optString("sourceFile", null);
        folder = json.optString("folder", null);
        className = json.optString("className", null);
        currentIndex = json.optInt("currentIndex");
        JSONArray list = json.optJSONArray("items");
        for (int index = 0; list != null && index < list.length(); index++) {
            JSONObject entry = list.optJSONObject(index);
            AudioItem item = new AudioItem();
            item.title = entry.optString("title", null);
            item.artist = entry.optString("artist", null);
            item.album = entry.optString("album", null);
            item.year = entry.optString("year", null);
            item.uri = entry.optString("uri", null);
            item.description = entry.optString("description", null);
            item.type = AudioItem.TrackType.valueOf(entry.optString("type", AudioItem.TrackType.REMOTE.name()));
            items.add(item);
        }
    }

    /** Whether this app's playlist is loaded, expanded and saved by the playlist manager. */
    static boolean isExpandable(Context context) {
        if (expandable == null)
            expandable = context.getResources().getBoolean(R.bool.Audio490388_playlist_expandable);
        return expandable;
    }

    /** Makes isExpandable read the setting again. */
    static void invalidateCache() {
        expandable = null;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** A valid index whose item has something to play. */
    public boolean isPlayableIndex(int index) {
        String uri = getItemUri(index);
        return uri != null && uri.length() > 0;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The current index, or -1 if the list has no such item. */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** True if other is the same playlist, whatever its contents. */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    /** Draws a new play order for shuffling. */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int index = 0; index < size(); index++)
            order.add(index);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK keeps it; past the
     * last track ALL_TRACKS and the next button wrap to the first, and OFF ends the list.
     *
     * @return false if there is no track to play next
     */
    public boolean advance(AdvanceReason reason) {
        if (size() == 0)
            return false;
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int position = playPosition() + 1;
        if (position >= size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public boolean previous() {
        if (size() == 0)
            return false;
        int position = playPosition() - 1;
        currentIndex = trackAt(position < 0 ? size() - 1 : position);
        return true;
    }

    private boolean shuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return false;
        if (shuffleOrder == null || shuffleOrder.size() != size())
            shuffle();
        return true;
    }

    private int playPosition() {
        return shuffling() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position) {
        return shuffling() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from a screen's resource arrays.
     */
    public static class PlaylistExpander {

        public enum ExpandState { IDLE, RUNNING, CANCELLED, FINISHED }

        public volatile ExpandState state = ExpandState.IDLE;
        public String playlistId, title, subtitle, description, type, sourceFile, folder, className;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        /** When the expansion finished. */
        public long timestamp;

        /** For the screen, whose title names the playlist. */
        public PlaylistExpander(Context context) {
            if (context instanceof Activity)
                title = String.valueOf(((Activity) context).getTitle());
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Makes the items from the four arrays, which must be of one length: each type is a
         * TrackType name. Arrays of different lengths give no items.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            List<AudioItem> expanded = new ArrayList<AudioItem>();
            int size = files.length;
            if (titles.length == size && descriptions.length == size && types.length == size) {
                for (int index = 0; index < size; index++) {
                    if (isCancelled())
                        return this;
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.file = files[index];
                    builder.title = titles[index];
                    builder.description = descriptions[index];
                    builder.type = AudioItem.TrackType.valueOf(types[index]);
                    expanded.add(builder.build());
                }
            }
            items = expanded;
            timestamp = System.currentTimeMillis();
            state = ExpandState.FINISHED;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.type = type;
            playlist.sourceFile = sourceFile;
            playlist.folder = folder;
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.expandState = state;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (items != null)
                playlist.items = items;
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * A playlist as a JSON file in the app's private storage.
     */
    public static class PlaylistFile {

        public enum PlaylistState { IDLE, SAVING, SAVED, ERROR, CANCELLED }

        public volatile PlaylistState state = PlaylistState.IDLE;
        /** When the loaded file was last written. */
        public long lastModified;
        /** What a load read. */
        JSONObject json;
        /** What a write saves. */
        private Playlist playlist;

        public PlaylistFile() {
            json = new JSONObject();
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file. A file that is not JSON leaves the state ERROR.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         */
        public void load(Context context, String name) throws IOException {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                for (int count; !isCancelled() && (count = in.read(buffer)) > 0; )
                    text.write(buffer, 0, count);
            }
            lastModified = context.getFileStreamPath(name).lastModified();
            try {
                json = new JSONObject(text.toString("UTF-8"));
            } catch (JSONException e) {
                if (!isCancelled())
                    state = PlaylistState.ERROR;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistState.CANCELLED;
        }

        public void write(DataOutputStream os) throws IOException {
            try {
                JSONArray list = new JSONArray();
                for (AudioItem item : playlist.items) {
                    list.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("uri", item.uri)
                            .put("description", item.description).put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("playlistId", playlist.playlistId)
                        .put("title", playlist.title).put("subtitle", playlist.subtitle)
                        .put("description", playlist.description).put("type", playlist.type)
                        .put("sourceFile", playlist.sourceFile).put("folder", playlist.folder)
                        .put("className", playlist.className).put("currentIndex", playlist.currentIndex)
                        .put("items", list);
                os.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
