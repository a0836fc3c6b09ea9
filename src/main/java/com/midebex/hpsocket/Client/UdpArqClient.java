package com.midebex.hpsocket.Client;

/**
 * UDP client with ARQ tuning. Unlike the other classes, its wrappers do not check nativePtr for 0.
 */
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
    public void SetNoDelay(boolean isEnable) {
        SetNoDelay(nativePtr, isEnable);
    }
    public boolean isNoDelay() {
        return isNoDelay(nativePtr);
    }
    public void SetTurnoffCongestCtrl(boolean isEnable) {
        SetTurnoffCongestCtrl(nativePtr, isEnable);
    }
    public boolean isTurnoffCongestCtrl() {
        return isTurnoffCongestCtrl(nativePtr);
    }
    public void SetFlushInterval(int size) {
        SetFlushInterval(nativePtr, size);
    }
    public int GetFlushInterval() {
        return GetFlushInterval(nativePtr);
    }
    public void SetResendByAcks(int size) {
        SetResendByAcks(nativePtr, size);
    }
    public int GetResendByAcks() {
        return GetResendByAcks(nativePtr);
    }
    public void SetSendWndSize(int size) {
        SetSendWndSize(nativePtr, size);
    }
    public int GetSendWndSize() {
        return GetSendWndSize(nativePtr);
    }
    public void SetRecvWndSize(int size) {
        SetRecvWndSize(nativePtr, size);
    }
    public int GetRecvWndSize() {
        return GetRecvWndSize(nativePtr);
    }

    /**
     * Every setter and getter below passes nativePtr unchecked, so they must only be used while
     * the handle is live.
     */
    public void SetMinRto(int size){
        SetMinRto(nativePtr,size);
    }

    public int GetMinRto(){return GetMinRto(nativePtr);}
    public void SetFastLimit(int size){
        SetFastLimit(nativePtr,size);
    }

    public int GetFastLimit(){return GetFastLimit(nativePtr);}
    public void SetMaxTransUnit(int size){
        SetMaxTransUnit(nativePtr,size);
    }

    public int GetMaxTransUnit(){return GetMaxTransUnit(nativePtr);}
    public void SetMaxMessageSize(int size){
        SetMaxMessageSize(nativePtr,size);
    }

    public int GetMaxMessageSize(){return GetMaxMessageSize(nativePtr);}
    public void SetHandShakeTimeout(int size){
        SetHandShakeTimeout(nativePtr,size);
    }

    public int GetHandShakeTimeout(){return GetHandShakeTimeout(nativePtr);}

    /**
     * Read-only count from native code. There is no setter.
     */
    public int GetWaitingSendMessageCount(){return GetWaitingSendMessageCount(nativePtr);}

    private native long Create();
    private native void Destroy(long ptr);
    private native void SetNoDelay(long ptr, boolean isEnable);
    private native boolean isNoDelay(long ptr);
    private native void SetTurnoffCongestCtrl(long ptr, boolean isEnable);
    private native boolean isTurnoffCongestCtrl(long ptr);
    private native void SetFlushInterval(long ptr, int size);
    private native int GetFlushInterval(long ptr);
    private native void SetResendByAcks(long ptr, int size);
    private native int GetResendByAcks(long ptr);
    private native void SetSendWndSize(long ptr, int size);
    private native int GetSendWndSize(long ptr);
    private native void SetRecvWndSize(long ptr, int size);
    private native int GetRecvWndSize(long ptr);

    private native void SetMinRto(long ptr,int size);
    private native int GetMinRto(long ptr);
    private native void SetFastLimit(long ptr,int size);
    private native int GetFastLimit(long ptr);
    private native void SetMaxTransUnit(long ptr,int size);
    private native int GetMaxTransUnit(long ptr);
    private native void SetMaxMessageSize(long ptr,int size);
    private native int GetMaxMessageSize(long ptr);
    private native void SetHandShakeTimeout(long ptr,int size);
    private native int GetHandShakeTimeout(long ptr);
    private native int GetWaitingSendMessageCount(long ptr);

}
