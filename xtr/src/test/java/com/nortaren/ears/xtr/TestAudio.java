/*
 * Builds repeatable mono test audio and fingerprints of it, and loads the native library that the
 * extractor needs.
 */
package com.nortaren.ears.xtr;

import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.common.LicenseGrant;

import java.util.Random;

/** Test audio at 44100 Hz, mono: a tone that changes every quarter second. */
public class TestAudio {
    public static final int RATE = 44100;

    static {
        System.loadLibrary("ears");
    }

    public static short[] tones(long seed, int seconds) {
        Random random = new Random(seed);
        short[] audio = new short[RATE * seconds];
        for (int i = 0, tone = 0; i < audio.length; i++) {
            // A new tone of 100 to 3099 Hz starts every RATE / 4 = 11025 samples, and the same
            // seed always gives the same tones.
            tone = i % (RATE / 4) == 0 ? 100 + random.nextInt(3000) : tone;
            // An amplitude of 9000 keeps every sample within the short range.
            audio[i] = (short) (9000 * Math.sin(2 * Math.PI * tone * i / RATE));
        }
        return audio;
    }

    public static Fingerprint fingerprint(String id, short[] audio, int durationMs) throws LicenseException {
        // The grant comes first so that the Extractor constructor passes its licence check even
        // after a test has deregistered component 1.
        LicenseGrant.grant(1);
        Extractor extractor = new Extractor(RATE, 1);
        Fingerprint fingerprint = new Fingerprint(id, durationMs);
        extractor.assign(fingerprint);
        extractor.push(audio);
        return fingerprint;
    }
}
