package com.mivorio.dev614087.app1006563;

/**
 * Shows track info without metadata. Only title and description come from item; the other fields
 * are cleared so nothing from an earlier item shows.
 */
final class Audio566534$18
    implements Runnable
{

    final Audio566534 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio566534$18(final Audio566534 this$0, final AudioItem item)
    {
        this.this$0 = this$0;
        this.item = item;
    }
}
