/*
 * Java side of a native socket client. Every native method takes the handle stored in nativePtr,
 * and the public T-prefixed wrappers test that handle first. When it is 0 they return false, 0,
 * null or a fixed string, or do nothing. Subclasses fill nativePtr with their own native create
 * call; this class only reads it. Three listener slots receive events: the OnX methods forward
 * lifecycle events to one listener and received data or pull-receive lengths to two others, each
 * returning 0 when its slot is empty.
 */
package com.midebex.hpsocket.Client;

import com.midebex.hpsocket.HPBaseApi;

public class HPClientBaseApi extends HPBaseApi {

    /**
     * Connection lifecycle events. One object set through SetHPClientListener handles all five,
     * and each int it returns is passed back unchanged by the matching OnX method.
     */
    public interface HPClientListener{
        public int OnClose(int dwConnID, int enOperation, int iErrorCode);
        public int OnSend(int dwConnID, byte[] pData);
        public int OnPrepareConnect(int dwConnID);
        public int OnHandShake(int dwConnID);
        public int OnConnect(int dwConnID);
    }
    
    /**
     * Kept apart from HPClientListener so receive handling can be set or cleared on its own
     * through SetReceiveListener.
     */
    public interface HPClientReceiveListener{
        public int OnReceive(int dwConnID, byte[] pData);
    }

    /**
     * Gets only a connection ID and a length, not the bytes. TcpPullClient's TFetch and TPeek fill
     * a caller-supplied array from the native handle.
     */
    public interface HPClientPullReceiveListener{
        public int OnPullReceive(int dwConnID, int iLen);
    }

    /**
     * Starts false and is not written by any method in this class; TIsConnected asks the native
     * handle instead.
     */
    public boolean isConnected = false;
    /**
     * 3 * 1000 = 3000; this class sets it but never reads it.
     */
    public int maxConnectDuration = 3 * 1000;
    /**
     * Set to 1 by TStop whether or not a handle exists; nothing in this class resets it.
     */
    public int stopType = 0;
    /**
     * Starts at 0 and is not written by this class.
     */
    public int startType = 0;
    /**
     * Native handle, where 0 means none. Subclass create methods set it and their destroy methods
     * reset it to 0, and the T-prefixed wrappers here test it before calling native code.
     */
    public long nativePtr = 0;
    public long nativeCallPrt;
    private HPClientListener listener;
    private HPClientReceiveListener ReceiveListener;
    private HPClientPullReceiveListener PullReceiveListener;
    private native boolean Start(long ptr,String lpszRemoteAddress, int usPort, boolean bAsyncConnect);
    private native boolean StartWithBindAddress(long ptr, String lpszRemoteAddress, int usPort, boolean bAsyncConnect, String lpszBindAddress);
    private native boolean StartWithBindAddressAndLocalPort(long ptr,String lpszRemoteAddress, int usPort, boolean bAsyncConnect, String lpszBindAddress, int bindPort);
    private native boolean Stop(long ptr);
    private native boolean Send(long ptr,byte[] pData);
    private native boolean SendPart(long ptr, byte[] pData, int iOffset);
    private native boolean SendPackets(long ptr, Object[] pData);
    private native void SetExtra(long ptr,Object pData);
    private native Object GetExtra(long ptr);
    private native int GetState(long ptr);
    private native int GetLastError(long ptr);
    private native String GetLastErrorDesc(long ptr);
    private native int GetConnectionID(long ptr);
    private native String GetLocalAddress(long ptr);
    private native String GetRemoteHostAddress(long ptr);
    private native int GetLocalPort(long ptr);
    private native int GetRemoteHostPort(long ptr);
    private native int GetPendingDataLength(long ptr);
    private native void SetFreeBufferPoolSize(long ptr, int dwFreeBufferPoolSize);
    private native int GetFreeBufferPoolSize(long ptr);
    private native void SetFreeBufferPoolHold(long ptr, int dwFreeBufferPoolHold);
    private native int GetFreeBufferPoolHold(long ptr);
    private native boolean IsSecure(long ptr);
    private native boolean HasStarted(long ptr);
    private native boolean IsPauseReceive(long ptr);
    private native boolean IsConnected(long ptr);
    private native boolean PauseReceive(long ptr, boolean bPause);
    private native void CleanupSSLContext(long ptr);
    private native void StartSSLHandShake(long ptr);
    private native void SetSSLAutoHandShake(long ptr, boolean bAutoHandShake);
    private native boolean IsSSLAutoHandShake(long ptr);
    private native boolean SetupSSLContext(long ptr, int iVerifyMode, String lpszPemCertFile, String lpszPemKeyFile, String lpszKeyPassword, String lpszCAPemCertFileOrPath);
    private native void SetReuseAddressPolicy(long ptr, int policy);
    private native int GetReuseAddressPolicy(long ptr);
    /**
     * Pairs a byte array with a length. As a non-static inner class, each instance needs an
     * enclosing HPClientBaseApi.
     */
    class WSABUF
    {
        public byte[] wbf;
        public int len;
    }

    /**
     * Unlike the T-prefixed wrappers, this method and GetReuseAddressPolicy pass nativePtr to
     * native code without testing it for 0.
     */
    public void SetReuseAddressPolicy( int policy){
        SetReuseAddressPolicy(nativePtr, policy);
    }
    public int GetReuseAddressPolicy(){
        return GetReuseAddressPolicy(nativePtr);
    }
    /**
     * All three overloads share one guard: with no handle they return false without reaching
     * native code. bAsyncConnect passes straight through to the native start call.
     */
    public boolean TStart(String lpszRemoteAddress, int usPort, boolean bAsyncConnect)
    {
        return nativePtr == 0 ? false :Start(nativePtr, lpszRemoteAddress, usPort, bAsyncConnect);
    }
    public boolean TStart(String lpszRemoteAddress, int usPort, boolean bAsyncConnect, String lpszBindAddress)
    {
        return nativePtr == 0 ? false : StartWithBindAddress(nativePtr, lpszRemoteAddress, usPort, bAsyncConnect, lpszBindAddress);
    }
    /**
     * Adds a local bind port to the bind-address form; bindPort goes to native code unchecked.
     */
    public boolean TStart(String lpszRemoteAddress, int usPort, boolean bAsyncConnect, String lpszBindAddress, int bindPort) {
        return nativePtr == 0 ? false : StartWithBindAddressAndLocalPort(nativePtr, lpszRemoteAddress, usPort, bAsyncConnect, lpszBindAddress, bindPort);
    }
    /**
     * stopType is written before the handle check, so a call with no handle still leaves it at 1
     * and returns false.
     */
    public boolean TStop(){
        stopType = 1;
        return nativePtr == 0 ? false :Stop(nativePtr);}
    public boolean TSend(byte[] pData){return nativePtr == 0 ? false :Send(nativePtr,pData);}
    /**
     * The offset-taking form goes to a separate native SendPart, which decides how iOffset is
     * applied to the array.
     */
    public boolean TSend(byte[] pData, int iOffset){return nativePtr == 0 ? false :SendPart(nativePtr, pData, iOffset);}
    /**
     * Hands the whole object array to native SendPackets in one call.
     */
    public boolean TSend(Object[] pData){return nativePtr == 0 ? false :SendPackets(nativePtr, pData);}
    public void TSetExtra(Object pData){
        if (nativePtr == 0) {
            return;
        }
        SetExtra(nativePtr, pData);
    }
    public Object TGetExtra()
    {
        return nativePtr == 0 ? null:GetExtra(nativePtr);
    }
    public int TGetState()
    {
        return nativePtr == 0 ? 0 :GetState(nativePtr);
    }
    public int TGetLastError() {
        return nativePtr == 0 ? 0 :GetLastError(nativePtr);
    }
    /**
     * With no handle this returns the fixed text "current object null" instead of a native
     * message, while TGetLastError returns 0.
     */
    public String TGetLastErrorDesc(){return nativePtr == 0 ? "current object null" :GetLastErrorDesc(nativePtr);}
    public int TGetConnectionID(){return nativePtr == 0 ? 0 : GetConnectionID(nativePtr);}
    public String TGetLocalAddress(){return nativePtr == 0 ? "0.0.0.0" :GetLocalAddress(nativePtr);}
    public String TGetRemoteHostAddress(){return nativePtr == 0 ? "0.0.0.0" :GetRemoteHostAddress(nativePtr);}
    public int TGetLocalPort(){return nativePtr == 0 ? 0 : GetLocalPort(nativePtr);}
    public int TGetRemoteHostPort(){return nativePtr == 0 ? 0 : GetRemoteHostPort(nativePtr);}
    public int TGetPendingDataLength()
    {
        return nativePtr == 0 ? 0 :GetPendingDataLength(nativePtr);
    }
    public void TSetFreeBufferPoolSize(int dwFreeBufferPoolSize){
        if (nativePtr == 0) {
            return;
        }
        SetFreeBufferPoolSize(nativePtr, dwFreeBufferPoolSize);
    }
    public int TGetFreeBufferPoolSize()
    {
        return nativePtr == 0 ? 0 : GetFreeBufferPoolSize(nativePtr);
    }
    public void TSetFreeBufferPoolHold(int dwFreeBufferPoolHold){
        if (nativePtr == 0) {
            return;
        }
        SetFreeBufferPoolHold(nativePtr, dwFreeBufferPoolHold);
    }
    public int TGetFreeBufferPoolHold()
    {
        return nativePtr == 0 ? 0 : GetFreeBufferPoolHold(nativePtr);
    }
    public boolean TIsSecure()
    {
        return nativePtr == 0 ? false : IsSecure(nativePtr);
    }
    public boolean THasStarted()
    {
        return nativePtr == 0 ? false : HasStarted(nativePtr);
    }
    public boolean TIsPauseReceive(){return nativePtr == 0 ? false : IsPauseReceive(nativePtr);}
    public boolean TPauseReceive(boolean bPause){return nativePtr == 0 ? false : PauseReceive(nativePtr, bPause);}
    public boolean TIsConnected(){return nativePtr == 0 ? false : IsConnected(nativePtr);}
    public void TCleanupSSLContext(){
        if (nativePtr == 0) {
            return;
        }
        CleanupSSLContext(nativePtr);
    }
    public void TStartSSLHandShake(){
        if (nativePtr == 0) {
            return;
        }
        StartSSLHandShake(nativePtr);
    }
    public void TSetSSLAutoHandShake(boolean bAutoHandShake){
        if (nativePtr == 0) {
            return;
        }
        SetSSLAutoHandShake(nativePtr, bAutoHandShake);
    }
    public boolean TIsSSLAutoHandShake(){
        if (nativePtr == 0) {
            return false;
        }
        return IsSSLAutoHandShake(nativePtr);
    }
    /**
     * The five arguments go to native setup in order. With no handle the result is false and
     * nothing is set up.
     */
    public boolean TSetupSSLContext(int iVerifyMode , String lpszPemCertFile , String lpszPemKeyFile , String lpszKeyPassword , String lpszCAPemCertFileOrPath){
        if (nativePtr == 0) {
            return false;
        }
        return SetupSSLContext(nativePtr,iVerifyMode,lpszPemCertFile,lpszPemKeyFile,lpszKeyPassword,lpszCAPemCertFileOrPath);
    }
    /**
     * Each OnX method reads its listener field at call time, so a listener set later takes effect
     * for the next event. With the slot empty the result is 0.
     */
    public int OnClose(int dwConnID, int enOperation, int iErrorCode){
        return listener == null ? 0 : listener.OnClose(dwConnID, enOperation, iErrorCode);
    }
    /**
     * Uses ReceiveListener, not listener, so setting only a lifecycle listener leaves received
     * data unhandled, and this returns 0.
     */
    public int OnReceive(int dwConnID, byte[] pData){
        return ReceiveListener == null ? 0 : ReceiveListener.OnReceive(dwConnID, pData);
    }
    public int OnPullReceive(int dwConnID, int iLen){
        return PullReceiveListener == null ? 0 : PullReceiveListener.OnPullReceive(dwConnID, iLen);
    }
    public int OnSend(int dwConnID, byte[] pData){
        return listener == null ? 0 : listener.OnSend(dwConnID, pData);
    }
    public int OnPrepareConnect(int dwConnID){
        return listener == null ? 0 : listener.OnPrepareConnect(dwConnID);
    }
    public int OnHandShake(int dwConnID){
        return listener == null ? 0 : listener.OnHandShake(dwConnID);
    }
    public int OnConnect(int dwConnID){
        return listener == null ? 0 : listener.OnConnect(dwConnID);
    }
    /**
     * Each setter overwrites its slot. Passing null empties it and makes the matching OnX methods
     * return 0.
     */
    public void SetHPClientListener(HPClientListener l) {listener = l;}
    public void SetReceiveListener(HPClientReceiveListener l) {ReceiveListener = l;}
    public void SetPullReceiveListener(HPClientPullReceiveListener l) {PullReceiveListener = l;}
}
