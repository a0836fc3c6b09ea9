package com.midebex.hpsocket.Agent;

/**
 * 代理组件监听器; HPSocket agent listener
 * 
 */
public interface HPAgentBaseListener {

    /**
     * on prepare connect 开始连接到达时回调触发
     */
    int OnPrepareConnect(int dwConnID);

    /**
     * on connect 连接成功时回调触发
     */
    int OnConnect(int dwConnID);

    /**
     * on handshake ssl后才会触发
     */
    int OnHandShake(int dwConnID);

    /**
     * on send 发送到数据对端回调数据 control
     * */
    int OnSend(int dwConnID, byte[] pData);

    /**
     * on close 连接断开时触发
     */
    int OnClose(int dwConnID, int enOperation, int iErrorCode);

    /**
     * on shutdown　agent停止工作时触发
     */
    int OnShutdown();
}
