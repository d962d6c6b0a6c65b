package app.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;

public class PmTilesReaderTest {
    // Ids worked out by hand from the spec's Hilbert order. z=2 starts at 5: 5..8 = (0,0) (1,0)
    // (1,1) (0,1), 9..12 = (0,2) (0,3) (1,3) (1,2), 13..16 = (2,2) (2,3) (3,3) (3,2), 17..20 =
    // (3,1) (2,1) (2,0) (3,0). z=3 starts at (4^3 - 1) / 3 = 21 and its first quadrant is that
    // z=2 curve with x and y swapped: 25 = (2,0), 26 = (3,0), 27 = (3,1), 28 = (2,1),
    // 29 = (2,2), 33 = (1,3) (reflected quadrant). Spec vector: z=3 (0,0) = 21.
    static final byte[] Z0 = b("z0"), RUN = b("run"), NEXT = b("next"), GZ = b("gzipped tile");

    static byte[] b(String s) { return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII); }

    static void varint(ByteArrayOutputStream o, long v) {
        while (v >= 0x80) { o.write((int) (v & 0x7F) | 0x80); v >>>= 7; }
        o.write((int) v);
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(o)) { g.write(data); }
        return o.toByteArray();
    }

    // Gzipped directory; ids are absolute here, offs are stored values (offset + 1, 0 = contiguous).
    static byte[] dir(long[] ids, long[] runs, long[] lens, long[] offs) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        varint(o, ids.length);
        long last = 0;
        for (long id : ids) { varint(o, id - last); last = id; }
        for (long[] col : new long[][] {runs, lens, offs}) for (long v : col) varint(o, v);
        return gzip(o.toByteArray());
    }

    static byte[] archive() throws IOException {
        byte[] gz = gzip(GZ);
        // Tile data: Z0 @0, RUN @2, NEXT @5 (contiguous), gzipped tile @9.
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        for (byte[] t : new byte[][] {Z0, RUN, NEXT, gz}) tiles.write(t);
        byte[] leaf = dir(new long[] {25, 29, 33}, new long[] {3, 1, 1},
                new long[] {RUN.length, NEXT.length, gz.length}, new long[] {3, 0, 10});
        // Root: the z=0 tile, then a leaf pointer (run 0) at leaf offset 3 for ids from 21 on.
        byte[] root = dir(new long[] {0, 21}, new long[] {1, 0},
                new long[] {Z0.length, leaf.length}, new long[] {1, 4});
        ByteBuffer h = ByteBuffer.allocate(127).order(ByteOrder.LITTLE_ENDIAN);
        h.put(b("PMTiles")).put((byte) 3);
        long leafStart = 127 + root.length, tileStart = leafStart + 3 + leaf.length;
        h.putLong(8, 127).putLong(16, root.length).putLong(40, leafStart).putLong(56, tileStart);
        h.put(97, (byte) 2);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(h.array()); o.write(root); o.write(new byte[3]); o.write(leaf);
        o.write(tiles.toByteArray());
        return o.toByteArray();
    }

    static RandomAccessFile open(byte[] data) throws IOException {
        File f = File.createTempFile("pmt", ".pmtiles");
        f.deleteOnExit();
        Files.write(f.toPath(), data);
        return new RandomAccessFile(f, "r");
    }

    @Test
    public void readsRunsContiguousOffsetsAndGzipThroughLeaf() throws IOException {
        try (PmTilesReader r = new PmTilesReader(open(archive()))) {
            assertArrayEquals(Z0, r.getTile(0, 0, 0));
            assertArrayEquals(RUN, r.getTile(3, 2, 0));  // 25
            assertArrayEquals(RUN, r.getTile(3, 3, 0));  // 26
            assertArrayEquals(RUN, r.getTile(3, 3, 1));  // 27
            assertNull(r.getTile(3, 2, 1));              // 28, just past the run
            assertArrayEquals(NEXT, r.getTile(3, 2, 2)); // 29, contiguous offset
            assertArrayEquals(GZ, r.getTile(3, 1, 3));   // 33, gunzipped
            assertNull(r.getTile(2, 0, 0));              // 5, zoom 2 not in archive
            assertNull(r.getTile(4, 0, 0));              // 85, past the leaf's last entry
        }
    }

    @Test
    public void rejectsWrongMagic() throws IOException {
        byte[] data = archive();
        data[1] = 'X';
        try (RandomAccessFile f = open(data)) {
            new PmTilesReader(f);
            fail("expected IOException");
        } catch (IOException expected) {
        }
    }
}
