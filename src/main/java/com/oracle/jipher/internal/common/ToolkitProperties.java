/*
 * Exposes the toolkit's jipher.* system properties and a few standard JVM properties through
 * static getters. Almost every value is read once, while the class is initialized, through a
 * privileged System.getProperty lookup, so later changes to those properties are not seen. String
 * settings fall back to defaults when absent, and the three flags read with Boolean.getBoolean
 * default to false. The exception is the default key size property, which is read again on each
 * call.
 */
package com.oracle.jipher.internal.common;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Java system property (-D) definitions.
 */
public class ToolkitProperties {

    private static final String JIPHER_USER_DIR_PROPERTY = 
            "jipher.user.dir";
    private static final String JIPHER_INSTALL_DIR_PROPERTY = 
            "jipher.install.dir";
    private static final String JIPHER_FIPS_DIR_PROPERTY = 
            "jipher.fips.dir";
    private static final String JIPHER_TEMP_LIBRARY_CLEANER_ENABLE_PROPERTY = 
            "jipher.tempLibraryCleaner.enable";
    private static final String JIPHER_FIPS_ENFORCEMENT_PROPERTY = 
            "jipher.fips.enforcement";
    private static final String JIPHER_FIPS_ENFORCEMENT_OVERRIDE_ALLOW_RSA_PKCS1_PROTECT_PROPERTY = 
            "jipher.fips.enforcement.override.allowRsaPkcs1Protect";
    private static final String JIPHER_FIPS_DEACTIVATE_SECURITY_PATCHES_PROPERTY = 
            "jipher.fips.deactivateSecurityPatches";
    private static final String JIPHER_CIPHER_AEAD_STREAM_PROPERTY = 
            "jipher.cipher.AEAD.stream";
    private static final String JIPHER_TMP_DIR_PROPERTY_DEFAULT = 
            "java.io.tmpdir";
    
    private static final String KEY_LENGTH_PROP = "jdk.security.defaultKeySize";

    private ToolkitProperties() {}
    
    /**
     * Runs the lookup inside doPrivileged, so permission is checked against this class's
     * protection domain rather than every caller on the stack.
     */
    private static String systemProperty(final String property) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() { 
                return System.getProperty(property);
            }
        });
    }

    /**
     * Only an absent property yields the default; a property set to an empty string is returned
     * unchanged.
     */
    private static String systemProperty(String property, String defaultVal) {
        String val = systemProperty(property);
        if (val == null) {
            return defaultVal;
        }
        return val;
    }

    /**
     * Falls back to the value of java.io.tmpdir when jipher.user.dir is not set; if neither is
     * set, the result is null.
     */
    private static final String JIPHER_USER_DIR_VALUE = systemProperty(
            JIPHER_USER_DIR_PROPERTY, systemProperty(JIPHER_TMP_DIR_PROPERTY_DEFAULT));

    public static String getJipherUserDir() {
        return JIPHER_USER_DIR_VALUE;
    }

    private static final String JIPHER_INSTALL_DIR_VALUE = systemProperty(
            JIPHER_INSTALL_DIR_PROPERTY);

    public static String getJipherInstallDir() {
        return JIPHER_INSTALL_DIR_VALUE;
    }
    
    private static final String JIPHER_FIPS_DIR_VALUE = systemProperty(
            JIPHER_FIPS_DIR_PROPERTY);
    
    public static String getFipsModuleDir() {
        return JIPHER_FIPS_DIR_VALUE;
    }
    
    /* Turn on temporary library cleaner by default on Windows. */
    private static final String JIPHER_TEMP_LIBRARY_CLEANER_ENABLE_DEFAULT_VALUE =
            systemProperty("os.name").toLowerCase().contains("windows")?
            "true":"false";
   
    /**
     * Matches "true" ignoring case, so "TRUE" enables the cleaner, while any other text such as
     * "yes" disables it, even on Windows. With no property set, an os.name like "Windows 10"
     * lowercases to contain "windows" and so yields true.
     */
    private static final boolean JIPHER_TEMP_LIBRARY_CLEANER_ENABLE_VALUE =
        systemProperty(JIPHER_TEMP_LIBRARY_CLEANER_ENABLE_PROPERTY,
                JIPHER_TEMP_LIBRARY_CLEANER_ENABLE_DEFAULT_VALUE)
                .equalsIgnoreCase("true");

    public static boolean isTempLibraryCleanerEnabled() {
        return JIPHER_TEMP_LIBRARY_CLEANER_ENABLE_VALUE;
    }
    
    /**
     * Defaults to "FIPS" when unset; the string is stored as given, without being checked against
     * any list of modes.
     */
    private static final String JIPHER_FIPS_ENFORCEMENT_VALUE =
            systemProperty(JIPHER_FIPS_ENFORCEMENT_PROPERTY, "FIPS");
    
    /**
     * Boolean.getBoolean gives true only when the property equals "true" ignoring case, and false
     * when it is absent; this read does not go through the privileged wrapper used above.
     */
    private static final boolean JIPHER_FIPS_ENFORCEMENT_OVERRIDE_ALLOW_RSA_PKCS1_PROTECT_VALUE =
            Boolean.getBoolean(JIPHER_FIPS_ENFORCEMENT_OVERRIDE_ALLOW_RSA_PKCS1_PROTECT_PROPERTY);
    
    private static final boolean JIPHER_FIPS_DEACTIVATE_SECURITY_PATCHES_VALUE =
            Boolean.getBoolean(JIPHER_FIPS_DEACTIVATE_SECURITY_PATCHES_PROPERTY);

    private static final boolean JIPHER_CIPHER_AEAD_STREAM_VALUE =
            Boolean.getBoolean(JIPHER_CIPHER_AEAD_STREAM_PROPERTY);

    private static final String USER_NAME = systemProperty("user.name");
    public static String getUserName() {
        return USER_NAME;
    }
    
    private static final String JAVA_LIBRARY_PATH = systemProperty("java.library.path");
    public static String getJavaLibraryPath() {
        return JAVA_LIBRARY_PATH;
    }
    
    /**
     * Unlike the cached values, this property is read on every call, so changes made after the
     * class is loaded are seen.
     */
    public static String getJavaKeyLengths() {
        return systemProperty(KEY_LENGTH_PROP);
    }

    public static String getFipsEnforcementValue() {
        return JIPHER_FIPS_ENFORCEMENT_VALUE;
    }

    public static boolean getFipsEnforcementOverrideAllowRsaPkcs1ProtectValue() {
        return JIPHER_FIPS_ENFORCEMENT_OVERRIDE_ALLOW_RSA_PKCS1_PROTECT_VALUE;
    }
    
    public static boolean getFipsDeactivateSecurityPatchesValue() {
        return JIPHER_FIPS_DEACTIVATE_SECURITY_PATCHES_VALUE;
    }

    public static boolean getJipherCipherAeadStreamValue() {
        return JIPHER_CIPHER_AEAD_STREAM_VALUE;
    }
}
