/*
 * Declares six server event callbacks that HPServerBaseApi forwards to one registered
 * implementation, passing each returned int back unchanged.
 */
package com.midebex.hpsocket.Server;

public interface HPServerBaseListener {
    //接受客户端的链接之后的回调
    int OnAccept(int dwConnID);

    //关闭链接之后的回调
    int OnClose(int dwConnID, int enOperation, int iErrorCode);

    //服务器关闭监听之后的回调
    int OnShutdown();

    //服务器数据发送之后的回调
    int OnSend(int dwConnID, byte[] pData);

    //服务器的HandShake后的回调
    int OnHandShake(int dwConnID);

    //服务器准备监听时的回调
    int OnPrepareListen();


}
