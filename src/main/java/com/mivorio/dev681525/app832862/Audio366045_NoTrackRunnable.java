/*
 * Runnable that takes dialog 3 off the given Audio366045 and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev681525.app832862;

import android.widget.Toast;

final class Audio366045_NoTrackRunnable implements Runnable {
    final Audio366045 outer;

    Audio366045_NoTrackRunnable(Audio366045 audio) {
        outer = audio;
    }

    @Override
    public void run() {
        // Dialog 3 is removed before the toast.
        outer.removeDialog(3);
        // Audio366045 itself serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
