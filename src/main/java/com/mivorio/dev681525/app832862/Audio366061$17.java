package com.mivorio.dev681525.app832862;

/**
 * Handles the result of a track info lookup for item by replacing the wait dialog with the track
 * info dialog.
 */
final class Audio366061$17 implements TrackInfoCallback {
	
	final Audio366061 activity;
	final AudioItem item;

	Audio366061$17(Audio366061 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo results) {
    	   // 3: wait dialog
    	   activity.removeDialog(3);
    	   Audio366061.access$5300(activity);
    	   
    	   activity.trackInfoTitle = item.title;
    	   // A null result still opens the dialog, with artist, album and year left empty.
    	   if (results != null) {
    		   activity.trackInfoArtist = results.artist;
    		   activity.trackInfoAlbum = results.album;
    		   activity.trackInfoYear = results.year;
    	   } else {
    		   activity.trackInfoArtist = "";
    		   activity.trackInfoAlbum = "";
    		   activity.trackInfoYear = "";
    	   }
    	   // This is cleared so stream info stored on the activity by an earlier lookup does not
    	   // appear.
    	   activity.trackInfoShoutcast = "";
    	   activity.trackInfoDescription = item.description;
    	   Audio366061.access$5100(activity);
    	   activity.showingTrackInfo = true;
    	   
    	   Audio366061.access$5500(activity);
    	   // 2: track info dialog
    	   activity.showDialog(2);
       }
}
