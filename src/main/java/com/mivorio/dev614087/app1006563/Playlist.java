/*
 * Holds an ordered track list with a current index and steps through it under the repeat mode. The
 * nested PlaylistBuilder assembles a playlist from resource string arrays, fetching RSS feed
 * entries over HTTP, and PlaylistLoader stores one as JSON in private app files and restores it.
 * Builder and loader both run on worker threads, and each watches a volatile flag that another
 * thread sets to stop it. A built playlist starts on its first track and a loaded one on its saved
 * index, where -1 means no current track.
 */
package com.mivorio.dev614087.app1006563;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen with a current index, the shuffle and repeat modes and the metadata of
 * the feed it was expanded from. The id names the list and the screen class that owns it; asset
 * tracks are found under the folder.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is the user's next; COMPLETED is the end of a track, which ONE_TRACK plays again.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String folder;
    public String title;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    public String link;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Starts as Stopped, and nothing in this class changes it; PlaylistLoader does not save it, so
     * a loaded playlist is always Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Package-private, so the builder and loader fill it directly; other code goes through the
     * index methods.
     */
    List<AudioItem> tracks = new ArrayList<>();
    /**
     * -1 means no current track; the methods here only set an index inside the list or -1.
     */
    private int currentIndex = -1;

    /**
     * True when a track type of the resource arrays is a feed, which the playlist manager expands.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        // Only the types array is examined; files just bounds the loop, so entries beyond the
        // shorter array are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public static void verify() {
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 clears the current track; other indices out of range are ignored.
     */
    public void setCurrentIndex(int index) {
        // With 3 tracks, 2 is accepted, while 3 or -2 leaves the index as it was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // False whenever index is out of range, so -1 never matches, even when there is no current
        // track.
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return tracks.indexOf(item);
    }

    public int indexOfUrl(String url) {
        // A null url returns -1 at once; otherwise the first track whose url is equal wins, so
        // duplicates resolve to the lower index.
        for (int i = 0; url != null && i < tracks.size(); i++) {
            if (url.equals(tracks.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list, possibly another copy of it: the ids are equal.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without ids are never the same, not even one object compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdentical(Object other) {
        // Compares references only, unlike isSamePlaylist and hasSameTracks.
        return this == other;
    }

    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Compares position by position with AudioItem.isSameAs, so the same tracks in another
            // order do not match.
            if (!tracks.get(i).isSameAs(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track; returns false when there is none to play. At the end of the list
     * ALL_TRACKS starts again; after a completed track ONE_TRACK stays on it.
     */
    public boolean advance(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only when the track completed and only when a track is current; a
        // manual next still moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With 3 tracks at index 2, ALL_TRACKS wraps to 0, while the other modes return false and
        // leave the index at 2. From -1 the first call selects index 0.
        if (currentIndex + 1 < tracks.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * At the first track ALL_TRACKS goes round to the last one; otherwise the index stays.
     */
    public void previous() {
        // With 4 tracks and ALL_TRACKS, 0 goes to 3, and so does -1. Nothing is returned, so
        // callers read the index afterwards.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !tracks.isEmpty()) {
            currentIndex = tracks.size() - 1;
        }
    }

    /**
     * Reorders the tracks; the current track stays current at its new place.
     */
    public void shuffle() {
        // The current item is captured before shuffling and found again with indexOf; with no
        // current track the index stays -1. shuffleMode is not changed.
        AudioItem current = getCurrentItem();
        Collections.shuffle(tracks);
        if (current != null) {
            currentIndex = tracks.indexOf(current);
        }
    }

    /**
     * Builds a playlist from the resource arrays, or, in the playlist manager, from the arrays with
     * each feed entry expanded into the tracks of its enclosures. addTracks runs on a worker thread
     * and stops when cancel() is called from another thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String folder;
        public String title;
        public String description;
        public String author;
        public String category;
        public String imageUrl;
        public String link;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        List<AudioItem> tracks = new ArrayList<>();
        /**
         * cancel() sets it from another thread while the loops read it, so volatile makes the
         * change visible without locking.
         */
        private volatile boolean cancelled;
        /**
         * Together with done, lets isPending and isRunning be asked from another thread while
         * addTracks works.
         */
        private volatile boolean running;
        private volatile boolean done;
        /**
         * Set when any feed fails to load; the other entries are still added, but build() then
         * returns null.
         */
        private boolean failed;

        /**
         * Leaves every field at its default; callers fill id, title and the other public fields
         * directly.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int trackTypes) {
            Resources res = context.getResources();
            // The four arrays are passed in the order addTracks takes them, so entries line up by
            // index.
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(trackTypes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            // Works on a copy that starts with the tracks from earlier calls; the new entries join
            // tracks only when the loop ends.
            List<AudioItem> list = new ArrayList<>(tracks);
            // titles, descriptions and trackTypes need at least as many entries as files, since
            // the same i indexes all four; a cancel stops the loop before the next entry.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        // A feed entry adds one track per enclosure instead of one track for
                        // itself, and its descriptions entry is not used.
                        readFeed(files[i], titles[i], list);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // One bad feed does not stop the rest of the loop, but it marks the whole
                        // build as failed.
                        failed = true;
                    }
                } else {
                    list.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            // After a cancel the partial list is still stored here; build() refuses it by checking
            // cancelled.
            tracks = list;
            running = false;
            done = true;
            return this;
        }

        /**
         * Null when cancelled or when a feed could not be read.
         */
        public Playlist build() {
            // A cancel or a failed feed at any point in the builder's life makes this null, even
            // after a later successful addTracks.
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = folder;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The playlist gets its own copy of the list, so later addTracks calls do not change
            // it.
            playlist.tracks = new ArrayList<>(tracks);
            // Starts on the first track, or on none when the list is empty.
            playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True only before the first addTracks call, which sets running and, when it returns,
         * done.
         */
        public boolean isPending() {
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Reads an RSS feed: each item's enclosure becomes a file track, and the channel fills the
         * metadata not set yet.
         */
        private void readFeed(String feedUrl, String feedTitle, List<AudioItem> list) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, prefixed names arrive whole, so "itunes:author"
                // and "itunes:image" match as plain strings.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                String channelTitle = null;
                String itemTitle = null, itemUrl = null, itemAuthor = null, itemDate = null;
                boolean inItem = false;
                // cancel() is checked on every event, so a cancelled read stops partway through
                // and keeps the tracks it has already added to list.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            // Each item starts clean, so a field missing from one item does not
                            // inherit the previous item's value.
                            itemTitle = itemUrl = itemAuthor = itemDate = null;
                        } else if ("enclosure".equals(name)) {
                            // The enclosure's url decides whether the item becomes a track; an
                            // item with several enclosures keeps the last one.
                            itemUrl = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(name)) {
                            String text = parser.nextText();
                            if (inItem) {
                                itemTitle = text;
                            } else if (channelTitle == null) {
                                channelTitle = text;
                            }
                        } else if ("author".equals(name) || "itunes:author".equals(name)) {
                            String text = parser.nextText();
                            if (inItem) {
                                itemAuthor = text;
                            } else if (author == null) {
                                author = text;
                            }
                        } else if (inItem && "pubDate".equals(name)) {
                            itemDate = parser.nextText();
                        } else if (!inItem && "description".equals(name) && description == null) {
                            description = parser.nextText();
                        } else if (!inItem && "link".equals(name) && link == null) {
                            link = parser.nextText();
                        } else if (!inItem && "category".equals(name) && category == null) {
                            category = parser.nextText();
                        } else if (!inItem && "itunes:category".equals(name) && category == null) {
                            category = parser.getAttributeValue(null, "text");
                        } else if (!inItem && "itunes:image".equals(name) && imageUrl == null) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        } else if (!inItem && "url".equals(name) && imageUrl == null) {
                            imageUrl = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // Items without an enclosure url are dropped.
                        if (itemUrl != null) {
                            AudioItem track = new AudioItem(itemTitle,
                                    channelTitle != null ? channelTitle : feedTitle, itemUrl, AudioItem.TrackType.FILE);
                            track.artist = itemAuthor != null ? itemAuthor : author;
                            track.album = channelTitle;
                            track.year = yearOf(itemDate);
                            list.add(track);
                        }
                    }
                }
                // The playlist title comes from the first feed with a channel title, unless a
                // title was already set.
                if (title == null) {
                    title = channelTitle;
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String yearOf(String date) {
            // \b around four digits finds the first standalone four-digit run: "abc 1234 x" gives
            // "1234", "12345" gives null, and a null date is searched as an empty string and gives
            // null.
            Matcher matcher = Pattern.compile("\\b(\\d{4})\\b").matcher(date != null ? date : "");
            return matcher.find() ? matcher.group(1) : null;
        }
    }

    /**
     * Reads and writes a playlist file (JSON with the time it was saved) in the app's private
     * storage. mode may be set to CANCELLED from another thread; reading then stops.
     */
    public static class PlaylistLoader {
        public enum LoadMode { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED and the read loops see it.
         */
        public volatile LoadMode mode = LoadMode.IDLE;
        /**
         * The save time in milliseconds, filled by open(); save() writes the current time to the
         * file but does not update this field.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * The parsed file, set by open(); readPlaylist needs a successful open() first.
         */
        private JSONObject content;

        public PlaylistLoader() {
            // Without a playlist the loader can read files but cannot save one.
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == LoadMode.FAILED;
        }

        public boolean isReading() {
            return mode == LoadMode.READING;
        }

        public boolean isWriting() {
            return mode == LoadMode.WRITING;
        }

        private void setMode(LoadMode newMode) {
            // CANCELLED is sticky: no later mode replaces it, so a cancel during open or
            // readPlaylist is still visible afterwards.
            if (mode != LoadMode.CANCELLED) {
                mode = newMode;
            }
        }

        /**
         * Reads the file and its save time. A missing file throws FileNotFoundException; a file
         * that is no playlist file leaves the loader failed.
         */
        public void open(Context context, String fileName) throws IOException {
            // openFileInput comes before the try, so a missing file throws with the mode left at
            // READING.
            setMode(LoadMode.READING);
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // After a cancel the partial text is still parsed; a JSONException then leaves the
                // mode at CANCELLED, since setMode ignores FAILED.
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // The file must hold one JSON object with a numeric timestamp and, for
                // readPlaylist, a playlist object.
                content = new JSONObject(bytes.toString("UTF-8"));
                timestamp = content.getLong("timestamp");
                setMode(LoadMode.DONE);
            } catch (JSONException e) {
                setMode(LoadMode.FAILED);
            } finally {
                in.close();
            }
        }

        /**
         * The playlist of the opened file; null when cancelled or when the file is damaged.
         */
        public Playlist readPlaylist(Context context) {
            setMode(LoadMode.READING);
            try {
                JSONObject o = content.getJSONObject("playlist");
                Playlist result = new Playlist();
                // optString with a null fallback turns absent keys back into null, matching
                // save(), where JSONObject.put drops null values.
                result.id = o.optString("id", null);
                result.folder = o.optString("folder", null);
                result.title = o.optString("title", null);
                result.description = o.optString("description", null);
                result.author = o.optString("author", null);
                result.category = o.optString("category", null);
                result.imageUrl = o.optString("imageUrl", null);
                result.link = o.optString("link", null);
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // below handles, so an unknown mode or track type yields null.
                result.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                JSONArray items = o.getJSONArray("tracks");
                // A cancel stops adding tracks, and the method then returns null rather than a
                // partial playlist.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject t = items.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("title", null), t.optString("description", null),
                            t.optString("url", null), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    result.tracks.add(item);
                }
                // Goes through setCurrentIndex, so a saved index outside the loaded tracks is
                // dropped: a saved 5 with 3 tracks leaves -1.
                result.setCurrentIndex(o.getInt("currentIndex"));
                setMode(LoadMode.DONE);
                return isCancelled() ? null : result;
            } catch (JSONException | IllegalArgumentException e) {
                setMode(LoadMode.FAILED);
                return null;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            setMode(LoadMode.WRITING);
            try {
                JSONObject o = new JSONObject();
                // JSONObject.put leaves a key out when its value is null, and readPlaylist reads
                // an absent key back as null.
                o.put("id", playlist.id);
                o.put("folder", playlist.folder);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("category", playlist.category);
                o.put("imageUrl", playlist.imageUrl);
                o.put("link", playlist.link);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // Every track needs a non-null type, because name() is called on it.
                    items.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("type", item.type.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                o.put("tracks", items);
                // The playlist object is wrapped together with the save time, the layout that
                // open() expects.
                String text = new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", o).toString();
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setMode(LoadMode.DONE);
            } catch (JSONException e) {
                // JSON errors reach the caller as IOException, like file errors; in both cases the
                // mode stays WRITING.
                throw new IOException(e);
            }
        }
    }
}
