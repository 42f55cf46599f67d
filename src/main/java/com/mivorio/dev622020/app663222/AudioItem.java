/*
 * Holds one track's source URI, display text, tag fields and type, classifies the URI as remote or
 * asset by its text alone, and carries the item across a Parcel. equals and hashCode use every
 * field, so two items match only when URI, texts, tags and type all match.
 */
package com.mivorio.dev622020.app663222;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The track type, spelled as in the Audio188222_track_types array.
     */
    public enum Type {
        /**
         * Type is written to Parcels by name(), so renaming a constant breaks reading items
         * parcelled under the earlier name.
         */
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    /**
     * album, artist and year stay null until set.
     */
    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem emptyItem() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /**
     * The last path segment, for example "a/b/song.mp3" gives "song.mp3".
     */
    public static String getFileName(String uri) {
        if (uri == null) {
            return "";
        }
        // With no slash lastIndexOf gives -1, so the whole string is returned; a trailing slash
        // gives "".
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Null-safe: two nulls match, and an item never matches null.
        return Objects.equals(a, b);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * An asset is a relative path inside the app's assets, with no scheme.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://") && !uri.startsWith("/");
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, album, artist, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the reads in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the order they were written; type is filled last, after the tag
            // fields.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
