package co.garlador.garlador;

/**
 * The kind of share a server behaviour applies to: link or media, GIF (animation) or image.
 */
enum InternalShareStrategy {
    LINK_GIF, LINK_IMAGE, MEDIA_GIF, MEDIA_IMAGE
}
