package net.obnetec.music.rap.Instrumental;

/**
 * Tags read from an audio track; a missing tag is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
