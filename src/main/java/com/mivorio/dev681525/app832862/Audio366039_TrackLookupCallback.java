package com.mivorio.dev681525.app832862;

final class Audio366039_TrackLookupCallback implements HtmlFetchTask.TrackLookupListener {
    final Audio366039 outer;
    final AudioItem item;

    Audio366039_TrackLookupCallback(Audio366039 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public void onShoutcastInfo(ShoutcastInfo trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public void onLookupFailed(String url, int status) {
        // The track shows without the station's information.
        onShoutcastInfo(ShoutcastInfo.empty());
        // Only statuses -3 and -1 store the failed url in lastBadHtml. Any other failure status
        // is dropped.
        if (status != -3 && status != -1) {
            return;
        }
        outer.lastBadHtml = url;
    }
}
