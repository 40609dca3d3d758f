/*
 * Resets the outer Audio366045's track info fields to the item's title and description, with empty
 * artist, album, year and shoutcast, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev681525.app832862;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio366045_TrackInfoFailedRunnable implements Runnable {
    final Audio366045 outer;
    final AudioItem item;

    Audio366045_TrackInfoFailedRunnable(Audio366045 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.dismissTrackInfoDialog();
        // Dialog listeners are set here before any field is filled and before resetTrackInfoDialog
        // runs.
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
