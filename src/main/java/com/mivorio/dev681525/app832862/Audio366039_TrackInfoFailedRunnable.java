/*
 * Shows the outer Audio366039's dialog 2 with only the item's title and description, after
 * removing dialog 3.
 */
package com.mivorio.dev681525.app832862;

final class Audio366039_TrackInfoFailedRunnable implements Runnable {
    final Audio366039 outer;
    final AudioItem item;

    Audio366039_TrackInfoFailedRunnable(Audio366039 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.dismissTrackInfoDialog();
        // Listeners are set before the fields are filled, unlike the TrackInfoCallback path, which
        // sets them after resetTrackInfoDialog.
        outer.setDialogListeners();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
