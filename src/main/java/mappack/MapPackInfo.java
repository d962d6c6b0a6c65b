/*
 * One map pack as the manifest describes it: a byte size, b version, c download URL, d SHA-256
 * in hex (empty when unknown).
 */
package mappack;

public final class MapPackInfo {
    public final long a; public final String b; public final String c; public final String d;

    public MapPackInfo(String version, String url, long bytes, String sha256) { a = bytes; b = version; c = url; d = sha256; }
}
