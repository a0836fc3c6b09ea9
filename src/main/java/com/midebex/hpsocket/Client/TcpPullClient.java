package com.midebex.hpsocket.Client;

/**
 * TCP client for pull reception. Data is read with TFetch or TPeek after OnPullReceive reports the
 * waiting length.
 */
public class TcpPullClient extends TcpClient{
    private native long Create(boolean isSSL); //isSSL使能
    private native void Destroy(long ptr,boolean isSSL);
    private native int Fetch(long ptr,byte[] pData);
    private native int Peek(long ptr,byte[] pData);
    /**
     * As in TcpPackClient, the super constructor TcpClient(isSSL) calls this override, so the
     * client's one handle is a pull handle.
     */
    public void TCreate(boolean isSSL){
        nativePtr = Create(isSSL);
        isSSLMode = isSSL;
    }
    public void TDestroy(boolean isSSL){
        if (nativePtr == 0) {
            return;
        }
        Destroy(nativePtr, isSSL);
        nativePtr = 0;
    }
    /**
     * Returns 0 when there is no handle. Otherwise it returns what native Fetch reports for pData.
     */
    public int TFetch(byte[] pData){
        return nativePtr == 0 ? 0 : Fetch(nativePtr, pData);
    }
    public int TPeek(byte[] pData){
        return nativePtr == 0 ? 0 : Peek(nativePtr, pData);
    }

    public TcpPullClient(boolean isSSL){
        super(isSSL);
    }
}
