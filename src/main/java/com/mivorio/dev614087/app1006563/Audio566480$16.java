package com.mivorio.dev614087.app1006563;

/**
 * This holds the item whose lookup was started, so the result is applied to that item.
 */
final class Audio566480$16
  implements AudioLookupCallback
{
  final Audio566480 audio;
  final AudioItem item;

  Audio566480$16(Audio566480 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamStats info)
  {
    this.audio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the stream URL in lastBadUrl. Other codes leave it
    // unchanged.
    if ((code == -3) || (code == -1))
      this.audio.lastBadUrl = url;
  }
}
