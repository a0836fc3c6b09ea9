/*
 * Owns one native UDP client handle, created in the constructor and recreated by TCreate, which
 * frees the old handle first. Guarded wrappers set and read the maximum datagram size and the
 * detect attempts and interval. They skip native code once TDestroy has reset nativePtr to 0.
 */
package com.midebex.hpsocket.Client;

public class UdpClient extends HPClientBaseApi{
    private native long Create();
    private native void Destroy(long ptr);
    private native void SetMaxDatagramSize(long ptr,int dwMaxDatagramSize);
    private native int GetMaxDatagramSize(long ptr);
    private native void SetDetectAttempts(long ptr,int dwDetectAttempts);
    private native int GetDetectAttempts(long ptr);
    private native void SetDetectInterval(long ptr,int dwDetectInterval);
    private native int GetDetectInterval(long ptr);

    /**
     * Destroys the handle that the constructor or an earlier call made, then creates a new one.
     */
    public void TCreate(){
        TDestroy();
        nativePtr = Create();
    }
    /**
     * Calls Create directly rather than TCreate. nativePtr is already 0 from its field
     * initializer, so there is nothing to free.
     */
    public UdpClient(){
        nativePtr = Create();
    }
    /**
     * Resets nativePtr to 0 once the native object is freed.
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
        SetMaxDatagramSize(nativePtr,dwMaxDatagramSize);
    }
    public int TGetMaxDatagramSize(){
        return nativePtr == 0 ? 0 : GetMaxDatagramSize(nativePtr);
    }
    /**
     * Detect attempts and interval are stored natively. With no handle the setters do nothing and
     * the getters return 0.
     */
    public void TSetDetectAttempts(int dwDetectAttempts){
        if (nativePtr == 0) {
            return;
        }
        SetDetectAttempts(nativePtr,dwDetectAttempts);
    }
    public int TGetDetectAttempts(){
        return nativePtr == 0 ? 0 : GetDetectAttempts(nativePtr);
    }
    public void TSetDetectInterval(int dwDetectInterval){
        if (nativePtr == 0) {
            return;
        }
        SetDetectInterval(nativePtr,dwDetectInterval);
    }
    public int TGetDetectInterval(){
        return nativePtr == 0 ? 0 : GetDetectInterval(nativePtr);
    }
}
