package com.mireto.myapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What the two player screens share: the current playlist of the screen's playlist manager as a
 * grid, a playlist built from the app's track arrays and saved when there is none, the track info
 * of a tapped item in dialog 2 (dialog 3 while it is asked for), and the settings in the menu.
 */
abstract class PlaylistActivity extends Activity {

    /**
     * Extra names use this one prefix, whichever manager the screen uses.
     */
    private static final String EXTRA_PREFIX = "com.mireto.myapp.PlaylistManager.extra.";

    private final Class<? extends Service> managerClass;
    private final String managerPrefix;
    private final String playlistFile;
    /**
     * The root playlist's id, name and description strings, then the track files, titles,
     * descriptions and types arrays.
     */
    private final int[] playlistResources;
    /**
     * A copy of the current playlist's tracks, and the only list the adapter reads.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The final item is captured by the click listener, so a tap asks for the track that
            // was bound here.
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(R.id.item_title)).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions carry the manager's prefix, so only the suffix is compared. LOADED and
            // EXPANDED both show the playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandRootPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    /** Composed by composeTrackInfoText from the track fields; dialog 2 shows it. */
    String trackInfoText = "";
    /** The running track request, forgotten by forgetTrackRequest once it has answered. */
    TrackRequest trackRequest;

    /**
     * Needs seven resource ids in the order given at playlistResources. With fewer,
     * expandRootPlaylist throws.
     */
    PlaylistActivity(Class<? extends Service> managerClass, String managerPrefix, String playlistFile, int... playlistResources) {
        this.managerClass = managerClass;
        this.managerPrefix = managerPrefix;
        this.playlistFile = playlistFile;
        this.playlistResources = playlistResources;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract TrackRequest.TrackRequestListener createTrackListener(AudioItem item);

    abstract boolean isTrackInfoReady();

    abstract String getTrackInfoTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_columns)));
        grid.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the manager's answer can't arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFile));
    }

    @Override
    protected void onDestroy() {
        // Unregistered so that a destroyed screen is no longer updated.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist() {
        // Cleared and refilled on each broadcast. A null playlist leaves the grid empty.
        tracks.clear();
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * With no saved playlist, the root playlist is expanded with the app's tracks and saved, so
     * that the next start loads the file.
     */
    private void expandRootPlaylist() {
        Playlist root = new Playlist(getString(playlistResources[0]), getString(playlistResources[1]));
        root.description = getString(playlistResources[2]);
        // The root becomes the screen's current playlist before the expand request is sent.
        setCurrentPlaylist(root);
        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, managerClass);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", playlistResources[3]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", playlistResources[4]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", playlistResources[5]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", playlistResources[6]);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFile);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void requestTrackInfo(AudioItem item) {
        // The progress dialog is shown before the request thread starts.
        showDialog(3);
        // A second tap replaces this reference, but the earlier request still runs and still
        // answers.
        trackRequest = new TrackRequest(item.url, createTrackListener(item));
        trackRequest.start();
    }

    /**
     * The body of each screen's handleTrackResult, run on the track request's thread: a failed request
     * runs {@code failed}, a stream, which has no tags, runs {@code untagged}, and otherwise the
     * track's tags are read here and handed to {@code listener} on the main thread.
     */
    final void onTrackResult(AudioItem item, TrackResult result, Runnable failed, Runnable untagged, final MetadataListener listener) {
        if (result == null) {
            runOnUiThread(failed);
        } else if ("stream".equals(item.type)) {
            runOnUiThread(untagged);
        } else {
            // Reading tags may open the URL, so it runs here on the request's thread and not on
            // the main thread.
            final TrackMetadata metadata = readMetadata(result.url);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onMetadataReceived(metadata);
                }
            });
        }
    }

    /**
     * Returns null when the track can't be read or has no tags.
     */
    private static TrackMetadata readMetadata(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // result.url is given here, the address after any redirects, with no extra headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            TrackMetadata metadata = new TrackMetadata();
            metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            metadata.url = url;
            // A track with none of the four tags gives null, the same as one that can't be read.
            boolean tagged = metadata.title != null || metadata.artist != null || metadata.album != null || metadata.genre != null;
            return tagged ? metadata : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                // Nothing is left to free.
            }
        }
    }

    /**
     * Joins each label resource, filled with the value after it, one a line, leaving out empty
     * values.
     */
    final String composeTrackInfo(Object... labelsAndValues) {
        StringBuilder text = new StringBuilder();
        // Arguments come in pairs: an Integer string resource, then its String value. An odd count
        // throws. For example, (labelA, "Rock", labelB, "", labelC, "Live") gives two lines joined
        // by one newline.
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            String value = (String) labelsAndValues[i + 1];
            if (value != null && !value.isEmpty()) {
                // The label resource is formatted with the value as its argument.
                text.append(text.length() > 0 ? "\n" : "").append(getString((Integer) labelsAndValues[i], value));
            }
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        // The Activity keeps a created dialog for each id. The title and text are therefore those
        // of the first showing unless the dialog is removed. When the info isn't ready, super
        // returns null.
        if (id == 2 && isTrackInfoReady()) {
            return new AlertDialog.Builder(this)
                    .setTitle(getTrackInfoTitle())
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Settings is the only menu entry.
        menu.add(Menu.NONE, R.id.settings, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
