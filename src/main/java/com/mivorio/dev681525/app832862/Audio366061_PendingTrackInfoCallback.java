/*
 * Handles a track-info result for one audio item. It closes the wait dialog and any open
 * track-info dialog, fills the activity's track-info fields, and shows the track-info dialog.
 */
package com.mivorio.dev681525.app832862;

final class Audio366061_PendingTrackInfoCallback implements TrackInfoCallback {
	
	final Audio366061 activity;
	final AudioItem item;

	Audio366061_PendingTrackInfoCallback(Audio366061 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo results) {
    	   // 3: wait dialog
    	   activity.removeDialog(3);
    	   activity.dismissTrackInfoDialog();
    	   
    	   // Title and description always come from the item. Only artist, album and year depend
    	   // on the result, and the Shoutcast field is always cleared.
    	   activity.trackInfoTitle = item.title;
    	   if (results != null) {
    		   activity.trackInfoArtist = results.artist;
    		   activity.trackInfoAlbum = results.album;
    		   activity.trackInfoYear = results.year;
    	   } else {
    		   activity.trackInfoArtist = "";
    		   activity.trackInfoAlbum = "";
    		   activity.trackInfoYear = "";
    	   }
    	   activity.trackInfoShoutcast = "";
    	   activity.trackInfoDescription = item.description;
    	   activity.resetTrackInfoDialog();
    	   activity.showingTrackInfo = true;
    	   
    	   activity.setDialogListeners();
    	   // 2: track info dialog
    	   activity.showDialog(2);
       }
}
