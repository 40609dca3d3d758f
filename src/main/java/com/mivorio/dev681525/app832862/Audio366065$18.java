package com.mivorio.dev681525.app832862;

final class Audio366065$18 implements Runnable {
    final Audio366065 outer;
    final AudioItem item;

    Audio366065$18(final Audio366065 this$0, final AudioItem audioItem) {
        outer = this$0;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as a successful track lookup, but with every track field blank. Only the
        // title and description come from the item.
        this.outer.removeDialog(3);
        this.outer.dismissTrackInfoDialog();
        this.outer.setDialogListeners();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoDialog();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
