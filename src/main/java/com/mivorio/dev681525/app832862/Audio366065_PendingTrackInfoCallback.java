/*
 * Callback that, once track details arrive for one audio item, copies the item's title and
 * description and the returned artist, album and year into the outer object's track-info fields,
 * then rebuilds the track-info dialog and shows it.
 */
package com.mivorio.dev681525.app832862;

final class Audio366065_PendingTrackInfoCallback implements TrackInfoCallback {
    final Audio366065 outer;
    final AudioItem item;

    Audio366065_PendingTrackInfoCallback(final Audio366065 audio, final AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.dismissTrackInfoDialog();
        outer.trackInfoTitle = item.title;

        // A null result still leads to the dialog being shown, with artist, album and year set to
        // empty strings.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.resetTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.setDialogListeners();
        outer.showDialog(2);
    }
}
