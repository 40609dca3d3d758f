package com.mivorio.dev681525.app832862;

final class Audio366070_TrackLookupCallback implements HtmlFetchTask.TrackLookupListener {

  final Audio366070 owner;
  final AudioItem item;

  Audio366070_TrackLookupCallback(Audio366070 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info) {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onLookupFailed(String url, int code) {
    // Only error codes -3 and -1 keep the URL on the owner; all other codes are ignored.
    if (code == -3 || code == -1) {
      owner.lastBadHtml = url;
    }
  }
}
