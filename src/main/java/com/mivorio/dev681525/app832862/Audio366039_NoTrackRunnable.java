/*
 * Removes dialog 3 from the stored Audio366039, then shows the unable_to_get_track_info string as
 * a long toast, with that same object as context.
 */
package com.mivorio.dev681525.app832862;

import android.widget.Toast;

final class Audio366039_NoTrackRunnable implements Runnable {
    final Audio366039 outer;

    Audio366039_NoTrackRunnable(Audio366039 audio) {
        outer = audio;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
