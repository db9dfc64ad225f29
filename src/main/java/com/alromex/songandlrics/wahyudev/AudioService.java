package com.alromex.songandlrics.wahyudev;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks: bundled songs from the assets, remote files from the audio cache when
 * downloaded or else from the web, and live streams. Driven by the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS intents; reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.alromex.songandlrics.wahyudev.";
    /** The cache file that the screens share. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, which playlists loaded by the playlist manager are handed to. */
    private static AudioService instance;

    /** The track that setAutoPlay(true) plays. */
    int startIndex;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /** A track to play once the playlist of this id has been loaded. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcaster;

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    static void onPlaylistLoaded(Playlist playlist) {
        playPending(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        playPending(playlist);
    }

    /** Called on the playlist manager's thread; the track waiting for this playlist plays. */
    private static void playPending(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Started for a playlist it doesn't hold: load it first
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                try {
                    if (loadIntent != null)
                        loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.toString());
                }
            } else if (state == PlayerState.Paused && playlist != null
                    && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
                // Only the paused song resumes: a tapped song is made current before it is asked for.
                player.start();
                setState(PlayerState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            release();
            setState(PlayerState.Stopped);
        } else if (getNextAction().equals(action) || getPreviousAction().equals(action)) {
            boolean moved = playlist != null && (getNextAction().equals(action)
                    ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous());
            // Stopped, only the current track moves; the state is told again so lists redraw.
            if (moved && state == PlayerState.Stopped)
                setState(PlayerState.Stopped);
            else if (moved)
                play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /** Starts preparing the playlist's track at index; it plays once prepared. */
    private void play(int index) {
        release();
        if (playlist == null || !playlist.isPlayableIndex(index)) {
            setState(PlayerState.Stopped);
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isLocal()) {
                AssetFileDescriptor descriptor = getAssets().openFd(currentItem.getAssetPath(playlist.folder));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                streaming = false;
            } else {
                String cached = cachedPath(currentItem.uri);
                streaming = cached == null;
                player.setDataSource(streaming ? currentItem.uri : cached);
            }
        } catch (IOException | RuntimeException e) {
            release();
            setState(PlayerState.Stopped);
            broadcastError(getString(R.string.error_playing_track, currentItem.title));
            return;
        }
        setState(PlayerState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", currentItem.title));
        player.prepareAsync();
    }

    /** The file of the shared cache that holds uri's download, or null. */
    static String cachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        return cache != null && cache.isCached(uri) && new File(cache.getPath(uri)).exists() ? cache.getPath(uri) : null;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /** Plays the next track as the playlist's repeat and shuffle rules say, or stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            release();
            setState(PlayerState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        release();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.error_playing_track, currentItem.title));
        return true;
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null)
            playlist.playerState = state;
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With true, plays the playlist's track at startIndex. */
    public void setAutoPlay(boolean autoPlay) {
        if (autoPlay && playlist != null)
            play(startIndex);
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    /** True while a track is loaded: playing or paused. */
    public boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** True while the service runs. */
    public boolean isActive() {
        return instance == this;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** True if the track comes from the web rather than the assets or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** In milliseconds, or -1 with no track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In milliseconds, or -1 with no track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }
}
