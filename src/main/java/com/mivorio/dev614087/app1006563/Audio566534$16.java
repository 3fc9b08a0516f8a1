package com.mivorio.dev614087.app1006563;

final class Audio566534$16 implements AudioLookupCallback
{

    final Audio566534 audio;
    final AudioItem item;

    @Override
    public final void onResult(StreamStats result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the URL in lastBadUrl. Every other error code is ignored.
        if (code == -3 || code == -1)
        {
            audio.lastBadUrl = url;
        }
    }

    Audio566534$16(final Audio566534 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
