package com.renvafen.ilbas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcyMetadataFetcherTest {
    @Test
    public void statusPageRules() {
        // Everything after the sixth comma is the title, entities decoded; spaces are trimmed.
        ShoutcastMetadata m = ShoutcastMetadata.parse("<html><body> 3, 1,4 ,10,2,64,Crosby, Stills &amp; Nash </body></html>");
        assertEquals("Crosby, Stills & Nash", m.getSongTitle());
        assertEquals(3, m.currentListeners);
        assertEquals(64, m.bitrate);
        // Six fields: no title. A page without a body is read whole.
        m = ShoutcastMetadata.parse("5,0,6,7,8,32");
        assertEquals("", m.getSongTitle());
        assertEquals(0, m.streamStatus);
        assertEquals(32, m.bitrate);
        // Fewer fields, a field that is no number, or numbers outside the body: not a status page.
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("<body>5,1,6,7,8</body>"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("<body>5,1,six,7,8,32,Song</body>"));
        assertSame(ShoutcastMetadata.empty(),
                ShoutcastMetadata.parse("<html><head><title>1,1,1,1,1,1</title></head><body>Not found</body></html>"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse(""));
    }
}
