/*
 * Wraps native license calls behind public static methods and adds a helper that reads a whole
 * stream into one string. Registration hands native code the application context, components reach
 * native code as ComponentInfo lists, and check and key-value results come back unchanged.
 */
package com.nortaren.ears.common;

import android.content.Context;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Class provides methods for license manipulations
 */
public class License {

    private static native int Register( String key, String keyVal, Object context );
    private static native void Deregister();
    private static native int RegisterComponent(int id, String key);
    private static native int RegisterComponents(List<ComponentInfo> components);
    private static native int DeregisterComponent(int id);
    private static native int Replace(String key, String keyVal, List<ComponentInfo> areas );
    private static native String Check(String key);
    private static native int LicenseKeyValuePairs(int id, Map<String, String> pairs);
    private static native String VersionJNI();

    /**
     * The fields are never read from Java here; they reach native code inside the lists given to
     * registerComponents and replace.
     */
    public static class ComponentInfo {
        public ComponentInfo(int id, String regcode) {
            this.id = id;
            this.regcode = regcode;
        }
        private final String regcode;
        private final int id;

    }

    private static final String version = "1.3.1";

    public static int register(Context context, String key, String keyVal) throws LicenseException {
        // Forwarding the application context rather than the caller's gives native code a
        // longer-lived context; a null context is passed as null.
        return Register(key, keyVal, (context != null) ? context.getApplicationContext() : null);
    }

    public static void deregister() {
        Deregister();
    }

    public static int registerComponent(int id, String key) throws LicenseException {
        return  RegisterComponent(id, key);
    }

    public static int registerComponents(List<ComponentInfo> components) throws LicenseException {
        return RegisterComponents(components);
    }

    /**
     * Deregisters specified area
     */
    public static int deregisterComponent(int id) throws LicenseException {
        return DeregisterComponent(id);
    }

    public static int replace(String key, String keyVal, List<ComponentInfo> areas) throws LicenseException {
        return Replace(key, keyVal, areas);
    }

    public static String check(String key) {
        return Check(key);
    }

    public static int licenseKeyValuePairs(int id, Map<String, String> pairs) {
        return LicenseKeyValuePairs(id, pairs);
    }

    public static String getLicenseString(InputStream inputStream) {
        Scanner s = null;

        try {
            // The \A delimiter matches only at input start, so next() returns the whole stream as
            // one token, and an empty stream gives "".
            s = new Scanner(inputStream).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } finally {
            // Closing the Scanner also closes the supplied stream; s stays null only when the
            // Scanner constructor throws.
            if(null != s) {
                s.close();
            }
        }
    }
}
