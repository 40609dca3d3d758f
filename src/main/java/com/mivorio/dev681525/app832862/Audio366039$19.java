package com.mivorio.dev681525.app832862;

import android.widget.Toast;

final class Audio366039$19 implements Runnable {
    final Audio366039 outer;

    Audio366039$19(Audio366039 audio) {
        outer = audio;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed before the toast. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
