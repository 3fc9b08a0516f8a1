/*
 * Holds one track's text, URL and type and carries it between components as a Parcelable. Identity
 * rests on URL and type alone: two items with different titles but the same URL and type count as
 * the same track, while an item with a null url, such as empty(), matches only itself in areSame.
 */
package com.mivorio.dev614087.app1006563;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The track type comes from the tokens of R.array.*_track_types: "asset"
 * (a file under the playlist folder in the assets), "file" (a remote file), "stream" (a live stream)
 * and "feed" (a podcast feed whose enclosures become file tracks when the playlist is expanded).
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Trimming and US-locale upper-casing let " file" or "Stream" parse; any other token
         * throws IllegalArgumentException from valueOf, and a null token throws
         * NullPointerException at trim.
         */
        static TrackType parse(String token) {
            return valueOf(token.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    /**
     * artist, album and year stay null here and are set afterwards, as createFromParcel does.
     */
    public AudioItem(String title, String description, String url, TrackType type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    /**
     * Stands in for "no item": its null url matches no real track.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", null, TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for tracks played from a URL, which is shared along with the title.
     */
    public boolean isRemote() {
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /**
     * A null url never matches, not even another item whose url is also null.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && url != null && url.equals(other.url) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // The identity check makes two nulls, or one instance compared with itself, count as the
        // same even with a null url.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields go out in a fixed order that createFromParcel reads back in that same order, so
     * adding a field means changing both.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be set, since its name is written here.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String url = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The type is read last, after year, matching the write order, and rebuilt from its
            // name with valueOf.
            AudioItem item = new AudioItem(title, description, url, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
