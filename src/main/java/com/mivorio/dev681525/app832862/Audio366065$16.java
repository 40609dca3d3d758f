package com.mivorio.dev681525.app832862;

/**
 * Forwards lookup results for one item to the outer activity.
 */
final class Audio366065$16 implements HtmlFetchTask.TrackLookupListener {
    final Audio366065 outer;
    final AudioItem item;

    Audio366065$16(final Audio366065 this$0, final AudioItem audioItem) {
        outer = this$0;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(item, shoutcastInfo);
        return;
    }

    @Override
    public final void onLookupFailed(final String s, final int n) {
        // Only codes -1 and -3 store the stream in lastHtml. All other codes are ignored.
        switch (n) {
            case -1:
            case -3:
                outer.lastHtml = s;
                return;
        }
        return;
    }
}
