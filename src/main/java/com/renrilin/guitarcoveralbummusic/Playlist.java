/*
 * Holds a playlist's metadata and its tracks as four parallel arrays, where index i of files,
 * titles, descriptions and trackTypes describes one track. PlaylistLoader saves a playlist as one
 * JSON object in the app's private files, stamped with the write time, and parses it back,
 * tracking progress in a volatile LoaderState that another thread can set to CANCELLED.
 * PlaylistExpander is itself a Playlist that grows by batches of tracks and, through build, hands
 * out a separate Playlist once the four arrays have equal length.
 */
package com.renrilin.guitarcoveralbummusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A playlist: its metadata and its tracks as four parallel arrays.
 */
public class Playlist {
	public String id;
	public String title;
	public String description;
	public String author;
	public String artwork;
	public String genre;
	public String extras;
	public String language;
	public String version;
	
	/**
	 * Empty rather than null, so append and the JSON writer work on a playlist with no tracks.
	 */
	public String[] files = new String[0];
	public String[] titles = new String[0];
	public String[] descriptions = new String[0];
	public String[] trackTypes = new String[0];
	
	/**
	 * Shallow: to shares from's arrays, which holds up because the expander replaces its arrays in
	 * append instead of changing them, so a built playlist keeps the tracks it had.
	 */
	private static Playlist copy(final Playlist from, final Playlist to) {
		to.id = from.id;
		to.title = from.title;
		to.description = from.description;
		to.author = from.author;
		to.artwork = from.artwork;
		to.genre = from.genre;
		to.extras = from.extras;
		to.language = from.language;
		to.version = from.version;
		to.files = from.files;
		to.titles = from.titles;
		to.descriptions = from.descriptions;
		to.trackTypes = from.trackTypes;
		return to;
	}
	
	/**
	 * Reads a playlist from, or writes one to, a file in the app's private storage. The file is a
	 * JSON object holding the playlist and the time it was written.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}
		
		/**
		 * Another thread may set CANCELLED to stop a read in progress.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		
		/**
		 * When the file was written, in ms.
		 */
		public long timestamp;
		
		/**
		 * Null until given to the constructor or set by a successful read.
		 */
		private Playlist playlist;
		
		public PlaylistLoader() {
		}
		
		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}
		
		/**
		 * Content that can't be parsed leaves hasFailed() true.
		 */
		public void read(final Context context, final String filename) throws IOException {
			state = LoaderState.RUNNING;
			final StringBuilder text = new StringBuilder();
			try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
				final char[] buffer = new char[4096];
				for (int count; (count = reader.read(buffer)) != -1; ) {
					// A cancel ends the read with state left CANCELLED and playlist unchanged;
					// nothing is parsed.
					if (isCancelled()) {
						return;
					}
					text.append(buffer, 0, count);
				}
			}
			catch (final IOException e) {
				// finish keeps a CANCELLED set meanwhile; the exception still reaches the caller.
				finish(LoaderState.FAILED);
				throw e;
			}
			
			try {
				final JSONObject json = new JSONObject(text.toString());
				final Playlist playlist_ = new Playlist();
				// A missing key gives null, matching write, which leaves null fields out.
				playlist_.id = json.optString("id", null);
				playlist_.title = json.optString("title", null);
				playlist_.description = json.optString("description", null);
				playlist_.author = json.optString("author", null);
				playlist_.artwork = json.optString("artwork", null);
				playlist_.genre = json.optString("genre", null);
				playlist_.extras = json.optString("extras", null);
				playlist_.language = json.optString("language", null);
				playlist_.version = json.optString("version", null);
				// The four arrays and timestamp are required: a missing one throws JSONException
				// and the load ends FAILED.
				playlist_.files = toArray(json.getJSONArray("files"));
				playlist_.titles = toArray(json.getJSONArray("titles"));
				playlist_.descriptions = toArray(json.getJSONArray("descriptions"));
				playlist_.trackTypes = toArray(json.getJSONArray("trackTypes"));
				timestamp = json.getLong("timestamp");
				// Assigned only after every field has parsed, so a failed parse leaves any earlier
				// playlist in place.
				playlist = playlist_;
				finish(LoaderState.DONE);
			}
			catch (final JSONException e) {
				finish(LoaderState.FAILED);
			}
		}
		
		public void write(final Context context, final String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// Stamped before encoding, so timestamp holds the time of this write even if the
				// write fails.
				timestamp = System.currentTimeMillis();
				// JSONObject.put with a null value removes the key, so null metadata is left out
				// of the file.
				final JSONObject json = new JSONObject()
					.put("timestamp", timestamp)
					.put("id", playlist.id)
					.put("title", playlist.title)
					.put("description", playlist.description)
					.put("author", playlist.author)
					.put("artwork", playlist.artwork)
					.put("genre", playlist.genre)
					.put("extras", playlist.extras)
					.put("language", playlist.language)
					.put("version", playlist.version)
					.put("files", new JSONArray(Arrays.asList(playlist.files)))
					.put("titles", new JSONArray(Arrays.asList(playlist.titles)))
					.put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
					.put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				finish(LoaderState.DONE);
			}
			catch (final IOException | JSONException e) {
				finish(LoaderState.FAILED);
				// JSONException is wrapped so callers handle a single IOException type.
				throw e instanceof IOException ? (IOException)e : new IOException(e);
			}
		}
		
		/**
		 * context is unused; the result is null until a playlist is given or read.
		 */
		public Playlist toPlaylist(final Context context) {
			return playlist;
		}
		
		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}
		
		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
		
		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
		
		public boolean isPending() {
			return state == LoaderState.PENDING;
		}
		
		/**
		 * A cancel that came first is kept.
		 */
		private void finish(final LoaderState end) {
			// A cancel set by another thread during the work is never overwritten by DONE or
			// FAILED.
			if (!isCancelled()) {
				state = end;
			}
		}
		
		private static String[] toArray(final JSONArray json) throws JSONException {
			final String[] array = new String[json.length()];
			for (int i = 0; i < array.length; i++) {
				array[i] = json.getString(i);
			}
			return array;
		}
	}
	
	/**
	 * Builds a playlist from metadata and tracks added in batches.
	 */
	public static class PlaylistExpander extends Playlist {
		/**
		 * Its own state, separate from any loader, though it reuses LoaderState values.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		
		public PlaylistExpander(final String id, final String title) {
			this.id = id;
			this.title = title;
		}
		
		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			// Only PENDING moves to RUNNING, so adding tracks never clears a cancel or a DONE.
			if (isPending()) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			// Each array grows on its own; their lengths are compared only in build.
			this.files = append(this.files, files);
			this.titles = append(this.titles, titles);
			this.descriptions = append(this.descriptions, descriptions);
			this.trackTypes = append(this.trackTypes, trackTypes);
			return this;
		}
		
		/**
		 * Null when cancelled or when the four track arrays differ in length.
		 */
		public Playlist build() {
			// E.g. 2 files with 1 title returns null and leaves the state as it was.
			if (isCancelled() || titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length) {
				return null;
			}
			state = PlaylistLoader.LoaderState.DONE;
			// A fresh Playlist, so batches added to the expander later don't change what was
			// returned.
			return copy(this, new Playlist());
		}
		
		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}
		
		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
		
		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}
		
		private static String[] append(final String[] head, final String[] tail) {
			// E.g. a head of 2 and a tail of 3: copyOf makes 5 slots with head at 0 and 1 and
			// nulls after, then the tail fills 2 to 4.
			final String[] array = Arrays.copyOf(head, head.length + tail.length);
			System.arraycopy(tail, 0, array, head.length, tail.length);
			return array;
		}
	}
}
