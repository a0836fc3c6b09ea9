/*
 * Wraps one native server handle held in the inherited NativePtr field and exposes its settings as
 * Java methods. Each public method passes NativePtr, plus its argument where it has one, to the
 * private native method of the same name and returns that method's result unchanged. Construction
 * first lets the UdpServer constructor create a handle, then destroys it and stores one from this
 * class's own Create. Destroy releases the handle and sets NativePtr to 0. Settings and queries
 * are meant to run between construction and Destroy, while NativePtr holds a handle from Create.
 */
package com.midebex.hpsocket.Server;

public class UdpArqServer extends UdpServer {
    /**
     * Private, so it does not override UdpServer's private Create; each class's constructor
     * reaches only its own native Create.
     */
    private native long Create();

    /**
     * Takes the handle as an argument instead of reading NativePtr, so the public Destroy below
     * decides which handle is released.
     */
    private native void Destroy(long nativePtr);

    private native void SetNoDelay(long nativePtr, boolean bNoDelay);

    private native boolean IsNoDelay(long nativePtr);

    private native void SetTurnoffCongestCtrl(long nativePtr, boolean bTurnOff);

    private native boolean IsTurnoffCongestCtrl(long nativePtr);

    private native void SetFlushInterval(long nativePtr, int dwFlushInterval);

    private native int GetFlushInterval(long nativePtr);

    private native void SetResendByAcks(long nativePtr, int dwResendByAcks);

    private native int GetResendByAcks(long nativePtr);

    private native void SetSendWndSize(long nativePtr, int dwSendWndSize);

    private native int GetSendWndSize(long nativePtr);

    private native void SetRecvWndSize(long nativePtr, int dwRecvWndSize);

    private native int GetRecvWndSize(long nativePtr);

    private native void SetMinRto(long nativePtr, int dwMinRto);

    private native int GetMinRto(long nativePtr);

    private native void SetFastLimit(long nativePtr, int dwFastLimit);

    private native int GetFastLimit(long nativePtr);

    private native void SetMaxTransUnit(long nativePtr, int dwMaxTransUnit);

    private native int GetMaxTransUnit(long nativePtr);

    private native void SetMaxMessageSize(long nativePtr, int dwMaxMessageSize);

    private native int GetMaxMessageSize(long nativePtr);

    private native void SetHandShakeTimeout(long nativePtr, int dwHandShakeTimeout);

    private native int GetHandShakeTimeout(long nativePtr);

    /**
     * The only native query here that takes a connection id besides the handle.
     */
    private native int GetWaitingSendMessageCount(long nativePtr, int dwConnId);

    public UdpArqServer() {
        // Delegates with false, so both constructors go through the same handle replacement.
        this(false);
    }

    /**
     * The superclass constructor runs first and stores its own handle, which is destroyed here
     * before NativePtr takes the handle from this class's Create.
     */
    public UdpArqServer(boolean isSSL) {
        super.Destroy();
        // From here on, every wrapper below forwards the handle from this class's Create.
        NativePtr = Create();
    }

    /**
     * Overrides the base Destroy, so calling Destroy on this class reaches only this class's
     * native Destroy with the current NativePtr, and then resets it to 0.
     */
    @Override
    public void Destroy() {
        Destroy(NativePtr);
        // After this line, a second Destroy or any later setter or getter passes 0 to the native
        // call, not the released handle.
        NativePtr = 0;
    }

    /**
     * The setters and getters from here to the end pair up by name. Each pair forwards to the
     * native setting of the same name on the current handle.
     */
    public void SetNoDelay(boolean bNoDelay) {
        SetNoDelay(NativePtr, bNoDelay);
    }

    public boolean IsNoDelay() {
        return IsNoDelay(NativePtr);
    }

    public void SetTurnoffCongestCtrl(boolean bTurnOff) {
        SetTurnoffCongestCtrl(NativePtr, bTurnOff);
    }

    public boolean IsTurnoffCongestCtrl() {
        return IsTurnoffCongestCtrl(NativePtr);
    }

    /**
     * The int is forwarded without any Java-side range check. Zero or a negative value reaches the
     * native call as is, and the same holds for every int setter below.
     */
    public void SetFlushInterval(int dwFlushInterval) {
        SetFlushInterval(NativePtr, dwFlushInterval);
    }

    public int GetFlushInterval() {
        return GetFlushInterval(NativePtr);
    }

    public void SetResendByAcks(int dwResendByAcks) {
        SetResendByAcks(NativePtr, dwResendByAcks);
    }

    public int GetResendByAcks() {
        return GetResendByAcks(NativePtr);
    }

    public void SetSendWndSize(int dwSendWndSize) {
        SetSendWndSize(NativePtr, dwSendWndSize);
    }

    public int GetSendWndSize() {
        return GetSendWndSize(NativePtr);
    }

    public void SetRecvWndSize(int dwRecvWndSize) {
        SetRecvWndSize(NativePtr, dwRecvWndSize);
    }

    public int GetRecvWndSize() {
        return GetRecvWndSize(NativePtr);
    }

    /**
     * Like the other setters, this keeps no Java copy, so GetMinRto reads the value back from the
     * native side.
     */
    public void SetMinRto(int dwMinRto) {
        SetMinRto(NativePtr, dwMinRto);
    }

    public int GetMinRto() {
        return GetMinRto(NativePtr);
    }

    public void SetFastLimit(int dwFastLimit) {
        SetFastLimit(NativePtr, dwFastLimit);
    }

    public int GetFastLimit() {
        return GetFastLimit(NativePtr);
    }

    public void SetMaxTransUnit(int dwMaxTransUnit) {
        SetMaxTransUnit(NativePtr, dwMaxTransUnit);
    }

    public int GetMaxTransUnit() {
        return GetMaxTransUnit(NativePtr);
    }

    public void SetMaxMessageSize(int dwMaxMessageSize) {
        SetMaxMessageSize(NativePtr, dwMaxMessageSize);
    }

    public int GetMaxMessageSize() {
        return GetMaxMessageSize(NativePtr);
    }

    public void SetHandShakeTimeout(int dwHandShakeTimeout) {
        SetHandShakeTimeout(NativePtr, dwHandShakeTimeout);
    }

    public int GetHandShakeTimeout() {
        return GetHandShakeTimeout(NativePtr);
    }

    /**
     * dwConnId is forwarded unchanged, and the count comes straight from the native call for that
     * connection.
     */
    public int GetWaitingSendMessageCount(int dwConnId) {
        return GetWaitingSendMessageCount(NativePtr, dwConnId);
    }
}
