/*
 * Keeps a per-file index of remote audio URIs and their locally cached copies, and turns requests
 * from bound clients or start intents into work for separate downloader, loader, saver and updater
 * services. Those services report back through local broadcasts, which the four inner receivers
 * match against the current cache file name and the loading and saving name markers. The receivers
 * then update the current map and re-broadcast the result under this service's own actions. The
 * activeDownloads counter and the pendingDownloads set keep the service in the foreground while
 * downloads run; when the counter drops to zero, unsaved changes are written and the notification
 * is removed. A static registry maps file names to AudioCacheMap objects so that the other
 * services can reach the same map by name.
 */
package com.alromex.songandlrics.wahyudev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service for caching and managing audio files
 */

public class AudioCacheService extends Service implements AudioCacheApi {

    // Notification channel ID for Android 8.0+
    private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

    // Tag for shared preferences
    private static final String SHARED_PREFS_TAG = "AudioCacheService";

    //Queued but not yet downloaded files
    private Set<String> pendingDownloads;

    // Current filename of cache
    String currentFileName = "";

    // Name of file to be loaded after saving
    private String queuedFileName = "";

    // Last cache save time
    private long lastSaveTime;

    // Last cache update time
    private long lastUseTime;

    // Currently active downloads
    private int activeDownloads;

    // Filename currently being saved
    private String savingFileName;

    // Filename currently being loaded
    private String loadingFileName;

    // Cache of all cache objects
    private static Map<String,AudioCacheMap> audioCacheMaps = null;

    // Listener for deleted cache items
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        // Installed as each adopted map's delete listener. It reports an item deletion as a
        // DELETED broadcast, or as an ERROR broadcast whose localized message names the file path.
        @Override
        public void onDeleted(String fromUri, String filePath, boolean success) {
            if (success) {
                 // Deleted
                broadcastDeleted(fromUri, filePath);
            } else {
                // Unable to delete
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    // Current audio cache object
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    // Downloads notification builder
    private NotificationCompat.Builder notificationBuilder;

    // Current listener
    private AudioCacheApi.StatusListener listener;

    // Local broadcaster
    LocalBroadcastManager localBroadcaster;

    // Broadcaster receiver for cache saver service
    private AudioCacheSaverReceiver saverReceiver;

    // Broadcast receiver for cache loader service
    private AudioCacheLoaderReceiver loaderReceiver;

    // Notification manager
    private NotificationManager notificationManager;

    // Broadcast receiver for audio cache updater service
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Broadcast receiver for file downloader service
    private FileDownloaderReceiver downloaderReceiver;

    // Listener for cache item status changes
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
        // Installed as the statusListener of every map this service adopts. It turns item status
        // changes into STATUS_CHANGE broadcasts.
        @Override
        public void onStatusChanged(String fromUri, CacheItem.ItemStatus status) {
            // Every status change counts as a use, so hasUnsavedChanges becomes true and the next
            // saveIfChanged writes the map. For example, with a last save at 1000 ms and a change
            // at 1500 ms, 1500 > 1000 holds.
            lastUseTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.alromex.songandlrics.example.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by its enum constant name, so receivers compare against
            // CacheItem.ItemStatus names rather than ordinals.
            localIntent.putExtra("com.alromex.songandlrics.example.extra.STATUS", status.name());
            localIntent.putExtra("com.alromex.songandlrics.example.extra.FILE", fromUri);
            localBroadcaster.sendBroadcast(localIntent);
            // The local broadcast is sent first; a directly attached listener, when set, is told
            // after it.
            if (listener!=null)
                listener.onStatusChanged(fromUri, status);
        }
    };


    /**
     * Registers a cache for a filename
     * @param filename cache filename
     * @param cacheMap cache object, or null to unregister
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        // Null or empty names are ignored, so neither registration nor removal can happen under an
        // empty key.
        if (filename == null || filename.length() == 0) {
            return;
        }
        // The registry is static and created lazily, so it outlives a single service instance and
        // is shared with any class that calls getCacheMap. ConcurrentHashMap allows lookups from
        // other threads.
        if (audioCacheMaps==null) {
            audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (audioCacheMaps!=null) {
            // Passing null for the map removes the entry instead of storing null, which
            // ConcurrentHashMap would reject.
            if (cacheMap!=null) {
                audioCacheMaps.put(filename, cacheMap);
            } else {
                audioCacheMaps.remove(filename);
            }
        }
    }

    /**
     * Get not found flag for filename
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        // The filename must not be null because it is dereferenced here; an empty name is never
        // reported as not found.
        if (filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_TAG, MODE_PRIVATE);
            if (sharedPrefs!=null) {
                // The flag lives in private shared preferences under "notfound_" plus the filename
                // and defaults to false when it was never written.
                return sharedPrefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }


    /**
     * Class for receiving broadcasts from audio cache updater service
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        /**
         * Handles completions that AudioCacheUpdater reports for downloads belonging to a cache
         * file other than the current one. The KEY extra holds the source URI and PATH holds the
         * local path.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean autoplay;
            if ("com.alromex.songandlrics.example.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alromex.songandlrics.example.extra.KEY");
                if (fromUri!=null && fromUri.length() > 0) {
                    final String filename = intent.getStringExtra("com.alromex.songandlrics.example.extra.PATH");
                    autoplay = intent.getBooleanExtra("com.alromex.songandlrics.example.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent travels inside the broadcast from the original
                    // download request. A cancelled PendingIntent is silently skipped.
                    if (autoplay) {
                        // Execute autoplay action
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.alromex.songandlrics.example.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a URI still in pendingDownloads lowers the counter. A download this
                    // service never tracked is reported as downloaded but leaves the foreground
                    // state alone.
                    if (isPendingDownload(fromUri)) {
                        // Queued download finished
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when it becomes empty, so isPendingDownload
                                // and addPendingDownload both handle the null case.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filename);
                        // Make sure service stays active while there are pending downloads
                        activeDownloads--;
                        // With two downloads started the counter is 2: the first completion gives
                        // 1 and the service stays in the foreground, and the second gives 0, which
                        // saves changes and removes the notification. Clamping keeps the value
                        // from going negative when a URI became pending without raising the
                        // counter.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Background audio file downloaded
                        broadcastDownloaded(fromUri, filename);

                    }
                }
            } else if ("com.alromex.songandlrics.example.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alromex.songandlrics.example.extra.KEY");
                // Cancellations and errors from the updater only adjust tracking for queued URIs;
                // no broadcast is sent for them here.
                if (fromUri!=null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    // Queued download canceled
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Make sure service stays active while there are pending downloads
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.alromex.songandlrics.example.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alromex.songandlrics.example.extra.KEY");
                if (fromUri!=null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    // Queued download error
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Make sure service stays active while there are pending downloads
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Class for receiving broadcasts from file downloader service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles every FileDownloader event. Each event carries the cache filename that was
         * current when its download started.
         */
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // download() stores currentFileName in this extra, so comparing it with the current
            // name tells whether the event belongs to the map in use now.
            final String filename = intent.getStringExtra("com.alromex.songandlrics.example.extra.AUDIO_CACHE_FILENAME");
            boolean autoplay;
            // An event is taken up when its cache file is still current or the current map already
            // holds its URI. Other events, apart from DOWNLOADED, are ignored.
            final boolean filenameMatch = filename!=null && filename.equals(currentFileName);
            if ("com.alromex.songandlrics.example.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alromex.songandlrics.example.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (filenameMatch || cacheMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.alromex.songandlrics.example.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                    // Marks the URI as pending even if it was started elsewhere. The counter is
                    // not raised here, so the later decrement relies on the clamp at zero.
                    addPendingDownload(fromUri);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.alromex.songandlrics.example.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.alromex.songandlrics.example.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.alromex.songandlrics.example.extra.TO_PATH", toPath);
                    localBroadcaster.sendBroadcast(localIntent);
                }
            }
            // DOWNLOADED is handled in two independent parts: updating the current map when it
            // owns the URI, and handing the result to AudioCacheUpdater when the download's cache
            // file is not the current one. Both can run for the same event.
            if ("com.alromex.songandlrics.example.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alromex.songandlrics.example.extra.FROM_URI");
                if (fromUri!=null && fromUri.length() > 0) {
                    if (filenameMatch || cacheMap.hasItem(fromUri)) {
                        // Current audio cache file downloaded
                        final String toPath = intent.getStringExtra("com.alromex.songandlrics.example.extra.TO_PATH");
                        // The item is marked cached before its status changes, so a listener
                        // reacting to DOWNLOADED already sees the file as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        autoplay = intent.getBooleanExtra("com.alromex.songandlrics.example.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // Execute autoplay action
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alromex.songandlrics.example.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Whether the download counts as queued must be decided before the URI is
                        // removed from pendingDownloads; after removal isPendingDownload would
                        // return false.
                        boolean queuedDownload = filenameMatch || isPendingDownload(fromUri);
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (queuedDownload) {
                            // Make sure service stays active while there are pending downloads
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was started for a different cache file, so that file's record
                    // is updated in the background by AudioCacheUpdater, which later answers
                    // through AudioCacheUpdaterReceiver.
                    if (!filenameMatch) {
                        // Save downloaded audio file in background to cache
                        final String toPath = intent.getStringExtra("com.alromex.songandlrics.example.extra.TO_PATH");
                        if (filename!=null && filename.length()>0
                                && fromUri!=null && fromUri.length() > 0
                                && toPath!=null && toPath.length()>0) {
                            // Starts from a copy of all incoming extras, such as autoplay and its
                            // PendingIntent, then overwrites the filename, key and path under the
                            // names the updater reads.
                            Intent updaterIntent = new Intent("com.alromex.songandlrics.example.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent!=null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.alromex.songandlrics.example.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.alromex.songandlrics.example.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.alromex.songandlrics.example.extra.PATH", toPath);
                            // On Android 8.0 and later a service started this way must call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress only updates the notification text and bar; the cache map is not touched.
            if ("com.alromex.songandlrics.example.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alromex.songandlrics.example.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (filenameMatch || cacheMap.hasItem(fromUri))) {
                    final long progress = intent.getLongExtra("com.alromex.songandlrics.example.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.alromex.songandlrics.example.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.alromex.songandlrics.example.extra.TO_PATH");
                    // Shows only the last path segment, splitting on '/' and then on '\\'. For
                    // example, "/x/cache/a.mp3" gives "a.mp3", "C:\\m\\b.mp3" gives "b.mp3", and
                    // "c.mp3" is kept whole.
                    String name = "";
                    if (toPath!=null) {
                        int p = toPath.lastIndexOf('/');
                        if (p < 0)
                            p = toPath.lastIndexOf('\\');
                        if (p >= 0) {
                            name = toPath.substring(p + 1);
                        } else {
                            name = toPath;
                        }
                    }
                    // The byte counts are narrowed to int for the progress bar. The builder is
                    // shared, so this content text stays on it until the next change.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as the foreground notification from download(), so the
                    // ongoing notification is updated in place rather than duplicated.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.alromex.songandlrics.example.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alromex.songandlrics.example.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (filenameMatch || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                    // As with DOWNLOADED, an event for the current cache file counts as queued
                    // even when its URI is not in pendingDownloads.
                    boolean queuedDownload = filenameMatch || isPendingDownload(fromUri);
                    if (queuedDownload) {
                        // Queued download canceled
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Make sure service stays active while there are pending downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.alromex.songandlrics.example.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alromex.songandlrics.example.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (filenameMatch || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                    // A message from the downloader is forwarded in the FILE extra of an ERROR
                    // broadcast. broadcastErrorMessage puts its text under ERROR_MESSAGE instead,
                    // so receivers of ERROR may see either form.
                    String errorMessage = intent.getStringExtra("com.alromex.songandlrics.example.extra.ERROR_MESSAGE");
                    if (errorMessage!=null && errorMessage.length()>0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.alromex.songandlrics.example.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.alromex.songandlrics.example.extra.FILE", errorMessage);
                        localBroadcaster.sendBroadcast(localIntent);
                    } else {
                        broadcastError();
                    }
                    boolean queuedDownload = filenameMatch || isPendingDownload(fromUri);
                    if (queuedDownload) {
                        // Queued download error
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Make sure service stays active while there are pending downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Class to receive broadcasts from cache loader service
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles results from AudioCacheLoader. Ordinary loads are matched against
         * loadingFileName and currentFileName; merge loads fold an older cache file into the
         * current map.
         */
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alromex.songandlrics.example.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.alromex.songandlrics.example.extra.FILENAME");
                if (filename!=null && filename.length()>0) {
                    // A merge load concerns a file other than the current one. Its registered map
                    // takes the current map's items, becomes the current map under the current
                    // name, and the old file is deleted and flagged as not found.
                    if (intent.getBooleanExtra("com.alromex.songandlrics.example.extra.MERGE_AND_DELETE",false)) {
                        boolean success = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            // The merge needs the map already registered under the loaded name;
                            // without it nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap newCacheMap = getCacheMap(filename);
                            if (newCacheMap != null) {
                                newCacheMap.deleteListener = mapDeleteListener;
                                newCacheMap.statusListener = itemListener;
                                if (newCacheMap != cacheMap && cacheMap != null) {
                                    newCacheMap.merge(cacheMap);
                                }
                                // The map registered for the loaded file becomes the current map,
                                // but currentFileName stays the same. It is then registered under
                                // the current name and removed from the old name below.
                                cacheMap = newCacheMap;
                                registerCacheMap(currentFileName, cacheMap);
                                // Delete orphaned map file
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean deleted) {}
                                    });
                                    deleteTask.execute(new String[]{path});
                                }
                                // Flags the old name as not found in shared preferences, which
                                // isMarkedNotFound reports later.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (audioCacheMaps != null) {
                                        audioCacheMaps.remove(filename);
                                    }
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            lastUseTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Load results for any file other than the current one are ignored, but
                        // its loading marker is cleared so it can be loaded again.
                        // Switching with migrate=true merges the current map's items into the
                        // registered map for this file.
                        if (filename.equals(currentFileName)) {
                            // loadingFileName is cleared only after this call. If no map is
                            // registered for the name, the loadFile call inside openCacheMap sees
                            // the same name still loading and does not start a second load.
                            openCacheMap(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastUseTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        } else if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.alromex.songandlrics.example.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alromex.songandlrics.example.extra.FILENAME");
                // Only the load this service is waiting for is reported as cancelled; stale
                // results for other names are dropped.
                if (filename!=null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.alromex.songandlrics.example.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.alromex.songandlrics.example.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.alromex.songandlrics.example.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only recorded in preferences; no error is
                // broadcast, since the current map is still valid.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename!=null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.alromex.songandlrics.example.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alromex.songandlrics.example.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.alromex.songandlrics.example.extra.MERGE_AND_DELETE", false);
                // Merge load errors are not broadcast; only the ordinary load being waited for
                // reports an error and clears its marker.
                if (!merge && filename!=null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }

    }

    /**
     * Class to receive broadcasts from cache saver service
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles results from AudioCacheSaver, accepting only the save named in savingFileName.
         * Every outcome clears that marker and starts any load queued behind the save.
         */
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alromex.songandlrics.example.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.alromex.songandlrics.example.extra.FILENAME");
                if (filename!=null && filename.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime, so after a cancelled or failed
                    // save hasUnsavedChanges stays true.
                    lastSaveTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.alromex.songandlrics.example.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.alromex.songandlrics.example.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(localIntent);
                    savingFileName = "";
                    // A load queued while a save was running starts now, after the save has
                    // finished writing.
                    if (queuedFileName!=null && queuedFileName.length()>0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.alromex.songandlrics.example.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alromex.songandlrics.example.extra.FILENAME");
                if (filename!=null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName!=null && queuedFileName.length()>0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.alromex.songandlrics.example.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alromex.songandlrics.example.extra.FILENAME");
                if (filename!=null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName!=null && queuedFileName.length()>0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Save audio cache if it has been changed
     */
    private void saveIfChanged() {
        // Writes only when a status change or load happened after the last confirmed save.
        if (hasUnsavedChanges()) {
            saveFile(currentFileName, cacheMap);
        }
    }

    /**
     * Save audio cache file in background
     */
    private void saveFile(String filename, AudioCacheMap cacheMap) {
        if (filename!=null && filename.length() > 0) {
            // A second request for the name already being saved is dropped, so at most one save
            // per name is in flight from this service.
            if (cacheMap!=null && (!filename.equals(savingFileName))) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the filename, so the map is registered under that
                // name first, where getCacheMap can return it.
                registerCacheMap(filename, cacheMap);
                intent.putExtra("com.alromex.songandlrics.example.extra.FILENAME", filename);
                // Set before the saver starts so that its SAVED, CANCELLED or ERROR broadcast can
                // be matched in AudioCacheSaverReceiver.
                savingFileName = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Get audio cache object for filename
     * @param filename cache filename
     * @return registered cache object, or null
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before any registration, or when nothing is
        // registered under the name.
        if (filename!=null && filename.length() > 0) {
            if (audioCacheMaps!=null) {
                return audioCacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Mark filename as not found
     */
    private static void markNotFound(Context context, String filename) {
        if (filename!=null && filename.length()>0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_TAG, MODE_PRIVATE);
            if (sharedPrefs!=null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor!=null) {
                    prefsEditor.putBoolean("notfound_"+filename, true);
                    // apply() commits the change to memory at once and writes it to disk
                    // asynchronously.
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Check if current audio cache has been changed but not yet saved
     */
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so nothing counts as changed until the first status change or
        // successful load sets lastUseTime.
        return (lastUseTime > lastSaveTime);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Get notification builder for service
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Callers change the content text and progress on this shared
        // builder before each build, so old values remain until overwritten.
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Maintain activity to finish pending downloads
     */
    private void addPendingDownload(String fromUri) {
        // ArraySet stores each URI once, so a repeated DOWNLOADING event for the same URI does not
        // grow the set.
        if (pendingDownloads==null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Send error broadcast
     */
    final void broadcastError() {
        // Sends a generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE.
        Intent localIntent = new Intent();
        localIntent.setAction("com.alromex.songandlrics.example.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.alromex.songandlrics.example.extra.FILE", "");
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Start saving audio cache
     */
    final void saveCache(String filename) {
        saveFile(filename, cacheMap);
    }

    /**
     * Update progress value of cache item
     */
    public final void setProgress(String fromUri, int progress) {
        // cacheMap is null only after onDestroy, so these wrappers do nothing once the service is
        // destroyed.
        if (cacheMap!=null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Update status value of cache item
     */
    public final void setItemStatus(String fromUri, CacheItem.ItemStatus status) {
        if (cacheMap!=null)
            cacheMap.setStatus(fromUri, status);
    }

    /**
     * Reports a finished download. The second argument is the local path, sent as TO_PATH.
     */
    final void broadcastDownloaded(String fromUri, String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.alromex.songandlrics.example.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.alromex.songandlrics.example.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.alromex.songandlrics.example.extra.TO_PATH", filename);
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Switch cache objects
     * @param migrate migrate any existing pending downloads to the new cache
     */
    final void openCacheMap(String filename, boolean migrate) {
        // A map already registered for the name, for example by a loader, is adopted directly;
        // otherwise an empty map is registered and filled by a background load.
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap==null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = itemListener;
            registerCacheMap(filename, cacheMap);
            // The empty map is registered before the load starts, so lookups by this name find the
            // map even while it is still being filled.
            loadFile(filename);
        } else {
            newMap.deleteListener = mapDeleteListener;
            newMap.statusListener = itemListener;
            // Merging happens only when asked for and only into a different, already registered
            // map; a freshly created map never receives the previous map's items.
            if (migrate && cacheMap!=null && newMap!=cacheMap)
                newMap.merge(cacheMap);
            cacheMap = newMap;
        }
        // The current name is switched in both branches, after the map itself, so download events
        // tagged with the old name stop matching from here on.
        currentFileName = filename;
    }

    /**
     * Close the cache object of filename, so that it no longer reports to this service
     */
    final void closeCacheMap(String filename) {
        // Only the current file can be closed. The map remains referenced in cacheMap and in the
        // registry, but its events no longer reach this service.
        if (filename!=null && filename.equals(currentFileName)) {
            if (cacheMap!=null) {
                cacheMap.statusListener = null;
                cacheMap.deleteListener = null;
            }
            currentFileName = "";
        }
    }

    /**
     * Start downloading audio file to background cache
     * @return false if error starting download
     */
    public final boolean download(String fromUri, boolean overwriteIfExists, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending reports success without starting a second download or
        // raising the counter.
        if (isPendingDownload(fromUri)) {
            // Already downloading
            return true;
        }
        boolean success = false;
        if (cacheMap!=null && fromUri!=null && fromUri.length() > 0) {
            // A cached item whose file still exists is reported as ALREADY_IN_CACHE and left as
            // is. If the cache entry exists but the file is gone, the code falls through to a new
            // download.
            if (!overwriteIfExists && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getPath(fromUri);
                File f = new File(filePath);
                if (f.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.alromex.songandlrics.example.AudioCache.broadcast.ALREADY_IN_CACHE");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.alromex.songandlrics.example.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.alromex.songandlrics.example.extra.TO_PATH", filePath);
                    localBroadcaster.sendBroadcast(localIntent);
                    return true;
                }
            }
            // When ConnectivityUtils is not ready, nothing is queued, the counter is not touched,
            // and false is returned.
            if (ConnectivityUtils.isReady()) {
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter is raised only for a download that starts. It is lowered by the
                // finished, cancelled and error broadcasts for a URI treated as queued. The
                // foreground notification stays until the counter reaches zero there.
                activeDownloads++;
                // The counter is raised before the service goes to the foreground, so every
                // matching end event that lowers it to zero also calls stopForeground.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);
                File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();
                // The target name is generated and stored on the item before getPath is called, so
                // TO_PATH below points into the map's directory, which was created just above.
                String filename = cacheMap.generateFileName(fromUri);
                cacheMap.setFileName(fromUri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.alromex.songandlrics.example.extra.FROM_URI", fromUri);
                intent.putExtra("com.alromex.songandlrics.example.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.alromex.songandlrics.example.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.alromex.songandlrics.example.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current at start time;
                // FileDownloaderReceiver compares this tag to decide which map an event belongs
                // to.
                intent.putExtra("com.alromex.songandlrics.example.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.alromex.songandlrics.example.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent!=null) {
                    intent.putExtra("com.alromex.songandlrics.example.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.alromex.songandlrics.example.extra.OVERWRITE", false);
                ArrayList<String> invalidMimeTypes = new ArrayList<>();
                invalidMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.alromex.songandlrics.example.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
                startService(intent);
                success = true;
                // The URI is added to pendingDownloads only after the downloader has been started,
                // so success and pending state are set together.
                addPendingDownload(fromUri);
            }
        }
        return success;
    }

    /**
     * Load audio cache from storage in the background
     */
    final void loadFile(String filename) {
        if (filename!=null && filename.length() > 0) {
            // A repeat request for the name already loading is ignored. Starting the load also
            // clears the same name from the queue, so a later save will not load it again.
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.alromex.songandlrics.example.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Reports a removed cached file, sending the source URI and the deleted path.
     */
    final void broadcastDeleted(String fromUri, String filePath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.alromex.songandlrics.example.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.alromex.songandlrics.example.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.alromex.songandlrics.example.extra.TO_PATH", filePath);
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Alter item flag value
     */
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap!=null) {
            cacheMap.setCached(fromUri, flag);
        }
    }

    /**
     * Unlike broadcastError, this carries both the URI in FILE and a readable message in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.alromex.songandlrics.example.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.alromex.songandlrics.example.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.alromex.songandlrics.example.extra.FILE", fromUri);
        localBroadcaster.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.alromex.songandlrics.example.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.alromex.songandlrics.example.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * False when nothing is pending, when the URI is null, or when it is not in the set.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads!=null && fromUri!=null && pendingDownloads.contains(fromUri));
    }

    /**
     * Start downloading audio file to background cache if not already in cache or
     * queued for download
     * @return false if error starting download
     */
    public final boolean downloadIfNeeded(String fromUri) {
        // Never overwrites and never autoplays, so a file already cached with its file present is
        // only re-reported through ALREADY_IN_CACHE.
        return download(fromUri, false, false, null);
    }

    /**
     * Delete a cached audio file
     * @return false if the item is not in the cache or the cache is unavailable
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean success = false;
        if (cacheMap!=null && fromUri!=null && fromUri.length() > 0) {
            // Returns true for any cached item, even when the path is empty and nothing is
            // deleted. The outcome of an actual deletion arrives later as a DELETED or ERROR
            // broadcast.
            if (cacheMap.isCached(fromUri)) {
                final String filePath = cacheMap.getPath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    File f = new File(filePath);
                    if (f.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean deleted) {
                                // Runs after the background deletion. The item is marked uncached
                                // and READY only when the file was really removed.
                                if (deleted) {
                                    cacheMap.setCached(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        deleteTask.execute(new String[]{filePath});
                    } else {
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                    }
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * Get item object for fromUri value
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap!=null) {
            return cacheMap.getItem(fromUri);
        }
        // Returns the shared empty item instead of null, so callers need no null check even after
        // destroy.
        return CacheItem.empty();
    }

    /**
     * Check if fromUri value is in cache list
     */
    public final boolean hasItem(String fromUri) {
        if (cacheMap!=null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    /**
     * Check if item is in cache
     */
    public final boolean isItemCached(String fromUri) {
        if (cacheMap!=null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * Get the file path for item
     */
    public final String getItemPath(String fromUri) {
        if (cacheMap!=null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * Announces that a cache file is ready; sent after both an ordinary load and a merge load.
     */
    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.alromex.songandlrics.example.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.alromex.songandlrics.example.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Return communication object for this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this instance, so in-process clients can
        // call the service directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Initialize the audio cache service
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        // Registered once per creation of the service; download() relies on it for its
        // connectivity check.
        ConnectivityUtils.register(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0; the channel must be created before
        // startForeground uses AUDIO_CACHE_CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // A low-importance, hidden channel keeps download progress silent and off the lock
            // screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A destroyed service leaves cacheMap null, and a shared EMPTY placeholder must not
        // receive listeners, so either case gets a fresh map.
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = itemListener;
        // Each receiver is registered only if it does not exist yet, which prevents double
        // delivery. All filters require CATEGORY_DEFAULT, which every matching broadcast adds.
        if (downloaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.alromex.songandlrics.example.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.alromex.songandlrics.example.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.alromex.songandlrics.example.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.alromex.songandlrics.example.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.alromex.songandlrics.example.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null)
                localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver==null) {
            IntentFilter localIntentFilter = new IntentFilter("com.alromex.songandlrics.example.AudioCacheSaver.broadcast.SAVED");
            localIntentFilter.addAction("com.alromex.songandlrics.example.AudioCacheSaver.broadcast.CANCELLED");
            localIntentFilter.addAction("com.alromex.songandlrics.example.AudioCacheSaver.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                localBroadcaster.registerReceiver(saverReceiver, localIntentFilter);
                // Markers are reset with each registration, so results for saves or loads started
                // by an earlier instance are not matched.
                savingFileName = "";
            }
        }
        if (loaderReceiver==null) {
            IntentFilter localIntentFilter = new IntentFilter("com.alromex.songandlrics.example.AudioCacheLoader.broadcast.LOADED");
            localIntentFilter.addAction("com.alromex.songandlrics.example.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            localIntentFilter.addAction("com.alromex.songandlrics.example.AudioCacheLoader.broadcast.CANCELLED");
            localIntentFilter.addAction("com.alromex.songandlrics.example.AudioCacheLoader.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                localBroadcaster.registerReceiver(loaderReceiver, localIntentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.alromex.songandlrics.example.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.alromex.songandlrics.example.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.alromex.songandlrics.example.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Cleanup resources upon destruction
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast can change state during the rest of
        // teardown.
        if (downloaderReceiver!=null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver!=null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver!=null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFileName was just cleared, so a save of the current file still in progress does
        // not block this final save request.
        saveIfChanged();
        // Detaching the listeners stops the map from calling back into a destroyed service; the
        // map stays in the static registry, where the saver can still find it.
        if (cacheMap!=null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }


    /**
     * Process intents received
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes the intent and its action are non-null; a null value would throw here.
        final String action = intent.getAction();
        // START only brings the service up; onCreate has already set up its state and receivers.
        if (action.equals("com.alromex.songandlrics.example.AudioCache.action.START")) {
        } else if (action.equals("com.alromex.songandlrics.example.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.alromex.songandlrics.example.extra.FILENAME");
            // A save request without a filename falls back to the current cache file. If both are
            // empty, saveFile ignores the request.
            if ((filename==null || filename.length()==0) && currentFileName!=null && currentFileName.length() > 0)
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.alromex.songandlrics.example.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a use happened after the last
            // successful save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.alromex.songandlrics.example.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.alromex.songandlrics.example.extra.FILENAME");
            if ((filename==null || filename.length()==0) && currentFileName!=null && currentFileName.length() > 0)
                filename = currentFileName;
            loadFile(filename);
        } else if (action.equals("com.alromex.songandlrics.example.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.alromex.songandlrics.example.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.alromex.songandlrics.example.extra.FROM_URI");
            boolean overwriteIfExists = intent.getBooleanExtra("com.alromex.songandlrics.example.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.alromex.songandlrics.example.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alromex.songandlrics.example.extra.AUTOPLAY_INTENT");
            download(fromUri, overwriteIfExists, autoplay, autoplayIntent);
        } else if (action.equals("com.alromex.songandlrics.example.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.alromex.songandlrics.example.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // The system does not restart the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

}
