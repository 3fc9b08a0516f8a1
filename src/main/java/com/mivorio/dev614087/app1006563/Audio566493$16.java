package com.mivorio.dev614087.app1006563;

final class Audio566493$16 implements AudioLookupCallback {
   final Audio566493 audio;
   final AudioItem item;

   Audio566493$16(Audio566493 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(StreamStats result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 keep the stream URL as lastBadUrl. Other codes are ignored.
      if(code == -3 || code == -1) {
         this.audio.lastBadUrl = url;
      }

   }
}
