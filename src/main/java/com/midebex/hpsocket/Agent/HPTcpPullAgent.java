/*
 * Pull-model TCP agent in which received data is copied on request into a buffer supplied by the
 * caller, through TFetch or TPeek. It creates its native object on construction, and its destroy
 * method is named Destroy; that method overloads the private native method by its argument list.
 * Both read methods return 4 when there is no handle.
 */
package com.midebex.hpsocket.Agent;

/**
 * TCP Pull Client Agent
 * @see HPAgentBaseApi
 *
 */
public class HPTcpPullAgent extends HPAgentBaseApi {

    private native long Create(boolean isSSL);

    private native void Destroy(long ptr, boolean isSSL);

    private native int Fetch(long ptr, int dwConnID, byte[] pBuffer);

    private native int Peek(long ptr, int dwConnID, byte[] pBuffer);

    public HPTcpPullAgent() {
        this(false);
    }

    public HPTcpPullAgent(boolean isSSL) {
        TCreate(isSSL);
        this.isSSLMode = isSSL;// is SSL mode
    }

    public void TCreate(boolean isSSL) {
        nativePtr = Create(isSSL);
    }

    /**
     * Resets the handle to 0 after freeing it, so a repeated call does nothing.
     */
    public void Destroy(boolean isSSL) {
        if (nativePtr == 0) {
            return;
        }
        Destroy(nativePtr, isSSL);
        nativePtr = 0;
    }

    /**
     * Returns 4 without a handle; otherwise it returns the native result code, with pBuffer passed
     * as given.
     */
    public int TFetch(int dwConnID, byte[] pBuffer) {
        if (nativePtr == 0) {
            return 4;
        }
        return Fetch(nativePtr, dwConnID, pBuffer);
    }

    /**
     * Uses the same fallback of 4 and the same buffer handling as TFetch.
     */
    public int TPeek(int dwConnID, byte[] pBuffer) {
        if (nativePtr == 0) {
            return 4;
        }
        return Peek(nativePtr, dwConnID, pBuffer);
    }
}
