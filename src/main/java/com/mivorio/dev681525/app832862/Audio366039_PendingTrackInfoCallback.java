/*
 * Fills the outer Audio366039's track info fields from the received mp3 data and the audio item,
 * then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev681525.app832862;

final class Audio366039_PendingTrackInfoCallback implements TrackInfoCallback {
    final Audio366039 outer;
    final AudioItem item;

    Audio366039_PendingTrackInfoCallback(Audio366039 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo mp3Info) {
        outer.removeDialog(3);
        outer.dismissTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog; artist, album and year become empty strings rather
        // than null.
        if (mp3Info != null) {
            outer.trackInfoArtist = mp3Info.artist;
            outer.trackInfoAlbum = mp3Info.album;
            outer.trackInfoYear = mp3Info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call, so no earlier shoutcast text stays in the
        // dialog.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.setDialogListeners();
        outer.showDialog(2);
    }
}
