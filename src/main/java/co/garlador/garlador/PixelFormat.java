package co.garlador.garlador;

/**
 * Colour spaces of the frame files: a name and the native library's colour-space code.
 */
enum PixelFormat {
    /**
     * JPEG's full-range YUV with 4:2:0 chroma subsampling.
     */
    J420("J420", 2);

    final String name;
    /**
     * The code is what the native library takes. The name appears in log lines.
     */
    final int code;

    PixelFormat(String name, int code) {
        this.name = name;
        this.code = code;
    }
}
