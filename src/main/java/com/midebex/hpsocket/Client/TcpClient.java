/*
 * Wraps a native TCP client handle that the constructor creates through the overridable TCreate.
 * TCreate also records the SSL flag in the inherited isSSLMode, and TDestroy frees the handle
 * given the same flag. The remaining methods forward socket-buffer, keep-alive and small-file-send
 * calls to native code, doing nothing or returning 0 or false once the handle is 0.
 */
package com.midebex.hpsocket.Client;

public class TcpClient extends HPClientBaseApi{

    /**
     * The no-argument form creates a non-SSL handle.
     */
    public TcpClient(){this(false);
    }
    public TcpClient(boolean isSSL){
        // TCreate is overridable, so the pack and pull subclasses make their own handle here,
        // through their overrides.
        TCreate(isSSL);
    }
    private native long CreateTcpClient(boolean isSSL);
    private native void Destroy(long ptr,boolean isSSL);
    private native boolean SendSmallFile(long ptr,String lpszFileName, byte[] pHead, byte[] pTail);
    private native void SetSocketBufferSize(long ptr,int dwSocketBufferSize);
    private native int GetSocketBufferSize(long ptr);
    private native void SetKeepAliveTime(long ptr,int dwKeepAliveTime);
    private native int GetKeepAliveTime(long ptr);
    private native void SetKeepAliveInterval(long ptr,int dwKeepAliveInterval);
    private native int GetKeepAliveInterval(long ptr);
    /**
     * Stores the new handle and the SSL flag together, so isSSLMode reflects how the current
     * handle was made.
     */
    public void TCreate(boolean isSSL){
        nativePtr = CreateTcpClient(isSSL);
        isSSLMode = isSSL;
    }
    /**
     * The SSL flag must match the one used at creation, because it goes straight to native
     * Destroy. nativePtr is reset to 0 afterwards.
     */
    public void TDestroy(boolean isSSL){
        if (nativePtr == 0) {
            return;
        }
        Destroy(nativePtr, isSSL);
        nativePtr = 0;
    }
    /**
     * The file name, pHead and pTail go to native code together in one call; with no handle the
     * result is false.
     */
    public boolean TSendSmallFile(String lpszFileName, byte[] pHead, byte[] pTail){
        return nativePtr == 0 ? false : SendSmallFile(nativePtr, lpszFileName, pHead, pTail);
    }
    public void TSetSocketBufferSize(int dwSocketBufferSize) {
        if (nativePtr == 0) {
            return;
        }
        SetSocketBufferSize(nativePtr, dwSocketBufferSize);
    }
    public int TGetSocketBufferSize() {
        return nativePtr == 0 ? 0 : GetSocketBufferSize(nativePtr);
    }
    /**
     * Keep-alive time and interval are stored natively. With no handle the setters do nothing and
     * the getters return 0.
     */
    public void TSetKeepAliveTime(int dwKeepAliveTime) {
        if (nativePtr == 0) {
            return;
        }
        SetKeepAliveTime(nativePtr, dwKeepAliveTime);
    }
    public int TGetKeepAliveTime() {
        return nativePtr == 0 ? 0 : GetKeepAliveTime(nativePtr);
    }
    public void TSetKeepAliveInterval(int dwKeepAliveInterval) {
        if (nativePtr == 0) {
            return;
        }
        SetKeepAliveInterval(nativePtr, dwKeepAliveInterval);
    }
    public int TGetKeepAliveInterval() {
        return nativePtr == 0 ? 0 : GetKeepAliveInterval(nativePtr);
    }
}
