package com.mivorio.dev681525.app832862;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri and type), what the screens show of it, and the tags
 * read from the sound.
 */
public class AudioItem implements Parcelable {

    public String uri;
    public String title;
    public String description;
    public StreamType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, StreamType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return An item with no track, for comparisons where there is no current item.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", StreamType.ASSET);
    }

    static boolean isWebUrl(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * @return true if the track is bundled with the app, under the playlist's asset folder.
     */
    public boolean isAsset() {
        return type == StreamType.ASSET;
    }

    /**
     * @return true if the uri is a web link, which the screens show and share with the title.
     */
    public boolean hasLink() {
        return isWebUrl(uri);
    }

    /**
     * @return true if the track is a remote file that the cache can download.
     */
    public boolean isDownloadable() {
        return hasLink() && !type.isLiveStream();
    }

    /**
     * @return true if the other item is the same track: the same uri.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * Null-safe {@link #isSameTrack}: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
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
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    StreamType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
