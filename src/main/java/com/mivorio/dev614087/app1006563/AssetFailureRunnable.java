/*
 * Removes the owner's dialog 3, drops its pending fetch task and item, then fills its track info
 * fields from the item. Title and description are copied, artist, album, year and statistics are
 * blanked, and the scroll goes back to the top before showingTrackInfo is set and dialog 2 is
 * shown.
 */
package com.mivorio.dev614087.app1006563;

/**
 * Shows the same dialog as InfoListener without track info, so only the title and description
 * are filled.
 */
final class AssetFailureRunnable implements Runnable
{
    private final Audio566421 owner;
    private final AudioItem item;

    AssetFailureRunnable(Audio566421 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;

        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
