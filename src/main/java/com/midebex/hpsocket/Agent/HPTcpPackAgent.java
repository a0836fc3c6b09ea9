/*
 * Packet agent that creates its native object on construction and sets the inherited isSSLMode
 * inside TCreate, so calling TCreate again also updates the flag. It adds settings for maximum
 * packet size and packet header flag, and its two getters return -1 instead of 0 when there is no
 * handle.
 */
package com.midebex.hpsocket.Agent;

/**
 * 封包代理 Packet AgentAPI
 * @see HPAgentBaseApi
 *
 */
public class HPTcpPackAgent extends HPAgentBaseApi {
    // 初始化
    private native long Create(boolean isSSL);

    private native void Destroy(long ptr, boolean isSSL);

    private native void SetMaxPackSize(long ptr, int dwMaxPackSize);

    private native int GetMaxPackSize(long ptr);

    private native void SetPackHeaderFlag(long ptr, int usPackHeaderFlag);

    private native int GetPackHeaderFlag(long ptr);

    public HPTcpPackAgent() {
        this(false);
    }

    /**
     * Relies on TCreate for both the handle and the SSL flag.
     */
    public HPTcpPackAgent(boolean isSSL) {
        TCreate(isSSL);
    }

    public void TCreate(boolean isSSL) {
        nativePtr = Create(isSSL);
        this.isSSLMode = isSSL;
    }

    /**
     * Resetting nativePtr to 0 makes a repeated call stop at the guard.
     */
    public void TDestroy(boolean isSSL) {
        if (nativePtr == 0) {
            return;
        }
        Destroy(nativePtr, isSSL);
        nativePtr = 0;
    }

    public void TSetMaxPackSize(int dwMaxPackSize) {
        if (nativePtr == 0) {
            return;
        }
        SetMaxPackSize(nativePtr, dwMaxPackSize);
    }

    /**
     * Returns -1 without a handle, so callers can tell this apart from a real size of 0.
     */
    public int TGetMaxPackSize() {
        if (nativePtr == 0) {
            return -1;
        }
        return GetMaxPackSize(nativePtr);
    }

    /**
     * The header flag is passed to the native side as a plain int, with no range check in Java.
     */
    public void TSetPackHeaderFlag(int usPackHeaderFlag) {
        if (nativePtr == 0) {
            return;
        }
        SetPackHeaderFlag(nativePtr, usPackHeaderFlag);
    }

    public int TGetPackHeaderFlag() {
        if (nativePtr == 0) {
            return -1;
        }
        return GetPackHeaderFlag(nativePtr);
    }

}
