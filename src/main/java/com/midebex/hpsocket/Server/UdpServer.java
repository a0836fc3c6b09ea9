/*
 * Holds a native server handle in the inherited NativePtr field and forwards each setting and
 * query to a private native method together with that handle. The constructor creates the handle,
 * and Destroy releases it and sets NativePtr to 0.
 */
package com.midebex.hpsocket.Server;

public class UdpServer extends HPServerBaseApi {

    private native long Create();

    private native void Destroy(long nativePtr);

    private native void SetMaxDatagramSize(long nativePtr, int dwMaxDatagramSize);

    private native int GetMaxDatagramSize(long nativePtr);

    private native void SetPostReceiveCount(long nativePtr, int dwPostReceiveCount);

    private native int GetPostReceiveCount(long nativePtr);

    private native void SetDetectAttempts(long nativePtr, int dwDetectAttempts);

    private native int GetDetectAttempts(long nativePtr);

    private native void SetDetectInterval(long nativePtr, int dwDetectInterval);

    private native int GetDetectInterval(long nativePtr);


    public UdpServer(){
        // The no-argument form passes false to the boolean constructor.
        this(false);
    }

    public UdpServer(boolean isSSL){

        // Private methods are not overridden, so this calls UdpServer's own Create even when a
        // subclass is being built.
        NativePtr=Create();
    }

    /**
     * A subclass that overrides this method replaces it, and reaches it only through
     * super.Destroy.
     */
    public void Destroy(){
        Destroy(NativePtr);
        NativePtr = 0;
    }

    /**
     * The value goes to the native call unchanged, and GetMaxDatagramSize reads it back from the
     * native side.
     */
    public void SetMaxDatagramSize(int dwMaxDatagramSize) {
        SetMaxDatagramSize(NativePtr, dwMaxDatagramSize);
    }

    public int GetMaxDatagramSize() {
        return GetMaxDatagramSize(NativePtr);
    }

    public void SetPostReceiveCount(int dwPostReceiveCount) {
        SetPostReceiveCount(NativePtr, dwPostReceiveCount);
    }

    public int GetPostReceiveCount() {
        return GetPostReceiveCount(NativePtr);
    }

    /**
     * Detection attempts and interval are separate native settings, and setting one does not
     * change the other.
     */
    public void SetDetectAttempts(int dwDetectAttempts) {
        SetDetectAttempts(NativePtr, dwDetectAttempts);
    }

    public int GetDetectAttempts() {
        return GetDetectAttempts(NativePtr);
    }

    public void SetDetectInterval(int dwDetectInterval) {
        SetDetectInterval(NativePtr, dwDetectInterval);
    }

    public int GetDetectInterval() {
        return GetDetectInterval(NativePtr);
    }
}
