package com.mivorio.dev681525.app832862;

/**
 * Receives the result of a shoutcast track info lookup for an audio item.
 */
final class Audio366045_TrackLookupCallback implements HtmlFetchTask.TrackLookupListener {
    final Audio366045 outer;
    final AudioItem item;

    Audio366045_TrackLookupCallback(Audio366045 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public void onShoutcastInfo(ShoutcastInfo trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public void onLookupFailed(String url, int status) {
        // Only statuses -3 and -1 store the failed url in lastBadHtml. Every other failure
        // status leaves it unchanged.
        if (status != -3 && status != -1) {
            return;
        }
        outer.lastBadHtml = url;
    }
}
