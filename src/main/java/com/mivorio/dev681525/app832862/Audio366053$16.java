package com.mivorio.dev681525.app832862;

final class Audio366053$16
	implements HtmlFetchTask.TrackLookupListener
{

	final Audio366053 this$0;
	final AudioItem item;

	@Override
	public final void onShoutcastInfo(ShoutcastInfo resolveditem)
	{
		this$0.onTrackInfoLoaded(item, resolveditem);
	}

	@Override
	public final void onLookupFailed(String s, int i)
	{
		switch (i)
		{
		default:
			return;

		// Only status codes -3 and -1 record the string in lastBadHtml. All other codes are
		// ignored.
		case -3: 
		case -1: 
			this$0.lastBadHtml = s;
			return;
		}
	}

	Audio366053$16(Audio366053 audio366053, AudioItem audioitem)
	{
		this$0 = audio366053;
		item = audioitem;
	}
}
