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
        Audio366065.access$5300(this.outer);
        Audio366065.access$5500(this.outer);
        this.outer.detailsTitle = this.item.title;
        this.outer.detailsArtist = "";
        this.outer.detailsAlbum = "";
        this.outer.detailsImageUrl = "";
        this.outer.detailsLink = "";
        this.outer.detailsDescription = this.item.description;
        Audio366065.access$5100(this.outer);
        this.outer.showingDetails = true;
        this.outer.showDialog(2);
    }
}
