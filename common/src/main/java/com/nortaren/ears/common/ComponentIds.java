/*
 * Exposes integer component identifiers that come from native code, through public static getters
 * that each call one private native method with no argument and no caching.
 */
package com.nortaren.ears.common;

public class ComponentIds {
    /**
     * These resolve only after the matching native library has been loaded, so calling any getter
     * before that throws UnsatisfiedLinkError.
     */
    private static native int GetExtractorId();
    private static native int GetRefdbId();
    private static native int GetAmsSessionId();
    private static native int GetCdsSessionId();
    private static native int GetPredatorId();
    private static native int GetControlCenterId();

    public static int getExtractorId() {
        return GetExtractorId();
    }
    public static int getRefdbId() {
        return GetRefdbId();
    }
    public static int getAmsSessionId() {
        return GetAmsSessionId();
    }
    public static int getCdsSessionId() {
        return GetCdsSessionId();
    }
    public static int getPredatorId() {
        return GetPredatorId();
    }
    public static int getControlCenterId() {
        return GetControlCenterId();
    }
}
