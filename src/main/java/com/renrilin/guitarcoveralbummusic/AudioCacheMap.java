/*
 * Holds one cache map from download URI to CacheItem, creating items on first write, and stores it
 * as JSON in the app's private files: read rebuilds a map from each path and downloaded flag, and
 * write saves only those two fields, so status and progress never reach the file. Lookups and
 * setters synchronize on the map; setStatus then tells statusListener, and merge folds in another
 * map, deleting a duplicate downloaded file and reporting that to deleteListener.
 */
package com.renrilin.guitarcoveralbummusic;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache: download URI to CacheItem. In its file, a JSON object maps each URI to the
 * item's path and downloaded flag.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onItemDeleted(String filename, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Read without the lock in setStatus; when null, a status change is told to no one.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * Guarded by this map's monitor; item() must only be called while holding it.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput reads from the app's private files and throws FileNotFoundException when
        // the file is absent, which AudioCacheLoader reports separately.
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
        }
        // The loaded map has no delete listener, and status and progress stay as a new CacheItem
        // has them, since the file holds neither.
        final AudioCacheMap cacheMap = new AudioCacheMap(null);
        try {
            final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                final String uri = uris.next();
                // getJSONObject, getString and getBoolean throw JSONException on a missing or
                // wrongly typed field, which becomes an IOException, so one bad entry fails the
                // whole read.
                final JSONObject item = json.getJSONObject(uri);
                cacheMap.setPath(uri, item.getString("path"));
                cacheMap.setDownloaded(uri, item.getBoolean("downloaded"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return cacheMap;
    }

    void write(Context context, String filename) throws IOException {
        final JSONObject json = new JSONObject();
        try {
            // The lock is held only while copying entries into the JSON, so the file output below
            // runs outside it.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    json.put(entry.getKey(), new JSONObject()
                            .put("path", entry.getValue().path)
                            .put("downloaded", entry.getValue().downloaded));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the whole file on each write.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Not synchronized itself, as its callers hold the lock; a miss creates and stores an item, so
     * setting any field starts tracking that URI.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * An untracked URI gives CacheItem.empty().
     */
    synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    String getPath(String uri) {
        return getItem(uri).path;
    }

    boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * The listener runs after the lock is released, on the caller's thread, so a slow listener
     * does not hold up other threads using the map.
     */
    void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            item(uri).status = status;
        }
        final AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * Joins the public Music directory with the URI's last path segment: a URI ending in
     * /a/song.mp3 gives song.mp3 in that directory.
     */
    String createPath(String uri) {
        return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getPath();
    }

    /**
     * Takes the items of other that this map lacks. Where both hold a downloaded file for one URI
     * at different paths, this map's is kept and the other file deleted.
     */
    void merge(AudioCacheMap other) {
        final Map<String, CacheItem> others;
        synchronized (other) {
            // Copies other's items under its lock, so the loop below never holds both maps' locks
            // at once.
            others = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            final CacheItem mine;
            // Lookup and insert share one lock so no other thread adds the URI in between; the
            // CacheItem from other is stored itself, not copied.
            synchronized (this) {
                mine = items.get(entry.getKey());
                if (mine == null) {
                    items.put(entry.getKey(), entry.getValue());
                    continue;
                }
            }
            final CacheItem theirs = entry.getValue();
            // Example: both downloaded, mine at a.mp3 and theirs at b.mp3, so b.mp3 is deleted and
            // the listener learns whether that worked; equal paths or a side not downloaded leave
            // the files alone.
            if (mine.downloaded && theirs.downloaded && !mine.path.equals(theirs.path)) {
                final boolean deleted = new File(theirs.path).delete();
                final DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onItemDeleted(entry.getKey(), theirs.path, deleted);
                }
            }
        }
    }
}
