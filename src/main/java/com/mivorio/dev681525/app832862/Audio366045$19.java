package com.mivorio.dev681525.app832862;

import android.widget.Toast;

final class Audio366045$19 implements Runnable {
    final Audio366045 outer;

    Audio366045$19(Audio366045 audio) {
        outer = audio;
    }

    @Override
    public void run() {
        // Dialog 3 is removed before the toast. A duration of 1 is Toast.LENGTH_LONG.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
