/*
 * Failure counterpart of the pending track-info callback: it removes dialog 3, closes the
 * track-info dialog, blanks artist, album, year and shoutcast, keeps the item's title and
 * description, and then shows dialog 2.
 */
package com.mivorio.dev681525.app832862;

final class Audio366070_TrackInfoFailedRunnable implements Runnable {

  final Audio366070 owner;
  final AudioItem item;

  Audio366070_TrackInfoFailedRunnable(Audio366070 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.dismissTrackInfoDialog();
    // Unlike the success callback, this one sets the dialog listeners before filling the fields.
    owner.setDialogListeners();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
