package com.mivorio.dev681525.app832862;

/**
 * Forwards the looked-up Shoutcast info for one item to the activity. Errors with codes other than
 * -1 and -3 are ignored.
 */
final class Audio366061$16 implements HtmlFetchTask.TrackLookupListener {

	final Audio366061 activity;
	final AudioItem item;

	Audio366061$16(Audio366061 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo info) {
		Audio366061.access$3300(activity, item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// only these two error codes record the failing URL
		if (code != -3 && code != -1) {
			return;
		}
		activity.lastUrl = url;
	}
}
