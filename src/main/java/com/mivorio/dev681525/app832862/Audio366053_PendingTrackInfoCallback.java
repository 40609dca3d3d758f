package com.mivorio.dev681525.app832862;

final class Audio366053_PendingTrackInfoCallback
	implements TrackInfoCallback
{

	final Audio366053 outer;
	final AudioItem item;

	Audio366053_PendingTrackInfoCallback(Audio366053 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// A null trackInfo blanks artist, album and year, but the dialog still shows with the
		// item's title and description.
		outer.removeDialog(3);
		outer.dismissTrackInfoDialog();
		outer.trackTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.resetTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.setDialogListeners();
		outer.showDialog(2);
	}
}
