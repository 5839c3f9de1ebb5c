package de.pelrivo.webapp.library.utils;

import java.io.Serializable;

/**
 * One item of a playlist handed to the fullscreen video screen in the "playlist" extra.
 */
public class PlaylistMediaItem implements Serializable {
}
