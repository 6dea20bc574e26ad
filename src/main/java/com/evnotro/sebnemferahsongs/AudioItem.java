/*
 * Describes one playable track and carries it between components as a Parcelable, for example in
 * AudioService's state broadcasts. Its Source decides how the track is played and whether it is
 * cached: only REMOTE items are cacheable, and LOCAL ones are opened from assets. Identity comes
 * at two strengths: equals and hashCode compare all seven fields, while isSameTrack compares only
 * the normalized uri.
 */
package com.evnotro.sebnemferahsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. Local tracks are asset files under the playlist's folder, remote tracks
 * are downloadable urls and streams are live urls.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        LOCAL,
        REMOTE,
        STREAM;

        boolean isStream() {
            return this == STREAM;
        }

        /**
         * Maps a track type of R.array.Audio298702_track_types ("local", "remote", "stream") to
         * its Source. Unknown types count as LOCAL.
         */
        static Source fromType(String type) {
            // Matches while ignoring case, so "Remote" gives REMOTE; an unknown type such as
            // "podcast", or null, falls through to LOCAL.
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return LOCAL;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; a null source name stays a null
     * source instead of being passed to valueOf.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        String sourceName = in.readString();
        source = sourceName != null ? Source.valueOf(sourceName) : null;
    }

    static AudioItem empty() {
        // Has no uri, so hasUri is false, and its source is LOCAL rather than null.
        return new AudioItem(null, null, null, Source.LOCAL);
    }

    /**
     * Trims the uri and drops one trailing '/'.
     */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String normalized = uri.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A missing item or uri means not the same track, even when both sides are null.
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    boolean isCacheable() {
        // Streams and local assets are never cached.
        return source == Source.REMOTE;
    }

    boolean isLocal() {
        return source == Source.LOCAL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityUtils.equal(uri, other.uri) &&
                EqualityUtils.equal(title, other.title) &&
                EqualityUtils.equal(description, other.description) &&
                EqualityUtils.equal(artist, other.artist) &&
                EqualityUtils.equal(album, other.album) &&
                EqualityUtils.equal(year, other.year) &&
                source == other.source;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items get equal hashes.
        return Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, source});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        // The enum is sent by name, so reordering the Source constants leaves parcels unchanged,
        // but renaming one does not.
        dest.writeString(source != null ? source.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
