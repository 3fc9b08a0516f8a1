/*
 * Handles a finished track-info lookup for one item. It closes dialog 3, clears the owner's
 * running task and copies the result into the owner's trackInfo fields before it opens dialog 2.
 */
package com.mivorio.dev614087.app1006563;

/**
 * Fills the owner's track-info fields for a single AudioItem and shows dialog 2.
 */
final class InfoListener implements TrackInfoListener
{
    private final Audio566421 owner;
    private final AudioItem item;

    InfoListener(Audio566421 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The finished lookup is cleared first. A null info gives empty strings rather than nulls.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // The title and description come from the item, not from the lookup, so they are set even
        // when info is null; the SHOUTcast field is always cleared here.
        this.owner.trackInfoTitle = this.item.title;
        if (info != null)
        {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // Resets the saved scroll position, so the info opens at the top rather than where an
        // earlier one was left.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoItem = null;
        this.owner.showDialog(2);
    }
}
