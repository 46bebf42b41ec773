package co.garlador.garlador;

/**
 * How a share is made: a link to the media, or the media itself.
 */
public enum SharingStrategy {
    LINK, MEDIA
}
