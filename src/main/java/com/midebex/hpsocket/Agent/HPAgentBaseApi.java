/*
 * Wraps one native agent object, identified by the handle in nativePtr, behind public T-prefixed
 * methods. Each of these methods first checks whether the handle is zero and returns a fixed
 * fallback value if so; otherwise it calls the matching private native method with the handle as
 * its first argument. Subclasses fill nativePtr when they create the native object and reset it to
 * zero when they destroy it, so every wrapper falls back both before creation and after
 * destruction. The On* methods forward events to one of three listeners and answer 0 when that
 * listener is not set: a lifecycle listener for connect, handshake, send, close and shutdown, a
 * receive listener that gets the data bytes, and a pull-receive listener that gets only a length.
 */
package com.midebex.hpsocket.Agent;

import com.midebex.hpsocket.HPBaseApi;

/**
 * HPSocket代理库 Communication AgentAPI，该API只供Socket代理服务使用.
 *
 */
public class HPAgentBaseApi extends HPBaseApi {

    public int maxConnectDuration = 3000; // 最大连接等待时长
    public int result;

    /**
     * Handle of the native agent, where 0 means there is no native object; it is public, so any
     * caller can overwrite it, and every wrapper below tests it before calling into native code.
     */
    public long nativePtr = 0;

    /**
     * All native methods take the handle as their first argument and are private, so callers reach
     * them only through the guarded T-prefixed wrappers.
     */
    private native boolean Start(long ptr, String useAddress, boolean bAsyncConnect);

    private native boolean Stop(long ptr);

    private native int Connect(long ptr, String lpszAddress, int usePort);

    private native int ConnectWithExtra(long ptr, String lpszAddress, int usePort, byte[] pData);

    private native boolean Send(long ptr, int dwConnId, byte[] pBuffer);

    private native boolean SendPart(long ptr, int dwConnId, byte[] pBuffer, int iOffset);

    private native boolean SendPackets(long ptr, int dwConnId, Object[] pBuffer);

    private native boolean Disconnect(long ptr, int dwConnId, boolean bForce);

    private native void SetMarkSilence(long ptr, boolean bMarkSilence);

    private native boolean IsMarkSilence(long ptr);

    private native boolean IsSecure(long ptr);

    private native boolean DisconnectLongConnections(long ptr, int dwPeriod, boolean bForce);

    private native boolean DisconnectSilenceConnections(long ptr, int dwPeriod, boolean bForce);

    private native boolean SetConnectionExtra(long ptr, int dwConnId, Object pExtra);

    private native Object GetConnectionExtra(long ptr, int dwConnId);

    private native boolean HasStarted(long ptr);

    private native int GetState(long ptr);

    private native int GetConnectionCount(long ptr);

    private native int[] GetAllConnectionIDs(long ptr);

    private native int GetConnectPeriod(long ptr, int dwConnId);

    private native int GetSilencePeriod(long ptr, int dwConnId);

    private native int GetRemotePort(long ptr, int dwConnId);

    private native String GetRemoteAddress(long ptr, int dwConnId);

    private native String GetRemoteHostAddress(long ptr, int dwConnId);

    private native int GetRemoteHostPort(long ptr, int dwConnId);

    private native int GetLastError(long ptr);

    private native String GetLastErrorDesc(long ptr);

    private native int GetPendingDataLength(long ptr, int dwConnId);

    private native void SetFreeSocketObjLockTime(long ptr, int dwFreeSocketObjLockTime);

    private native int GetFreeSocketObjLockTime(long ptr);

    private native void SetFreeSocketObjPool(long ptr, int dwFreeSocketObjPool);

    private native int GetFreeSocketObjPool(long ptr);

    private native void SetFreeBufferObjPool(long ptr, int dwFreeBufferObjPool);

    private native int GetFreeBufferObjPool(long ptr);

    private native void SetFreeSocketObjHold(long ptr, int dwFreeSocketObjHold);

    private native int GetFreeSocketObjHold(long ptr);

    private native void SetFreeBufferObjHold(long ptr, int dwFreeBufferObjHold);

    private native int GetFreeBufferObjHold(long ptr);

    private native void SetMaxConnectionCount(long ptr, int dwMaxConnectionCount);

    private native int GetMaxConnectionCount(long ptr);

    private native void SetWorkerThreadCount(long ptr, int dwWorkerThreadCount);

    private native int GetWorkerThreadCount(long ptr);

    private native boolean IsPauseReceive(long ptr, int dwConnId);

    private native boolean PauseReceive(long ptr, int dwConnId, boolean pause);

    private native boolean IsConnected(long ptr, int dwConnID);

    private native boolean SetupSSLContext(long ptr, int iVerifyMode, String lpszPemCertFile, String lpszPemKeyFile,
            String lpszKeyPassword, String lpszCAPemCertFileOrPath);

    private native void CleanupSSLContext(long ptr);

    private native boolean StartSSLHandShake(long ptr, int dwConnId);

    private native void SetSSLAutoHandShake(long ptr, boolean bAutoHandShake);

    private native boolean IsSSLAutoHandShake(long ptr);

    /**
     * Like the other boolean queries here, it reports false when there is no handle, which a
     * caller cannot tell apart from a real false from the native side.
     */
    public boolean TIsSSLAutoHandShake() {
        if (nativePtr == 0) {
            return false;
        }
        return IsSSLAutoHandShake(nativePtr);
    }

    public void TSetSSLAutoHandShake(boolean bAutoHandShake) {
        if (nativePtr == 0) {
            return;
        }
        SetSSLAutoHandShake(nativePtr, bAutoHandShake);
    }

    public boolean TStartSSLHandShake(int dwConnId) {
        if (nativePtr == 0) {
            return false;
        }
        return StartSSLHandShake(nativePtr, dwConnId);
    }

    /**
     * The five arguments are passed to the native side unchanged, and without a handle the SSL
     * context is not set up and false is returned.
     */
    public boolean TSetupSSLContext(int iVerifyMode, String lpszPemCertFile, String lpszPemKeyFile,
            String lpszKeyPassword, String lpszCAPemCertFileOrPath) {
        if (nativePtr == 0) {
            return false;
        }
        return SetupSSLContext(nativePtr, iVerifyMode, lpszPemCertFile, lpszPemKeyFile, lpszKeyPassword,
                lpszCAPemCertFileOrPath);
    }

    public void TCleanupSSLContext() {
        if (nativePtr == 0) {
            return;
        }
        CleanupSSLContext(nativePtr);
    }

    /**
     * Overloaded with the Object[] version below, and Java picks between them by the static type
     * of the argument: a byte[] comes here and goes to Send.
     */
    public boolean TSendData(int dwConnId, byte[] pBuffer) {
        if (nativePtr == 0) {
            return false;
        }
        return Send(nativePtr, dwConnId, pBuffer);
    }

    /**
     * The offset is passed through unchanged, and no bounds check against pBuffer.length is made
     * in Java.
     */
    public boolean TSendPart(int dwConnId, byte[] pBuffer, int iOffset) {
        if (nativePtr == 0) {
            return false;
        }
        return SendPart(nativePtr, dwConnId, pBuffer, iOffset);
    }

    /**
     * Goes to SendPackets; for example, a byte[][] holding two arrays is an Object[], so it
     * selects this overload and not the byte[] one.
     */
    public boolean TSendData(int dwConnId, Object[] pBuffer) {
        if (nativePtr == 0) {
            return false;
        }
        return SendPackets(nativePtr, dwConnId, pBuffer);
    }

    /**
     * Returns -1 without a handle; otherwise it returns the native int as is, with no check on the
     * address or port in Java.
     */
    public int TConnect(String lpszAddress, int usePort) {
        if (nativePtr == 0) {
            return -1;
        }
        return Connect(nativePtr, lpszAddress, usePort);
    }

    /**
     * Same fallback of -1 as TConnect; pData is handed to the native side as is.
     */
    public int TConnectWithExtra(String lpszAddress, int usePort, byte[] pData) {
        if (nativePtr == 0) {
            return -1;
        }
        return ConnectWithExtra(nativePtr, lpszAddress, usePort, pData);
    }

    public boolean TIsPauseReceive(int dwConnId) {
        if (nativePtr == 0) {
            return false;
        }
        return IsPauseReceive(nativePtr, dwConnId);
    }

    public boolean TPauseReceive(int dwConnId, boolean pause) {
        if (nativePtr == 0) {
            return false;
        }
        return PauseReceive(nativePtr, dwConnId, pause);
    }

    public boolean TIsSecure() {
        if (nativePtr == 0) {
            return false;
        }
        return IsSecure(nativePtr);
    }

    /**
     * The int getters return 0 when there is no handle, so a 0 here may mean either no native
     * object or a real native value of 0.
     */
    public int TGetMaxConnectionCount() {
        if (nativePtr == 0) {
            return 0;
        }
        return GetMaxConnectionCount(nativePtr);
    }

    /**
     * The setters silently drop the value when there is no handle, so settings made before
     * creation or after destruction have no effect and nothing is reported.
     */
    public void TSetMaxConnectionCount(int dwMaxConnectionCount) {
        if (nativePtr == 0) {
            return;
        }
        SetMaxConnectionCount(nativePtr, dwMaxConnectionCount);
    }

    public void TSetMarkSilence(boolean bMarkSilence) {
        if (nativePtr == 0) {
            return;
        }
        SetMarkSilence(nativePtr, bMarkSilence);
    }

    public int TGetSilencePeriod(int dwConnId) {
        if (nativePtr == 0) {
            return 0;
        }
        return GetSilencePeriod(nativePtr, dwConnId);
    }

    public boolean TIsMarkSilence() {
        if (nativePtr == 0) {
            return false;
        }
        return IsMarkSilence(nativePtr);
    }

    public boolean TDisconnectSilenceConnections(int dwPeriod, boolean bForce) {
        if (nativePtr == 0) {
            return false;
        }
        return DisconnectSilenceConnections(nativePtr, dwPeriod, bForce);
    }

    /**
     * Returns null without a handle, which looks the same as a connection that has no extra
     * object.
     */
    public Object TGetConnectionExtra(int dwConnId) {
        if (nativePtr == 0) {
            return null;
        }
        return GetConnectionExtra(nativePtr, dwConnId);
    }

    public boolean TSetConnectionExtra(int dwConnId, Object pExtra) {
        if (nativePtr == 0) {
            return false;
        }
        return SetConnectionExtra(nativePtr, dwConnId, pExtra);
    }

    public int TGetWorkerThreadCount() {
        if (nativePtr == 0) {
            return 0;
        }
        return GetWorkerThreadCount(nativePtr);
    }

    public int TGetFreeBufferObjPool() {
        if (nativePtr == 0) {
            return 0;
        }
        return GetFreeBufferObjPool(nativePtr);
    }

    public int TGetFreeBufferObjHold() {
        if (nativePtr == 0) {
            return 0;
        }
        return GetFreeBufferObjHold(nativePtr);
    }

    public int TGetFreeSocketObjHold() {
        if (nativePtr == 0) {
            return 0;
        }
        return GetFreeSocketObjHold(nativePtr);
    }

    public int TGetFreeSocketObjPool() {
        if (nativePtr == 0) {
            return 0;
        }
        return GetFreeSocketObjPool(nativePtr);
    }

    public int TGetFreeSocketObjLockTime() {
        if (nativePtr == 0) {
            return 0;
        }
        return GetFreeSocketObjLockTime(nativePtr);
    }

    public void TSetWorkerThreadCount(int dwWorkerThreadCount) {
        if (nativePtr == 0) {
            return;
        }
        SetWorkerThreadCount(nativePtr, dwWorkerThreadCount);
    }

    public void TSetFreeBufferObjHold(int dwFreeBufferObjHold) {
        if (nativePtr == 0) {
            return;
        }
        SetFreeBufferObjHold(nativePtr, dwFreeBufferObjHold);
    }

    public void TSetFreeSocketObjHold(int dwFreeSocketObjHold) {
        if (nativePtr == 0) {
            return;
        }
        SetFreeSocketObjHold(nativePtr, dwFreeSocketObjHold);
    }

    public void TSetFreeBufferObjPool(int dwFreeBufferObjPool) {
        if (nativePtr == 0) {
            return;
        }
        SetFreeBufferObjPool(nativePtr, dwFreeBufferObjPool);
    }

    public void TSetFreeSocketObjPool(int dwFreeSocketObjPool) {
        if (nativePtr == 0) {
            return;
        }
        SetFreeSocketObjPool(nativePtr, dwFreeSocketObjPool);
    }

    public void TSetFreeSocketObjLockTime(int dwFreeSocketObjLockTime) {
        if (nativePtr == 0) {
            return;
        }
        SetFreeSocketObjLockTime(nativePtr, dwFreeSocketObjLockTime);
    }

    public String TGetRemoteAddress(int dwConnId) {
        if (nativePtr == 0) {
            return "0.0.0.0";
        }
        return GetRemoteAddress(nativePtr, dwConnId);
    }

    public int TGetRemotePort(int dwConnId) {
        if (nativePtr == 0) {
            return 0;
        }
        return GetRemotePort(nativePtr, dwConnId);
    }

    public String TGetRemoteHostAddress(int dwConnId) {
        if (nativePtr == 0) {
            return "0.0.0.0";
        }
        return GetRemoteHostAddress(nativePtr, dwConnId);
    }

    public int TGetRemoteHostPort(int dwConnId) {
        if (nativePtr == 0) {
            return 0;
        }
        return GetRemoteHostPort(nativePtr, dwConnId);
    }

    public int TGetConnectPeriod(int dwConnId) {
        if (nativePtr == 0) {
            return 0;
        }
        return GetConnectPeriod(nativePtr, dwConnId);
    }

    public int TGetConnectionCount() {
        if (nativePtr == 0) {
            return 0;
        }
        return GetConnectionCount(nativePtr);
    }

    /**
     * Returns null, not an empty array, when there is no handle, so callers must check for null
     * before iterating.
     */
    public int[] TGetAllConnectionIDs() {
        if (nativePtr == 0) {
            return null;
        }
        return GetAllConnectionIDs(nativePtr);
    }

    public int TGetPendingDataLength(int dwConnId) {
        if (nativePtr == 0) {
            return 0;
        }
        return GetPendingDataLength(nativePtr, dwConnId);
    }

    /**
     * Without a handle it returns an empty description, while TGetLastError returns the fixed code
     * 1.
     */
    public String TGetLastErrorDesc() {
        if (nativePtr == 0) {
            return "";
        }
        return GetLastErrorDesc(nativePtr);
    }

    /**
     * Returns the fixed value 1 without a handle; otherwise it returns the native error code.
     */
    public int TGetLastError() {
        if (nativePtr == 0) {
            return 1;
        }
        return GetLastError(nativePtr);
    }

    /**
     * Returns the fixed value 3 without a handle; otherwise it returns the native result of
     * GetState.
     */
    public int TGetStare() {
        if (nativePtr == 0) {
            return 3;
        }
        return GetState(nativePtr);
    }

    public boolean THasStarted() {
        if (nativePtr == 0) {
            return false;
        }
        return HasStarted(nativePtr);
    }

    public boolean TDisconnectLongConnections(int dwPeriod, boolean bForce) {
        if (nativePtr == 0) {
            return false;
        }
        return DisconnectLongConnections(nativePtr, dwPeriod, bForce);
    }

    public boolean TDisconnect(int dwConnId, boolean bForce) {
        if (nativePtr == 0) {
            return false;
        }
        return Disconnect(nativePtr, dwConnId, bForce);
    }

    /**
     * Without a handle nothing is started and false is returned; the address and bAsyncConnect are
     * passed through unchanged.
     */
    public boolean TStart(String useAddress, boolean bAsyncConnect) {
        if (nativePtr == 0) {
            return false;
        }
        return Start(nativePtr, useAddress, bAsyncConnect);
    }

    /**
     * Unlike the other boolean wrappers, it returns true when there is no handle, so calling it
     * after the object has been destroyed is not reported as a failure.
     */
    public boolean TStop() {
        if (nativePtr == 0) {
            return true;
        }
        return Stop(nativePtr);
    }

    /**
     * Also returns false for connection ID 0 without calling the native side, so ID 0 is never
     * passed to IsConnected.
     */
    public boolean TIsConnected(int dwConnID) {
        if (nativePtr == 0 || dwConnID == 0) {
            return false;
        }
        return IsConnected(nativePtr, dwConnID);
    }

    /**
     * @see #OnPrepareConnect
     * @see #OnConnect
     * @see #OnSend
     * @see #OnClose
     * @see #OnShutdown
     */
    private HPAgentBaseListener listener = null;

    /**
     * Replaces any earlier listener, and passing null makes every lifecycle handler answer 0
     * again.
     */
    public void setAgentBaseListener(HPAgentBaseListener l) {
        this.listener = l;
    }

    /**
     * Each lifecycle handler passes its arguments straight to the listener and returns the
     * listener's result; with no listener it returns 0.
     */
    public int OnPrepareConnect(int dwConnID) {
        return listener == null ? 0 : listener.OnPrepareConnect(dwConnID);
    }

    public int OnConnect(int dwConnID) {
        return listener == null ? 0 : listener.OnConnect(dwConnID);
    }

    public int OnClose(int dwConnID, int enOperation, int iErrorCode) {
        return listener == null ? 0 : listener.OnClose(dwConnID, enOperation, iErrorCode);
    }

    public int OnHandShake(int dwConnID) {
        return listener == null ? 0 : listener.OnHandShake(dwConnID);
    }

    /**
     * Uses receiveListener and not the lifecycle listener, so setting only the lifecycle listener
     * leaves received data answered with 0.
     */
    public int OnReceive(int dwConnID, byte[] pData) {
        return receiveListener == null ? 0 : receiveListener.OnReceive(dwConnID, pData);
    }

    /**
     * Passes only a length, and the bytes themselves can be read with TFetch or TPeek on
     * HPTcpPullAgent.
     */
    public int OnPullReceive(int dwConnID, int len) {
        return pullReceiveListener == null ? 0 : pullReceiveListener.OnReceive(dwConnID, len);
    }

    public int OnSend(int dwConnID, byte[] pData) {
        return listener == null ? 0 : listener.OnSend(dwConnID, pData);
    }

    public int OnShutdown() {
        return listener == null ? 0 : listener.OnShutdown();
    }

    /**
     * Receives the bytes of each receive event, for example from a TCP agent or a packet agent.
     */
    public interface HPAgentReceiveListener {
        int OnReceive(int dwConnID, byte[] pData);
    }

    /**
     * Receives only the number of bytes available, not the data.
     */
    public interface HPAgentPullReceiveListener {
        int OnReceive(int dwConnID, int len);
    }

    /**
     * Both receive listeners are set on their own, separate from the lifecycle listener, and
     * either one may be left null.
     */
    private HPAgentReceiveListener receiveListener;
    private HPAgentPullReceiveListener pullReceiveListener;

    public void setOnReceiveListener(HPAgentReceiveListener l) {
        this.receiveListener = l;
    }

    public void setOnPullReceiveListener(HPAgentPullReceiveListener l) {
        this.pullReceiveListener = l;
    }
}
