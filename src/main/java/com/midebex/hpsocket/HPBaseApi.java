package com.midebex.hpsocket;

/**
 * Base of every server, client and agent: loads the native library voldevhp-lib, and keeps the
 * SSL flag that the subclasses set when they create their native object.
 */
public class HPBaseApi {
    public boolean isSSLMode = false;

    static {
        // Runs once, on first use of any subclass, before any native call.
        System.loadLibrary("voldevhp-lib");
    }
}
