package com.renvafen.ilbas2;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, and the shuffle and repeat modes that decide
 * which track comes next. The tracks of a playlist built from the app's resource arrays are
 * assets in {@link #ASSETS_FOLDER}; a podcast feed among them is expanded into its episodes by
 * an {@link Expander}.
 */
public class Playlist {

    public enum Type {AUTOMATIC}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended.
     */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    /**
     * The assets folder that holds the tracks named in the resource arrays.
     */
    static final String ASSETS_FOLDER = "audio";

    public String id;
    public String name;
    public String author;
    public String language;
    public String category;
    public String description;
    public Type type = Type.AUTOMATIC;
    public String ownerClassName;
    public String audioFolder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * How often the current track has been repeated (RepeatMode.ONE_TRACK); 0 after every move.
     */
    public int repeatCount;
    /**
     * Index of the current track in items, -1 before any track is current.
     */
    public int trackIndex = -1;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * The play order while shuffling: indices into items.
     */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;

    Playlist() {
    }

    /**
     * The playlist that a Serializer has read. The byte only tells this constructor apart; pass 0.
     */
    public Playlist(Serializer loader, Context context, byte unused) {
        Playlist p = loader.playlist;
        id = p.id;
        name = p.name;
        author = p.author;
        language = p.language;
        category = p.category;
        description = p.description;
        type = p.type;
        ownerClassName = p.ownerClassName;
        audioFolder = p.audioFolder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        repeatCount = p.repeatCount;
        trackIndex = p.trackIndex;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        playerState = p.playerState;
    }

    /**
     * True when one of the shipped tracks is a podcast feed, so the playlist must be expanded.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio438693_track_types)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PODCAST) return true;
        }
        return false;
    }

    /**
     * Called before two playlists are compared field by field. Fields compare as they are, so
     * there is nothing to prepare.
     */
    public static void prepareComparison() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Null for an index with no track.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return trackIndex;
    }

    /**
     * An index with no track leaves the current track as it is.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index) && index != trackIndex) {
            trackIndex = index;
            repeatCount = 0;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(trackIndex);
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == trackIndex;
    }

    /**
     * The same logical playlist: the same id, whatever its tracks, modes or current track.
     */
    public boolean isSame(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the track after the current one in play order (the first when none is current).
     * At the end of the list it wraps around unless the repeat mode is OFF. A track that ended by
     * itself (AUTOMATIC) under ONE_TRACK stays current. False when there is no track to move to.
     */
    public boolean next(AdvanceMode mode) {
        int count = size();
        if (count == 0) return false;
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(trackIndex)) {
            repeatCount++;
            return true;
        }
        int position = isValidIndex(trackIndex) ? positionOf(trackIndex) + 1 : 0;
        if (position >= count) {
            if (repeatMode == RepeatMode.OFF) return false;
            position = 0;
        }
        setCurrentIndex(indexAt(position));
        return true;
    }

    /**
     * Moves to the track before the current one in play order. At the start of the list it wraps
     * around unless the repeat mode is OFF.
     */
    public boolean previous() {
        int count = size();
        if (count == 0) return false;
        int position = isValidIndex(trackIndex) ? positionOf(trackIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) return false;
            position = count - 1;
        }
        setCurrentIndex(indexAt(position));
        return true;
    }

    /**
     * Makes a new random play order. The current track comes first, so the others follow it.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(trackIndex)) {
            shuffleOrder.remove(Integer.valueOf(trackIndex));
            shuffleOrder.add(0, trackIndex);
        }
    }

    private boolean isShuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return false;
        if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
        return true;
    }

    private int positionOf(int index) {
        return isShuffling() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffling() ? shuffleOrder.get(position) : position;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Playlist)) return false;
        Playlist p = (Playlist) o;
        return ObjectUtils.equal(id, p.id) && ObjectUtils.equal(name, p.name)
                && ObjectUtils.equal(author, p.author) && ObjectUtils.equal(language, p.language)
                && ObjectUtils.equal(category, p.category) && ObjectUtils.equal(description, p.description)
                && type == p.type && ObjectUtils.equal(ownerClassName, p.ownerClassName)
                && ObjectUtils.equal(audioFolder, p.audioFolder) && shuffleMode == p.shuffleMode
                && repeatMode == p.repeatMode && repeatCount == p.repeatCount && trackIndex == p.trackIndex
                && ObjectUtils.equal(items, p.items) && ObjectUtils.equal(shuffleOrder, p.shuffleOrder);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    private static String at(String[] values, int i) {
        return values != null && i < values.length ? values[i] : "";
    }

    /**
     * Builds a playlist from the four resource arrays, one entry per track, as they are.
     */
    public static class Builder {
        public enum Source {ASSETS}

        public String id;
        public Source source;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromName(at(types, i))));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.type = type;
            playlist.ownerClassName = activityClassName;
            playlist.audioFolder = source == Source.ASSETS ? ASSETS_FOLDER : "";
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Reads a saved playlist (Serializer()) or writes one (Serializer(Playlist)). The file is
     * JSON: the save time, the playlist's fields, its shuffle order and its tracks.
     */
    public static class Serializer {
        public enum State {READING, WRITING, DONE, FAILED, CANCELLED}

        public volatile State state;
        /**
         * When the playlist was saved (System.currentTimeMillis()).
         */
        public long timestamp;
        Playlist playlist;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it can't
         * be read. A cancel while reading stops it, with the state left CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.READING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) return;
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist p = new Playlist();
                timestamp = json.getLong("timestamp");
                p.id = string(json, "id");
                p.name = string(json, "name");
                p.author = string(json, "author");
                p.language = string(json, "language");
                p.category = string(json, "category");
                p.description = string(json, "description");
                p.type = Type.valueOf(json.getString("type"));
                p.ownerClassName = string(json, "ownerClassName");
                p.audioFolder = string(json, "audioFolder");
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.repeatCount = json.getInt("repeatCount");
                p.trackIndex = json.getInt("trackIndex");
                p.playerState = AudioService.State.valueOf(json.getString("playerState"));
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(t, "uri"), string(t, "title"), string(t, "description"),
                            AudioItem.Type.valueOf(t.getString("type")));
                    item.artist = string(t, "artist");
                    item.album = string(t, "album");
                    item.year = string(t, "year");
                    p.items.add(item);
                }
                if (isCancelled()) return;
                playlist = p;
                state = State.DONE;
            } catch (FileNotFoundException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void write(DataOutputStream stream) throws IOException {
            Playlist p = playlist;
            try {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("author", p.author);
                json.put("language", p.language);
                json.put("category", p.category);
                json.put("description", p.description);
                json.put("type", p.type.name());
                json.put("ownerClassName", p.ownerClassName);
                json.put("audioFolder", p.audioFolder);
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("repeatCount", p.repeatCount);
                json.put("trackIndex", p.trackIndex);
                json.put("playerState", p.playerState.name());
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    t.put("type", item.type.name());
                    tracks.put(t);
                }
                json.put("items", tracks);
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * A key that was saved as null is absent; it reads back as null.
         */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds the expanded playlist: each podcast feed among the tracks becomes its episodes, and
     * the feed's author, language, category and description go on the playlist. Other tracks,
     * assets in ASSETS_FOLDER or URLs, pass as they are.
     */
    public static class Expander {
        public enum State {STARTED, RUNNING, DONE, CANCELLED}

        public volatile State state = State.STARTED;
        public String author;
        public String language;
        public String category;
        public String description;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Type type = AudioItem.Type.fromName(at(types, i));
                if (type == AudioItem.Type.PODCAST) {
                    addFeed(files[i], at(titles, i));
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.author = author;
            playlist.language = language;
            playlist.category = category;
            playlist.description = description;
            playlist.audioFolder = ASSETS_FOLDER;
            playlist.items = new ArrayList<>(items);
            playlist.shuffle();
            if (!cancelled) state = State.DONE;
            return playlist;
        }

        /**
         * Stops the expansion, also a feed download that is under way.
         */
        public void cancel() {
            cancelled = true;
            state = State.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Fetches an RSS feed and adds an audio track for each item with an enclosure. A feed that
         * can't be fetched or read adds nothing.
         */
        private void addFeed(String url, String feedTitle) {
            List<AudioItem> episodes = new ArrayList<>();
            String feedAuthor = null, feedLanguage = null, feedCategory = null, feedDescription = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                connection = c;
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(c.getInputStream(), null);
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // The local name, so itunes:author reads as author whether or not the parser
                    // processes namespaces.
                    String tag = parser.getName();
                    tag = tag != null ? tag.substring(tag.indexOf(':') + 1) : "";
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (episode.uri != null && episode.uri.length() > 0) episodes.add(episode);
                        episode = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        episode = new AudioItem(null, "", "", AudioItem.Type.AUDIO);
                    } else if (episode != null) {
                        if ("enclosure".equals(tag)) episode.uri = parser.getAttributeValue(null, "url");
                        else if ("title".equals(tag)) episode.title = parser.nextText().trim();
                        else if ("description".equals(tag)) episode.description = parser.nextText().trim();
                        else if ("author".equals(tag)) episode.artist = parser.nextText().trim();
                    } else if (parser.getDepth() == 3) {
                        // A child of <channel>
                        if ("title".equals(tag)) feedTitle = parser.nextText().trim();
                        else if ("description".equals(tag)) feedDescription = parser.nextText().trim();
                        else if ("language".equals(tag)) feedLanguage = parser.nextText().trim();
                        else if ("author".equals(tag)) feedAuthor = parser.nextText().trim();
                        else if ("category".equals(tag) && feedCategory == null) {
                            // <itunes:category text="..."/> or <category>...</category>
                            String text = parser.getAttributeValue(null, "text");
                            feedCategory = text != null ? text : parser.nextText().trim();
                        }
                    }
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                return;
            } finally {
                connection = null;
                if (c != null) c.disconnect();
            }
            if (cancelled) return;
            for (AudioItem item : episodes) {
                if (item.artist.length() == 0 && feedAuthor != null) item.artist = feedAuthor;
                item.album = feedTitle;
                items.add(item);
            }
            if (feedAuthor != null) author = feedAuthor;
            if (feedLanguage != null) language = feedLanguage;
            if (feedCategory != null) category = feedCategory;
            if (feedDescription != null) description = feedDescription;
        }
    }
}
