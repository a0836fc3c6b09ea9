package com.midebex.hpsocket.Client;

/**
 * TCP client in pack mode, which adds a max pack size and a header flag.
 */
public class TcpPackClient extends TcpClient {
    private native long Create(boolean isSSL);
    private native void Destroy(long ptr,boolean isSSL);
    private native void SetMaxPackSize(long ptr, int dwMaxPackSize);
    private native int GetMaxPackSize(long ptr);
    private native void SetPackHeaderFlag(long ptr, int usPackHeaderFlag);
    private native int GetPackHeaderFlag(long ptr);
    /**
     * Replaces TcpClient.TCreate. The super constructor TcpClient(isSSL) calls it through this
     * override, so the client's one handle is a pack handle.
     */
    public void TCreate(boolean isSSL){
        nativePtr = Create(isSSL);
        isSSLMode = isSSL;
    }
    /**
     * Pass the same isSSL given at creation. The handle is 0 after destroy.
     */
    public void TDestroy(boolean isSSL){
        if (nativePtr == 0) {
            return;
        }
        Destroy(nativePtr, isSSL);
        nativePtr = 0;
    }
    public void TSetMaxPackSize(int dwMaxPackSize){
        if (nativePtr == 0) {
            return;
        }
        SetMaxPackSize(nativePtr,dwMaxPackSize);
    }
    public int TGetMaxPackSize(){
        return nativePtr == 0 ? 0 : GetMaxPackSize(nativePtr);
    }
    public void TSetPackHeaderFlag(int usPackHeaderFlag){
        if (nativePtr == 0) {
            return;
        }
        SetPackHeaderFlag(nativePtr, usPackHeaderFlag);
    }
    public int TGetPackHeaderFlag(){
        return nativePtr == 0 ? 0 : GetPackHeaderFlag(nativePtr);
    }
    public TcpPackClient(boolean isSSL){
        super(isSSL);
    }
}
