/*
 * Checks that hash, hashKey and digest give the same result for one input, and that hash matches a
 * fixed expected hex digest for a plain ASCII string.
 */
package app.chat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The ids that meals, homework and ratings are sent and looked up under. */
public class DigestsTest {

    @Test
    public void allFormsGiveTheSha1HexOfTheLatin1Bytes() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Digests.hash("abc"));
        assertEquals(Digests.hash("Päivän ruoka"), Digests.hashKey("Päivän ruoka"));
        assertEquals(Digests.hash("Päivän ruoka"), Digests.digest("Päivän ruoka"));
    }
}
