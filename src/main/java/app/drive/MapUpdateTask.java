/*
 * Background map pack update by mode. Mode 0 reads the manifest and, for a version that is neither
 * installed nor already staged, downloads it as uzbekistan.next.pmtiles and records it under
 * next_version / next_bytes, which promoteNextPack reads on the next start. A failure is left for
 * the next start.
 */
package app.drive;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import mappack.MapPackInfo;

public final class MapUpdateTask implements Runnable {
    public final int mode; public final Context context;

    public MapUpdateTask(int mode, Context context) { this.mode = mode; this.context = context; }

    @Override
    public void run() {
        MapPackInfo info = MapPackManager.fetchManifest();
        if (info == null) return;
        SharedPreferences prefs = context.getSharedPreferences("mappack", Context.MODE_PRIVATE);
        if (info.version.equals(MapPackManager.getInstalledVersion(context))
                || info.version.equals(prefs.getString("next_version", null))) return;
        try {
            MapPackManager.downloadFile(context, info, new File(context.getFilesDir(), "uzbekistan.next.pmtiles"),
                    (done, total) -> { }, () -> false);
            prefs.edit().putString("next_version", info.version).putLong("next_bytes", info.bytes).apply();
        } catch (Exception ignored) {
        }
    }
}
