package com.midebex.hpsocket.Client;

public class UdpCast extends HPClientBaseApi {
    /**
     * These natives are public, unlike those of the other client classes, so a caller can reach
     * them directly with any handle value and bypass the zero checks in the T-prefixed wrappers.
     */
    public native long Create();
    public native void Destroy(long ptr);
    public native void SetMaxDatagramSize(long ptr,int dwMaxDatagramSize);
    public native int GetMaxDatagramSize(long ptr);
    public native String GetRemoteAddress(long ptr);
    public native int GetRemotePort(long ptr);
    public native void SetCastMode(long ptr,int enCastMode);
    public native int GetCastMode(long ptr);
    public native void SetMultiCastTtl(long ptr,int iMCTtl);
    public native int GetMultiCastTtl(long ptr);
    public native void SetMultiCastLoop(long ptr,boolean bMCLoop);
    public native boolean IsMultiCastLoop(long ptr);
    /**
     * Allocates the native handle at construction. Calling TCreate again frees the old one
     * first.
     */
    public UdpCast(){
        TCreate();
    }
    /**
     * On the constructor's call nativePtr is still 0 from its field initializer, so the TDestroy
     * step returns at once.
     */
    public void TCreate(){
        TDestroy();
        nativePtr = Create();
    }
    /**
     * Does nothing when there is no handle. Otherwise it frees the native object and resets
     * nativePtr to 0.
     */
    public void TDestroy(){
        if (nativePtr == 0) {
            return;
        }
        Destroy(nativePtr);
        nativePtr = 0;
    }
    public void TSetMaxDatagramSize(int dwMaxDatagramSize){
        if (nativePtr == 0) {
            return;
        }
        SetMaxDatagramSize(nativePtr, dwMaxDatagramSize);
    }
    public int TGetMaxDatagramSize(){
        return nativePtr == 0 ? 0 : GetMaxDatagramSize(nativePtr);
    }
    public String TGetRemoteAddress(){
        return nativePtr == 0 ? "0.0.0.0" : GetRemoteAddress(nativePtr);
    }
    public int TGetRemotePort(){
        return nativePtr == 0 ? 0 : GetRemotePort(nativePtr);
    }
    /**
     * enCastMode goes to native code as a plain int; no range check happens here.
     */
    public void TSetCastMode(int enCastMode)
    {
        if (nativePtr == 0) {
            return;
        }
        SetCastMode(nativePtr, enCastMode);
    }
    public int TGetCastMode(){
        return nativePtr == 0 ? 0 : GetCastMode(nativePtr);
    }
    public void TSetMultiCastTtl(int iMCTtl){
        if (nativePtr == 0) {
            return;
        }
        SetMultiCastTtl(nativePtr, iMCTtl);
    }
    public int TGetMultiCastTtl(){
        return nativePtr == 0 ? 0 : GetMultiCastTtl(nativePtr);
    }
    public void TSetMultiCastLoop(boolean bMCLoop){
        if (nativePtr == 0) {
            return;
        }
        SetMultiCastLoop(nativePtr, bMCLoop);
    }
    /**
     * Reports false with no handle, the same value as a loop that is switched off.
     */
    public boolean TIsMultiCastLoop(){
        return nativePtr == 0 ? false : IsMultiCastLoop(nativePtr);
    }
}
