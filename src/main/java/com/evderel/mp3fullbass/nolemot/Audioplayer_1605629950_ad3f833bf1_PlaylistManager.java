package com.evderel.mp3fullbass.nolemot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling loading/expanding/saving
 * playlists on a background thread.
 */
public class Audioplayer_1605629950_ad3f833bf1_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives each service instance. Load and expand replace it, save reads it, and
	 * setCurrentPlaylist seeds it from outside.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread to cancel work that
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Mirrored into SharedPreferences by setStatus, so the static checks can read it without a
	 * service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Name of extras
	private static final String EXTRA_FILENAME = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.PLAYLIST_ID";
	// Name of playlist loading intent
	private static final String ACTION_LOAD = "com.evderel.mp3fullbass.nolemot.Audioplayer_1605629950_ad3f833bf1.PlaylistManager.action.LOAD";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Name of playlist expansion intent
	private static final String ACTION_EXPAND = "com.evderel.mp3fullbass.nolemot.Audioplayer_1605629950_ad3f833bf1.PlaylistManager.action.EXPAND";
	// Name of playlist saving intent
	private static final String ACTION_SAVE = "com.evderel.mp3fullbass.nolemot.Audioplayer_1605629950_ad3f833bf1.PlaylistManager.action.SAVE";
	// Name of playlist cancel intent
	private static final String ACTION_CANCEL = "com.evderel.mp3fullbass.nolemot.Audioplayer_1605629950_ad3f833bf1.PlaylistManager.action.CANCEL";
	// Names of broadcast messages
	private static final String ACTION_PLAYLIST_LOADED = "com.evderel.mp3fullbass.nolemot.Audioplayer_1605629950_ad3f833bf1.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.evderel.mp3fullbass.nolemot.Audioplayer_1605629950_ad3f833bf1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.evderel.mp3fullbass.nolemot.Audioplayer_1605629950_ad3f833bf1.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.evderel.mp3fullbass.nolemot.Audioplayer_1605629950_ad3f833bf1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.evderel.mp3fullbass.nolemot.Audioplayer_1605629950_ad3f833bf1.PlaylistManager.broadcast.ERROR";
	// SharedPreference file
	private static final String PREFS_FILE_NAME = "com.evderel.mp3fullbass.nolemot.Audioplayer_1605629950_ad3f833bf1.PlaylistManager";
	// SharedPreference keys
	private static final String PREFS_STATUS_NAME = "STATUS";
	/**
	 * Written on the main thread by a cancel intent and read on the worker thread. Nothing in this
	 * class resets it, so once set it holds for the rest of this instance.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1605629950_ad3f833bf1_PlaylistManager() {
		// IntentService takes the name of its worker thread here.
		super("Audioplayer_1605629950_ad3f833bf1_PlaylistManager");
	}

	/**
	 * Sets the status
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before it is persisted. broadcastError reads the field, so setStatus
		// must come before each broadcastError call.
		status = newStatus;
		persistStatus(PREFS_STATUS_NAME, status);
	}
	
	/**
	 * Persists the status
	 * @param key key of the status
	 * @param newStatus status to be persisted
	 */
	private void persistStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString(key, newStatus.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it.
				ed.commit();
			}
		}
	}
	
	/**
	 * Gets the current status value
	 * @param wrapper the context
	 * @return the current status value
	 */
	private static PlaylistStatus getStatus(ContextWrapper wrapper) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = wrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		// If settings exist
		if (settings != null) {
			// If status value is present
			if (settings.contains(PREFS_STATUS_NAME)) {
				// Read status
				status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Broadcasts to everyone the fact, that a playlist has been
	 * saved.
	 * @param filename filename of the playlist
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts an error (indicated by status)
	 * @param filename filename of the playlist
	 * @param playlistId id of the playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the instance status, so callers set the error status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Handles the cancel intent at once, then queues the intent as usual
	 * 
	 * @param intent the intent starting this service
	 * @param flags additional data about this start request
	 * @param startId a unique integer representing this specific request to
	 *            start
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restarted service can be handed a null intent; nothing is cancelled then.
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is acted on here because onHandleIntent would only see it after the job in
			// progress had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// If loading, cancel loading
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				// If expanding, cancel expanding
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop service
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Creates an intent that makes this service load the given playlist
	 * file, whatever its age.
	 * 
	 * @param context the context
	 * @param filename the filename
	 * @return the load intent
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1605629950_ad3f833bf1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so the file loads whatever its
		// timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gets the prefix of all broadcasting messages
	 * 
	 * @return the prefix of all broadcasting messages
	 */
	public static String getActionPrefix() {
		// Shared prefix of every ACTION_* name above, so receivers can match on it.
		return "com.evderel.mp3fullbass.nolemot.Audioplayer_1605629950_ad3f833bf1.PlaylistManager.";
	}

	/**
	 * Sets the current play list
	 * 
	 * @param current the current playlist
	 */
	static void setCurrentPlaylist(Playlist current) {
		Audioplayer_1605629950_ad3f833bf1_PlaylistManager.currentPlaylist = current;
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast needs this, so nothing may broadcast before onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Interrupt playlist loading/saving
		// Don't interrupt saving
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if (playlistLoader.isRunning()) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		// Interrupt playlist expanding if it is still running
		if (playlistExpander != null) {
			// Only an expander that is still running is cancelled.
			if (playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Saves the playlist
	 * @param playlist the playlist to be saved
	 * @param filename the default filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// If playlist not set or filename not set or the empty string
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			// Broadcast error
			setStatus(PlaylistStatus.ERROR_SAVING);
			// filename may be null here; broadcastError then leaves out the filename extra.
			broadcastError(filename, null);
		} else {
			// Save it
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader, so a cancel now targets this save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// SAVED is only set when save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Load, expand or save the playlist
	 * 
	 * @param intent the intent naming the action and carrying its extras
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String filename = null;
			final String action = intent.getAction();
			// If this is a load intent
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// If cancelled
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// loadPlaylist has already stored why, such as NOT_FOUND, STALE or
						// ERROR_LOADING, and that status travels in the extra.
						if (playlist == null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current before the broadcast goes out.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else {
				// Assume it's an expand intent
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// A local copy, so a concurrent setCurrentPlaylist cannot swap the source
					// during expansion.
					final Playlist sourcePlaylist = currentPlaylist;
					// If no current playlist
					if (sourcePlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else {
						final String currentPlaylistId = sourcePlaylist.id;
						// A missing extra yields id 0, which getStringArray rejects with
						// Resources.NotFoundException.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						filename = intent.getStringExtra(EXTRA_FILENAME);
						// A save needs both the flag and a non-empty filename. A null filename
						// passes this check and is rejected later in savePlaylist with
						// ERROR_SAVING.
						final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						Playlist expandedPlaylist = null;
						// If cancelled
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, sourcePlaylist.id);
							return;
						} else {
							// If current playlist present
							if (sourcePlaylist != null) {
								// Get the resources manager
								final Resources res = getResources();
								// If resources manager is present
								if (res != null) {
									// Create the expander for the playlist and expand it
									// with the files, titles, descriptions and track
									// types from the resources.
									playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
									if (playlistExpander != null) {
										// Four parallel arrays from resources. The expander also
										// copies description, author, genre and category from the
										// source.
										final String[] files = res.getStringArray(filesResId);
										final String[] titles = res.getStringArray(titlesResId);
										final String[] descrs = res.getStringArray(descriptionsResId);
										final String[] types = res.getStringArray(trackTypesResId);
										playlistExpander.description = sourcePlaylist.description;
										playlistExpander.author = sourcePlaylist.author;
										playlistExpander.genre = sourcePlaylist.genre;
										playlistExpander.category = sourcePlaylist.category;
										expandedPlaylist = playlistExpander.addTracks(files, titles, descrs, types).build();
									}
								}
							}
						}
						// If expanding cancelled
						if ((playlistExpander != null) && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currentPlaylistId);
						} else 
						{
							// expandedPlaylist is null if Resources was unavailable, or if
							// expansion returned nothing.
							if (expandedPlaylist == null) {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, currentPlaylistId);
							} else {
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService receives the expanded playlist.
								AudioService.onPlaylistExpanded(expandedPlaylist);
								if (expandedPlaylist != null) {
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The expanded playlist becomes current before its id is
									// broadcast.
									currentPlaylist = expandedPlaylist;
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
									localBroadcastManager.sendBroadcast(broadcastIntent);
								}
								// If save is after selected
								if (saveAfterExpanding) {
									// EXPANDED has already been broadcast, so a save failure
									// arrives as a separate error.
									savePlaylist(expandedPlaylist, filename);
								}
							}
						}
					}
				} else {
					// Assume just saving is on
					if (ACTION_SAVE.equals(action)) {
						// savePlaylist overwrites this with SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.SAVING);
						// Get the filename
						filename = intent.getStringExtra(EXTRA_FILENAME);
						savePlaylist(currentPlaylist, filename);
					} else {
						// Assume it is the cancel intent, in which case we don't
						// have to do anything, as the work's already done in
						// the onStartCommand function
						if (ACTION_CANCEL.equals(action)) {
						}				
					}
				}
			}
		}
	}

	/**
	 * Loads the playlist
	 * 
	 * @param filename name of playlist file
	 * @param maxAgeMilliSecs the maximum age of a non-dirty playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		// This is where we will recreate the playlist
		Playlist playlist = null;
		// Create the playlist loader
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent loading does not add to the age.
				final long now = System.currentTimeMillis();
				// Load it
				playlistLoader.load(this, filename);
				// If loading was cancelled or failed
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// Nothing to return; a failed read is an error
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: timestamp 1000 and now 5000 give an age of 4000, which is fresh for
					// a max age of 86400000. A timestamp after now gives a negative age, which
					// counts as stale unless max age is 0 or less.
					final long age = now - playlistLoader.timestamp;
					// If not too old
					if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
						// Get the playlist from it
						playlist = playlistLoader.getPlaylist(this);
						// Hand the playlist to the audio service
						setStatus(PlaylistStatus.FRESH);
						// Runs on the worker thread.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Too old playlist
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Checks whether a playlist is being expanded
	 * 
	 * @param wrapper the context
	 * @return true, if a playlist is being expanded, false
	 * otherwise
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		// Reads the persisted status, so it works with no running service. It reports the last
		// stored value.
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gets the only current playlist
	 * 
	 * @return the only current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Checks whether a playlist is being loaded or expanded.
	 * 
	 * @param wrapper the context
	 * @return true, if a playlist is being loaded or expanded,
	 * false otherwise
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether a playlist is being saved or expanded.
	 * 
	 * @param wrapper the context
	 * @return true, if a playlist is being saved or expanded,
	 * false otherwise
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		// EXPANDING counts as saving as well.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
