/*
 * Robolectric tests of the licence API, run against the native library. The first test expects
 * getLicenseString to return a stream's full text, and an empty string for an empty stream. The
 * second expects every registration call to throw LicenseException for the key used here, check to
 * return a refusal message, and licenseKeyValuePairs to return -1. The third checks that the six
 * component-id getters give distinct values.
 */
package com.nortaren.ears.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    static {
        // The native License methods need this library, so it is loaded once, when the class
        // loads, before any test runs.
        System.loadLibrary("ears");
    }

    @Test
    public void readsTheWholeLicenceTextOrAnEmptyOne() {
        assertEquals("key\nline\n", License.getLicenseString(new ByteArrayInputStream("key\nline\n".getBytes())));
        assertEquals("", License.getLicenseString(new ByteArrayInputStream(new byte[0])));
    }

    @Test
    public void theLicenceRefusesEveryKey() {
        assertThrows(LicenseException.class, () -> License.register(RuntimeEnvironment.getApplication(), "key", "value"));
        List<License.ComponentInfo> components = List.of(new License.ComponentInfo(1, "code"));
        assertThrows(LicenseException.class, () -> License.replace("key", "value", components));
        assertThrows(LicenseException.class, () -> License.registerComponent(1, "code"));
        assertThrows(LicenseException.class, () -> License.registerComponents(components));
        assertEquals("licence key refused", License.check("key"));
        Map<String, String> pairs = new HashMap<>();
        // Expects -1 for component 1 and expects the map passed in to stay empty.
        assertEquals(-1, License.licenseKeyValuePairs(1, pairs));
        assertEquals(Map.of(), pairs);
    }

    @Test
    public void componentIdsAreSixDistinctIds() {
        // Set.of throws IllegalArgumentException on duplicate elements, so a repeated id fails the
        // test before size is compared.
        assertEquals(6, Set.of(ComponentIds.getExtractorId(), ComponentIds.getRefdbId(), ComponentIds.getAmsSessionId(),
                ComponentIds.getCdsSessionId(), ComponentIds.getPredatorId(), ComponentIds.getControlCenterId()).size());
    }
}
