/*
 * Accepts a file only when it is a directory, so a listing returns just subfolders.
 */
package co.garlador.garlador;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories only.
 */
class DirectoryFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.isDirectory();
    }
}
