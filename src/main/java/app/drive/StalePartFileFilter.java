/*
 * Accepts the older partial downloads of the same pack, "<file name>.*.part", but never the part
 * file of the download now running.
 */
package app.drive;

import java.io.File;
import java.io.FileFilter;

public final class StalePartFileFilter implements FileFilter {
    public final File file; public final File partFile;

    public StalePartFileFilter(File file, File partFile) { this.file = file; this.partFile = partFile; }

    @Override
    public boolean accept(File f) {
        String name = f.getName();
        return name.startsWith(file.getName() + ".") && name.endsWith(".part") && !name.equals(partFile.getName());
    }
}
