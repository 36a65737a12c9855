package com.nortaren.ears.common;

/** Test sources only: marks a component as licensed in the native stand-in. */
public class LicenseGrant {
    public static native void grant(int componentId);
}
