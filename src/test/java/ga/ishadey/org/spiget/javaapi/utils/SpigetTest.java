/*
 * Calls the Spiget utility directly against a local SpigetServer that serves stubs/spiget.json. It
 * checks three things: that a resource comes back with its author, reviews and updates; that a
 * repeat lookup returns the same object without another HTTP request; and that tested versions are
 * read into Version constants.
 */
package ga.ishadey.org.spiget.javaapi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SpigetServer;

public class SpigetTest {

    private static SpigetServer spiget;

    @BeforeClass
    public static void start() throws Exception {
        spiget = new SpigetServer(0, new File("stubs/spiget.json"));
        System.setProperty("spiget.api", spiget.getAddress());
    }

    @AfterClass
    public static void stop() {
        spiget.stop();
    }

    @Test
    public void secondRequestWithinRefreshTimeComesFromCache() {
        Resource resource = Spiget.getSpigotResource(1002);
        assertEquals("Example Shop Premium", resource.getResourceName());
        assertEquals("SampleMaintainer", resource.getAuthor());
        assertEquals(1, resource.getReviews().length);
        assertEquals("Shop signs", resource.getUpdates()[0].getUpdateTitle());
        // Read after the first fetch, so the check holds whether or not an earlier test had
        // already cached resource 1002.
        int requests = spiget.getRequests();
        // assertSame proves the same object is reused, and the unchanged count below proves no
        // request was made.
        assertSame(resource, Spiget.getSpigotResource(1002));
        assertSame(resource, Spiget.getCachedResource(1002));
        assertEquals(requests, spiget.getRequests());
    }

    @Test
    public void testedVersionsReadIntoVersion() {
        assertArrayEquals(new Version[] { Version.V1_8, Version.V1_9, Version.V1_12 },
                Spiget.getSpigotResource(1001).getTestedVersions());
        // A resource without tested versions gives an empty array, not null.
        assertEquals(0, Spiget.getSpigotResource(1003).getTestedVersions().length);
    }
}
