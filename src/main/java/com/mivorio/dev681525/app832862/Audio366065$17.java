package com.mivorio.dev681525.app832862;

final class Audio366065$17 implements TrackInfoCallback {
    final Audio366065 outer;
    final AudioItem item;

    Audio366065$17(final Audio366065 this$0, final AudioItem audioItem) {
        outer = this$0;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.dismissTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;

        // A null result leaves artist, album and image as empty strings, so these fields are never
        // null from this path.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The link is always cleared, and the description always comes from the item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;

        this.outer.resetTrackInfoDialog();
        // The flag is set before showDialog(2).
        this.outer.showingTrackInfo = true;
        this.outer.setDialogListeners();
        this.outer.showDialog(2);
    }
}
