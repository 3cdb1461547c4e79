/*
 * Gives per-type debug output on standard error. Output is enabled when the java.security.debug
 * property contains the type name or all, compared case-insensitively as substrings; otherwise
 * callers share one no-op instance.
 */
package com.oracle.jipher.pki.internal;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class Debug {
    
    /**
     * Both overloads do nothing, so a Printer's print is never called and the message is never
     * built while debugging is off.
     */
    private static Debug NONE = new Debug(null){
        public void println(String msg){}
        public void println(Printer p) {}
    };
    
    private String typeName;
    
    private Debug(String type){
        typeName = type;
    }
    
    public static Debug getInstance(String type) {
        String debugVal;
        if(System.getSecurityManager() == null){
            debugVal = System.getProperty("java.security.debug");
        } else {
            debugVal = AccessController.doPrivileged(new PrivilegedAction<String>() {
                @Override
                public String run() {
                    return System.getProperty("java.security.debug");
                }
            });
        }
        if(debugVal!=null && (debugVal.toLowerCase().contains(type.toLowerCase()) || debugVal.toLowerCase().contains("all"))){
            return new Debug(type);
        } else {
            return NONE;
        }
    }
    
    public void println(Printer p) {
        println(p.print());
    }
    
    public void println(String msg) {
        // Each line is the type name, a colon, then the message.
        System.err.print(typeName + ":");
        System.err.println(msg);
    }
    
    public interface Printer {
        String print();
    }

}
