package com.mivorio.dev681525.app832862;

import android.widget.Toast;

// Anonymous inner class
final class Audio366070$19 implements Runnable {

  final com.mivorio.dev681525.app832862.Audio366070 owner;

  Audio366070$19(Audio366070 audio) {
    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // The duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
