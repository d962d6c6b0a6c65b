/*
 * Reads tiles from a PMTiles version 3 archive through a RandomAccessFile. The constructor parses
 * the fixed header once. getTile turns z/x/y into a Hilbert tile id, walks from the root directory
 * into leaf directories with findTile, then reads and gunzips the tile bytes. readDirectory
 * decodes each directory and keeps it in directoryCache, keyed by file offset, so it is parsed
 * only once. getTile holds the file's monitor, so the shared seek position and the cache stay
 * consistent between callers.
 */
package app.drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public final class PmTilesReader implements AutoCloseable {
    /**
     * The reader owns this handle, and close() closes it.
     */
    public final RandomAccessFile file;
    /**
     * These are absolute positions from the header; leaf directory and tile entry offsets are
     * relative to leafDirsOffset and tileDataOffset.
     */
    public final long rootOffset, rootLength, leafDirsOffset, tileDataOffset;
    /**
     * Entries are never evicted, so the cache grows with the number of distinct directories read.
     */
    public final HashMap<Long, TileDirectoryEntry[]> directoryCache = new HashMap<>();

    public PmTilesReader(RandomAccessFile f) throws IOException {
        file = f;
        // The header is a fixed 127 bytes; readFully throws EOFException on a shorter file.
        byte[] header = new byte[127];
        f.seek(0); f.readFully(header);
        // Only the first three magic bytes and the version byte at index 7 are checked; a mismatch
        // throws IOException.
        if (header[0] != 'P' || header[1] != 'M' || header[2] != 'T' || header[7] != 3) {
            throw new IOException("pmtiles");
        }
        ByteBuffer bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        rootOffset = bb.getLong(8);
        rootLength = bb.getLong(16);
        leafDirsOffset = bb.getLong(40);
        tileDataOffset = bb.getLong(56);
    }

    /**
     * Returns the decompressed tile, or null when the id is not covered, the entry has zero
     * length, or more than four directory levels would be needed.
     */
    public byte[] getTile(int z, int x, int y) throws IOException {
        long tileId = zxyToTileId(z, x, y);

        long dirOffset = rootOffset, dirLength = rootLength;
        TileDirectoryEntry entry;
        // Seeks and reads share one file pointer, so the whole lookup and the tile read run under
        // the file's lock.
        synchronized (file) {
            for (int depth = 0; ; depth++) {
                if (depth > 3) return null;
                TileDirectoryEntry[] dir = readDirectory(dirOffset, dirLength);
                entry = findTile(dir, tileId);
                if (entry == null) return null;
                if (entry.length == 0) return null;
                // A run length of zero marks a pointer to a leaf directory rather than to tile
                // data; its offset and length locate that directory inside the leaf section.
                if (entry.runLength == 0) {
                    dirOffset = leafDirsOffset + entry.offset;
                    dirLength = entry.length;
                } else {
                    break;
                }
            }

            byte[] tile = new byte[(int) entry.length];
            file.seek(tileDataOffset + entry.offset);
            file.readFully(tile);
            // Tiles that are not gzip-compressed come back unchanged from gunzip.
            return gunzip(tile);
        }
    }

    // Hilbert-curve tile id for the given zoom and coordinates.
    private static long zxyToTileId(int z, int x, int y) {
        // Starts from the count of tiles in all lower zooms, (4^z - 1) / 3, then adds the position
        // along the curve one level at a time. Example z=1, x=1, y=0: the base is 3 / 3 = 1; at
        // level 0, rx=1 and ry=0 add (3 ^ 0) << 0 = 3, giving 4. For z=0 the base is 0 and the
        // loop does not run.
        long tile = (1L << (z * 2)) - 1;
        tile /= 3;
        for (int level = z - 1; level >= 0; level--) {
            int n = 1 << level;
            int rx = x & n;
            int ry = y & n;
            // rx and ry are either n or 0, so (3*rx ^ ry) << level equals n*n times the quadrant
            // digit 0 to 3.
            tile += ((long) rx * 3 ^ ry) << level;
            // In a lower quadrant the remaining coordinates are reflected and/or swapped, so the
            // next level is measured in the curve's rotated frame.
            if (ry == 0) {
                if (rx != 0) {
                    x = n - 1 - x;
                    y = n - 1 - y;
                }
                int t = x; x = y; y = t;
            }
        }
        return tile;
    }

    /**
     * Runs a binary search over entries sorted by tileId. Returns null for an empty directory or
     * for an id below the first entry.
     */
    private TileDirectoryEntry findTile(TileDirectoryEntry[] dir, long tileId) {
        int lo = 0, hi = dir.length - 1;
        while (lo <= hi) {
            int m = (lo + hi) >>> 1;
            long d = tileId - dir[m].tileId;
            if (d > 0) lo = m + 1;
            else if (d < 0) hi = m - 1;
            else return dir[m];
        }
        // After the loop, hi is the last entry below tileId. A leaf pointer covers every id from
        // its start, so it is returned. A tile entry covers tileId through tileId + runLength - 1;
        // for example, entry 10 with runLength 3 matches 12 (12 - 10 = 2 < 3) but not 13.
        if (hi >= 0) {
            TileDirectoryEntry e = dir[hi];
            if (e.runLength == 0) return e;
            if (tileId - e.tileId < e.runLength) return e;
        }
        return null;
    }

    /**
     * Decodes a possibly gzipped directory: a varint count, then four varint columns holding all
     * tile ids, then run lengths, lengths and offsets. getTile calls it while holding the file's
     * lock.
     */
    public TileDirectoryEntry[] readDirectory(long offset, long length) throws IOException {
        Long key = offset;
        TileDirectoryEntry[] cached = directoryCache.get(key);
        if (cached != null) return cached;

        byte[] data = new byte[(int) length];
        file.seek(offset);
        file.readFully(data);
        data = gunzip(data);
        ByteArrayInputStream in = new ByteArrayInputStream(data);

        int n = (int) readVarint(in);
        TileDirectoryEntry[] dir = new TileDirectoryEntry[n];

        // Tile ids are stored as deltas from the previous entry, so a running sum restores them.
        long last = 0;
        for (int i = 0; i < n; i++) {
            last += readVarint(in);
            dir[i] = new TileDirectoryEntry();
            dir[i].tileId = last;
        }
        for (int i = 0; i < n; i++) dir[i].runLength = readVarint(in);
        for (int i = 0; i < n; i++) dir[i].length = readVarint(in);
        for (int i = 0; i < n; i++) {
            long v = readVarint(in);
            // A value of 0 after the first entry means the data directly follows the previous
            // entry; other values store offset + 1. Example: with a previous offset of 100 and
            // length of 50, v=0 gives 150, while v=201 gives 200.
            if (i > 0 && v == 0) dir[i].offset = dir[i - 1].offset + dir[i - 1].length;
            else dir[i].offset = v - 1;
        }
        directoryCache.put(offset, dir);
        return dir;
    }

    // Unsigned LEB128 varint.
    public static long readVarint(ByteArrayInputStream in) throws EOFException {
        // Each byte adds its low 7 bits at the next higher position, until a byte without the high
        // bit ends the value. Example: 0xAC 0x02 gives 44 + (2 << 7) = 300. Running out of input
        // throws EOFException.
        long value = 0;
        int shift = 0;
        while (true) {
            int b = in.read();
            if (b < 0) throw new EOFException();
            value |= ((long) (b & 0x7F)) << shift;
            if ((b & 0x80) == 0) return value;
            shift += 7;
        }
    }

    public static byte[] gunzip(byte[] data) throws IOException {
        // Data that does not start with the gzip magic bytes, including anything under two bytes,
        // is returned as is.
        if (data.length < 2 || (data[0] & 0xFF) != 0x1F || (data[1] & 0xFF) != 0x8B) return data;
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        byte[] buf = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read;
        while ((read = in.read(buf)) >= 0) out.write(buf, 0, read);
        in.close();
        return out.toByteArray();
    }

    @Override
    public void close() throws IOException { file.close(); }
}
