package com.mivorio.dev681525.app832862;

// Anonymous inner class
final class Audio366070$16 implements HtmlFetchTask.TrackLookupListener {

  final com.mivorio.dev681525.app832862.Audio366070 owner;
  final com.mivorio.dev681525.app832862.AudioItem item;

  Audio366070$16(Audio366070 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info) {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onLookupFailed(String html, int code) {
    // Only error codes -3 and -1 keep the HTML on the owner; all other codes are ignored.
    if (code == -3 || code == -1) {
      owner.lastBadHtml = html;
    }
  }
}
