package co.garlador.garlador;

/**
 * How a GIF's colour table is made: DYNAMIC tables come from a first pass over the frames.
 */
enum GifColorTable {
    DYNAMIC
}
