package com.mivorio.dev681525.app832862;

final class Audio366053$18
	implements Runnable
{

	final Audio366053 this$0;
	final AudioItem item;

	/**
	 * Shows the info dialog with only the item's title and description. All other track fields are
	 * cleared.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.dismissTrackInfoDialog();
		this$0.setDialogListeners();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.resetTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio366053$18(Audio366053 audio366053, AudioItem audioitem)
	{
		this$0 = audio366053;
		item = audioitem;
	}
}
