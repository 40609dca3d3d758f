/*
 * Follows the same flow as the Audio366039 callback, but for Audio366045: dialog 3 is removed, the
 * outer track info fields are overwritten from the item and the mp3 data, and then dialog 2 is
 * shown.
 */
package com.mivorio.dev681525.app832862;

/**
 * Receives the mp3 information of an audio item and shows it in the track info dialog.
 */
final class Audio366045_PendingTrackInfoCallback implements TrackInfoCallback {
    final Audio366045 outer;
    final AudioItem item;

    Audio366045_PendingTrackInfoCallback(Audio366045 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo mp3Info) {
        outer.removeDialog(3);
        outer.dismissTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        // With null mp3 data, artist, album and year become empty strings, so the dialog still
        // opens without null fields.
        if (mp3Info != null) {
            outer.trackInfoArtist = mp3Info.artist;
            outer.trackInfoAlbum = mp3Info.album;
            outer.trackInfoYear = mp3Info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call, whatever the mp3 result.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.setDialogListeners();
        outer.showDialog(2);
    }
}
