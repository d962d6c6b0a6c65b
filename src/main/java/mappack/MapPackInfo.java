/*
 * One map pack as the manifest describes it: its byte size, version, download URL and SHA-256 in
 * hex (empty when unknown).
 */
package mappack;

public final class MapPackInfo {
    public final long bytes; public final String version; public final String url; public final String sha256;

    public MapPackInfo(String version, String url, long bytes, String sha256) { this.bytes = bytes; this.version = version; this.url = url; this.sha256 = sha256; }
}
