/*
 * Receives the result of a track info lookup for one item. It closes dialog 3, clears the
 * activity's pending task and item, and fills its trackInfo fields from the item and the tag info.
 * It then resets the scroll position and shows dialog 2.
 */
package com.mivorio.dev614087.app1006563;

final class Audio566480$17
  implements TrackInfoListener
{
  final Audio566480 audio;
  final AudioItem item;

  Audio566480$17(Audio566480 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null info still opens the dialog, with artist, album and year left blank.
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
  }
}
