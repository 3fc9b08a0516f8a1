package com.mivorio.dev614087.app1006563;

final class Audio566480$17
  implements TrackInfoListener
{
  final Audio566480 this$0;
  final AudioItem val$item;

  Audio566480$17(Audio566480 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new fields.
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // With no info, artist, album and year are blanked so no values from an earlier track show.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always cleared, whether or not info arrived.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    // Set before showDialog so the flag is already true when dialog 2 is built.
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingItem = null;
    this.this$0.showDialog(2);
  }
}
