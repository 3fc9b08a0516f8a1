/*
 * Adapts the lookup callback to one track. A result goes to the owner's showTrackInfo together
 * with the item captured at construction, and some errors record the failing URL on the owner.
 */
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
    public final void onResult(StreamStats trackInfo)
    {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    /**
     * Other error types are ignored. Each matching URL overwrites the one kept before it.
     */
    @Override
    public final void onError(String url, int errorType)
    {
        // Keep the stream URL for error types -3 and -1, so that it is not looked up again
        if (errorType == -3 || errorType == -1)
        {
            // In HtmlInfoTask's codes, -3 is a non-OK reply and -1 a page that could not be
            // parsed; -2, an I/O failure, is not kept.
            this.owner.lastBadUrl = url;
        }
    }
}
