package com.mivorio.dev681525.app832862;

/**
 * Forwards lookup results for one item to the outer activity.
 */
final class Audio366065$16 implements TrackLookup.TrackLookupListener {
    final Audio366065 outer;
    final AudioItem item;

    Audio366065$16(final Audio366065 this$0, final AudioItem audioItem) {
        outer = this$0;
        item = audioItem;
    }

    @Override
    public final void onInfoReceived(final ShoutcastInfo shoutcastInfo) {
        Audio366065.access$3300(outer, item, shoutcastInfo);
        return;
    }

    @Override
    public final void onStatusChanged(final String s, final int n) {
        // Only codes -1 and -3 store their message in lookupError. All other codes are ignored.
        switch (n) {
            case -1:
            case -3:
                outer.lookupError = s;
                return;
        }
        return;
    }
}
