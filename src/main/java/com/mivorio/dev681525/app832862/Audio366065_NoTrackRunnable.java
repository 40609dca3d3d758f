/*
 * Runnable that drops dialog 3 from Audio366065 and shows a long unable_to_get_track_info toast.
 */
package com.mivorio.dev681525.app832862;

import android.widget.Toast;

final class Audio366065_NoTrackRunnable implements Runnable {
    final Audio366065 outer;

    Audio366065_NoTrackRunnable(final Audio366065 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 goes before the toast appears.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
