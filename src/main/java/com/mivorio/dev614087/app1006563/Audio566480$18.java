/*
 * Opens the track info dialog for the item without any lookup data. It closes dialog 3, clears the
 * pending task and item, and takes title and description from the item. It blanks the other
 * fields, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev614087.app1006563;

final class Audio566480$18
  implements Runnable
{
  final Audio566480 audio;
  final AudioItem item;

  Audio566480$18(Audio566480 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
