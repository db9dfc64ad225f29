package com.alromex.songandlrics.wahyudev;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Items compare as objects: a list expanded again holds new ones, so the
 * screen looks for the playing track in it.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        /** A song bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on a web server. */
        REMOTE,
        /** A live stream. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title, artist, album, year, uri, description;
    public TrackType type;

    /**
     * Builds an item from a playlist's resource arrays: file is the asset path or the URL.
     */
    public static class Builder {

        public String file, title, description;
        public TrackType type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = file;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }

    static AudioItem empty() {
        return new AudioItem();
    }

    boolean isLocal() {
        return type == TrackType.ASSET;
    }

    /** A bundled song's asset path: its file under the playlist's folder, if it has one. */
    String getAssetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /** Only a remote file can be downloaded into the cache. */
    boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** A track on the web is shared with its address. */
    boolean showsUri() {
        return type != null && !isLocal();
    }

    /** The URI without surrounding blanks or a trailing slash. */
    static String normalizeUri(String uri) {
        String normalized = uri.trim();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[] { title, artist, album, year, uri, description,
                type != null ? type.name() : null });
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            AudioItem item = new AudioItem();
            item.title = fields[0];
            item.artist = fields[1];
            item.album = fields[2];
            item.year = fields[3];
            item.uri = fields[4];
            item.description = fields[5];
            item.type = fields[6] != null ? TrackType.valueOf(fields[6]) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
