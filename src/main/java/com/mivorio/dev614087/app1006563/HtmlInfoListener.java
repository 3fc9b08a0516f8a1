package com.mivorio.dev614087.app1006563;

/**
 * Passes lookup results for a single AudioItem back to its Audio566421 owner.
 */
final class HtmlInfoListener implements AudioLookupCallback
{
    private final Audio566421 owner;
    private final AudioItem item;

    HtmlInfoListener(Audio566421 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo)
    {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    /**
     * Other error types are ignored. Each matching response overwrites the one kept before it.
     */
    @Override
    public final void onError(String rawHtml, int errorType)
    {
        // Keep the raw response for error types -3 and -1
        if (errorType == -3 || errorType == -1)
        {
            this.owner.lastBadHtml = rawHtml;
        }
    }
}
