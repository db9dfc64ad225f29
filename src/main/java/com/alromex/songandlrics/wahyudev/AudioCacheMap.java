package com.alromex.songandlrics.wahyudev;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's records by track URI, with where each downloaded file is kept.
 */
public class AudioCacheMap {

    /** Told when a cached file has been deleted, or could not be. */
    interface MapDeleteListener {
        void onDeleted(String fromUri, String filePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    volatile MapDeleteListener deleteListener;
    volatile AudioCacheApi.StatusListener statusListener;

    AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The record of fromUri, made if there is none. */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    CacheItem.ItemStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /** Sets the status and tells the status listener of a change. */
    void setStatus(String fromUri, CacheItem.ItemStatus status) {
        CacheItem item = item(fromUri);
        if (item.status != status) {
            item.status = status;
            AudioCacheApi.StatusListener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    }

    boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    void setCached(String fromUri, boolean cached) {
        item(fromUri).flagged = cached;
    }

    boolean isCached(String fromUri) {
        return getItem(fromUri).flagged;
    }

    /** The downloaded file's path, or "" if none was given. */
    String getPath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    /** The folder of the downloaded files, on the shared storage. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /** A file name for fromUri: its last path segment, made unique by the URI's hash. */
    String generateFileName(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }

    /** Keeps fromUri's file under filename in the cache folder. */
    void setFileName(String fromUri, String filename) {
        item(fromUri).filePath = new File(getDirectory(), filename).getPath();
    }

    /** Sets the playback position of a track the cache holds. */
    void setProgress(String fromUri, int progress) {
        CacheItem item = items.get(fromUri);
        if (item != null)
            item.progress = progress;
    }

    /** The record of fromUri, or an empty one. */
    CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /** Adds the records of other, which win over this map's for a track both hold. */
    void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /** Writes this map to the app's private file of that name. */
    void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.flagged);
                out.writeUTF(item.filePath);
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads the map that save wrote to the app's private file of that name.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String fromUri = in.readUTF();
                item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
                item.flagged = in.readBoolean();
                item.filePath = in.readUTF();
                item.progress = in.readInt();
                map.items.put(fromUri, item);
            }
        }
        return map;
    }
}
