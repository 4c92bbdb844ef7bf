/*
 * Holds one track's URI, display texts, type and tags as final fields, with null texts stored as
 * "". There are two notions of sameness: isSameAs compares only URIs, ignoring case, while equals
 * and hashCode compare every field exactly. Instances travel between components as Parcelables,
 * the type going by its enum name.
 */
package net.obnetec.music.rap.Instrumental;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public final class AudioItem implements Parcelable {
    /**
     * One shared instance returned by every empty() call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE_FILE, "", "", "");

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public final String artist;
    public final String album;
    public final String year;

    public AudioItem(String uri, String title, String description, TrackType type,
                     String artist, String album, String year) {
        this.uri = orEmpty(uri);
        this.title = orEmpty(title);
        this.description = orEmpty(description);
        this.type = type;
        this.artist = orEmpty(artist);
        this.album = orEmpty(album);
        this.year = orEmpty(year);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        // Asset tracks and other types never qualify, whatever their URI.
        return type == TrackType.REMOTE_FILE && TrackType.isHttp(uri);
    }

    public boolean hasShareableUri() {
        // Asset URIs are names relative to an asset folder, so they are excluded even if they
        // contain "://"; any other URI needs a scheme separator.
        return !isAsset() && uri.contains("://");
    }

    /**
     * URIs differing only in letter case count as the same track; titles and tags are ignored.
     */
    public boolean isSameAs(AudioItem o) {
        return o != null && uri.equalsIgnoreCase(o.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.isSameAs(b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem a = (AudioItem) o;
        return uri.equals(a.uri) && title.equals(a.title) && description.equals(a.description)
                && type == a.type && artist.equals(a.artist) && album.equals(a.album) && year.equals(a.year);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(uri, title, description, type, artist, album, year);
    }

    @Override
    public String toString() {
        return type + " " + uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in the order CREATOR reads them; a change to one side needs the same
     * change to the other.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // valueOf throws for a name that is not a TrackType constant.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
