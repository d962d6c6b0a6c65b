/*
 * Holds one decoded PMTiles directory row: tile id, data offset, byte length and run length.
 */
package app.drive;

public final class TileDirectoryEntry {
    public long tileId, offset, length, runLength;
}
