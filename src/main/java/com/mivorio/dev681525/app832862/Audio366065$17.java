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
        Audio366065.access$5300(this.outer);
        this.outer.detailsTitle = this.item.title;

        // A null result leaves artist, album and image as empty strings, so these fields are never
        // null from this path.
        if (trackInfo != null) {
            outer.detailsArtist = trackInfo.artist;
            outer.detailsAlbum = trackInfo.album;
            outer.detailsImageUrl = trackInfo.imageUrl;
        } else {
            outer.detailsArtist = "";
            outer.detailsAlbum = "";
            outer.detailsImageUrl = "";
        }

        // The link is always cleared, and the description always comes from the item.
        outer.detailsLink = "";
        outer.detailsDescription = this.item.description;

        Audio366065.access$5100(this.outer);
        // The flag is set before showDialog(2).
        this.outer.showingDetails = true;
        Audio366065.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
