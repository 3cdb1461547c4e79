/*
 * Reads the java.vendor and java.runtime.name system properties once, when the class is
 * initialized, through a privileged action. It then classifies the running JVM from those cached
 * strings: getVendor matches vendor prefixes, and isSemeru looks for a substring of the runtime
 * name.
 */
package com.oracle.jipher.internal.common;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class Jre {
    
    public enum Vendor { ORACLE, IBM, HP };
    private static final String VENDOR_STRING =
            systemProperty("java.vendor");
    private static final String RUNTIME_STRING =
            systemProperty("java.runtime.name");
    
    private static String systemProperty(final String prop) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() { 
                return System.getProperty(prop);
            }
        });
    }
    
    /**
     * Only the prefix is matched, so any vendor that starts with neither "IBM" nor "Hewlett" maps
     * to ORACLE.
     */
    public static Jre.Vendor getVendor() {
        if (VENDOR_STRING.startsWith("IBM")) {
            return Vendor.IBM;
        } else if (VENDOR_STRING.startsWith("Hewlett")) {
            return Vendor.HP;
        } else {
            return Vendor.ORACLE;
        }
    }
    
    public static boolean isSemeru() {
        return RUNTIME_STRING.contains("Semeru");
    }
}
