package com.mivorio.dev681525.app832862;

final class Audio366053$17
	implements TrackInfoCallback
{

	final Audio366053 this$0;
	final AudioItem item;

	Audio366053$17(Audio366053 audio366053, AudioItem audioitem)
	{
		this$0 = audio366053;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// A null trackinfo blanks artist, album and year, but the dialog still shows with the
		// item's title and description.
		this$0.removeDialog(3);
		this$0.dismissTrackInfoDialog();
		this$0.trackTitle = item.title;
		if (trackinfo != null)
		{
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.resetTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.setDialogListeners();
		this$0.showDialog(2);
	}
}
