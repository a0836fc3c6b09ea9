/*
 * Starts a TCP echo server on a loopback port the system picks, connects a client to it, sends two
 * messages and prints each reply. The server's receive listener writes every chunk straight back
 * on the same connection. The client's listener prints the reply and releases a semaphore, so the
 * second message goes out only after the first reply or after 5 seconds.
 */
package com.midebex.hpsocket.example;

import com.midebex.hpsocket.Client.TcpClient;
import com.midebex.hpsocket.Server.HPTcpServer;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * TCP echo: an HPTcpServer sends back what it receives, and a TcpClient sends two messages and
 * prints the replies; then both stop.
 */
public class EchoExample {
    public static void main(String[] args) throws InterruptedException {
        HPTcpServer server = new HPTcpServer();
        // Returns 0 when the echo send succeeds and 2 when it fails.
        server.setHPServerReceiveListener((connId, data) -> server.TSendData(connId, data) ? 0 : 2);
        // Port 0 lets the system choose a free port, which TGetListenPort later reads back for the
        // client.
        if (!server.TStart("127.0.0.1", 0)) {
            System.out.println("server start failed: " + server.TGetLastErrorDesc());
            return;
        }
        Semaphore replies = new Semaphore(0);
        TcpClient client = new TcpClient();
        client.SetReceiveListener((connId, data) -> {
            System.out.println("reply: " + new String(data, StandardCharsets.UTF_8));
            replies.release();
            return 0;
        });
        if (client.TStart("127.0.0.1", server.TGetListenPort(), false)) {
            client.TSend("hello".getBytes(StandardCharsets.UTF_8));
            // The result of tryAcquire is ignored, so a missing reply only delays the next step by
            // up to 5 seconds.
            replies.tryAcquire(5, TimeUnit.SECONDS);
            client.TSend("world".getBytes(StandardCharsets.UTF_8));
            replies.tryAcquire(5, TimeUnit.SECONDS);
        } else {
            System.out.println("client start failed: " + client.TGetLastErrorDesc());
        }
        // Both components are stopped before either one is destroyed.
        client.TStop();
        server.TStop();
        client.TDestroy(false);
        server.TDestroy(false);
    }
}
