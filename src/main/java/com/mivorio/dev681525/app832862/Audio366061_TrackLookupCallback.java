/*
 * Forwards Shoutcast info for the stored item to the activity's showTrackInfo, and on a failed
 * lookup may record the URL in the activity's lastUrl.
 */
package com.mivorio.dev681525.app832862;

final class Audio366061_TrackLookupCallback implements HtmlFetchTask.TrackLookupListener {

	final Audio366061 activity;
	final AudioItem item;

	Audio366061_TrackLookupCallback(Audio366061 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onLookupFailed(String url, int code) {
		// only these two error codes record the failing URL
		if (code != -3 && code != -1) {
			return;
		}
		activity.lastUrl = url;
	}
}
