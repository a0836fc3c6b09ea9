/*
 * Wraps a native server object, held as a long handle in NativePtr, behind public T-prefixed
 * methods that each forward to a private native method of the same name, plus On* callbacks that
 * pass events to Java listeners. NativePtr is 0 until a subclass stores a handle. Every wrapper
 * checks it first and returns a fixed fallback instead of calling native code with a zero handle.
 * The static block loads the native library when the class is initialised. Listeners are set
 * through three setters: one base listener for six events, and separate ones for pushed and pulled
 * receive.
 */
package com.midebex.hpsocket.Server;

import com.midebex.hpsocket.HPBaseApi;

/**
 * Has no create or destroy method of its own, so subclasses such as HPTcpServer own the lifecycle
 * of NativePtr.
 */
public class HPServerBaseApi extends HPBaseApi {
    /**
     * Never read; TStart takes its port as an argument instead.
     */
    public int listenPort = 1314;
    /**
     * Handle of the native server, passed as the first argument to every native call. A value of 0
     * means no object exists, which is also the state after HPTcpServer.TDestroy. It is public and
     * shared with subclasses, which assign it from their create calls.
     */
    public long NativePtr = 0L;


    private native boolean Start(long NativePtr, String useAddress, int usePort);  //开始监听

    private native boolean Stop(long NativePtr);  //停止监听

    private native boolean Disconnect(long NativePtr, int dwConnId, boolean bForce);  //断开连接

    private native boolean DisconnectLongConnections(long NativePtr, int dwPeriod, boolean bForce);  //断开超时连接

    private native boolean HasStarted(long NativePtr);  //是否在运行

    private native int GetState(long NativePtr);   //获得状态

    private native int GetLastError(long NativePtr);  //获得错误代码

    private native String GetLastErrorDesc(long NativePtr);  //获得错误信息

    private native int GetPendingDataLength(long NativePtr, int dwConnId);  //获得未发送数据的长度

    private native int GetConnectionCount(long NativePtr);  //获得已连接数

    private native int GetConnectPeriod(long NativePtr, int dwConnId);  //获得连接的存活时间

    private native int GetListenPort(long NativePtr);  //获得监听端口

    private native String GetListenAddress(long NativePtr);  //获得监听地址

    private native int GetRemotePort(long NativePtr, int dwConnId);  //获得目标端口

    private native String GetRemoteAddress(long NativePtr, int dwConnId);  //获得目标地址

    private native void SetFreeSocketObjLockTime(long NativePtr, int dwFreeSocketObjLockTime);

    private native void SetFreeSocketObjPool(long NativePtr, int dwFreeSocketObjPool);

    private native void SetFreeBufferObjPool(long NativePtr, int dwFreeBufferObjPool);

    private native void SetFreeSocketObjHold(long NativePtr, int dwFreeSocketObjHold);

    private native void SetFreeBufferObjHold(long NativePtr, int dwFreeBufferObjHold);

    private native void SetWorkerThreadCount(long NativePtr, int dwWorkerThreadCount);

    private native int GetFreeSocketObjLockTime(long NativePtr);

    private native int GetFreeSocketObjPool(long NativePtr);

    private native int GetFreeSocketObjHold(long NativePtr);

    private native int GetFreeBufferObjHold(long NativePtr);

    private native int GetWorkerThreadCount(long NativePtr);

    private native int GetFreeBufferObjPool(long NativePtr);

    private native boolean SetConnectionExtra(long NativePtr, int dwConnId, Object pExtra);

    private native Object GetConnectionExtra(long NativePtr, int dwConnId);

    private native boolean DisconnectSilenceConnections(long NativePtr, int dwPeriod, boolean bForce);

    private native boolean IsMarkSilence(long NativePtr);

    private native int GetSilencePeriod(long NativePtr, int dwConnId);

    private native void SetMarkSilence(long NativePtr, boolean bMarkSilence);

    private native int GetLocalAddressPort(long NativePtr, int dwConnId);

    private native String GetLocalAddress(long NativePtr, int dwConnId);

    private native void SetMaxConnectionCount(long NativePtr, int dwMaxConnectionCount);

    private native int GetMaxConnectionCount(long NativePtr);

    private native boolean IsSecure(long NativePtr);

    private native boolean PauseReceive(long NativePtr, int dwConnId, boolean pause);

    private native boolean IsPauseReceive(long NativePtr, int dwConnId);

    // 发送数据
    private native boolean SendData(long NativePtr, int dwConnId, byte[] pBuffer);

    private native boolean SendPart(long NativePtr, int dwConnId, byte[] pBuffer, int iOffset);

    /**
     * Takes an Object array instead of one byte array, and is reached through the Object[]
     * overload of TSendData.
     */
    private native boolean SendPackets(long NativePtr, int dwConnId, Object[] pBuffer);

    //SSL相关
    private native boolean SetupSSLContext(long NativePtr, int iVerifyMode,
                                           String lpszPemCertFile, String lpszPemKeyFile,
                                           String lpszKeyPassword, String lpszCAPemCertFileOrPath);

    private native boolean AddSSLContext(long NativePtr, int iVerifyMode,
                                         String lpszPemCertFile, String lpszPemKeyFile,
                                         String lpszKeyPassword, String lpszCAPemCertFileOrPath);

    private native boolean StartSSLHandShake(long NativePtr, int dwConnID);

    private native void SetSSLAutoHandShake(long NativePtr, boolean bAutoHandShake);

    private native boolean IsSSLAutoHandShake(long NativePtr);

    private native void CleanupSSLContext(long NativePtr);

    /**
     * Uses the same guard as every T-method below: with NativePtr at 0 the native call is skipped,
     * so SSL setup before creation or after TDestroy returns false.
     */
    public boolean TSetupSSLContext(int iVerifyMode, String lpszPemCertFile, String lpszPemKeyFile, String lpszKeyPassword, String lpszCAPemCertFileOrPath) {
        if (NativePtr == 0)
            return false;
        return SetupSSLContext(NativePtr, iVerifyMode, lpszPemCertFile, lpszPemKeyFile, lpszKeyPassword, lpszCAPemCertFileOrPath);
    }

    public boolean TAddSSLContext(int iVerifyMode, String lpszPemCertFile, String lpszPemKeyFile, String lpszKeyPassword, String lpszCAPemCertFileOrPath) {
        if (NativePtr == 0)
            return false;
        return AddSSLContext(NativePtr, iVerifyMode, lpszPemCertFile, lpszPemKeyFile, lpszKeyPassword, lpszCAPemCertFileOrPath);
    }

    /**
     * Void wrappers like this one return silently when no native object exists, so the caller gets
     * no sign that nothing was done.
     */
    public void TCleanupSSLContext() {
        if (NativePtr == 0)
            return;
        CleanupSSLContext(NativePtr);
    }

    public void TSetSSLAutoHandShake(boolean bAutoHandShake) {
        if (NativePtr == 0)
            return;
        SetSSLAutoHandShake(NativePtr, bAutoHandShake);
    }

    public boolean TIsSSLAutoHandShake() {
        if (NativePtr == 0)
            return false;
        return IsSSLAutoHandShake(NativePtr);
    }

    public boolean TStartSSLHandShake(int dwConnID) {
        if (NativePtr == 0)
            return false;
        return StartSSLHandShake(NativePtr, dwConnID);
    }

    /**
     * The three TSendData overloads choose the native call by argument types: byte[] goes to
     * SendData, byte[] plus offset goes to SendPart, and Object[] goes to SendPackets. A bare null
     * second argument does not compile because it matches both the byte[] and Object[] overloads,
     * so it must be cast.
     */
    public boolean TSendData(int dwConnId, byte[] pBuffer) {
        if (NativePtr == 0)
            return false;
        return SendData(NativePtr, dwConnId, pBuffer);
    }

    /**
     * Maps to SendPart, which sends pBuffer from iOffset to its end.
     */
    public boolean TSendData(int dwConnId, byte[] pBuffer, int iOffset) {
        if (NativePtr == 0)
            return false;
        return SendPart(NativePtr, dwConnId, pBuffer, iOffset);
    }

    public boolean TSendData(int dwConnId, Object[] pBuffer) {
        if (NativePtr == 0)
            return false;
        return SendPackets(NativePtr, dwConnId, pBuffer);
    }

    public boolean TIsPauseReceive(int dwConnId) {
        if (NativePtr == 0)
            return false;
        return IsPauseReceive(NativePtr, dwConnId);
    }

    public boolean TPauseReceive(int dwConnId, boolean pause) {
        if (NativePtr == 0)
            return false;
        return PauseReceive(NativePtr, dwConnId, pause);
    }

    public boolean TIsSecure() {
        if (NativePtr == 0)
            return false;
        return IsSecure(NativePtr);
    }

    public int TGetMaxConnectionCount() {
        if (NativePtr == 0)
            return 0;
        return GetMaxConnectionCount(NativePtr);
    }

    public void TSetMaxConnectionCount(int dwMaxConnectionCount) {
        if (NativePtr == 0)
            return;
        SetMaxConnectionCount(NativePtr, dwMaxConnectionCount);
    }

    public String TGetLocalAddress(int dwConnId) {
        if (NativePtr == 0)
            return "0.0.0.0";
        return GetLocalAddress(NativePtr, dwConnId);
    }

    public int TGetLocalAddressPort(int dwConnId) {
        if (NativePtr == 0)
            return 0;
        return GetLocalAddressPort(NativePtr, dwConnId);
    }

    public void TSetMarkSilence(boolean bMarkSilence) {
        if (NativePtr == 0)
            return;
        SetMarkSilence(NativePtr, bMarkSilence);
    }

    public int TGetSilencePeriod(int dwConnId) {
        if (NativePtr == 0)
            return 0;
        return GetSilencePeriod(NativePtr, dwConnId);
    }

    public boolean TIsMarkSilence() {
        if (NativePtr == 0)
            return false;
        return IsMarkSilence(NativePtr);
    }

    public boolean TDisconnectSilenceConnections(int dwPeriod, boolean bForce) {
        if (NativePtr == 0)
            return false;
        return DisconnectSilenceConnections(NativePtr, dwPeriod, bForce);
    }

    /**
     * Returns null both when no native object exists and whenever the native call itself returns
     * null.
     */
    public Object TGetConnectionExtra(int dwConnId) {
        if (NativePtr == 0)
            return null;
        return GetConnectionExtra(NativePtr, dwConnId);
    }

    public boolean TSetConnectionExtra(int dwConnId, Object pExtra) {
        if (NativePtr == 0)
            return false;
        return SetConnectionExtra(NativePtr, dwConnId, pExtra);
    }

    public int TGetWorkerThreadCount() {
        if (NativePtr == 0)
            return 0;
        return GetWorkerThreadCount(NativePtr);
    }

    public int TGetFreeBufferObjPool() {
        if (NativePtr == 0)
            return 0;
        return GetFreeBufferObjPool(NativePtr);
    }

    public int TGetFreeBufferObjHold() {
        if (NativePtr == 0)
            return 0;
        return GetFreeBufferObjHold(NativePtr);
    }

    public int TGetFreeSocketObjHold() {
        if (NativePtr == 0)
            return 0;
        return GetFreeSocketObjHold(NativePtr);
    }

    public int TGetFreeSocketObjPool() {
        if (NativePtr == 0)
            return 0;
        return GetFreeSocketObjPool(NativePtr);
    }

    public int TGetFreeSocketObjLockTime() {
        if (NativePtr == 0)
            return 0;
        return GetFreeSocketObjLockTime(NativePtr);
    }

    public void TSetWorkerThreadCount(int dwWorkerThreadCount) {
        if (NativePtr == 0)
            return;
        SetWorkerThreadCount(NativePtr, dwWorkerThreadCount);
    }

    public void TSetFreeBufferObjHold(int dwFreeBufferObjHold) {
        if (NativePtr == 0)
            return;
        SetFreeBufferObjHold(NativePtr, dwFreeBufferObjHold);
    }

    public void TSetFreeSocketObjHold(int dwFreeSocketObjHold) {
        if (NativePtr == 0)
            return;
        SetFreeSocketObjHold(NativePtr, dwFreeSocketObjHold);
    }

    public void TSetFreeBufferObjPool(int dwFreeBufferObjPool) {
        if (NativePtr == 0)
            return;
        SetFreeBufferObjPool(NativePtr, dwFreeBufferObjPool);
    }

    public void TSetFreeSocketObjPool(int dwFreeSocketObjPool) {
        if (NativePtr == 0)
            return;
        SetFreeSocketObjPool(NativePtr, dwFreeSocketObjPool);
    }

    public void TSetFreeSocketObjLockTime(int dwFreeSocketObjLockTime) {
        if (NativePtr == 0)
            return;
        SetFreeSocketObjLockTime(NativePtr, dwFreeSocketObjLockTime);
    }

    public String TGetRemoteAddress(int dwConnId) {
        if (NativePtr == 0)
            return "0.0.0.0";
        return GetRemoteAddress(NativePtr, dwConnId);
    }

    public int TGetRemotePort(int dwConnId) {
        if (NativePtr == 0)
            return 0;
        return GetRemotePort(NativePtr, dwConnId);
    }

    public int TGetListenPort() {
        if (NativePtr == 0)
            return 0;
        return GetListenPort(NativePtr);
    }

    public String TGetListenAddress() {
        if (NativePtr == 0)
            return "0.0.0.0";
        return GetListenAddress(NativePtr);
    }

    public int TGetConnectPeriod(int dwConnId) {
        if (NativePtr == 0)
            return 0;
        return GetConnectPeriod(NativePtr, dwConnId);
    }

    public int TGetConnectionCount() {
        if (NativePtr == 0)
            return 0;
        return GetConnectionCount(NativePtr);
    }

    public int TGetPendingDataLength(int dwConnId) {
        if (NativePtr == 0)
            return 0;
        return GetPendingDataLength(NativePtr, dwConnId);
    }

    public String TGetLastErrorDesc() {
        if (NativePtr == 0)
            return "";
        return GetLastErrorDesc(NativePtr);
    }

    /**
     * Falls back to 1, not 0, when no native object exists, so this fallback differs from the one
     * the other int getters use.
     */
    public int TGetLastError() {
        if (NativePtr == 0)
            return 1;
        return GetLastError(NativePtr);
    }

    /**
     * Returns the constant 3 instead of calling GetState when NativePtr is 0.
     */
    public int TGetStare() {
        if (NativePtr == 0)
            return 3;
        return GetState(NativePtr);
    }

    public boolean THasStarted() {
        if (NativePtr == 0)
            return false;
        return HasStarted(NativePtr);
    }

    public boolean TDisconnectLongConnections(int dwPeriod, boolean bForce) {
        if (NativePtr == 0)
            return false;
        return DisconnectLongConnections(NativePtr, dwPeriod, bForce);
    }

    public boolean TDisconnect(int dwConnId, boolean bForce) {
        if (NativePtr == 0)
            return false;
        return Disconnect(NativePtr, dwConnId, bForce);
    }

    public boolean TStart(String useAddress, int usePort) {
        if (NativePtr == 0)
            return false;
        return Start(NativePtr, useAddress, usePort);
    }

    /**
     * The only boolean wrapper here whose fallback is true, so stopping when no native object
     * exists reports success.
     */
    public boolean TStop() {
        if (NativePtr == 0)
            return true;
        return Stop(NativePtr);
    }

    /**
     * Serves OnAccept, OnClose, OnShutdown, OnSend, OnHandShake and OnPrepareListen; while it is
     * null, each of these returns 0.
     */
    private HPServerBaseListener listener = null;
    /**
     * Serves only OnReceive, so registering the base listener alone still leaves OnReceive
     * returning 0.
     */
    private HPServerReceiveListener ReceiveListener;
    /**
     * Serves only OnPullReceive, and is set through setHPServerPullReceiveListener.
     */
    private HPServerPullReceiveListener PullReceiveListener;

    static {
        // Runs once when the class is initialised, before any constructor, so the library is
        // loaded before a subclass create call runs. System.loadLibrary maps the name to a
        // platform file, for example libvoldevhp-lib.so on Linux, and throws UnsatisfiedLinkError
        // if it cannot be loaded.
        System.loadLibrary("voldevhp-lib");
    }

    public void setServerBaseListener(HPServerBaseListener l) {
        this.listener = l;
    }

    public void setHPServerReceiveListener(HPServerReceiveListener l) {
        this.ReceiveListener = l;
    }

    /**
     * Each On* method returns its listener's int unchanged, or 0 when that listener is null.
     * Passing null to a setter therefore restores the 0 result.
     */
    public int OnAccept(int dwConnID) {
        if (listener == null)
            return 0;
        return this.listener.OnAccept(dwConnID);
    }

    public int OnReceive(int dwConnID, byte[] pData) {
        if (ReceiveListener == null)
            return 0;
        return this.ReceiveListener.OnReceive(dwConnID, pData);
    }

    public int OnClose(int dwConnID, int enOperation, int iErrorCode) {
        if (listener == null)
            return 0;
        return this.listener.OnClose(dwConnID, enOperation, iErrorCode);
    }

    public int OnShutdown() {
        if (listener == null)
            return 0;
        return this.listener.OnShutdown();
    }

    public int OnSend(int dwConnID, byte[] pData) {
        if (listener == null)
            return 0;
        return this.listener.OnSend(dwConnID, pData);
    }

    public int OnHandShake(int dwConnID) {
        if (listener == null)
            return 0;
        return this.listener.OnHandShake(dwConnID);
    }

    public int OnPrepareListen() {
        if (listener == null)
            return 0;
        return this.listener.OnPrepareListen();
    }

    public int OnPullReceive(int dwConnID, int pLen) {
        if (PullReceiveListener == null)
            return 0;
        return this.PullReceiveListener.OnPullReceive(dwConnID, pLen);
    }

    public void setHPServerPullReceiveListener(HPServerPullReceiveListener l) {
        this.PullReceiveListener = l;
    }

    /**
     * Registered apart from HPServerBaseListener through setHPServerReceiveListener, so a receive
     * handler alone leaves the other six events returning 0.
     */
    public interface HPServerReceiveListener {
        int OnReceive(int dwConnID, byte[] pData);
    }

    /**
     * Receives a connection id and an int length, with no data bytes. TcpPullServer's TFetch and
     * TPeek take a connection id and a byte array.
     */
    public interface HPServerPullReceiveListener {
        int OnPullReceive(int dwConnID, int pLen);
    }

    /**
     * Creates no native object, so NativePtr stays 0 and every wrapper returns its fallback until
     * a subclass such as HPTcpServer assigns a handle.
     */
    public HPServerBaseApi() {
    }
}
