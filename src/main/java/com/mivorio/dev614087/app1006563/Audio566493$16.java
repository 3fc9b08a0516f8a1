package com.mivorio.dev614087.app1006563;

final class Audio566493$16 implements AudioLookup.AudioLookupCallback {
   final Audio566493 audio;
   final AudioItem item;

   Audio566493$16(Audio566493 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onLookupResult(AudioLookupResult result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onLookupStatus(String html, int code) {
      // Only codes -3 and -1 keep the returned HTML as lastBadHtml. Other codes are ignored.
      if(code == -3 || code == -1) {
         this.audio.lastBadHtml = html;
      }

   }
}
