package com.renrilin.guitarcoveralbummusic;

/**
 * The tags read from a track's audio.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;
	final String year;
	
	TrackInfo(final String artist, final String album, final String genre, final String year) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
		this.year = year;
	}
}
