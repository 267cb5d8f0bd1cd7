package com.renrilin.guitarcoveralbummusic;

import java.util.List;

/**
 * The entries of a downloaded playlist, as absolute URLs; empty when there are none.
 */
final class PlaylistResult {
	final List<String> entries;
	
	PlaylistResult(final List<String> entries) {
		this.entries = entries;
	}
}
