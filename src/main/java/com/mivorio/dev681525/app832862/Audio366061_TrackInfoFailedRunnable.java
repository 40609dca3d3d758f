/*
 * Handles a failed track-info lookup for one audio item. It closes the wait dialog and any open
 * track-info dialog, then shows the track-info dialog with just the item's title and description.
 */
package com.mivorio.dev681525.app832862;

final class Audio366061_TrackInfoFailedRunnable implements Runnable {

	final Audio366061 activity;
	final AudioItem item;

	Audio366061_TrackInfoFailedRunnable(Audio366061 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}
	
	@Override
    public final void run() {
 	   // 3: wait dialog
 	   activity.removeDialog(3);
 	   activity.dismissTrackInfoDialog();
 	   
 	   activity.setDialogListeners();
 	   
 	   activity.trackInfoTitle = item.title;
 	   // With no lookup result, artist, album, year and the Shoutcast field are all left empty.
 	   activity.trackInfoArtist = "";
 	   activity.trackInfoAlbum = "";
 	   activity.trackInfoYear = "";
 	   activity.trackInfoShoutcast = "";
 	   activity.trackInfoDescription = item.description;
 	   activity.resetTrackInfoDialog();
 	   activity.showingTrackInfo = true;
 	   
 	   // 2: track info dialog
 	   activity.showDialog(2);
    }
}
