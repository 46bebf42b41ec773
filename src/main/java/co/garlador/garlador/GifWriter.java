package co.garlador.garlador;

/**
 * Writes one GIF file through the native boundary: analyze frames first, then add them, then
 * finish.
 */
class GifWriter {
    final GifColorTable colorTable = GifColorTable.DYNAMIC;

    GifWriter(int width, int height, String path) {
        JNI.getImplementation().initializeGif(width, height, path, 0);
    }

    void analyzeFrame(byte[] rgba) {
        JNI.getImplementation().analyzeGifFrame(rgba);
    }

    void addFrame(byte[] rgba, int delayMs) {
        JNI.getImplementation().addGifFrame(rgba, delayMs);
    }

    /**
     * @return whether the file was written
     */
    boolean finish() {
        return JNI.getImplementation().persistGif() > 0;
    }
}
