/*
 * Tests of Session against the HTTP Server. startServer runs once: it writes signatures of two
 * 20-second tone references to a temporary folder and starts the server on a free port. Each query
 * is a fingerprint of an 8-second cut of reference 1 or of unrelated tones, and each search
 * asserts the count it returns. Sessions are built only after LicenseGrant.grant(3) marks
 * component 3 as licensed.
 */
package com.nortaren.ears.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.License;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.common.LicenseGrant;
import com.nortaren.ears.server.Server;
import com.nortaren.ears.xtr.Signature;
import com.nortaren.ears.xtr.TestAudio;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest {
    /**
     * The cut starts 30 granules of 5460 samples in (the granularity asserted in ExtractionTest),
     * which is sample 163800, about 3.7 s, and it lasts 8 * 44100 = 352800 samples.
     */
    private static final short[] CUT = Arrays.copyOfRange(TestAudio.tones(1, 20), 30 * 5460, 30 * 5460 + 8 * TestAudio.RATE);
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        File folder = Files.createTempDirectory("references").toFile();
        for (int seed = 1; seed <= 2; seed++) {
            byte[] data = new Signature(TestAudio.fingerprint("ref" + seed, TestAudio.tones(seed, 20), 20000)).data().array();
            Files.write(new File(folder, "ref" + seed).toPath(), data);
        }
        // Port 0 lets the system choose a free port, and the bound port is read back for the
        // tests.
        port = Server.start(0, folder).getAddress().getPort();
    }

    private static List<IdentifyResult> search(Session session, short[] audio, int maxMatches, int expected) throws LicenseException {
        List<IdentifyResult> results = new ArrayList<>();
        // The query fingerprint has a duration of 5000, so it keeps at most its capacity of frames
        // from the start of the audio.
        assertEquals(expected, session.search(TestAudio.fingerprint("query", audio, 5000), maxMatches, results, false));
        return results;
    }

    private static Session session(int serverPort) throws LicenseException {
        LicenseGrant.grant(3);
        return new Session(3, "localhost", serverPort, 5000);
    }

    @Test
    public void findsTheReferencesACutComesFrom() throws LicenseException {
        // The server returns only scores of at least 80, so a single result above that threshold
        // is expected.
        IdentifyResult result = search(session(port), CUT, 10, 1).get(0);
        assertEquals("ref1", result.getId());
        assertTrue(result.getScore() >= 80);
        // A limit of 0 matches must give a count of 0.
        search(session(port), CUT, 0, 0);
        // Tones from seed 3 were never stored, so no reference should reach a score of 80.
        search(session(port), TestAudio.tones(3, 8), 10, 0);
    }

    @Test
    public void findsTheSameThroughTheRedirector() throws LicenseException {
        LicenseGrant.grant(3);
        // The constructor that takes the "/locate" path must still give ref1 as the top match.
        assertEquals("ref1", search(new Session(3, "localhost", port, "/locate", 5000), CUT, 10, 1).get(0).getId());
    }

    @Test
    public void failuresGiveMinusOneOrTheLicenceError() throws LicenseException {
        // Nothing listens on port 1, so search returns -1 instead of throwing.
        search(session(1), CUT, 10, -1);
        Session session = session(port);
        Session.destroy(session);
        // A destroyed session also makes search return -1.
        search(session, CUT, 10, -1);
        Session licensed = session(port);
        // Once component 3 is deregistered, creating a new session and searching with a session
        // made earlier both throw LicenseException.
        License.deregisterComponent(3);
        assertThrows(LicenseException.class, () -> new Session(3, "localhost", port, 5000));
        assertThrows(LicenseException.class, () -> search(licensed, CUT, 10, 0));
    }
}
