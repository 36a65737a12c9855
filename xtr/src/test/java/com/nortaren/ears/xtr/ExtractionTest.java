/*
 * Tests of Extractor, Fingerprint and Signature on deterministic tones from TestAudio. They check
 * that pushing audio in chunks after a reset gives the same content id as one full push. They also
 * check that construction and push need licence component 1 and a live extractor, and how
 * appendFrames clips to the source and to the capacity. Other checks cover copies, ids, move and
 * destroy, and a Signature round trip through heap and direct buffers. JUnit builds a new instance
 * for each test, so a timestamp set in one test does not reach another.
 */
package com.nortaren.ears.xtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.nortaren.ears.common.License;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.common.LicenseGrant;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class ExtractionTest {
    private final short[] audio = TestAudio.tones(1, 12);
    private final Fingerprint full = TestAudio.fingerprint("full", audio, 5000);

    /**
     * The field initializer calls TestAudio.fingerprint, which can throw LicenseException, so the
     * constructor must declare it.
     */
    public ExtractionTest() throws LicenseException {
    }

    @Test
    public void theSameAudioGivesTheSameFingerprint() throws LicenseException {
        Extractor extractor = new Extractor(TestAudio.RATE, 1);
        // 5460 samples at 44100 Hz is about 124 ms per granule.
        assertEquals(5460, extractor.granularity());
        Fingerprint pieces = new Fingerprint("pieces", 5000);
        extractor.assign(pieces);
        extractor.push(audio);
        // Both are reset so that the chunked pushes below start from an empty fingerprint.
        extractor.reset();
        pieces.reset();
        int added = 0;
        // 12 s is 529200 samples, so there are 18 chunks of 30000 samples and the last holds
        // 19200; the chunk edges don't fall on 5460-sample granules.
        for (int from = 0; from < audio.length; from += 30000) {
            added += extractor.push(Arrays.copyOfRange(audio, from, Math.min(from + 30000, audio.length)));
        }
        // push returns the number of frames it added, and the sum must equal the frames held.
        assertEquals(added, pieces.getCurrentFrames());
        assertEquals(full.computeId(), pieces.computeId());
        assertNotEquals(full.computeId(), TestAudio.fingerprint("other", TestAudio.tones(2, 12), 5000).computeId());
    }

    @Test
    public void extractionNeedsTheLicenceAndAValidExtractor() throws LicenseException {
        Extractor extractor = new Extractor(TestAudio.RATE, 1);
        extractor.assign(full);
        // Zero channels is expected to throw a RuntimeException.
        assertThrows(RuntimeException.class, () -> new Extractor(TestAudio.RATE, 0));
        // After component 1 is deregistered, push on an existing extractor and creating a new one
        // both throw LicenseException.
        License.deregisterComponent(1);
        assertThrows(LicenseException.class, () -> extractor.push(audio));
        assertThrows(LicenseException.class, () -> new Extractor(TestAudio.RATE, 1));
        // Even with component 1 granted again, the global deregister makes push fail.
        LicenseGrant.grant(1);
        License.deregister();
        assertThrows(LicenseException.class, () -> extractor.push(audio));
        Extractor.destroy(extractor);
        // After destroy the failure is a RuntimeException, not a LicenseException.
        assertThrows(RuntimeException.class, () -> extractor.push(audio));
    }

    @Test
    public void handlesFramesIdsAndTimestamps() {
        // Capacity is the duration divided by 123 in integers, so 5000 / 123 = 40 frames, and 12 s
        // of audio fills it.
        assertEquals(5000 / 123, full.capacity());
        assertTrue(full.full());
        Fingerprint part = new Fingerprint("part", 2000);
        // appendFrames returns how many frames it copied: all 5 requested from frame 10.
        assertEquals(5, part.appendFrames(full, 10, 5));
        // Starting 3 frames before the source ends, only 3 of the 10 requested exist.
        assertEquals(3, part.appendFrames(full, full.getCurrentFrames() - 3, 10));
        // part already holds 8 frames, so only the rest of its capacity is copied; with the
        // duration / 123 rule that is 16 - 8 = 8.
        assertEquals(part.capacity() - 8, part.appendFrames(full, 0, 100));
        assertTrue(part.full());
        full.setTimestamp(123);
        Fingerprint copy = new Fingerprint(full);
        // Resetting the copy empties only the copy, and the timestamp it took from full is kept.
        copy.reset();
        assertFalse(copy.full());
        assertTrue(full.full());
        assertEquals(123, copy.getTimestamp());
        assertEquals(123, full.timestamp());
        // id(String) sets the name and returns it, while idFromContent returns a content-based id
        // without changing the name.
        assertEquals("named", full.id("named"));
        String content = full.idFromContent();
        assertEquals("named", full.id());
        // computeId makes the content id the fingerprint's id, which the next assertion sees.
        assertEquals(content, full.computeId());
        assertEquals(content, full.id());
        // move hands the contents to a new Fingerprint, after which id on the old one throws.
        Fingerprint moved = new Fingerprint(full.move());
        assertThrows(RuntimeException.class, full::id);
        Fingerprint.destroy(moved);
        // After destroy, duration throws RuntimeException.
        assertThrows(RuntimeException.class, moved::duration);
    }

    @Test
    public void signaturesKeepIdDurationTimestampAndFrames() {
        full.setTimestamp(77);
        ByteBuffer data = new Signature(full).data();
        // duplicate copies the bytes without moving data's own position, so the heap buffer and
        // the direct buffer hold the same signature.
        for (ByteBuffer bytes : new ByteBuffer[] {data, ByteBuffer.allocateDirect(data.capacity()).put(data.duplicate())}) {
            Fingerprint read = new Signature(bytes).getFingerprint();
            // Joining the four values into one string shows all of them in a failure message.
            assertEquals("full 5000 77 " + full.idFromContent(), read.id() + " " + read.duration() + " " + read.timestamp() + " " + read.idFromContent());
        }
        // Three bytes must be rejected as a signature.
        assertThrows(RuntimeException.class, () -> new Signature(ByteBuffer.wrap(new byte[] {1, 2, 3})));
    }
}
