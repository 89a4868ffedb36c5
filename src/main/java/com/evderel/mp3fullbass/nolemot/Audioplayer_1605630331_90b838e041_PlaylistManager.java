package com.evderel.mp3fullbass.nolemot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evderel.mp3fullbass.nolemot.Playlist.PlaylistExpander;
import com.evderel.mp3fullbass.nolemot.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService, so LOAD, EXPAND and SAVE run one at a time, in arrival order, on a single worker
 * thread. Each status change is also written to shared preferences, so the static isLoading(),
 * isExpanding() and isSaving() can read it from any component.
 */
public class Audioplayer_1605630331_90b838e041_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.evderel.mp3fullbass.nolemot.Audioplayer_1605630331_90b838e041.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.evderel.mp3fullbass.nolemot.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = "com.evderel.mp3fullbass.nolemot.Audioplayer_1605630331_90b838e041.PlaylistManager.broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    // Sent whenever loading, expanding or saving fails or is cancelled
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String PREFERENCES_NAME = "com.evderel.mp3fullbass.nolemot.Audioplayer_1605630331_90b838e041.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistExpander expander = null;

    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1605630331_90b838e041_PlaylistManager() {
        super("Audioplayer_1605630331_90b838e041_PlaylistManager");
    }

    /**
     * Creates an Intent to load a particular playlist from a file, whatever the file's age.
     *
     * @param context                      context in which the Intent will be created
     * @param pathAndFilename              filename to load
     * @return the Intent created
     */
    static Intent createLoadIntent(Context context, final String pathAndFilename) {
        // 0 means no age limit. It must be put in the intent explicitly, because onHandleIntent
        // falls back to one day when the extra is absent.
        final long maxAgeMillis = 0;
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605630331_90b838e041_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, pathAndFilename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

        return intent;
    }

    /**
     * Gets the prefix for all PlaylistManager actions.
     *
     * @return the prefix for all PlaylistManager actions
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Get status of the playlist operations -- if the playlist loaded successfully (e.g. {@link PlaylistStatus#FRESH}) or not (e.g. {@link PlaylistStatus#ERROR_LOADING}), and
     * if it is still loading or expanding (e.g. {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}).
     *
     * @param context the context to load the preferences
     * @return {@link PlaylistStatus#UNKNOWN} if the status cannot be determined, or a PlaylistStatus.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(PREFERENCE_STATUS)) {
                // Only setStatus() writes this key, and it always stores PlaylistStatus.name(), so
                // valueOf() gets back a valid constant.
                status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Is the status of the {@link Audioplayer_1605630331_90b838e041_PlaylistManager} expanding {@link PlaylistStatus#EXPANDING} ?
     *
     * @param context the context to load the preferences
     * @return <code>true</code> if the status of the {@link Audioplayer_1605630331_90b838e041_PlaylistManager} is expanding {@link PlaylistStatus#EXPANDING}, or <code>false</code> if not.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted status, so it reflects the last status written, even after the
        // service has stopped.
        return Audioplayer_1605630331_90b838e041_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is the status of the {@link Audioplayer_1605630331_90b838e041_PlaylistManager} loading or expanding ?
     *
     * @param context the context to load the preferences
     * @return <code>true</code> if the status of the {@link Audioplayer_1605630331_90b838e041_PlaylistManager} is {@link PlaylistStatus#EXPANDING} or {@link PlaylistStatus#LOADING}, or <code>false</code> if not.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1605630331_90b838e041_PlaylistManager.getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the status of the {@link Audioplayer_1605630331_90b838e041_PlaylistManager} saving or expanding ?
     *
     * @param context the context to load the preferences
     * @return <code>true</code> if the status of the {@link Audioplayer_1605630331_90b838e041_PlaylistManager} is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}, or <code>false</code> if not.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1605630331_90b838e041_PlaylistManager.getStatus(context);

        // EXPANDING counts as saving because an expand can end by saving the expanded playlist.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Load a playlist from a file, unless the file is older than the maximum age.
     *
     * @param pathAndFilename the absolute file name to load from
     * @param maxAgeMillis    the maximum age in milliseconds; if the file is older than this, it will not be loaded.
     *                        0 or less means no limit
     * @return the loaded playlist, or <code>null</code>
     */
    private Playlist loadPlaylist(final String pathAndFilename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading. A file with a future save time gives a
                // negative difference and is skipped whenever a limit is set.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, pathAndFilename);

                // On cancel or failure, nothing is loaded; a cancel leaves the status at LOADING,
                // a failure sets ERROR_LOADING.
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long dateModifiedMillis = loader.timestamp;

                    long differenceMillis = nowMillis - dateModifiedMillis;

                    // skip this file if it is older than the maximum age limit
                    if (maxAgeMillis <= 0 || (differenceMillis >= 0 && differenceMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before currentPlaylist is replaced; onHandleIntent
                        // sets that afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1605630331_90b838e041_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Save a playlist.
     *
     * @param playlist        the playlist to save
     * @param pathAndFilename the absolute file name to save to
     */
    private void savePlaylist(Playlist playlist, String pathAndFilename) {
        boolean success = false;

        // A null playlist, null name or empty name skips saving and ends in ERROR_SAVING below.
        if (playlist != null && pathAndFilename != null && !"".equals(pathAndFilename)) {
            // SAVING is set before the loader is created, so onDestroy() leaves this loader
            // running instead of cancelling it.
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field, so a CANCEL arriving during the save sets its cancelMode.
            loader = new PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, pathAndFilename);
                success = true;

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(pathAndFilename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pathAndFilename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit() writes synchronously, so the static status readers see the new value as soon as
        // this returns.
        saveStatus(PREFERENCE_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String pathAndFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, pathAndFilename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String pathAndFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends the status field, so callers must call setStatus() before this.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (pathAndFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, pathAndFilename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled; every broadcast below uses it and stays inside
        // this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any loading or expanding in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // handle each action
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so even a rejected request
                // leaves a status behind.
                setStatus(PlaylistStatus.LOADING);

                String pathAndFilename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (pathAndFilename == null || "".equals(pathAndFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(pathAndFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(pathAndFilename, maxAgeMillis);

                    // A cancel that arrives while loading wins over a successful load: the FRESH
                    // status is replaced by CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast, so receivers can read the new
                                // playlist through getCurrentPlaylist().
                                Audioplayer_1605630331_90b838e041_PlaylistManager.setCurrentPlaylist(playlist);

                                broadcastIntent.putExtra(EXTRA_FILENAME, pathAndFilename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status says why nothing was loaded, for example STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, pathAndFilename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(pathAndFilename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist originalPlaylist = getCurrentPlaylist();
                String originalPlaylistID = null;

                if (originalPlaylist != null) {
                    originalPlaylistID = originalPlaylist.id;

                    // All four resource ids must be supplied; getStringArray() throws
                    // Resources.NotFoundException for the default 0.
                    final int dataFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String pathAndFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A missing filename still passes this
                    // test, and savePlaylist() then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(pathAndFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    // Covers a CANCEL that arrived before expansion started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();

                        // can't go any further if there is no Resources
                        if (res != null) {
                            // Kept in the field so onStartCommand() and onDestroy() can cancel it
                            // while tracks are added.
                            expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

                            if (expander != null) {
                                String[] dataFiles = res.getStringArray(dataFilesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // copy the playlist details to the expander, then add the tracks
                                expander.author = originalPlaylist.author;
                                expander.link = originalPlaylist.link;
                                expander.description = originalPlaylist.description;
                                expander.imageUrl = originalPlaylist.imageUrl;

                                newPlaylist = expander
                                        .addTracks(dataFiles, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expand never
                    // replaces the current playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistID);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is switched to it.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                Audioplayer_1605630331_90b838e041_PlaylistManager.setCurrentPlaylist(newPlaylist);

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving follows the broadcast, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, pathAndFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // With no current playlist, the save fails with ERROR_SAVING and an error
                // broadcast.
                Playlist playlist = getCurrentPlaylist();
                String pathAndFilename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, pathAndFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here: cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String intentAction = intent.getAction();

            // Runs on the main thread before the intent is queued, so it can stop work the worker
            // thread is busy with.
            if (ACTION_CANCEL.equals(intentAction)) {
                // CANCEL actions stop running operations in the service, as well as issuing stopSelf()
                cancelled = true;

                if (loader != null) {
                    loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() with no start id stops the service even if other intents are still
                // queued.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
