package com.mivorio.dev681525.app832862;

final class Audio366053_TrackLookupCallback
	implements HtmlFetchTask.TrackLookupListener
{

	final Audio366053 outer;
	final AudioItem item;

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		outer.onTrackInfoLoaded(item, info);
	}

	@Override
	public final void onLookupFailed(String url, int status)
	{
		switch (status)
		{
		default:
			return;

		// Only status codes -3 and -1 record the failed url in lastBadHtml. All other codes are
		// ignored.
		case -3: 
		case -1: 
			outer.lastBadHtml = url;
			return;
		}
	}

	Audio366053_TrackLookupCallback(Audio366053 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
}
