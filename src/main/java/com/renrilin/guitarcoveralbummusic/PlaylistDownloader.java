package com.renrilin.guitarcoveralbummusic;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the M3U playlist at the URL given to execute, one entry a line and lines starting
 * with # skipped, and hands its entries, resolved against that URL, to the listener on the main
 * thread.
 */
class PlaylistDownloader extends AsyncTask<String, Void, PlaylistResult> {
	interface PlaylistListener {
		void onResult(PlaylistResult result);
		
		void onError(String url, int reason);
	}
	
	static final int ERROR_DOWNLOAD = -1;
	static final int ERROR_NO_ENTRY = -3;
	
	private final PlaylistListener listener;
	private String url;
	private boolean failed;
	
	PlaylistDownloader(final PlaylistListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected PlaylistResult doInBackground(final String... urls) {
		url = urls[0];
		final List<String> entries = new ArrayList<>();
		try {
			final URL base = new URL(url);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (!line.isEmpty() && !line.startsWith("#")) {
						entries.add(new URL(base, line).toString());
					}
				}
			}
		}
		catch (final IOException e) {
			failed = true;
			entries.clear();
		}
		return new PlaylistResult(entries);
	}
	
	@Override
	protected void onPostExecute(final PlaylistResult result) {
		if (failed) {
			listener.onError(url, ERROR_DOWNLOAD);
		}
		else if (result.entries.isEmpty()) {
			listener.onError(url, ERROR_NO_ENTRY);
		}
		listener.onResult(result);
	}
}
