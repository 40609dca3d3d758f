/*
 * Fills the outer screen's track-info fields from one item, keeping only its title and description
 * and blanking the tags, then shows dialog 2 after removing dialog 3 and dismissing the open
 * track-info dialog.
 */
package com.mivorio.dev681525.app832862;

final class Audio366065_TrackInfoFailedRunnable implements Runnable {
    final Audio366065 outer;
    final AudioItem item;

    Audio366065_TrackInfoFailedRunnable(final Audio366065 audio, final AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissTrackInfoDialog();
        outer.setDialogListeners();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs only after every field above is set, and showingTrackInfo is raised before
        // showDialog(2).
        outer.resetTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
