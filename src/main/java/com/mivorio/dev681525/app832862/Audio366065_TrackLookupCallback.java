/*
 * Listener for a track lookup on one audio item. A successful lookup passes the item and the
 * returned Shoutcast info to the outer object's showTrackInfo, which builds the display. A failed
 * lookup can only record the url that was tried.
 */
package com.mivorio.dev681525.app832862;

final class Audio366065_TrackLookupCallback implements HtmlFetchTask.TrackLookupListener {
    final Audio366065 outer;
    final AudioItem item;

    Audio366065_TrackLookupCallback(final Audio366065 audio, final AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onLookupFailed(final String url, final int status) {
        // Only codes -1 and -3 store the failed url in lastHtml. All other codes are ignored.
        switch (status) {
            case -1:
            case -3:
                outer.lastHtml = url;
                return;
        }
    }
}
