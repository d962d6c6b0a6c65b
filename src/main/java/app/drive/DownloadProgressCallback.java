/*
 * Receives the bytes written so far and the expected total of a running download.
 */
package app.drive;

public interface DownloadProgressCallback { void onProgress(long done, long total); }
