/*
 * Handles each request on the service's worker thread. It picks a shared folder from the sound
 * type and registers a MediaStore audio row for a file named after the last path segment of the
 * track URI. It then streams the track's bytes into that row or file and sets the row's URI as the
 * system default for the type. The row is inserted before copying, so a failed registration stops
 * before any bytes are written. Any IOException or RuntimeException, a missing item included, ends
 * in an ERROR broadcast instead.
 */
package com.alromex.songandlrics.wahyudev;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder of its sound type, registers the copy as audio of that
 * type and makes it the default ringtone, notification sound or alarm sound. Broadcasts
 * RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.alromex.songandlrics.wahyudev.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // TYPE_ALARM and TYPE_NOTIFICATION get their own folders; any other type, the default
        // TYPE_RINGTONE included, uses the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        Intent result;
        try {
            String name = new File(Uri.parse(item.uri).getPath()).getName();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Exactly one of the three flags is true for each of the three known types; an unknown
            // type sets none of them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Android 10 and later place the copy themselves; earlier ones register a file.
            File copy = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                copy = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null)
                throw new IOException("Unable to register " + name);
            try (InputStream in = open(item, folder);
                 OutputStream out = copy != null ? new FileOutputStream(copy) : getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; )
                    out.write(buffer, 0, count);
            }
            // This call needs permission to write system settings. Without it a SecurityException
            // is thrown, which is caught below as a RuntimeException.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").setData(uri);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The track's bytes: a bundled asset, the cached download, or the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isLocal())
            return getAssets().open(item.getAssetPath(folder));
        // A remote track is read from the cached copy when AudioService has one, so a downloaded
        // track is not fetched again.
        String cached = AudioService.cachedPath(item.uri);
        return cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }
}
