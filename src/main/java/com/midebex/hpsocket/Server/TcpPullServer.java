/*
 * Swaps the inherited plain TCP object for a pull-mode native object and adds TFetch and TPeek,
 * which pass a connection id and a byte array to native Fetch and Peek. Both return 4 when
 * NativePtr is 0.
 */
package com.midebex.hpsocket.Server;

public class TcpPullServer extends HPTcpServer {
    private native long Create(boolean isSSL);

    private native void Destroy(long NativePtr, boolean isSSL);

    private native int Fetch(long NativePtr, int dwConnID, byte[] pBuffer);

    private native int Peek(long NativePtr, int dwConnID, byte[] pBuffer);

    public TcpPullServer() {
        this(false);
    }

    public TcpPullServer(boolean isSSL) {
        // Calls HPTcpServer's TDestroy through super, because the override would hand the plain
        // TCP handle to the pull-mode Destroy. isSSLMode is set in this constructor because
        // TCreate here does not set it.
        super.TDestroy(isSSLMode);
        TCreate(isSSL);
        this.isSSLMode = isSSL;
    }

    public void TCreate(boolean isSSL) {
        NativePtr = Create(isSSL);
    }

    @Override
    public void TDestroy(boolean isSSL) {
        if (NativePtr == 0)
            return;
        Destroy(NativePtr, isSSL);
        NativePtr = 0;
    }

    public int TFetch(int dwConnID, byte[] pBuffer) {
        if (NativePtr == 0)
            return 4;
        return Fetch(NativePtr, dwConnID, pBuffer);
    }

    /**
     * Like TFetch, but the data is left in place; returns 4 with no native object.
     */
    public int TPeek(int dwConnID, byte[] pBuffer) {
        if (NativePtr == 0)
            return 4;
        return Peek(NativePtr, dwConnID, pBuffer);
    }

}
