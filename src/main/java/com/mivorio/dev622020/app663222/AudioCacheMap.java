/*
 * Keeps cache entries for remote tracks in memory, keyed by source URI, and moves them to and from
 * a file and a Parcel in one binary format. Setters go through obtain, so writing any field of an
 * unknown URI creates its entry, while getters return defaults (NONE, "", false) without creating
 * one. Every access to the entries and the listener happens under the lock on this map. writeTo
 * and readFrom define the format, and the Parcel methods reuse them, so a change to one side must
 * be matched on the other.
 */
package com.mivorio.dev622020.app663222;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * AudioCacheStore kept in memory as a map of source URI to CacheItem. Setters create the entry
 * when it is absent. The methods are synchronized because the map is also used from background
 * threads (the cache state task and the saver).
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * A shared instance that starts with no entries; every reference to EMPTY is the same object.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Written first by writeTo and checked first by readFrom, so input in another format fails
     * with IOException before any entry is read.
     */
    private static final int FILE_MAGIC = 0x41434d31; // "ACM1"

    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Null until getCachePath computes it or readFrom restores it; writeTo saves it as absent
     * while still null.
     */
    private String cachePath;
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * Returns the entry for fromUri, adding an empty one when absent; callers must hold the lock
     * on this map, as every caller here does.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /** The app's cache folder on external storage. */
    @Override
    public synchronized String getCachePath() {
        if (cachePath == null) {
            // Worked out once and kept, so later calls and saved files reuse the same string.
            cachePath = MivorioApplication.getAppContext().getExternalFilesDir(null) + "/cache";
        }
        return cachePath;
    }

    @Override
    public synchronized void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        // Takes the lock twice, once per setter, so another thread can see the new progress before
        // the new status.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /** The listener is told only when the status actually changes. */
    @Override
    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        // The listener is read under the lock but called after it is released, so a listener that
        // calls back into this map or blocks does not run while holding it.
        StatusListener listener = null;
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            if (item.status != status) {
                item.status = status;
                listener = statusListener;
            }
        }
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized void setFilePath(String fromUri, String path) {
        obtain(fromUri).filePath = path;
    }

    @Override
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    @Override
    public synchronized String getFileName(String fromUri) {
        return new File(getFilePath(fromUri)).getName();
    }

    /**
     * A path in the cache folder named after the URI's file name. A name already on disk or held
     * by another entry gets "-1", "-2"… before its extension.
     */
    @Override
    public synchronized String generatePath(String fromUri) {
        String folder = getCachePath();
        String name = AudioItem.getFileName(fromUri);
        // dot > 0 keeps a leading dot in the base: ".nomedia" has no extension and becomes
        // ".nomedia-1", and "track" becomes "track-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = folder + "/" + name;
        for (int i = 1; new File(path).exists() || isPathTaken(fromUri, path); i++) {
            path = folder + "/" + base + "-" + i + extension;
        }
        return path;
    }

    /**
     * Counts only entries of other URIs, so the URI being generated for never blocks on its own
     * stored path; a null key matches a null URI.
     */
    private boolean isPathTaken(String fromUri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().filePath)
                    && !(entry.getKey() == null ? fromUri == null : entry.getKey().equals(fromUri))) {
                return true;
            }
        }
        return false;
    }

    /** Writes the cache path and entries in the cache file format read by readFrom. */
    synchronized void writeTo(DataOutput out) throws IOException {
        // Layout: magic, optional cache path, entry count, then per entry the optional URI,
        // optional file path, progress int, downloaded flag and status name; readFrom reads the
        // same fields in the same order.
        out.writeInt(FILE_MAGIC);
        writeString(out, cachePath);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writeString(out, entry.getKey());
            writeString(out, item.filePath);
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            // Status is stored by enum name, so renaming a CacheStatus constant makes files
            // written before the rename fail in readFrom.
            out.writeUTF(item.status.name());
        }
    }

    /** Reads a map written by writeTo; throws IOException or IllegalArgumentException on bad data. */
    static AudioCacheMap readFrom(DataInput in) throws IOException {
        if (in.readInt() != FILE_MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap();
        map.cachePath = readString(in);
        int count = in.readInt();
        // A negative count only comes from damaged data; a too large count reads until the input
        // runs out and fails there with an EOFException.
        if (count < 0) {
            throw new IOException("Bad entry count " + count);
        }
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String fromUri = readString(in);
            item.filePath = readString(in);
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException for an unknown name, which is why readFrom
            // can throw it besides IOException.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            map.items.put(fromUri, item);
        }
        return map;
    }

    /**
     * A presence flag comes before the text so null survives the round trip; writeUTF throws an
     * IOException for text over 65535 encoded bytes.
     */
    private static void writeString(DataOutput out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    private static String readString(DataInput in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Writes the map in the cache file format; the status listener is not written. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole map goes into the Parcel as one byte array in the file format; an IOException
        // is rethrown unchecked because writeToParcel cannot declare it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // A damaged array fails with IllegalStateException, or with an unwrapped
                // IllegalArgumentException from an unknown status name.
                return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
