/*
 * Callback run when track details arrive for an item. It removes dialog 3, closes the track-info
 * dialog, fills the owner's track-info fields from the item and the returned TrackInfo, and then
 * shows dialog 2.
 */
package com.mivorio.dev681525.app832862;

final class Audio366070_PendingTrackInfoCallback implements TrackInfoCallback {

  final Audio366070 owner;
  final AudioItem item;

  Audio366070_PendingTrackInfoCallback(Audio366070 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.dismissTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    // A null TrackInfo leaves artist, album and year empty, so the dialog still opens showing only
    // the item's title and description.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.setDialogListeners();
    owner.showDialog(2);
  }
}
