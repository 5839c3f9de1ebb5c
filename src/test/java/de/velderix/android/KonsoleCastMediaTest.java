/*
 * Tests the cast media builder. Values that were set are kept, and unset ones take defaults: an
 * empty subtitle, a null cover, an unknown stream type and a start position of -1. A blank or null
 * content URL fails in the Builder constructor, before build().
 */
package de.velderix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import de.pelrivo.chromecast.model.KonsoleCastMedia;

import org.junit.Test;

public class KonsoleCastMediaTest {

    @Test
    public void builtDescriptionKeepsWhatWasSetAndItsDefaults() {
        KonsoleCastMedia media = new KonsoleCastMedia.Builder("https://stream.example.com/live.mp3")
                .setTitle("Live")
                .setContentType(KonsoleCastMedia.Builder.ContentType.Video)
                .build();
        assertEquals("https://stream.example.com/live.mp3", media.getContentUrl());
        assertEquals("Live", media.getTitle());
        assertEquals("video/*", media.getContentType());
        assertEquals("", media.getSubTitle());
        assertNull(media.getCoverUrl());
        assertEquals(KonsoleCastMedia.STREAM_TYPE_UNKNOWN, media.getStreamType());
        assertEquals(-1, media.getStartPos());
    }

    @Test
    public void blankContentUrlIsRefused() {
        // Whitespace alone counts as blank, not only the empty string.
        assertThrows(IllegalArgumentException.class, () -> new KonsoleCastMedia.Builder(" "));
        assertThrows(IllegalArgumentException.class, () -> new KonsoleCastMedia.Builder(null));
    }
}
