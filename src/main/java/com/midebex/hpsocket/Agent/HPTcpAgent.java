/*
 * TCP agent that creates its native object as soon as it is constructed, stores the handle in the
 * inherited nativePtr, and records the SSL choice in the inherited isSSLMode. It adds small-file
 * sending, socket buffer size and keep-alive settings to the base wrappers, and each of them uses
 * the same zero-handle guard with a fallback of false, nothing or 0. TDestroy frees the native
 * object and resets the handle, after which every inherited and added wrapper takes its fallback
 * path.
 */
package com.midebex.hpsocket.Agent;

/**
 * TCP Client Agent
 * @see HPAgentBaseApi
 *
 */
public class HPTcpAgent extends HPAgentBaseApi {

    private native long Create(boolean isSSL);

    private native void Destroy(long ptr, boolean isSSL);

    private native boolean SendSmallFile(long ptr, int dwConnID, String lpszFileName, byte[] pHead, byte[] pTail);

    private native void SetSocketBufferSize(long ptr, int dwSocketBufferSize);

    private native void SetKeepAliveTime(long ptr, int dwKeepAliveTime);

    private native void SetKeepAliveInterval(long ptr, int dwKeepAliveInterval);

    private native int GetSocketBufferSize(long ptr);

    private native int GetKeepAliveTime(long ptr);

    private native int GetKeepAliveInterval(long ptr);

    /**
     * Builds an agent without SSL.
     */
    public HPTcpAgent() {
        this(false);
    }

    /**
     * TCreate runs before isSSLMode is set, so the flag is not yet recorded while the native
     * object is being created.
     */
    public HPTcpAgent(boolean isSSL) {
        TCreate(isSSL);
        this.isSSLMode = isSSL;// is SSL mode
    }

    /**
     * Assigns whatever Create returns, so if the result is 0 every wrapper stays on its fallback
     * path.
     */
    public void TCreate(boolean isSSL) {
        nativePtr = Create(isSSL);
    }

    /**
     * The flag is passed to the native side as given, and isSSLMode is not read. Because the
     * handle is reset to 0, a second call returns at the guard instead of destroying again.
     */
    public void TDestroy(boolean isSSL) {
        if (nativePtr == 0) {
            return;
        }
        Destroy(nativePtr, isSSL);
        nativePtr = 0;
    }

    /**
     * The file name and the head and tail arrays are passed unchanged; without a handle it returns
     * false.
     */
    public boolean TSendSmallFile(int dwConnID, String lpszFileName, byte[] pHead, byte[] pTail) {
        if (nativePtr == 0) {
            return false;
        }
        return SendSmallFile(nativePtr, dwConnID, lpszFileName, pHead, pTail);
    }

    public void TSetReuseAddress(boolean bReuseAddress) {
        if (nativePtr == 0) {
            return;
        }
    }

    public boolean TIsReuseAddress() {
        if (nativePtr == 0) {
            return false;
        }
        return false;
    }

    /**
     * The three setters drop their value when there is no handle, just like the base setters.
     */
    public void TSetSocketBufferSize(int dwSocketBufferSize) {
        if (nativePtr == 0) {
            return;
        }
        SetSocketBufferSize(nativePtr, dwSocketBufferSize);
    }

    public void TSetKeepAliveTime(int dwKeepAliveTime) {
        if (nativePtr == 0) {
            return;
        }
        SetKeepAliveTime(nativePtr, dwKeepAliveTime);
    }

    public void TSetKeepAliveInterval(int dwKeepAliveInterval) {
        if (nativePtr == 0) {
            return;
        }
        SetKeepAliveInterval(nativePtr, dwKeepAliveInterval);
    }

    /**
     * The three getters return 0 when there is no handle.
     */
    public int TGetSocketBufferSize() {
        if (nativePtr == 0) {
            return 0;
        }
        return GetSocketBufferSize(nativePtr);
    }

    public int TGetKeepAliveTime() {
        if (nativePtr == 0) {
            return 0;
        }
        return GetKeepAliveTime(nativePtr);
    }

    public int TGetKeepAliveInterval() {
        if (nativePtr == 0) {
            return 0;
        }
        return GetKeepAliveInterval(nativePtr);
    }
}
