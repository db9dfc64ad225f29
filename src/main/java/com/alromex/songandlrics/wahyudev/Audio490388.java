package com.alromex.songandlrics.wahyudev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Displays a list of audio tracks and allows the user to play them.
 */
@SuppressWarnings("unused")
public class Audio490388 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuBuilder {
	private static boolean sEnabled = true;

	/** Intent extra name for the index of the track to autoplay. */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	/** Bundle keys to save the dialog contents on rotation. */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo",
			STATE_LAST_BAD_HTML = "LastBad7Html",
			STATE_PENDING_TRACK = "GettingTrackInfo",
			STATE_TRACK_INFO_TITLE = "TrackInfoTitle",
			STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum",
			STATE_TRACK_INFO_ARTIST = "TrackInfoArtist",
			STATE_TRACK_INFO_YEAR = "TrackInfoYear",
			STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
			STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
			STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY",
			STATE_START_PROGRESS = "StartProgressWhenActionReady",
			STATE_NEED_REFRESH = "NeedRefreshAction",
			STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable",
			STATE_CURRENT_STATUS_TEXT = "StatusText";

	/** The text currently shown as the track title. */
	private String statusText;

	/**
	 * Used to detect whether the parent activity can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/** Color of the toolbar background. */
	private int toolbarBackgroundColor;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Keeps the playback controls in step with local broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about any other playlist are ignored, so playback started from another
			// screen never changes this screen's controls.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.alromex.songandlrics.wahyudev.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.alromex.songandlrics.wahyudev.extra.STATE");

				int playerType = intent.getIntExtra(
						"com.alromex.songandlrics.wahyudev.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlayerState constant. valueOf throws
				// for null or any other string.
				switch (AudioService.PlayerState.valueOf(state)) {
				case Preparing: {
					if (audioService != null)
						setTrackTitle(audioService.getTrackTitle());
					updatePlayPauseButtons(true);
					cancelProgressBlink();

					if (progressBar != null)
						progressBar.setProgress(0);
					setCurrentTime("0:00");
				}
					break;

				case Playing: {
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					cancelProgressBlink();
				}
					break;

				case Paused: {
					updatePlayPauseButtons(false);
					startProgressBlink();
				}
					break;

				case Stopped: {
					if (progressBar == null)
						progressBar = (SeekBar) findViewById(R.id.seekbar);

					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTime("0:00");

					updatePlayPauseButtons(false);
					cancelProgressBlink();

					// A stop blanks the title, but the no_track text is kept so the user still
					// sees that nothing is loaded.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
				}
					break;

				default:
					break;
				}

				// Refresh the list
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if ("com.alromex.songandlrics.wahyudev.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int seekPos = intent.getIntExtra(
							"com.alromex.songandlrics.wahyudev.extra.SEEK_POSITION", 0);

					progressBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			}

			else if ("com.alromex.songandlrics.wahyudev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent
						.getStringExtra("com.alromex.songandlrics.wahyudev.extra.NOW_PLAYING_TEXT");

				// Empty or missing text shows no_track. While stopped, a real title is blanked,
				// and the no_track message is left as it is.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);

				else if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped &&
				// Don't clear the title if it is a message to the user
						statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}

			else if ("com.alromex.songandlrics.wahyudev.broadcast.TRACK_CHANGED".equals(action)) {
				;
			}

			else if ("com.alromex.songandlrics.wahyudev.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.alromex.songandlrics.wahyudev.extra.ERROR_MESSAGE");

				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * Receives the results of setting a ringtone or sound.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.alromex.songandlrics.wahyudev.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.alromex.songandlrics.wahyudev.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	/** Analytics event name. */
	private static String getAnalyticsEventName() {
		// "Audio".toLowerCase() is "audio", so this returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/** Playlist information. */
	private static final String PLAYLIST_ID = "Audio490388/playlist_924517_714959_490388";
	private static final int PLAYLIST_FILES_ID = R.array.Audio490388_track_files;
	private static final int PLAYLIST_TITLES_ID = R.array.Audio490388_track_titles;
	private static final int PLAYLIST_DESCRIPTIONS_ID = R.array.Audio490388_track_descriptions;
	private static final int PLAYLIST_TYPES_ID = R.array.Audio490388_track_types;

	/** Color used for the app label; -1 until it is looked up. */
	int themeColor = -1;

	/** Remote audio data. */
	private Playlist playlist;

	private Toast toast;
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	private AudioService audioService;
	private boolean serviceBound = false, bindRequested = false;

	private TextView titleView, currentTimeView, totalTimeView;
	private SeekBar progressBar;
	private ImageButton playButton, pauseButton;
	private View trackInfoView;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	boolean showingTrackInfo;

	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	volatile String lastRejectedUrl;

	/** The refresh action item, so we can animate it while expanding playlist. */
	private MenuItem refreshItem;
	private boolean refreshProgress;

	int trackInfoScrollY;

	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;

	private boolean ringtoneMenuEnabled = true,
			notificationMenuEnabled = true, alarmMenuEnabled = true,
			shareMenuEnabled = true;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private AudioCacheApi cacheStatusTask;
	private CacheSyncTask syncTask;

	private boolean needRefresh;
	private boolean playlistExpandable, pendingRefresh, retainedInstance;

	/**
	 * -1 means no "set as" request is pending. Otherwise the first field holds the type (1 to 3)
	 * and the second the track index.
	 */
	private int permissionRequestCode = -1, permissionTrackIndex = -1;

	/**
	 * We keep a handle to the local broadcast manager, so we can unregister our
	 * receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private boolean showShareAction = true;

	/** Player type read from the podcast preferences. */
	private PlayerType playerType = PlayerType.STREAM;

	/** Blinks the current time while playback is paused. */
	private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Returns a string describing the given track, suitable for sharing.
	 */
	private String describeTrack(AudioItem item) {
		// Example: title "Song", artist "A" and album "B" give "Song (A, B)". With no title only
		// the URI is used. The result is always passed through listening_to.
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				text = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// If there is valid metadata, append it to the text in
				// parentheses
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";

					if (haveArtist) {
						text += artist;

						if (haveAlbum) {
							text += ", " + album;
						}

						if (haveYear) {
							text += ", " + year;
						}
					}

					else if (haveAlbum) {
						text += album;

						if (haveYear) {
							text += ", " + year;
						}
					}

					else if (haveYear) {
						text += year;
					}

					text += ")";
				}

				if (item.showsUri()) {
					if (text.length() > 0)
						text += " ";

					text += item.uri;
				}
			}

			// No title; use URI
			else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Requests the WRITE_EXTERNAL_STORAGE permission if needed, including
	 * showing an explanation, or sets the track as a sound if it is granted.
	 */
	private void handleStoragePermission(int setAsType, int trackIndex) {
		// Stored first because the permission callbacks get only a request code. The code is
		// setAsType itself (1, 2 or 3) and the track index is taken from this field.
		permissionRequestCode = setAsType;
		permissionTrackIndex = trackIndex;

		// Do we already have the WRITE_EXTERNAL_STORAGE permission?
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// No, but should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio490388.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Do nothing
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Do nothing
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			}

			// No explanation needed, so just request the permission directly
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						setAsType);
			}
		}

		// Yes, so set the sound
		else {
			// 1, 2 and 3 stand for ringtone, notification and alarm. The same numbers are used as
			// context menu group ids and as the cases in onRequestPermissionsResult, so all three
			// places must stay in step.
			switch (setAsType) {
			case 1:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtoneOrSound(trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			// Done with these flags
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio490388_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Returns the class names of all up navigation parent activities. */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this,
				"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Loads the playlist from the JSON file.
	 * 
	 * @param maxAgeMillis
	 *            The maximum age in milliseconds the saved playlist can be and
	 *            still be loaded or 0 without regard to age.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.alromex.songandlrics.wahyudev.Audio490388.PlaylistManager.action.LOAD", null, this,
				Audio490388_PlaylistManager.class);
		intent.putExtra("com.alromex.songandlrics.wahyudev.PlaylistManager.extra.FILENAME",
				"Audio490388_playlist.json");
		intent.putExtra(
				"com.alromex.songandlrics.wahyudev.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	// Returns from the write settings screen
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// 50 is the code passed to startActivityForResult in requestWriteSettingsPermission. Once
		// WRITE_SETTINGS is granted, the pending request moves on to the storage permission step.
		// A refusal drops it.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					handleStoragePermission(permissionRequestCode,
							permissionTrackIndex);
				}
			}

			else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Handles button clicks. */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// Playback always starts from the playlist's current index, or 0 when there is
					// no playlist.
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.alromex.songandlrics.wahyudev.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.alromex.songandlrics.wahyudev.extra.PLAYER_TYPE", 0);

					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}

			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if (viewId == R.id.prev) {
				// The service is already playing a track from the current
				// playlist, so send it the previous command
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				}

				// Change the current track index
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}

			else if (viewId == R.id.next) {
				// The service is already playing a track from the current
				// playlist, so send it the next command
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

				// Change the current track index
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}

			else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
				}
					break;

				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
				}
					break;

				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
				}
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// populateContextMenu adds each item with the track index as its item id and the action as
		// its group id.
		int index = item.getItemId();

		if (index != -1) {
			int groupId = item.getGroupId();

			// Group 6 is the track info entry and is handled after this block.
			if (groupId != 6) {
				Intent intent = null;

				switch (groupId) {
				case 1: // Set as ringtone
				{
					if (ringtoneMenuEnabled) {
						// OK to set ringtones
						if (canWriteSettings()) {
							handleStoragePermission(1, index);
							return true;
						}

						// Request permission to set ringtones
						requestWriteSettingsPermission(1, index);
						return true;
					}
				}
					// The menu event is consumed even when the action is disabled.
					return true;

				case 2: // Set as notification sound
				{
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(2, index);
							return true;
						}

						requestWriteSettingsPermission(2, index);
						return true;
					}
				}
					return true;

				case 3: // Set as alarm sound
				{
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(3, index);
							return true;
						}

						requestWriteSettingsPermission(3, index);
						return true;
					}
				}
					return true;

				case 4: // Share
				{
					if (shareMenuEnabled) {
						int errorStringId = -1;

						if (playlist != null) {
							AudioItem selection = playlist.getItem(index);

							if (selection != null) {
								String text = describeTrack(selection);

								// If no text, use the app name
								if (text.length() == 0)
									text = getString(R.string.listening_to,
											AppLabels.getAppLabel(this,
													themeColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else
								errorStringId = R.string.error_could_not_get_selected_item;
						} else
							errorStringId = R.string.error_no_playlist;

						if (intent != null) {
							startActivity(intent);
							return true;
						}

						Toast.makeText(this, errorStringId, Toast.LENGTH_LONG)
								.show();
					}
				}
					return true;

				// Each PendingIntent gets a fresh id from IdGenerator because the platform matches
				// PendingIntents by action, class and request code and ignores extras. With flags
				// 0, reusing a request code would return the existing PendingIntent with its old
				// track index and title.
				case 11:
					// Download individual track and play it when done
				{
					if (playlist != null) {
						AudioItem selection = playlist.getItem(index);

						if (selection != null && selection.isCacheable()
								&& !selection.type.isLive()) {
							// Create a unique ID for the intent
							int requestCode = IdGenerator.nextId();
							String title = selection.title;

							// Create the Intent to pass to the cache service to
							// play the track when the download completes
							Intent playIntent = new Intent(
									"com.alromex.songandlrics.wahyudev.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra(
									"com.alromex.songandlrics.wahyudev.extra.TRACK_INDEX",
									index);
							playIntent.putExtra(
									"com.alromex.songandlrics.wahyudev.extra.PLAYER_TYPE", 0);

							playIntent.putExtra(
									"com.alromex.songandlrics.wahyudev.extra.PLAYLIST_ID",
									playlist.playlistId);

							playIntent.putExtra(
									"com.alromex.songandlrics.wahyudev.extra.PLAYLIST_MANAGER_PREFIX",
									Audio490388_PlaylistManager.getPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra(
										"com.alromex.songandlrics.wahyudev.extra.TITLE",
										title);
							}

							// Wrapped as its own PendingIntent, with its own id, so whoever
							// handles the play intent can trigger a load of the saved playlist
							// file.
							Intent loadIntent = Audio490388_PlaylistManager
									.createLoadIntent(this,
											"Audio490388_playlist.json");
							playIntent.putExtra(
									"com.alromex.songandlrics.wahyudev.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											IdGenerator.nextId(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent
									.getService(this, requestCode, playIntent, 0);

							if (pendingIntent != null) {
								// If the service is already started, just call
								// its download() method
								if (cacheService != null) {
									cacheService.download(selection.uri,
											false, true, pendingIntent);
								}

								// Otherwise, use an Intent to start the cache
								// service
								else {
									Intent serviceIntent = new Intent(
											"com.alromex.songandlrics.example.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									serviceIntent.putExtra(
											"com.alromex.songandlrics.example.extra.FROM_URI",
											selection.uri);
									serviceIntent.putExtra(
											"com.alromex.songandlrics.example.extra.AUTOPLAY",
											true);
									serviceIntent.putExtra(
											"com.alromex.songandlrics.example.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(serviceIntent);
								}

								// Success leaves the switch and reaches the shared return below.
								// Failure to build the PendingIntent shows a toast.
								break;
							}

							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
					return true;

				case 12:
					// Download track
				{
					if (playlist != null) {
						AudioItem selection = playlist.getItem(index);

						if (selection != null && selection.isCacheable()
								&& !selection.type.isLive()) {
							// If the service is already started, just call its
							// method
							if (cacheService != null) {
								cacheService.downloadIfNeeded(selection.uri);
								return true;
							}

							// Otherwise, use an Intent to start the cache
							// service
							Intent serviceIntent = new Intent(
									"com.alromex.songandlrics.example.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"com.alromex.songandlrics.example.extra.FROM_URI",
									selection.uri);
							serviceIntent.putExtra(
									"com.alromex.songandlrics.example.extra.AUTOPLAY",
									false);
							startService(serviceIntent);
							return true;
						}
					}
				}
					return true;

				case 13:
					// Cancel a queued or running download
				{
					if (playlist != null && cacheService != null) {
						AudioItem selection = playlist.getItem(index);

						if (selection != null) {
							String uri = selection.uri;

							if (cacheService.cacheMap != null && uri != null
									&& uri.length() > 0) {
								CacheItem.ItemStatus status = cacheService.cacheMap
										.getStatus(uri);

								if (status == CacheItem.ItemStatus.QUEUED
										|| status == CacheItem.ItemStatus.DOWNLOADING) {
									Intent cancelIntent = new Intent(
											"com.alromex.songandlrics.example.FileDownloader.action.CANCEL",
											null, cacheService.getApplicationContext(),
											FileDownloader.class);
									cancelIntent.putExtra(
											"com.alromex.songandlrics.example.extra.FROM_URI",
											uri);
									cancelIntent.putExtra(
											"com.alromex.songandlrics.example.extra.TIMESTAMP",
											System.currentTimeMillis());
									cancelIntent.putExtra(
											"com.alromex.songandlrics.example.extra.AUDIO_CACHE_FILENAME",
											cacheService.currentFileName);
									cacheService.startService(cancelIntent);
									return true;
								}
							}
						}
					}
				}
					return true;

				// 14 and 15 both just play the track, whether it is cached or not.
				case 14:
					// Play cached track
				case 15:
					// Play track
				{
					playTrack(index);
				}
					break;

				case 16:
					// Pause the selected track if it is playing
				{
					// Acts only when the service holds this playlist and the index can be played.
					// Otherwise the event is consumed with no effect.
					boolean interrupt = audioService != null
							&& playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isPlayableIndex(index);

					if (interrupt) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
					return true;

				case 17:
					// Stop the selected track if it is playing
				{
					boolean interrupt = audioService != null
							&& playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isPlayableIndex(index);

					if (interrupt) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
					return true;

				case 18:
					// Reset progress to beginning and refresh list
				{
					boolean refresh = false;

					if (audioService != null && playlist != null) {
						// The player is rewound only if it holds this playlist. The cached
						// progress is reset whenever the cache service is bound.
						boolean interrupt = playlist.matches(audioService
								.getPlaylist())
								&& playlist.isPlayableIndex(index);

						if (interrupt) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setProgress(
										playlist.getItemUri(index), 0);

							refresh = true;
						}

						else if (cacheService != null) {
							cacheService.setProgress(
									playlist.getItemUri(index), 0);
							refresh = true;
						}

						// The list is redrawn only if a reset actually happened.
						if (refresh) {
							// Refresh the playlist
							RecyclerView.Adapter adapter = playlistView
									.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
					return true;

				case 19:
					// Delete individual track
				{
					if (playlist != null) {
						AudioItem selection = playlist.getItem(index);

						if (selection != null) {
							// If the service is already started, just call its
							// method
							if (cacheService != null) {
								cacheService.deleteCachedFile(selection.uri);
								return true;
							}

							// Otherwise, use an Intent to start the cache
							// service
							intent = new Intent(
									"com.alromex.songandlrics.example.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.alromex.songandlrics.example.extra.FROM_URI",
									selection.uri);
							startService(intent);
							return true;
						}
					}
				}
					return true;

				default:
					return super.onContextItemSelected(item);
				}

				// Reached only through a break: a successful download-and-play request or a play
				// request.
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Show track info
			else if (playlist != null) {
				// Only records the item and opens the progress dialog. onPrepareDialog starts the
				// actual lookup.
				AudioItem selection = playlist.getItem(index);

				if (selection != null) {
					selection.type.isLive();
					pendingTrackItem = selection;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title
		setToolbarTitle(R.string.Audio490388_activity_title);

		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);

		if (musicStub != null) {
			musicStub
					.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, since it replaces the
			// stub in the hierarchy.
			musicStub.setInflatedId(ViewStub.NO_ID);
			View inflated = musicStub.inflate();

			if (inflated == null)
				musicStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Access the list
		playlistView = (RecyclerView) findViewById(R.id.recycler);

		// Changes in content do not change the layout size of the RecyclerView
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppLabels.getAppLabelColor(this);

		// Restore saved settings if necessary
		boolean gettingTrackInfo;

		// A restored pending item means a lookup was interrupted, which counts as getting track
		// info.
		if (savedState != null) {
			gettingTrackInfo = savedState
					.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastRejectedUrl = savedState.getString(STATE_LAST_BAD_HTML);
			pendingTrackItem = savedState.getParcelable(STATE_PENDING_TRACK);

			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedState
					.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedState
					.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedState
					.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState
					.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState
					.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState.getInt(
					STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedState
					.getString(STATE_CURRENT_STATUS_TEXT);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshProgress = savedState.getBoolean(STATE_START_PROGRESS);
			needRefresh = savedState.getBoolean(STATE_NEED_REFRESH);
			playlistExpandable = savedState
					.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		} else {
			gettingTrackInfo = false;
		}

		// See if we were called with a request to autoplay a track
		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;

		// A load or expansion may still be running from before a configuration change. Starting
		// another one here would overlap it, so only the spinner is restored below.
		if (!Audio490388_PlaylistManager
				.isLoadingOrExpanding(this)) {
			// If the playlist can be expanded, try to load it from the file
			// system
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable) {
				needRefresh = true;

				// Load the playlist, but get a new one if it is more than 24
				// hours old, unless track info is being shown
				if (!showingTrackInfo && !gettingTrackInfo) {
					// DAY_IN_MILLIS is 86,400,000 ms. While track info is shown or being
					// fetched, 0 loads the saved file whatever its age.
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}

				else {
					loadPlaylist(0);
				}
			}

			// Playlist is not expandable
			else {
				// Create a new playlist in the foreground to display on screen
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// Set the playlist expansion information
				expander.playlistId = PLAYLIST_ID;
				expander.state = Playlist.PlaylistExpander.ExpandState.RUNNING;

				// Get arrays of track information
				Resources res = getResources();
				String[] files = res
						.getStringArray(PLAYLIST_FILES_ID);
				String[] titles = res
						.getStringArray(PLAYLIST_TITLES_ID);
				String[] descriptions = res
						.getStringArray(PLAYLIST_DESCRIPTIONS_ID);
				String[] fileTypes = res
						.getStringArray(PLAYLIST_TYPES_ID);

				expander.items = null;
				expander.state = Playlist.PlaylistExpander.ExpandState.RUNNING;

				expand: {
					// All four resource arrays must have the same length. Otherwise items stays
					// null and the playlist is built empty, though still marked FINISHED.
					if (files != null && titles != null && descriptions != null
							&& fileTypes != null
							&& files.length == titles.length
							&& files.length == descriptions.length
							&& files.length == fileTypes.length) {
						// Read each item
						expander.items = new ArrayList<AudioItem>(files.length);

						for (int index = 0, size = files.length; index < size; index++) {
							// If the expansion was cancelled, stop generating
							// the playlist
							if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED)
								break expand;

							String filePath = files[index];
							// Each type entry must be the exact name of a TrackType constant, or
							// valueOf throws.
							AudioItem.TrackType fileType = AudioItem.TrackType
									.valueOf(fileTypes[index]);

							// Create the item
							AudioItem.Builder builder = new AudioItem.Builder();
							builder.file = filePath;
							builder.title = titles[index];
							builder.description = descriptions[index];
							builder.type = fileType;
							AudioItem item = builder.build();
							expander.items.add(item);
						}
					}

					// If we finished, save the time when we finished
					expander.timestamp = System.currentTimeMillis();
					expander.state = Playlist.PlaylistExpander.ExpandState.FINISHED;
				}

				// Set the expansion information
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();

				// Set the current playlist and refresh the list
				playlist = expander.build();
				refreshAdapter();
			}
		}

		// Loading or expanding, so see if we need to start a spinner
		else {
			if (savedState == null) {
				// Only on first creation, since after a configuration change these flags were
				// restored from the bundle.
				needRefresh = playlistExpandable = Playlist.isExpandable(this);
			}

			if (Audio490388_PlaylistManager
					.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Let the volume buttons control the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, layout);

		// Get the current screen orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyTheme fall back to the toolbar theme's primary color.
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(Audio490388.this).inflate(
					R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(
					this);
			dialogBuilder.setTitle(R.string.track_info_dialog_title);

			dialog = dialogBuilder
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cleared on any dismissal, so saved state no longer records the
							// dialog as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}

		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// removeDialog discards the managed dialog, so it is not shown again
							// after a configuration change.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;

								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
			dialog = progressDialog;
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			// Make the menu item look like an action bar item
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		// Otherwise, remove it
		else {
			menu.removeItem(R.id.share);
		}

		// If the playlist can be refreshed, keep the menu item
		if (needRefresh) {
			// Kept so the spinner can be started later. refreshProgress is set when an expansion
			// started before this item existed.
			refreshItem = menu.findItem(R.id.refresh);

			// If an expansion is in progress, start the refresh spinner
			if (refreshProgress)
				startRefreshSpinner();
		}

		// Otherwise, remove it
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, layout);
	}

	@Override
	protected void onDestroy() {
		// Cancel any running track info task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		// Don't hold a reference to the service
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			processed = true;
			break;

		case R.id.refresh: {
			savePlaylistState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			processed = true;
		}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			} else {
				processed = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			} else {
				processed = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			} else {
				processed = false;
			}
			break;

		case R.id.share: {
			String text = "";

			// If the player is loaded with a track, use its information
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();

				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);

				AudioItem selection = audioService.getCurrentItem();

				// Include the URI in the text if the item shows it
				if (selection != null && selection.showsUri()) {
					if (text.length() > 0)
						text += " ";

					text += selection.uri;
				}
			}

			// Otherwise, use the information of the current track
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeTrack(playlist.getCurrentItem());
			}

			// If no text, use the app name
			if (text.length() == 0)
				text = getString(R.string.listening_to,
						AppLabels.getAppLabel(this, themeColor));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(intent);
			processed = true;
		}
			break;

		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// Left unprocessed, so the superclass handler also sees this item.
			processed = false;
		}
			break;

		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
		}
			break;

		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}

			processed = true;
		}
			break;

		default:
			processed = false;
		}

		// If we didn't process it ourselves, call up the chain
		if (!processed) {
			if (!super.onOptionsItemSelected(item))
				return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the current list state in preferences so it can be restored when
		// we return
		savePlaylistState();

		// Set back to true in onRetainCustomNonConfigurationInstance, which runs only for a
		// configuration change.
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Filled in only while the dialog is meant to be open and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (titleText != null) {
					titleText
							.setText(trackInfoTitle != null
									&& trackInfoTitle.length() > 0 ? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}

				// Show the track's artist
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading), artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// Show the track's album
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading), albumLine = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				// Show the year
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading), yearLine = trackInfoView
						.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				// Show the track's Shoutcast information
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading), shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				// Show the track's description
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading), descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position after the dialog is laid
						// out
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted because scrolling has no effect until the dialog has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}

				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
			break;

		case DIALOG_GETTING_TRACK_INFO: {
			// Copied into a final local so the callbacks below keep this item even after
			// pendingTrackItem is cleared.
			final AudioItem pendingItem = pendingTrackItem;

			if (pendingItem != null) {
				// ** Stations
				if (pendingItem.type.isLive()) {
					// If we haven't already detected an error for this page,
					// try to get the metadata
					if (isNewBadUrl(pendingItem.uri)) {
						pendingTrackItem = pendingItem;

						TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfoReady(StreamMetadata metadata) {
								showTrackInfoDialog(pendingItem, metadata);
							}
						};

						MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { pendingItem.uri });
					}

					else {
						// Build the dialog contents from the item
						showTrackInfoDialog(pendingItem, StreamMetadata.none());
					}
				}

				else {
					pendingTrackItem = pendingItem;

					TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
						@Override
						public void onTrackInfoReady(StreamMetadata metadata) {
							showTrackInfoDialog(pendingItem, metadata);
						}
					};

					// ** Local files
					if (pendingItem.isLocal()) {
						LocalFileInfoTask localTask = new LocalFileInfoTask(callback);
						trackInfoTask = localTask;

						try {
							String filePath = pendingItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							// Prepend any folder name to get the relative path
							if (folder != null && !"".equals(folder))
								filePath = folder + "/" + filePath;

							// Asset paths are relative to the playlist folder. Example: folder
							// "music" and uri "a.mp3" give "music/a.mp3". openFd throws
							// IOException for a missing asset and also for one stored compressed.
							localTask.execute(getAssets().openFd(filePath));
						}

						// Display whatever we have on-hand
						catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								// Posted so the dialog swap runs after onPrepareDialog has
								// returned.
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(pendingItem,
												StreamMetadata.none());

										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}

					// ** Remote files
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { pendingItem.uri });
					}
				}
			}

			else {
				if (handler != null) {
					// With no pending item, as after a restore that saved none, the progress
					// dialog is simply closed.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update shuffle mode menu selection
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				int checkedMenuItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				MenuItem checkedItem = submenu.findItem(checkedMenuItem);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedMenuItem = R.id.repeat_mode_off;

				switch (repeatMode) {
				case ONE_TRACK:
					checkedMenuItem = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedMenuItem = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem checkedItem = submenu.findItem(checkedMenuItem);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// The request code is the setAsType passed to requestPermissions. An empty grantResults,
		// as for an interrupted request, counts as denied.
		case 1: {
			// Double-check permission was granted
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(permissionTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}

			break;
		}

		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(permissionTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}

		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(permissionTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}

			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		// Done with these flags
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// If the playlist can be expanded, see if we need to reload
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistLoadStatus status = Audio490388_PlaylistManager
					.readStatus(this);

			// EXPANDED means the list must be expanded again, and SAVED means a file can be
			// loaded, subject to the 24-hour age limit.
			if (status == PlaylistLoadStatus.EXPANDED)
				expandPlaylist();

			else if (status == PlaylistLoadStatus.SAVED) {
				// Load the playlist, but get a new one if it is more than 24
				// hours old
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// If we are in the middle of getting the track info, remember it
		if (pendingTrackItem != null) {
			bundle.putParcelable(STATE_PENDING_TRACK,
					pendingTrackItem);
		}

		// Remember the last bad URL we checked for metadata
		bundle.putString(STATE_LAST_BAD_HTML, lastRejectedUrl);
		bundle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			// Remember where the user scrolled to on the dialog
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		// Track information for the Track Info dialog
		bundle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		bundle.putBoolean(STATE_START_PROGRESS, refreshProgress);
		bundle.putBoolean(STATE_NEED_REFRESH, needRefresh);
		bundle.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		bundle.putString(STATE_CURRENT_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service if necessary
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent(
					"com.alromex.songandlrics.wahyudev.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.alromex.songandlrics.wahyudev.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Started as well as bound, so a download goes on and is recorded after the screen stops.
		if (!cacheBound) {
			startService(new Intent("com.alromex.songandlrics.example.AudioCache.action.START", null,
					this, AudioCacheService.class));
			// Set at the request, so a stop before the connection arrives still unbinds.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive playback events
		if (audioReceiver == null) {
			IntentFilter playbackFilter = new IntentFilter(
					"com.alromex.songandlrics.wahyudev.broadcast.STATE_CHANGED");
			playbackFilter
					.addAction("com.alromex.songandlrics.wahyudev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.alromex.songandlrics.wahyudev.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.alromex.songandlrics.wahyudev.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.alromex.songandlrics.wahyudev.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver,
						playbackFilter);
		}

		// Register to receive notification that the ringtone was set
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.alromex.songandlrics.wahyudev.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.alromex.songandlrics.wahyudev.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						ringtoneFilter);
		}

		// Register to receive status from the playlist manager
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.alromex.songandlrics.wahyudev.Audio490388.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
					.addAction("com.alromex.songandlrics.wahyudev.Audio490388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
					.addAction("com.alromex.songandlrics.wahyudev.Audio490388.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
					.addAction("com.alromex.songandlrics.wahyudev.Audio490388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.alromex.songandlrics.wahyudev.Audio490388.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver,
						playlistFilter);
		}

		// Update UI elements
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it can be expanded and isn't already being
		// saved or expanded
		if (playlistExpandable && !Audio490388_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel any sync task
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Don't leak the service connection, made or still requested
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);

			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister to receive playback events
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister to receive ringtone status
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister to receive playlist status
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Don't hold references to playback UI components
		titleView = null;
		progressBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Called with the toolbar and primary colors.
	 * 
	 * @param toolbarColor
	 *            The color for the toolbar, or -1 if none.
	 * 
	 * @param primaryColor
	 *            The primary color for this activity.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
		// Set the controls background color if one was specified
		if (toolbarColor != -1) {
			toolbarBackgroundColor = toolbarColor;

			LinearLayout musicView = (LinearLayout) findViewById(R.id.music_controls);

			if (musicView != null) {
				musicView.setBackgroundColor(toolbarBackgroundColor);
			}
		}

		applyTheme(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Fills in the Track Info dialog contents from the given item and metadata.
	 * 
	 * @param item
	 *            The {@link AudioItem} to describe.
	 * 
	 * @param metadata
	 *            The stream metadata for the item, if any.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		final String newline = System.getProperty("line.separator");
		final String separator = newline + newline;

		// none() is compared by reference as the "no metadata" value.
		if (metadata != null && metadata != StreamMetadata.none()) {
			// Example: title "Song" and station "FM" give "Song", a blank line, then "FM".
			trackInfoTitle = metadata.getStationName().length() > 0 ? item.title
					+ separator + metadata.getStationName() : item.title;

			// online is a number, and any nonzero value counts as online.
			trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ newline
					+ getString(R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.totalListeners)
					+ newline
					+ getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)
					+ newline
					+ getString(R.string.metadata_max_listeners,
							metadata.maxListeners)
					+ newline
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}

		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Emptied so onPrepareDialog hides the artist, album and year rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending request and, on the UI thread, replaces the Getting
	 * Track Info dialog with the Track Info dialog for the given item.
	 * 
	 * @param item
	 *            The {@link AudioItem} to describe.
	 * 
	 * @param metadata
	 *            The stream metadata for the item, if any.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
		// Cleared before posting so a save in between no longer records a pending lookup.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// A station whose page gave nothing is not asked again
					if (item.type.isLive() && metadata == StreamMetadata.none()
							&& isNewBadUrl(item.uri))
						lastRejectedUrl = item.uri;
				}
			});
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			// A new shuffle order is drawn only when switching to shuffle.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist serviceList = audioService != null ? audioService
				.getPlaylist() : null;

		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;

			// Use the same shuffle order if possible, otherwise shuffle again
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The activity's shuffle order is copied when it exists and has the same length as
				// the service's items, so both lists play in the same order. It is also copied
				// when the service list has no items. Example: an order of 10 against 12 service
				// items forces a new shuffle.
				if (playlist == null
						|| playlist.shuffleOrder == null
						|| (serviceList.items != null
								&& serviceList.items.size() != 0 && playlist.shuffleOrder
								.size() != serviceList.items.size())) {
					serviceList.shuffle();
				}

				else {
					serviceList.shuffleOrder = new ArrayList<Integer>(
							playlist.shuffleOrder);
				}
			}
		}

		// Update the indicator
		updateShuffleIndicator(shuffleMode);

		// Save the setting in preferences
		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();

			if (prefsEdit != null) {
				prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously. getShuffleMode reads preferences first, so the new
				// mode must be stored before anything asks for it again.
				prefsEdit.commit();
			}
		}

		// Show a toast indicating the current setting
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/** Sets the image and tint for the shuffle indicator. */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			int color;

			// SHUFFLE keeps the current drawable and only changes its tint.
			switch (shuffleMode) {
			case SEQUENTIAL: {
				shuffleButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				break;
			}

			case SHUFFLE: {
				color = accentColor;
				break;
			}

			default: {
				shuffleButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				break;
			}
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the display
		updateRepeatIndicator(repeatMode);

		// Save the setting in preferences
		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();

			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", repeatMode.name());
				// getRepeatMode reads preferences first, so this write is what makes the new mode
				// stick.
				prefsEdit.commit();
			}
		}

		// Show a toast indicating the current setting
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Sets the image and tint for the repeat indicator.
	 * 
	 * @param repeatMode
	 *            The repeat mode to show the image for.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			int color;

			switch (repeatMode) {
			case OFF: {
				repeatButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;
			}

			case ONE_TRACK: {
				repeatButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			}

			case ALL_TRACKS: {
				repeatButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getThemeColor(this,
						R.attr.colorPrimary));
				color = accentColor;
				break;
			}

			default: {
				repeatButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				// Returns early because the tint has already been applied.
				return;
			}
			}

			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Returns true if the given URL is not null and differs from the last
	 * rejected one.
	 */
	private boolean isNewBadUrl(String htmlPage) {
		// Example: null gives false, and any URI other than lastRejectedUrl gives true.
		return htmlPage != null && !htmlPage.equals(lastRejectedUrl);
	}

	/**
	 * Shows a permission explanation dialog.
	 * 
	 * @param message
	 *            The string to use as the dialog's message.
	 * @param clickListener
	 *            The click listener for the dialog buttons.
	 * @param cancelListener
	 *            The cancel listener for the dialog.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Shows or hides the play and pause buttons.
	 * 
	 * @param active
	 *            If true and this playlist is playing, show the pause button
	 *            and hide the play button; otherwise, show the play button and
	 *            hide the pause button.
	 */
	private void updatePlayPauseButtons(boolean active) {
		// The pause button shows only while the service holds this playlist, whatever the caller
		// asked.
		active = active && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (active)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (active)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Reuses the same Toast object so subsequent calls show the new text
	 * immediately.
	 * 
	 * @param toastText
	 *            The text to show in the Toast.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// A single Toast is reused so quick toggles replace the text instead of queuing
			// toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Shows a dialog that leads the user to the system screen for granting
	 * the WRITE_SETTINGS permission.
	 * 
	 * @param setAsType
	 *            The type of sound to set.
	 * @param trackIndex
	 *            The index of the track to be set.
	 */
	private void requestWriteSettingsPermission(int setAsType, int trackIndex) {
		// Stored so onActivityResult can resume the request after the settings screen.
		permissionRequestCode = setAsType;
		permissionTrackIndex = trackIndex;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Open the write settings screen for the app
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens this app's own write settings page.
							intent.setData(Uri.parse("package:com.alromex.songandlrics.wahyudev"));
							startActivityForResult(intent, 50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							// Do nothing
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Do nothing
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	/** Shows the total time of the track. */
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Applies the given color to the playback controls.
	 * 
	 * @param primaryColor
	 *            The color to use, or -1 to use the toolbar theme's primary
	 *            color.
	 */
	private void applyTheme(int primaryColor) {
		// With -1 and no toolbar theme, accentColor keeps its earlier value.
		if (primaryColor == -1) {
			// Use the toolbar theme's primary color if there is one
			int toolbarThemeId = ThemeUtils
					.getThemeResource(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(
						this, toolbarThemeId));
				accentColor = primaryColor;
			}
		} else {
			accentColor = primaryColor;
		}

		// The indicators take the accent color unless the toolbar theme gives its own tint.
		tintColor = accentColor;

		// Let the toolbar theme pick the tint color for the indicators
		int toolbarThemeId = ThemeUtils
				.getThemeResource(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0)
			tintColor = ThemeUtils.getTintColor(
					ThemeUtils.getTheme(this, toolbarThemeId), accentColor);

		ImageView playImage = (ImageView) findViewById(R.id.play);

		if (playImage != null)
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);

		if (pauseImage != null)
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null)
			trackTitle.setTextColor(accentColor);

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setTextColor(accentColor);

		ImageView prevImage = (ImageView) findViewById(R.id.prev);

		if (prevImage != null)
			prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView nextImage = (ImageView) findViewById(R.id.next);

		if (nextImage != null)
			nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleImage != null)
			shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatImage != null)
			repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setTextColor(accentColor);
	}

	/**
	 * Sets the selected item as a ringtone, notification or alarm sound by
	 * starting the {@link SetRingtoneService}.
	 * 
	 * @param trackIndex
	 *            The index of the selected track.
	 * 
	 * @param ringtoneType
	 *            A {@link RingtoneManager} type value.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
		// Only do this if external storage is mounted
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;

				if (trackItem != null) {
					// Can't set a sound from a live stream
					if (trackItem.type.isLive()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSetAsTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}

					// No phone, so don't set a ringtone
					else if (!isPhoneCapable()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}

					// Start the service to set the sound
					else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.alromex.songandlrics.wahyudev.SetRingtoneService.AUDIO_ITEM", trackItem);

						// Specify the folder too so it can handle local assets
						intent.putExtra(
								"com.alromex.songandlrics.wahyudev.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.alromex.songandlrics.wahyudev.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				}

				else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}

			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}

		else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSetAsTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/** Shows the current time of the track. */
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Starts playing the given track of this playlist.
	 * 
	 * @param trackIndex
	 *            The index of the item to start playing.
	 */
	private void playTrack(int trackIndex) {
		// The index is set before the service is handed the playlist, so the service receives it.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView
				.getAdapter();
		AudioItem selection = adapter != null ? (adapter.playlist != null ? adapter.playlist
				.getItem(trackIndex) : null) : null;

		if (selection != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Play it by sending an Intent to the AudioService
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.alromex.songandlrics.wahyudev.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// Cleared so the title view is looked up again.
			titleView = null;

			// Bind first if needed
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}

			// We are already bound, so refresh
			else
				refreshPlaybackUi();
		}
	}

	/**
	 * Returns a string describing the given "set as" type.
	 * 
	 * @param setAsType
	 *            One of the {@link RingtoneManager} type values.
	 * 
	 * @throws IllegalArgumentException
	 *             If the type is not a ringtone, notification or alarm type.
	 */
	private String getSetAsTypeName(int setAsType) {
		int typeId;

		switch (setAsType) {
		case RingtoneManager.TYPE_RINGTONE: {
			typeId = R.string.ringtone;
			break;
		}

		case RingtoneManager.TYPE_NOTIFICATION: {
			typeId = R.string.notification_sound;
			break;
		}

		case RingtoneManager.TYPE_ALARM: {
			typeId = R.string.alarm_sound;
			break;
		}

		default: {
			// Only the three RingtoneManager types are accepted, and anything else throws.
			throw new IllegalArgumentException("Invalid type: " + setAsType);
		}
		}

		return getString(typeId);
	}

	/**
	 * Shows the given text as the track title.
	 * 
	 * @param trackTitle
	 *            The title to show.
	 */
	private void setTrackTitle(String trackTitle) {
		// Recorded even if the view is missing, so onSaveInstanceState can restore the text.
		statusText = trackTitle;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(trackTitle);
	}

	/**
	 * Calls the playlist manager service to expand the playlist in the
	 * background.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.alromex.songandlrics.wahyudev.Audio490388.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio490388_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.playlistId = PLAYLIST_ID;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		// The manager takes the new playlist from this static slot, so it must be set before the
		// service is started.
		Audio490388_PlaylistManager.setCurrentPlaylist(expander
				.build());

		// Point the service to the arrays for the items to add to the list
		intent.putExtra("com.alromex.songandlrics.wahyudev.PlaylistManager.extra.FILES_RES_ID",
				PLAYLIST_FILES_ID);
		intent.putExtra("com.alromex.songandlrics.wahyudev.PlaylistManager.extra.TITLES_RES_ID",
				PLAYLIST_TITLES_ID);
		intent.putExtra(
				"com.alromex.songandlrics.wahyudev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				PLAYLIST_DESCRIPTIONS_ID);
		intent.putExtra(
				"com.alromex.songandlrics.wahyudev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				PLAYLIST_TYPES_ID);

		// Set the file name and save the playlist afterwards
		intent.putExtra("com.alromex.songandlrics.wahyudev.PlaylistManager.extra.FILENAME",
				"Audio490388_playlist.json");
		intent.putExtra(
				"com.alromex.songandlrics.wahyudev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		// Start the spinner
		startRefreshSpinner();
	}

	/**
	 * Sets the playlist on the adapter, restores the list position and plays a
	 * pending track if needed.
	 */
	private void refreshAdapter() {
		if (playlistView == null)
			return;

		// See if an adapter is already set
		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist);

			playlistView.setAdapter(adapter);
		}

		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView
					.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to the last saved position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		// If the player is initialized, check if we need to play a track
		if (playlist != null && audioService != null) {
			// The requested track is played only if the service is active, or paused on some other
			// playlist. The request is dropped in every case, so it runs at most once.
			if (autoPlayTrack >= 0) {
				boolean differentPlaylist = !playlist.matches(audioService
						.getPlaylist());

				if (audioService.isActive()
						|| (audioService.isPaused() && differentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}

			else {
				// Without a pending refresh nothing is played and the flags are left untouched.
				if (!pendingRefresh)
					return;

				boolean differentPlaylist = !playlist.matches(audioService
						.getPlaylist());

				if (audioService.isActive()
						|| (audioService.isPaused() && differentPlaylist)) {
					playTrack(0);
				}
			}

			// Clear the pending refresh flag
			pendingRefresh = false;
		}
	}

	/** Returns the preferences for the audio activities. */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.alromex.songandlrics.wahyudev.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Returns the repeat mode from preferences, from the playlist if not found,
	 * or from the {@link #audioService}, using OFF if all else fails.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			// Enum.valueOf never returns null and the stored default is OFF, so the playlist and
			// service fallbacks below run only when there are no preferences. A stored string that
			// is not a constant name makes valueOf throw.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}

			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}

			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Returns the shuffle mode from preferences, from the playlist if not
	 * found, or from the {@link #audioService}, using SEQUENTIAL if all else
	 * fails.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.ShuffleMode mode = null;

		if (prefs != null) {
			// Same rule as getRepeatMode: valueOf never returns null, and an unknown stored name
			// throws.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}

			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}

			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Writes the list position, player state and current track index to
	 * preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// NO_POSITION (-1), when no item is fully visible, is saved as 0.
			int top = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (top == RecyclerView.NO_POSITION) {
				top = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();

				if (prefsEdit != null) {
					prefsEdit.putInt("listIndex", top);

					if (playlist != null) {
						prefsEdit.putString("playerState",
								playlist.playerState.name());
						prefsEdit.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					prefsEdit.commit();
				}
			}
		}
	}

	/**
	 * Saves the playlist to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.alromex.songandlrics.wahyudev.Audio490388.PlaylistManager.action.SAVE",
				null, this, Audio490388_PlaylistManager.class);
		intent.putExtra("com.alromex.songandlrics.wahyudev.PlaylistManager.extra.FILENAME",
				"Audio490388_playlist.json");

		// The manager saves whatever is in its static slot, so the slot is set just before the
		// service starts.
		Audio490388_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean canWriteSettings() {
		// Settings can only be restricted on API 23 and later
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System
				.canWrite(this) : true;
	}

	private boolean isPhoneCapable() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// The phone is capable if we can't get the manager or it has a phone
		// type
		return (manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Returns true if the audio service is playing the current playlist,
	 * regardless of the status.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Starts the refresh spinner if the refresh item is available, or sets the
	 * flag to start it when the item is created.
	 */
	private void startRefreshSpinner() {
		boolean pending = true;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			pending = false;
		}

		// true means the spinner is still owed. onCreateOptionsMenu starts it once the refresh
		// item exists.
		refreshProgress = pending;
	}

	/**
	 * Shuts down the refresh spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

		refreshProgress = false;
	}

	/**
	 * Refreshes the progress bar and playback controls.
	 */
	private void refreshPlaybackUi() {
		// Looked up on every call because onStop clears the field.
		progressBar = (SeekBar) findViewById(R.id.seekbar);

		if (progressBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				progressBar.setEnabled(false);
				progressBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				cancelProgressBlink();

				// Refresh list
				RecyclerView.Adapter adapter = playlistView
						.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else {
				progressBar.setEnabled(true);

				if (audioService.hasTrack()) {
					progressBar.setMax(audioService.getDuration());

					// The title is only replaced when none is shown or it is the no_track text, so
					// an error message stays visible.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTrackTitle());

					// Show the current and total times
					int currentTime = audioService.getPosition();
					String timeStr;

					// -1 means the position is unknown and is shown as 0:00.
					if (currentTime != -1) {
						progressBar.setProgress(currentTime);
						timeStr = TimeFormatter.format(currentTime);
					} else {
						progressBar.setProgress(0);
						timeStr = "0:00";
					}

					setCurrentTime(timeStr);

					currentTime = audioService.getDuration();
					timeStr = currentTime != -1 ? TimeFormatter
							.format(currentTime) : "0:00";
					setTotalTime(timeStr);

					// Keep updating the progress while playing
					if (audioService.isPlaying()) {
						// progressUpdater posts itself again every 1000 ms while the service
						// reports playing.
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}

				else {
					progressBar.setProgress(0);
				}

				progressBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								// setProgress from code also fires this callback, so only user
								// drags seek the player.
								if (fromUser) {
									if (audioService != null) {
										// Seek the currently playing track if
										// necessary
										if (isPlayingCurrentPlaylist())
											audioService.seekTo(progress);

										// Show the seek time
										setCurrentTime(TimeFormatter
												.format(progress));
									}
								}
							}
						});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Starts blinking the current time if it isn't already blinking.
	 */
	private void startProgressBlink() {
		if (progressBlinker != null) {
			// active prevents the blink task from being posted twice.
			if (!progressBlinker.active) {
				progressBlinker.handler.postDelayed(progressBlinker.task, progressBlinker.interval);
				progressBlinker.active = true;
			}
		}
	}

	/**
	 * Stops the progress blinker and makes the current time visible.
	 */
	private void cancelProgressBlink() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.handler.removeCallbacks(progressBlinker.task);
			progressBlinker.active = false;

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true if the cached file at the given path exists.
	 */
	private boolean cachedFileExists(String filePath) {
		return cacheService != null && filePath != null
				&& filePath.length() > 0
				&& new File(filePath).exists();
	}

	/**
	 * Manages the connection to the audio service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();

			serviceBound = true;

			// Update the player UI
			refreshPlaybackUi();

			// If paused, start the progress blinker
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startProgressBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// Give the service our playlist if it has none
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Use the service's playlist if it matches ours
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// Play a requested track
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				}

				else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Set the shuffle and repeat indicator images
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Manages the connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();

			cacheBound = true;

			// Switch the service to the shared cache map, saving the one
			// currently open
			if ("audio_cache.dat".length() > 0) {
				if (cacheService.cacheMap != null) {
					// The shared map is opened only if a different file is open. With no file name
					// the current map is not saved first.
					if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
						if (cacheService.currentFileName == null
								|| cacheService.currentFileName.length() <= 0) {
							cacheService.openCacheMap("audio_cache.dat", true);
						} else {
							cacheService.saveCache(cacheService.currentFileName);
							cacheService.closeCacheMap(cacheService.currentFileName);
							cacheService.openCacheMap("audio_cache.dat", false);
						}
					}
				} else {
					cacheService.openCacheMap("audio_cache.dat", false);
				}
			}

			// Merge this activity's own cache file into the shared one
			// The per-activity cache file is merged and deleted only once. It is skipped when
			// already merged or when it is the open map.
			if ("Audio490388_cache.dat".length() > 0
					&& !AudioCacheService.isMarkedNotFound(cacheService,
							"Audio490388_cache.dat")
					&& !"Audio490388_cache.dat"
							.equals(cacheService.currentFileName)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.alromex.songandlrics.example.extra.FILENAME",
						"Audio490388_cache.dat");
				intent.putExtra(
						"com.alromex.songandlrics.example.extra.MERGE_AND_DELETE",
						true);
				cacheService.startService(intent);
			}

			// Bring the list's cache status in step with the cached files and the player
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio490388.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStatusTask = null;
		}
	};

	/**
	 * Called when a track in the list is selected.
	 */
	@Override
	public void onTrackSelected(int index) {
		// A negative index means no track, so it is ignored.
		if (index < 0)
			return;

		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called when the list item context menu is being built.
	 * 
	 * @param menu
	 *            The menu to use.
	 * @param index
	 *            The index of the item to show the context menu for.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem selection = playlist.getItem(index);

			if (selection != null) {
				menu.setHeaderTitle(selection.title);
				// The group id picks the action, the item id carries the track index, and order 0
				// keeps insertion order.
				menu.add(6/* show track info */, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// OK to set ringtones
			if (ringtoneMenuEnabled && isPhoneCapable()) {
				menu.add(1/* ringtone */, index, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(/* notification sound */2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			// OK to set alarm sound
			if (alarmMenuEnabled) {
				menu.add(3 /* alarm sound */, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			// OK to share
			if (shareMenuEnabled) {
				menu.add(4 /* share */, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/** The display rotation when the activity was created. */
	private int displayRotation = -1;

	/** Index of the track to start playing once the service is bound. */
	private int autoPlayTrack = -1;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Updates the progress bar every second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && progressBar != null) {
				int currentTime = audioService.getPosition();

				if (currentTime != -1) {
					progressBar.setProgress(currentTime);

					setCurrentTime(TimeFormatter.format(currentTime));
				} else {
					progressBar.setProgress(currentTime);

					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					progressBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Task for synchronizing the cache status of the playlist items with the
	 * cached files and the player state.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/** The activity for which we initiated the task. */
		Audio490388 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				// Check if the external storage is mounted
				String state = Environment.getExternalStorageState();

				// A read-only mount counts, since only file existence is checked.
				boolean externalStorageAvailable = Environment.MEDIA_MOUNTED
						.equals(state)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

				boolean haveConnection = ConnectivityUtils
						.isNetworkAvailable();

				if (activity.audioService != null) {
					boolean playingListMatches = activity.playlist
							.matches(activity.audioService.getPlaylist());
					// If the service plays another list, an empty item is used so no entry counts
					// as current.
					AudioItem currentItem = playingListMatches ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					int playlistSize = activity.playlist.size();

					for (int index = 0; index < playlistSize && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);

						if (item != null) {
							String fileUri = item.uri;

							// Is this the track the service is playing?
							boolean isCurrentTrack = currentItem != null
									&& item.uri != null
									&& currentItem.uri != null ? AudioItem
									.normalizeUri(item.uri).equalsIgnoreCase(
											AudioItem.normalizeUri(currentItem.uri))
									: false;

							if (activity.cacheService.hasItem(fileUri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(fileUri);

								// Flagged item, so verify it exists
								if (cacheItem.flagged) {
									if (!(externalStorageAvailable && activity
											.cachedFileExists(cacheItem.filePath))) {
										activity.cacheService.setItemFlag(
												fileUri, false);
										updated = true;
									}
								}

								// Downloaded item, so flag it if the file
								// exists or reset it
								else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
									if (externalStorageAvailable
											&& activity
													.cachedFileExists(cacheItem.filePath)) {
										activity.cacheService.setItemFlag(
												fileUri, true);
									} else {
										activity.cacheService.setItemStatus(
												fileUri,
												CacheItem.ItemStatus.NONE);
									}

									updated = true;
								}

								CacheItem.ItemStatus status = cacheItem.status;

								// Re-queue queued items if we have a connection
								if (haveConnection
										&& status == CacheItem.ItemStatus.QUEUED) {
									if (item.isCacheable()
											&& !item.type.isLive()) {
										activity.cacheService
												.downloadIfNeeded(item.uri);
									}
								}

								// Stop items left playing that aren't being
								// played
								else if ((status == CacheItem.ItemStatus.PLAYING
										|| status == CacheItem.ItemStatus.STREAMING)
										&& (!playingListMatches || !isCurrentTrack)) {
									activity.cacheService.setItemStatus(
											fileUri,
											CacheItem.ItemStatus.STOPPED);
									updated = true;
								}
							}

							// Mark the current track with the player state
							if (playingListMatches && isCurrentTrack) {
								CacheItem.ItemStatus status;

								if (activity.audioService.isPlaying()) {
									status = activity.audioService.isStreaming() ? CacheItem.ItemStatus.STREAMING
											: CacheItem.ItemStatus.PLAYING;
								} else {
									// The current track is left unchanged when the player is
									// neither playing nor paused.
									if (!activity.audioService.isPaused())
										continue;

									status = CacheItem.ItemStatus.PAUSED;
								}

								activity.cacheService.setItemStatus(fileUri,
										status);
								updated = true;
							}
						}
					}
				}

				// No service, so only check the flagged and downloaded items
				else {
					int playlistSize = activity.playlist.size();

					for (int index = 0; index < playlistSize && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);

						if (item != null) {
							String fileUri = item.uri;

							if (activity.cacheService.hasItem(fileUri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(fileUri);

								if (cacheItem.flagged) {
									if (externalStorageAvailable
											&& activity
													.cachedFileExists(cacheItem.filePath))
										continue;

									activity.cacheService.setItemFlag(fileUri,
											false);
								} else {
									if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED)
										continue;

									if (externalStorageAvailable
											&& activity
													.cachedFileExists(cacheItem.filePath)) {
										activity.cacheService.setItemFlag(
												fileUri, true);
									} else {
										activity.cacheService.setItemStatus(
												fileUri,
												CacheItem.ItemStatus.NONE);
									}
								}

								updated = true;
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// If not cancelled and something changed, update the list
			if (!isCancelled() && result && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView
						.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Applies the results of loading, expanding or saving the playlist file.
	 */
	public class PlaylistManagerReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The playlist was loaded from the file
			if ("com.alromex.songandlrics.wahyudev.Audio490388.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service's
				// list with the list shown before loading. A service with no playlist also gets
				// the new one.
				boolean playNewTracks = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				// Keep the current settings for the loaded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio490388_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (playNewTracks) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update playback controls
					refreshPlaybackUi();

					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startProgressBlink();
					}
				}
			}

			// No saved playlist, so expand it
			else if ("com.alromex.songandlrics.wahyudev.Audio490388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no saved file the list is expanded from the resource arrays instead.
				expandPlaylist();
			}

			// The playlist was expanded
			else if ("com.alromex.songandlrics.wahyudev.Audio490388.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playNewTracks = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio490388_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playNewTracks) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager had no playlist to hand over.
				stopRefreshSpinner();
			}

			else if ("com.alromex.songandlrics.wahyudev.Audio490388.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}

			// Load error
			else if ("com.alromex.songandlrics.wahyudev.Audio490388.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent
						.getStringExtra("com.alromex.songandlrics.wahyudev.PlaylistManager.extra.STATUS");

				if (status != null) {
					// The STATUS extra must name a PlaylistLoadStatus constant, or valueOf throws.
					PlaylistLoadStatus statusCode = PlaylistLoadStatus
							.valueOf(status);
					boolean stopProgress = false;

					switch (statusCode) {
					// Only an expansion error stops the spinner. Load and save errors leave it
					// running.
					case ERROR_EXPANDING: {
						stopProgress = true;
						break;
					}

					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					default:
						break;
					}

					// Stop the spinner on error
					if (stopProgress) {
						stopRefreshSpinner();
					}
				}
			}
		}

		/**
		 * Hands the loaded playlist to the audio service, keeping the current
		 * track selected if the service was playing a matching playlist.
		 * 
		 * @param newPlaylist
		 *            The playlist that was loaded.
		 */
		private void applyLoadedPlaylist(Playlist newPlaylist) {
			if (audioService != null && newPlaylist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null) {
					Playlist.invalidateCache();

					// At both call sites the playlist field has already been set to newPlaylist,
					// so oldPlaylist refers to the loaded list itself.
					Playlist oldPlaylist = playlist;

					// The lists count as the same if they are one object or agree on every listed
					// field. Only a different list goes through the matching and current-track
					// search below.
					boolean samePlaylist = oldPlaylist == servicePlaylist
							|| oldPlaylist != null
							&& ObjectUtils.equal(servicePlaylist.className,
									oldPlaylist.className)
							&& ObjectUtils.equal(servicePlaylist.playlistId,
									oldPlaylist.playlistId)
							&& ObjectUtils.equal(servicePlaylist.expandMode,
									oldPlaylist.expandMode)
							&& ObjectUtils.equal(servicePlaylist.folder,
									oldPlaylist.folder)
							&& ObjectUtils.equal(servicePlaylist.shuffleMode,
									oldPlaylist.shuffleMode)
							&& ObjectUtils.equal(servicePlaylist.expandState,
									oldPlaylist.expandState)
							&& ObjectUtils.equal(servicePlaylist.repeatMode,
									oldPlaylist.repeatMode)
							&& ObjectUtils.equal(servicePlaylist.autoPlay,
									oldPlaylist.autoPlay)
							&& ObjectUtils.equal(servicePlaylist.items,
									oldPlaylist.items)
							&& ObjectUtils.equal(servicePlaylist.shuffleOrder,
									oldPlaylist.shuffleOrder);

					if (!samePlaylist) {
						// A different list that does not match the service's playlist is not
						// handed to the service at all. The service keeps playing what it has.
						if (!servicePlaylist.matches(newPlaylist))
							return;

						int currentIndex = servicePlaylist.getCurrentIndex();

						// Find the playing item in the new playlist
						if (currentIndex == -1
								|| !AudioItem.isSameTrack(
										servicePlaylist.getItem(currentIndex),
										audioService.getCurrentItem())) {
							AudioItem currentItem = audioService
									.getCurrentItem();
							currentIndex = -1;

							if (currentItem != null) {
								if (newPlaylist.items != null) {
									for (int index = 0, size = newPlaylist.items
											.size(); index < size; index++) {
										if (currentItem.equals(newPlaylist.items
												.get(index))) {
											currentIndex = index;
											break;
										}
									}
								}

								// Look for an item with the same URI
								if (currentIndex == -1) {
									String playingUri = currentItem.uri;

									if (newPlaylist.items != null
											&& playingUri != null) {
										for (int index = 0, size = newPlaylist.items
												.size(); index < size; index++) {
											if (playingUri
													.equalsIgnoreCase(newPlaylist.items
															.get(index).uri)) {
												currentIndex = index;
												break;
											}
										}
									}
								}
							}
						}

						// If it found the track, switch to it
						if (newPlaylist.isValidIndex(currentIndex)) {
							newPlaylist.setCurrentIndex(currentIndex);
						}
					}

					// Copied so the saved playlist records whether the service is playing, paused
					// or stopped.
					newPlaylist.playerState = audioService.getState();
				}

				audioService.setPlaylist(newPlaylist);
				audioService.startIndex = 0;
			}
		}
	}
}
