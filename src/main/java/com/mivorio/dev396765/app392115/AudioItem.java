package com.mivorio.dev396765.app392115;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a live stream, a remote playlist still to be expanded, an asset file or a remote file.
 */
public class AudioItem implements Parcelable {

    /** The track type, parsed from a station's track_types strings ("stream", "playlist", "asset", "file"). */
    public enum TrackType {
        STREAM, PLAYLIST, ASSET, FILE;

        public static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    // a sentinel that matches no track
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.FILE);
    }

    // null-safe same-track test
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    // same track: same uri and title
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    // a remote file the cache can download
    public boolean isDownloadable() {
        return type == TrackType.FILE && isRemote();
    }

    // the uri is a web link (shown and shared with the track)
    public boolean isRemote() {
        return isRemoteUri(uri);
    }

    static boolean isRemoteUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
