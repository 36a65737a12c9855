package com.nortaren.ears.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    @Test
    public void readsTheWholeLicenceTextOrAnEmptyOne() {
        String text = "key=ABC\nline two\n";
        assertEquals(text, License.getLicenseString(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        assertEquals("", License.getLicenseString(new ByteArrayInputStream(new byte[0])));
    }
}
