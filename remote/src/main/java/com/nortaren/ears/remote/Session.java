package com.nortaren.ears.remote;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.xtr.Fingerprint;

import java.util.List;

/**
 * A remote identification session.
 * <p>
 * Wraps a native session object that identifies query fingerprints
 * against a server, either addressed directly or through a redirector.</p>
 */
public class Session {

    private final static String version = "3.0.3";

    private static native long SessionCreateJNI(int cid, String server, int port, long timeout);
    private static native long SessionCreateWithRedirectorJNI(int cid, String redirector, int port, String uri, long timeout);
    private static native int SessionSearchJNI(long reference, long fingerprint, int numResults, List<IdentifyResult> results, boolean useSsl);
    private static native void SessionDestroyJNI(long reference);
    private static native String VersionJNI();


    public Session(int cid, String host, int port, long timeout) throws LicenseException {
        synchronized (this) {
            String nativeVersion = VersionJNI();

            // The native library must report exactly this string; on any mismatch the constructor
            // throws before a native session is allocated.
            if (!nativeVersion.equals(version)) {
                throw new RuntimeException("Session version mismatch between native library and java wrapper (" + nativeVersion + "/" + version + ")");
            }

            // Assigned inside the lock so that other threads synchronizing on this session see the
            // handle.
            reference = SessionCreateJNI(cid, host, port, timeout);
        }
    }


    public Session(int cid, String redirectorHost, int redirectorPort, String redirectorPath, long timeout) throws LicenseException {
        synchronized (this) {
            String nativeVersion = VersionJNI();

            if (!nativeVersion.equals(version)) {
                throw new RuntimeException("Session version mismatch between native library and java wrapper (" + nativeVersion + "/" + version + ")");
            }

            reference = SessionCreateWithRedirectorJNI(cid, redirectorHost, redirectorPort, redirectorPath, timeout);
        }
    }


    /**
     * Identifies a query from this session.
     *
     * @param query
     *         The fingerprint to identify.
     * @param maxMatches
     *         The maximum number of matches to return.
     * @param results
     *         The list that receives the matches.
     * @param useSsl
     *         Whether to use SSL for the request.
     * @return The result of the native search.
     */
    public int search(Fingerprint query, int maxMatches, List<IdentifyResult> results, boolean useSsl) throws LicenseException {
        synchronized (this) {
            // Holding the lock keeps destroy from freeing the native session while this search
            // runs.
            return SessionSearchJNI(reference, query.getReference(), maxMatches, results, useSsl);
        }
    }


    /**
     * Releases the native session if destroy was never called.
     */
    protected void finalize() throws Throwable {
        destroy(this);

        super.finalize();
    }


    /**
     * Destroys an allocated Session object.
     *
     * @param session
     *         The Session object to destroy.
     */
    public static void destroy(Session session) {
        synchronized (session) {
            // Zero marks a session with no native object, so any later call, including the one
            // from finalize, does nothing.
            if (session.reference != 0) {
                SessionDestroyJNI(session.reference);

                // Cleared under the lock so that two destroy calls never free the same native
                // object twice.
                session.reference = 0;
            }
        }
    }


    /**
     * Returns the current EARS version string
     *
     * @return The version string of this java wrapper
     */
    public static String version() {
        return version;
    }


    /**
     * Native session handle; zero once destroyed.
     */
    private long reference;
}
