/*
 * Tests a three-track playlist built from parallel arrays of files, titles, descriptions and
 * types. One test covers index bounds and how previous behaves with and without repeat; the other
 * checks that shuffling keeps the current track.
 */
package com.mivorio.dev614087.app1006563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static Playlist threeTracks() {
        // One track of each type asset, file and stream, so the last track is a live stream.
        return new Playlist.PlaylistBuilder("id", null).addTracks(new String[] {"a.wav", "http://h/b.mp3", "http://h/live"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "file", "stream"}).build();
    }

    @Test
    public void indexBoundsAndPreviousAtFirstTrack() {
        Playlist playlist = threeTracks();
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.isValidIndex(-1));
        assertTrue(playlist.isValidIndex(2));
        assertFalse(playlist.isValidIndex(3));
        assertNull(playlist.getItem(3));
        // An out-of-range index is ignored, and the current index stays at 0.
        playlist.setCurrentIndex(3);
        assertEquals(0, playlist.getCurrentIndex());

        // With no repeat mode, previous at the first track stays there; with ALL_TRACKS it wraps
        // round to index 2.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.getCurrentItem().type.isLiveStream());
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        // Shuffle is repeated because one random order could keep the current track by chance.
        for (int i = 0; i < 10; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
        }
        assertEquals(3, playlist.size());
        assertTrue(playlist.hasSameTracks(playlist));
    }
}
