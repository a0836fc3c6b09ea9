/*
 * Creates a TCP server native object in the constructor and stores its handle in NativePtr. It
 * adds TCP tuning getters and setters and a small-file send, each guarded by the same NativePtr
 * check as the base wrappers. TDestroy releases the object and zeroes NativePtr, after which every
 * wrapper returns its fallback. TcpPackServer and TcpPullServer extend this class and replace the
 * plain object with their own.
 */
package com.midebex.hpsocket.Server;

public class HPTcpServer extends HPServerBaseApi {
    private native long CreateTcpServer(boolean isSSL);

    private native void DestroyTcpServer(long NativePtr, boolean isSSL);

    private native void SetAcceptSocketCount(long NativePtr, int dwAcceptSocketCount);

    private native void SetSocketBufferSize(long NativePtr, int dwSocketBufferSize);

    private native void SetSocketListenQueue(long NativePtr, int dwSocketListenQueue);

    private native void SetKeepAliveTime(long NativePtr, int dwKeepAliveTime);

    private native void SetKeepAliveInterval(long NativePtr, int dwKeepAliveInterval);

    private native int GetAcceptSocketCount(long NativePtr);

    private native int GetSocketBufferSize(long NativePtr);

    private native int GetSocketListenQueue(long NativePtr);

    private native int GetKeepAliveTime(long NativePtr);

    private native int GetKeepAliveInterval(long NativePtr);

    private native boolean SendSmallFile(long NativePtr, int dwConnId, String lpszFileName, byte[] pHead, byte[] pTail);

    /**
     * Defaults to non-SSL. This also runs implicitly as the super constructor of TcpPackServer and
     * TcpPullServer, so those classes first receive a plain non-SSL object.
     */
    public HPTcpServer() {
        this(false);
    }

    /**
     * Records isSSL in isSSLMode, inherited from HPBaseApi, so that a later TDestroy(isSSLMode)
     * passes the same flag the object was created with.
     */
    public HPTcpServer(boolean isSSL) {
        TCreateTcpServer(isSSL);
        this.isSSLMode = isSSL;
    }

    /**
     * Assigns NativePtr directly, so a handle already stored there is replaced, not destroyed. It
     * does not update isSSLMode; only the constructor does.
     */
    public void TCreateTcpServer(boolean isSSL) {
        NativePtr = CreateTcpServer(isSSL);
    }

    /**
     * Sets NativePtr to 0 afterwards, so every later wrapper call takes its fallback path.
     * TcpPackServer and TcpPullServer override this with their own native destroy, and their
     * constructors call this version through super.
     */
    public void TDestroy(boolean isSSL) {
        DestroyTcpServer(NativePtr, isSSL);
        NativePtr = 0;
    }

    /**
     * The five tuning setters do nothing when no native object exists, and the matching getters
     * below return 0 in that case.
     */
    public void TSetAcceptSocketCount(int dwAcceptSocketCount) {
        if (NativePtr == 0)
            return;
        SetAcceptSocketCount(NativePtr, dwAcceptSocketCount);
    }

    public void TSetSocketBufferSize(int dwSocketBufferSize) {
        if (NativePtr == 0)
            return;
        SetSocketBufferSize(NativePtr, dwSocketBufferSize);
    }

    public void TSetSocketListenQueue(int dwSocketListenQueue) {
        if (NativePtr == 0)
            return;
        SetSocketListenQueue(NativePtr, dwSocketListenQueue);
    }

    public void TSetKeepAliveTime(int dwKeepAliveTime) {
        if (NativePtr == 0)
            return;
        SetKeepAliveTime(NativePtr, dwKeepAliveTime);
    }

    public void TSetKeepAliveInterval(int dwKeepAliveInterval) {
        if (NativePtr == 0)
            return;
        SetKeepAliveInterval(NativePtr, dwKeepAliveInterval);
    }

    public int TGetAcceptSocketCount() {
        if (NativePtr == 0)
            return 0;
        return GetAcceptSocketCount(NativePtr);
    }

    public int TGetSocketBufferSize() {
        if (NativePtr == 0)
            return 0;
        return GetSocketBufferSize(NativePtr);
    }

    public int TGetSocketListenQueue() {
        if (NativePtr == 0)
            return 0;
        return GetSocketListenQueue(NativePtr);
    }

    public int TGetKeepAliveTime() {
        if (NativePtr == 0)
            return 0;
        return GetKeepAliveTime(NativePtr);
    }

    public int TGetKeepAliveInterval() {
        if (NativePtr == 0)
            return 0;
        return GetKeepAliveInterval(NativePtr);
    }

    /**
     * pHead and pTail are sent before and after the file contents named by lpszFileName.
     */
    public boolean TSendSmallFile(int dwConnId, String lpszFileName, byte[] pHead, byte[] pTail) {
        if (NativePtr == 0)
            return false;
        return SendSmallFile(NativePtr, dwConnId, lpszFileName, pHead, pTail);
    }
}
