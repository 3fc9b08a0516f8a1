/*
 * Fallback that closes dialog 3 and shows dialog 2 with only the item's title and description.
 */
package com.mivorio.dev614087.app1006563;

final class Audio566493$18 implements Runnable {
   final Audio566493 audio;
   final AudioItem item;

   Audio566493$18(Audio566493 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null;
      this.audio.pendingTrackInfoItem = null;
      this.audio.trackInfoTitle = this.item.title;
      // Other fields are blanked so nothing from an earlier track shows.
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
