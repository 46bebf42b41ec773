package co.garlador.garlador;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files that end with one media extension (with its dot).
 */
class MediaFileFilter implements FileFilter {
    final SharingManager manager;
    final String extension;

    MediaFileFilter(SharingManager manager, String extension) {
        this.manager = manager;
        this.extension = extension;
    }

    @Override
    public boolean accept(File file) {
        return file.getName().endsWith(extension);
    }
}
