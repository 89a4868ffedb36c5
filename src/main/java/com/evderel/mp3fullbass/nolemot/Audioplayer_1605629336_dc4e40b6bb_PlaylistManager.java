/*
 * Runs playlist load, expand and save jobs as intents queued on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. Status changes go through
 * updateStatus, which keeps the in-memory field and a SharedPreferences entry equal, so the static
 * isLoading, isExpanding and isSaving queries work from any context without a service instance. A
 * successful load or expand replaces the static currentPlaylist, which EXPAND and SAVE then read,
 * so a playlist must be loaded or set before either is sent. CANCEL is acted on at once in
 * onStartCommand instead of waiting in the queue.
 */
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

public class Audioplayer_1605629336_dc4e40b6bb_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names both start with this prefix; getActionPrefix exposes it to other
     * classes.
     */
    private static final String ACTION_PREFIX = "com.evderel.mp3fullbass.nolemot.Audioplayer_1605629336_dc4e40b6bb.PlaylistManager.";

    private static final String BROADCAST_PREFIX = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_LOAD = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the actions, so key strings must come from these
     * constants rather than be built from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.evderel.mp3fullbass.nolemot.PlaylistManager.";
    private static final String EXTRA_FILENAME = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";

    /**
     * 24*60*60*1000 = 86,400,000 ms, small enough for the int arithmetic before widening to long.
     * It applies only when a LOAD intent has no max-age extra; createLoadIntent always puts 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    private static final String PREFS_NAME = "com.evderel.mp3fullbass.nolemot.Audioplayer_1605629336_dc4e40b6bb.PlaylistManager";

    /**
     * Shared by every instance and by outside callers through the static accessors; LOAD and
     * EXPAND replace it on success, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them on the
     * main thread while onHandleIntent works on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never cleared, so afterwards every LOAD or EXPAND handled by
     * this instance ends as cancelled; SAVE does not check it.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;

    public Audioplayer_1605629336_dc4e40b6bb_PlaylistManager() {
        super("Audioplayer_1605629336_dc4e40b6bb_PlaylistManager");
    }

    /**
     * Stores the enum name, which readStatus turns back with valueOf; commit writes synchronously,
     * so a status query made right after sees the new value.
     */
    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been written; static so the is* queries need only a
     * ContextWrapper.
     */
    private static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the field that broadcasts and onDestroy read and the stored copy the static queries
     * read; setting only one would let them disagree.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.PREF_STATUS, status);
    }

    /**
     * Carries the current status name, so a receiver tells failure kinds apart, for example
     * ERROR_LOADING from CANCELLED_EXPANDING; callers set the status first. File name and playlist
     * id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) { intent.putExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_FILENAME, fileName); }
        if (playlistId != null) { intent.putExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, as onCreate runs before any intent reaches onHandleIntent, where the
        // broadcast helpers use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels work left on the worker thread when the service is torn down. The loader is not
     * cancelled while status is SAVING, so a save going through savePlaylist is left to finish; an
     * expander is cancelled in any state.
     */
    @Override
    public void onDestroy() {
        // Cancel any ongoing activity
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL
            // reaches a loader or expander while a job is still running. The intent still goes to
            // super and is queued, and onHandleIntent ignores it.
            if (Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) { loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL; }
                if (expander != null) { expander.cancel(); }
                // stopSelf without a start id stops the service even with other intents still
                // queued; onDestroy then repeats the cancellation.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static public String getActionPrefix() { return Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.ACTION_PREFIX; }

    // Returns true if the playlist manager service is expanding a playlist
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    // Returns true if the playlist manager service is loading or expanding a playlist
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    // Returns true if the playlist manager service is saving or expanding a playlist
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING appears here and in isLoading, so during an expand both queries return true;
        // SAVED and ERROR_SAVING count as not saving.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Supplies the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.currentPlaylist;
    }

    /**
     * Max age 0L switches off the freshness check in loadPlaylist, so a saved copy of any age is
     * accepted.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.ACTION_LOAD,
                null, context, Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.class);
        intent.putExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or errors. On cancel, status
     * stays LOADING here; a failed read is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long diff = currentTime - loader.timestamp;
                    // Age is the time taken before load minus the saved timestamp. Example: maxAge
                    // 86,400,000 and a copy saved 90,000,000 ms earlier gives diff 90,000,000 >
                    // maxAge, so STALE and null. A timestamp later than now gives a negative diff,
                    // also STALE.
                    if ((maxAge <= 0) || ((diff >= 0) && (diff <= maxAge))) {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the caller replaces
                        // currentPlaylist and broadcasts LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty name ends in ERROR_SAVING before any write. Otherwise the
     * write goes through a new loader kept in the loader field; with status SAVING onDestroy
     * leaves it running, but a CANCEL intent still sets its cancel mode. The result is SAVED with
     * a SAVED broadcast, or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within the service. Each of them sets an in-progress status first and ends with a
     * final status and at least one broadcast.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                // An empty or missing name fails before any file access, with no file name extra
                // when it is null.
                if ((fileName == null) || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAge);
                // Checked after loadPlaylist returns, whatever it returned, so a cancel during the
                // load reports CANCELLED_LOADING even when a playlist was read and FRESH set; the
                // flag also covers a CANCEL that came before this intent.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so a receiver calling getCurrentPlaylist finds
                            // the loaded playlist.
                            Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra says
                        // which.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tell the world what happened
                        broadcastIntent.putExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expands the static playlist, so a LOAD or setCurrentPlaylist must come first;
                // null ends in ERROR_EXPANDING with no id extra, as playlistId is still null.
                final Playlist playlist = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Each id selects a string-array resource; the four arrays are read below and
                // passed to addTracks in this order.
                final int filesResId = intent.getIntExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String savedFileName = intent.getStringExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_FILENAME);
                // An empty name turns saving off; a null name keeps the request, and savePlaylist
                // then reports ERROR_SAVING.
                boolean save = intent.getBooleanExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                if ("".equals(savedFileName)) {
                    save = false;
                }
                // Checked before any resource work, so an earlier CANCEL skips expansion; a cancel
                // during addTracks is caught by the expander check below.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder gets the source id and title, and the copied fields bring
                        // the rest of the source metadata into the build.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation wins over a built result: a cancelled expander reports
                // CANCELLED_EXPANDING even if build returned a playlist, and currentPlaylist stays
                // the unexpanded one.
                if ((expander != null) && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // Status moves EXPANDED, then SAVING and SAVED when a save follows, so
                        // receivers get the EXPANDED broadcast before any SAVED broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, savedFileName);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; savePlaylist sets SAVING again and
                // handles a null playlist or name.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.currentPlaylist;
                final String fileName = intent.getStringExtra(Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (Audioplayer_1605629336_dc4e40b6bb_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Skip processing of this intent because it should be handled in onStartCommand() instead
            }
        }
    }
}
