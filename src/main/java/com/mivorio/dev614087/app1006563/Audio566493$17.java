/*
 * Fills the activity's track-info fields from a lookup result, closes dialog 3 and shows dialog 2;
 * it also clears the running task and the pending item.
 */
package com.mivorio.dev614087.app1006563;

final class Audio566493$17 implements TrackInfoListener {
   final Audio566493 audio;
   final AudioItem item;

   Audio566493$17(Audio566493 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null result blanks the artist, album and year instead of keeping values from an earlier
      // track.
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.pendingTrackInfoItem = null;
      this.audio.showDialog(2);
   }
}
