/*
 * Replaces the plain TCP native object made by HPTcpServer with a pack-mode native object and adds
 * max pack size and pack header flag accessors. The constructor destroys the inherited object,
 * then TCreate stores the new handle and SSL flag. The overriding TDestroy frees the object
 * through the pack-mode native Destroy.
 */
package com.midebex.hpsocket.Server;

public class TcpPackServer extends HPTcpServer{
    public native long Create(boolean isSSL);
    public native void Destroy(long NativePtr, boolean isSSL);
    public native void SetMaxPackSize(long NativePtr, int maxPackSize);
    public native int GetMaxPackSize(long NativePtr);
    public native void SetPackHeaderFlag(long NativePtr, int usPackHeaderFlag);
    public native int GetPackHeaderFlag(long NativePtr);
    /**
     * Chains to the boolean constructor, which first runs the HPTcpServer default constructor and
     * so creates a plain TCP native object; it is destroyed before TCreate makes the pack one.
     */
    public TcpPackServer(){
        this(false);
    }
    public TcpPackServer(boolean isSSL){
        // super is required, because the overriding TDestroy would pass the plain TCP handle to
        // the pack-mode Destroy. isSSLMode is still false here, which is the flag the inherited
        // object was made with.
        super.TDestroy(isSSLMode);
        TCreate(isSSL);
    }
    public void TCreate(boolean isSSL){
        NativePtr = Create(isSSL);
        this.isSSLMode = isSSL;
    }
    @Override
    public void TDestroy(boolean isSSL){
        if(NativePtr == 0)
            return;
        Destroy(NativePtr, isSSL);
        NativePtr = 0;
    }

    public void TSetMaxPackSize(int maxPackSize){
        if (NativePtr == 0)
            return;
        SetMaxPackSize(NativePtr, maxPackSize);
    }

    /**
     * Returns -1, not 0, when no native object exists; TGetPackHeaderFlag does the same.
     */
    public int TGetMaxPackSize(){
       if (NativePtr == 0)
           return -1;
       return GetMaxPackSize(NativePtr);
    }

    public void TSetPackHeaderFlag(int usPackHeaderFlag){
        if (NativePtr == 0)
            return;
        SetPackHeaderFlag(NativePtr, usPackHeaderFlag);
    }

    public int TGetPackHeaderFlag(){
        if (NativePtr == 0)
            return -1;
        return GetPackHeaderFlag(NativePtr);
    }
}
