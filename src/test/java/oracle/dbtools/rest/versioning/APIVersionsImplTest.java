/*
 * Checks the version catalogue that APIVersionsImpl builds: the latest entry is active, the one
 * before it is deprecated with a termination instant, the two link to each other both ways, the
 * collection holds twelve entries with the latest first, and an unknown or null version number
 * gives null.
 */
package oracle.dbtools.rest.versioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Instant;

import org.junit.jupiter.api.Test;

import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.http.versioning.APIVersionLifecycle;

class APIVersionsImplTest {
    @Test
    void latestIsActiveAndLinkedToTheDeprecatedOnes() {
        final APIVersions versions = new APIVersionsImpl();
        final APIVersion latest = versions.latest();
        assertEquals("21.4.0", latest.versionNumber());
        assertEquals(APIVersionLifecycle.ACTIVE, latest.lifecycle());
        final APIVersion previous = versions.version("21.3.0");
        assertEquals(APIVersionLifecycle.DEPRECATED, previous.lifecycle());
        assertEquals(Instant.parse("2023-12-01T00:00:00Z"), previous.terminationDate());
        assertEquals("21.4.0", previous.next().versionNumber());
        assertEquals("21.3.0", latest.previous().versionNumber());
        assertEquals(12, versions.versions().size());
        // The first element of versions() must equal latest(), so the collection is ordered newest
        // first.
        assertEquals(latest, versions.versions().iterator().next());
        assertNull(versions.version("18.1.0"));
        assertNull(versions.version(null));
    }
}
