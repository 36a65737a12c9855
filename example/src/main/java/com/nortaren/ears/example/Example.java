/*
 * Command-line program that registers a licence read from a file, fingerprints a whole WAV file in
 * memory and searches for it through a remote Session, then prints each match's id and score.
 * Registration must succeed before any extraction: on LicenseException it prints the message and
 * returns. The extractor is bound to the fingerprint with assign before the samples are pushed.
 */
package com.nortaren.ears.example;

import com.nortaren.ears.common.ComponentIds;
import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.License;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.remote.Session;
import com.nortaren.ears.xtr.Extractor;
import com.nortaren.ears.xtr.Fingerprint;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Arguments: licence file, key value, 16-bit PCM WAV file, server host and port. */
public class Example {
    public static void main(String[] args) throws Exception {
        System.loadLibrary("ears");
        try {
            // The licence text comes from the file named by args[0], and null is passed where the
            // tests pass an Android application.
            License.register(null, License.getLicenseString(new FileInputStream(args[0])), args[1]);
        } catch (LicenseException e) {
            System.out.println("Licence refused: " + e.getMessage());
            return;
        }
        identify(new File(args[2]), args[3], Integer.parseInt(args[4]));
    }

    private static void identify(File wav, String host, int port) throws Exception {
        AudioInputStream stream = AudioSystem.getAudioInputStream(wav);
        AudioFormat format = stream.getFormat();
        // Each frame holds one sample per channel, so the length is frames times channels; for
        // example, 44100 frames of stereo give 88200 shorts.
        short[] samples = new short[(int) stream.getFrameLength() * format.getChannels()];
        // WAV PCM data is little-endian, so the bytes are read as little-endian shorts into the
        // interleaved array.
        ByteBuffer.wrap(stream.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        Extractor extractor = new Extractor((int) format.getSampleRate(), format.getChannels());
        // Duration in milliseconds is 1000 * frames / rate; for example, 441000 frames at 44100 Hz
        // give 10000.
        Fingerprint fingerprint = new Fingerprint(wav.getName(), (int) (1000 * stream.getFrameLength() / format.getSampleRate()));
        extractor.assign(fingerprint);
        extractor.push(samples);
        List<IdentifyResult> results = new ArrayList<>();
        // Asks for at most 10 matches, and search fills the results list that is printed below.
        new Session(ComponentIds.getAmsSessionId(), host, port, 10000).search(fingerprint, 10, results, false);
        for (IdentifyResult result : results) {
            System.out.println(result.getId() + " " + result.getScore());
        }
    }
}
