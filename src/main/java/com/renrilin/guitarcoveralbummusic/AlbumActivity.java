package com.renrilin.guitarcoveralbummusic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What the six album screens share. A screen lists the album's tracks from its playlist manager,
 * which loads the album's saved playlist or, when there is none, builds and saves it from the
 * track arrays. Tapping a track shows dialog 3 while its info is looked up, then dialog 2.
 */
public abstract class AlbumActivity extends ListActivity {
	private static final String EXTRA_PREFIX = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.";
	
	/**
	 * Dialog 2's text, built by the screen's update method.
	 */
	String trackInfoText = "";
	
	private final List<AudioItem> items = new ArrayList<>();
	
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				createAlbum();
			}
			else {
				showTracks(getCurrentPlaylist());
			}
		}
	};
	
	abstract String getActionPrefix();
	
	abstract Intent createLoadIntent(String filename);
	
	abstract Playlist getCurrentPlaylist();
	
	abstract void setCurrentPlaylist(Playlist playlist);
	
	abstract PlaylistDownloader.PlaylistListener createPlaylistListener(AudioItem item);
	
	private String getPlaylistFilename() {
		return getClass().getSimpleName() + ".playlist";
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final IntentFilter filter = new IntentFilter();
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		
		startService(createLoadIntent(getPlaylistFilename()));
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}
	
	/**
	 * The album without tracks becomes the current playlist, and the manager adds the tracks and
	 * saves it, so the next start loads the saved file.
	 */
	private void createAlbum() {
		setCurrentPlaylist(new Playlist.PlaylistExpander(getClass().getSimpleName(), getTitle().toString()).build());
		
		final Intent intent = createLoadIntent(getPlaylistFilename());
		intent.setAction(getActionPrefix() + "action.EXPAND");
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}
	
	private void showTracks(final Playlist playlist) {
		items.clear();
		final List<String> titles = new ArrayList<>();
		if (playlist != null) {
			for (int i = 0; i < playlist.files.length; i++) {
				items.add(new AudioItem(playlist.titles[i], playlist.files[i], playlist.descriptions[i]));
				titles.add(playlist.titles[i]);
			}
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}
	
	@Override
	protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
		final AudioItem item = items.get(position);
		showDialog(3);
		new PlaylistDownloader(createPlaylistListener(item)).execute(item.location);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == 3) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		if (id == 2) {
			return new AlertDialog.Builder(this).setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * The text of dialog 2: the fields that hold something, a line each.
	 */
	static String joinFields(final String... fields) {
		final StringBuilder text = new StringBuilder();
		for (final String field : fields) {
			if (field != null && !field.isEmpty()) {
				text.append(text.length() > 0 ? "\n" : "").append(field);
			}
		}
		return text.toString();
	}
	
	/**
	 * Reads the tags of the result's first entry off the main thread and runs the listener with
	 * them on the main thread, or the error runnable when they can't be read. With no entry the
	 * fallback runs.
	 */
	void lookUpTrackInfo(final PlaylistResult result, final TrackInfoListener listener, final Runnable fallback, final Runnable error) {
		if (result.entries.isEmpty()) {
			fallback.run();
			return;
		}
		final String entry = result.entries.get(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable next = error;
				final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(entry, new HashMap<String, String>());
					final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
					final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
					final TrackInfo info = (artist == null && album == null && genre == null && year == null) ? null : new TrackInfo(artist, album, genre, year);
					next = new Runnable() {
						@Override
						public void run() {
							listener.onTrackInfo(info);
						}
					};
				}
				catch (final RuntimeException e) {
					e.printStackTrace();
				}
				finally {
					try {
						retriever.release();
					}
					catch (final IOException e) {
						e.printStackTrace();
					}
				}
				runOnUiThread(next);
			}
		}, "TrackInfoLookup").start();
	}
}
