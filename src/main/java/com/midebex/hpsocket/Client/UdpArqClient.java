/*
 * Reuses UdpClient's lifecycle but swaps its native handle for one from this class's own Create at
 * construction. The remaining public methods each forward one ARQ tuning value to native code
 * keyed by nativePtr. These values cover delay, congestion control, flush interval, resend count,
 * window sizes, RTO, transfer unit, message size and handshake timeout. Destroy frees this handle
 * and zeroes it.
 */
package com.midebex.hpsocket.Client;

public class UdpArqClient extends UdpClient {
    public UdpArqClient(){
        // UdpClient() has already run Create() and set nativePtr; that handle is destroyed, and an
        // ARQ handle takes its place.
        super.TDestroy();
        nativePtr = Create();
    }
    /**
     * Not guarded. It calls native Destroy even when nativePtr is 0, and then resets the handle
     * to 0.
     */
    public void Destroy() {
        Destroy(nativePtr);
        nativePtr = 0;
    }
    /**
     * These wrappers, unlike UdpClient's T-prefixed ones, call native code without testing
     * nativePtr for 0.
     */
    public void SetNoDelay(boolean bNoDelay) {
        SetNoDelay(nativePtr, bNoDelay);
    }
    public boolean isNoDelay() {
        return isNoDelay(nativePtr);
    }
    public void SetTurnoffCongestCtrl(boolean bTurnOff) {
        SetTurnoffCongestCtrl(nativePtr, bTurnOff);
    }
    public boolean isTurnoffCongestCtrl() {
        return isTurnoffCongestCtrl(nativePtr);
    }
    /**
     * Flush interval, resend-by-acks count and the two window sizes are written and read back
     * through matching native pairs, and the values reach native code unchecked.
     */
    public void SetFlushInterval(int dwFlushInterval) {
        SetFlushInterval(nativePtr, dwFlushInterval);
    }
    public int GetFlushInterval() {
        return GetFlushInterval(nativePtr);
    }
    public void SetResendByAcks(int dwResendByAcks) {
        SetResendByAcks(nativePtr, dwResendByAcks);
    }
    public int GetResendByAcks() {
        return GetResendByAcks(nativePtr);
    }
    public void SetSendWndSize(int dwSendWndSize) {
        SetSendWndSize(nativePtr, dwSendWndSize);
    }
    public int GetSendWndSize() {
        return GetSendWndSize(nativePtr);
    }
    public void SetRecvWndSize(int dwRecvWndSize) {
        SetRecvWndSize(nativePtr, dwRecvWndSize);
    }
    public int GetRecvWndSize() {
        return GetRecvWndSize(nativePtr);
    }

    /**
     * MinRto, FastLimit, MaxTransUnit, MaxMessageSize and HandShakeTimeout follow the same set/get
     * pairing as the settings above.
     */
    public void SetMinRto(int dwMinRto){
        SetMinRto(nativePtr,dwMinRto);
    }

    public int GetMinRto(){return GetMinRto(nativePtr);}
    public void SetFastLimit(int dwFastLimit){
        SetFastLimit(nativePtr,dwFastLimit);
    }

    public int GetFastLimit(){return GetFastLimit(nativePtr);}
    public void SetMaxTransUnit(int dwMaxTransUnit){
        SetMaxTransUnit(nativePtr,dwMaxTransUnit);
    }

    public int GetMaxTransUnit(){return GetMaxTransUnit(nativePtr);}
    public void SetMaxMessageSize(int dwMaxMessageSize){
        SetMaxMessageSize(nativePtr,dwMaxMessageSize);
    }

    public int GetMaxMessageSize(){return GetMaxMessageSize(nativePtr);}
    public void SetHandShakeTimeout(int dwHandShakeTimeout){
        SetHandShakeTimeout(nativePtr,dwHandShakeTimeout);
    }

    public int GetHandShakeTimeout(){return GetHandShakeTimeout(nativePtr);}

    /**
     * Read-only; there is no matching setter.
     */
    public int GetWaitingSendMessageCount(){return GetWaitingSendMessageCount(nativePtr);}

    /**
     * These two natives are separate from UdpClient's same-named private ones, since private
     * methods are not overridden. The constructor's super.TDestroy() frees the plain UDP handle
     * through UdpClient's Destroy, while Create here and the public Destroy use this pair.
     */
    private native long Create();
    private native void Destroy(long ptr);
    private native void SetNoDelay(long ptr, boolean bNoDelay);
    private native boolean isNoDelay(long ptr);
    private native void SetTurnoffCongestCtrl(long ptr, boolean bTurnOff);
    private native boolean isTurnoffCongestCtrl(long ptr);
    private native void SetFlushInterval(long ptr, int dwFlushInterval);
    private native int GetFlushInterval(long ptr);
    private native void SetResendByAcks(long ptr, int dwResendByAcks);
    private native int GetResendByAcks(long ptr);
    private native void SetSendWndSize(long ptr, int dwSendWndSize);
    private native int GetSendWndSize(long ptr);
    private native void SetRecvWndSize(long ptr, int dwRecvWndSize);
    private native int GetRecvWndSize(long ptr);

    private native void SetMinRto(long ptr,int dwMinRto);
    private native int GetMinRto(long ptr);
    private native void SetFastLimit(long ptr,int dwFastLimit);
    private native int GetFastLimit(long ptr);
    private native void SetMaxTransUnit(long ptr,int dwMaxTransUnit);
    private native int GetMaxTransUnit(long ptr);
    private native void SetMaxMessageSize(long ptr,int dwMaxMessageSize);
    private native int GetMaxMessageSize(long ptr);
    private native void SetHandShakeTimeout(long ptr,int dwHandShakeTimeout);
    private native int GetHandShakeTimeout(long ptr);
    private native int GetWaitingSendMessageCount(long ptr);

}
