/*
 * Runs playlist loading, expanding and saving as queued requests on one background worker thread.
 * Each request's progress is written to shared preferences, so other components can poll it
 * through the static status readers, and each result is announced with a local broadcast. The
 * static current playlist links the requests: a load or expand sets it, and later expand and save
 * requests read it, so an expand needs a successful load (or setCurrentPlaylist) before it. Cancel
 * requests act in onStartCommand on the main thread, marking the file or expander that the busy
 * worker is using.
 */
package com.alromex.songandlrics.wahyudev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.alromex.songandlrics.wahyudev.Playlist.PlaylistExpander;
import com.alromex.songandlrics.wahyudev.Playlist.PlaylistExpander.ExpandState;
import com.alromex.songandlrics.wahyudev.Playlist.PlaylistFile;
import com.alromex.songandlrics.wahyudev.Playlist.PlaylistFile.PlaylistState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service runs on a background thread and manages the loading, expanding and saving of {@link
 * Playlist} instances.
 */

public class Audio490388_PlaylistManager extends IntentService {

    // Constants
    protected static final String PREFIX = "com.alromex.songandlrics.wahyudev.Audio490388.PlaylistManager.";

    /**
     * Shared-preferences file that holds the persisted status under the STATUS key, so readStatus
     * can see it from other components.
     */
    private static final String PREF_NAME = "com.alromex.songandlrics.wahyudev.Audio490388.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Intent extra keys; requests carry them in and broadcasts carry them out.
     */
    public static final String FILENAME = "com.alromex.songandlrics.wahyudev.PlaylistManager.extra.FILENAME";
    public static final String FILES_RES_ID = "com.alromex.songandlrics.wahyudev.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "com.alromex.songandlrics.wahyudev.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.alromex.songandlrics.wahyudev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.alromex.songandlrics.wahyudev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = "com.alromex.songandlrics.wahyudev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String MAX_AGE_MILLISECS = "com.alromex.songandlrics.wahyudev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String STATUS_NAME = "com.alromex.songandlrics.wahyudev.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID = "com.alromex.songandlrics.wahyudev.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Request actions that onHandleIntent and onStartCommand tell apart.
     */
    public static final String LOAD_PLAYLIST_INTENT = PREFIX + "action.LOAD";
    public static final String EXPAND_PLAYLIST_INTENT = PREFIX + "action.EXPAND";
    public static final String SAVE_PLAYLIST_INTENT = PREFIX + "action.SAVE";
    public static final String CANCEL_PLAYLIST_INTENT = PREFIX + "action.CANCEL";

    /**
     * Result actions sent through the local broadcast manager, each with the default category.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = PREFIX + "broadcast.ERROR";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before widening to long; it is the
     * max age used when a load request carries no MAX_AGE_MILLISECS extra.
     */
    public static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;

    // The current local playlist.
    private static Playlist currentPlaylist;

    // Reference to local playlist representations and loading/expanding status
    private volatile PlaylistFile playlistFile;
    /**
     * Set while an expand runs so a cancel from the main thread can stop it; volatile because the
     * main and worker threads both read it.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared here, so later load and expand requests on
     * this service instance report themselves cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;

    /**
     * Assigned in onCreate, so broadcasts work only after the service has been created.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Creates an IntentService.
     */
    public Audio490388_PlaylistManager() {

        // Name given to the IntentService worker thread.
        super("Audio490388_PlaylistManager");
    }

    public static String getPrefix() {

        return PREFIX;
    }

    /**
     * Lets other classes in the package supply the playlist that expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }


    /**
     * Static methods to create intents for starting this service
     */
    static Intent createLoadIntent(Context context, String filename) {

        // Explicit intent aimed at this service class, carrying the load action.
        Intent loadIntent = new Intent(LOAD_PLAYLIST_INTENT, null, context, Audio490388_PlaylistManager.class);
        loadIntent.putExtra(FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted.
        loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Loads a playlist file.
     * Creates a {@link Playlist} instance from the file.
     *
     * @param filename Name (path) and local filename of the file to read.
     * @return The {@link Playlist} instance created from the file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;
        // The assignment publishes the new file object in the field before loading, so a cancel or
        // onDestroy can mark this load cancelled.
        if (null != (playlistFile = new PlaylistFile())) {

            try {
                // Save the current time
                long now = System.currentTimeMillis();
                // Load the playlist
                playlistFile.load(this, filename);
                // On cancel or error no status is set here, so the caller's LOADING status stays
                // in place and the method returns null.
                if (playlistFile.isCancelled() || (PlaylistState.ERROR == playlistFile.state)) {
                    // No need to create a Playlist instance; we can return null
                } else {
                    // File is loaded => check its age
                    long age = now - playlistFile.lastModified;
                    // Example: with the one-day default, a file changed 2 hours ago has age
                    // 7,200,000 and is fresh; one changed 25 hours ago is stale. A negative age
                    // (file time in the future) is stale unless maxAge is 0 or less.
                    if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
                        // Age is OK; create a Playlist instance
                        playlist = new Playlist(playlistFile, this);
                        // Status and the audio-service notice happen here; onHandleIntent then
                        // stores the playlist and broadcasts its id.
                        setStatus(PlaylistLoadStatus.FRESH);
                        // Notify the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // File is too old
                        setStatus(PlaylistLoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistLoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistLoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A missing playlist, or a null or empty filename, reports ERROR_SAVING with no playlist
        // id and writes nothing.
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistLoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Save the playlist to the local file
            setStatus(PlaylistLoadStatus.SAVING);
            // The field is replaced so a cancel during the save reaches the file object actually
            // being written.
            this.playlistFile = new PlaylistFile(playlist);

            if ((null != this.playlistFile)) {
                try {
                    // Marked SAVING before the stream opens; onDestroy looks at this state when
                    // deciding whether to cancel.
                    this.playlistFile.state = PlaylistState.SAVING;
                    DataOutputStream os = null;
                    try {
                        os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistFile.write(os);
                        playlistFile.state = PlaylistState.SAVED;
                    } catch (IOException e) {
                        playlistFile.state = PlaylistState.ERROR;
                        // Rethrown after marking the error, so the finally block closes the stream
                        // and the outer catch broadcasts the failure.
                        throw (e);
                    } finally {
                        // Flush and close run even on failure; if either throws, the outer catch
                        // reports ERROR_SAVING.
                        if (null != os) {
                            os.flush();
                            os.close();
                        }
                    }

                    // Reached only when the write, flush and close all succeeded.
                    setStatus(PlaylistLoadStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistLoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistLoadStatus status) {

        // The in-memory value feeds broadcasts; the persisted copy feeds readStatus in other
        // components.
        this.status = status;
        // Also save it to the shared preferences
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                // Stored by enum name so readStatus can rebuild the constant with valueOf; commit
                // writes synchronously, so the value is visible once setStatus returns.
                prefsEditor.putString(STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, for example ERROR_SAVING or
        // CANCELLED_EXPANDING, as the reason.
        broadcastIntent.putExtra(STATUS_NAME, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Static so activities can query progress without binding; returns UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistLoadStatus readStatus(ContextWrapper context) {

        PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(STATUS)) {
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // constant.
                status = PlaylistLoadStatus.valueOf(prefs.getString(STATUS, PlaylistLoadStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {

        // These predicates let callers avoid starting a second operation while one is in progress.
        return PlaylistLoadStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistLoadStatus status = readStatus(context);
        return (PlaylistLoadStatus.LOADING == status) || (PlaylistLoadStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistLoadStatus status = readStatus(context);
        return (PlaylistLoadStatus.SAVING == status) || (PlaylistLoadStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Obtained once per service instance; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A file that is idle or mid-save is marked cancelled, except while the status is SAVING,
        // so a save in progress is allowed to finish.
        if ((status != PlaylistLoadStatus.SAVING) && (null != playlistFile) && ((playlistFile.state == PlaylistState.IDLE) || (playlistFile.state == PlaylistState.SAVING))) {
            playlistFile.state = PlaylistState.CANCELLED;
        }
        // An expander that has not finished is cancelled so its work stops with the service.
        if ((expander != null) && ((expander.state == ExpandState.IDLE) || (expander.state == ExpandState.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_PLAYLIST_INTENT.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistLoadStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME);
                // Falls back to one day when the extra is missing; createLoadIntent always
                // supplies 0.
                long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                // Load
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any cancel takes priority over the result, including one that hit an
                    // expander left from an earlier expand in this instance.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || (expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null != playlist) {
                            // Make and broadcast a playlist loaded intent with the ID of the loaded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers can fetch it with
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Broadcast a playlist not loaded intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                            // still LOADING when the file ended cancelled or in error.
                            broadcastIntent.putExtra(STATUS_NAME, status.name());
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A missing or empty filename fails at once without touching storage.
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_PLAYLIST_INTENT.equals(action)) {
                // Generate a playlist from resource string arrays
                setStatus(PlaylistLoadStatus.EXPANDING);
                // The source is whatever the last load, expand or setCurrentPlaylist left; with
                // none the request fails with ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist destPlaylist = null;
                if (null != sourcePlaylist) {
                    String playlistId = sourcePlaylist.playlistId;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // An empty filename turns saving off, but a null filename passes this test;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.playlistId);
                    } else if (sourcePlaylist != null) {
                        // Retrieve resource lists
                        Resources res = getResources();
                        if (null != res) {
                            // Kept in the field so a cancel on the main thread can call cancel()
                            // on it while expand runs.
                            this.expander = new PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.title);
                            if (null != expander) {
                                // Four string arrays handed together to the expander, which builds
                                // the tracks from them.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Expand
                                expander.sourceFile = sourcePlaylist.sourceFile;
                                expander.subtitle = sourcePlaylist.subtitle;
                                expander.description = sourcePlaylist.description;
                                expander.type = sourcePlaylist.type;
                                destPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the expansion wins over any result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (destPlaylist != null) {
                        setStatus(PlaylistLoadStatus.EXPANDED);
                        // Notify the audio service
                        AudioService.onPlaylistExpanded(destPlaylist);
                        // Store the new created playlist and broadcast a playlist expanded intent
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the current playlist before broadcasting, so receivers and
                        // later save requests see the expanded one.
                        currentPlaylist = destPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID, destPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Save it if requested
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast and sends its own saved or error
                            // broadcast.
                            savePlaylist(destPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST_INTENT.equals(action)) {
                // Save the current playlist to a file
                setStatus(PlaylistLoadStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL_PLAYLIST_INTENT.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each request arrives, before it is queued, so a cancel takes
     * effect while the worker is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_PLAYLIST_INTENT.equals(action)) {
                cancelled = true;
                if (null != playlistFile) {
                    playlistFile.state = PlaylistState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any unfinished file or
                // expander work.
                stopSelf();
            }
        }

        // The superclass queues every intent, including cancel requests, for onHandleIntent, which
        // ignores the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
}
