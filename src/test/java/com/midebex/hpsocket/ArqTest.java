/*
 * Tests for the UDP ARQ server and client. They cover ordered delivery of whole messages in both
 * directions, resending through a relay that drops datagrams, a handshake timeout, and garbage
 * collection after Destroy. Each test gets a fresh server whose listener appends every received
 * message to serverGot. exchange runs one client through a full round trip and compares both sides
 * in order, and waitFor polls because the lists are filled on callback threads.
 */
package com.midebex.hpsocket;

import com.midebex.hpsocket.Client.UdpArqClient;
import com.midebex.hpsocket.Server.UdpArqServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.midebex.hpsocket.Events.b;
import static com.midebex.hpsocket.Events.id;
import static org.junit.jupiter.api.Assertions.*;

class ArqTest {
    UdpArqServer server = new UdpArqServer();
    Events se = new Events();
    /**
     * Synchronized because callbacks append while the test thread reads the list.
     */
    List<String> serverGot = Collections.synchronizedList(new ArrayList<>());

    @BeforeEach
    void start() {
        server.setServerBaseListener(se);
        server.setHPServerReceiveListener((id, d) -> serverGot.add(new String(d)) ? 0 : 2);
        assertTrue(server.TStart("127.0.0.1", 0));
    }

    @AfterEach
    void stop() {
        server.TStop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 1000 rounds, about 20 seconds, then checks once more so that
        // a timeout fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    /** Messages both ways through a client started toward port, each arriving whole, once and in order. */
    void exchange(int port) throws Exception {
        List<String> sent = new ArrayList<>(), clientGot = Collections.synchronizedList(new ArrayList<>());
        Events ce = new Events();
        UdpArqClient c = new UdpArqClient();
        c.SetHPClientListener(ce);
        c.SetReceiveListener((id, d) -> clientGot.add(new String(d)) ? 0 : 2);
        assertTrue(c.TStart("127.0.0.1", port, false));
        ce.await("connect");
        int id = id(se.await("accept"));
        for (int i = 0; i < 30; i++) {
            // Every seventh message from i=3 on is zero-padded to 3000*i characters: 9000 for i=3
            // up to 72000 for i=24. The largest is more than a single UDP datagram can carry.
            sent.add(i % 7 == 3 ? String.format("%0" + (3000 * i) + "d", i) : "message " + i);
            assertTrue(c.TSend(b(sent.get(i))));
        }
        waitFor(() -> serverGot.size() >= sent.size());
        assertEquals(sent, serverGot);
        // The same 30 messages are then sent back from the server, using the id from its accept
        // event.
        for (String m : sent) assertTrue(server.TSendData(id, b(m)));
        waitFor(() -> clientGot.size() >= sent.size());
        assertEquals(sent, clientGot);
        // Waits until both waiting-send counts reach zero before stopping, so that no message is
        // still queued at close.
        waitFor(() -> c.GetWaitingSendMessageCount() == 0 && server.GetWaitingSendMessageCount(id) == 0);
        assertTrue(c.TStop());
        se.await("close " + id);
        c.Destroy();
    }

    @Test
    void messagesArriveWholeOnceAndInOrder() throws Exception {
        exchange(server.TGetListenPort());
    }

    @Test
    void lostDatagramsAreSentAgain() throws Exception {
        DatagramSocket relay = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // Server-side address, used to tell the server's datagrams apart from the client's.
        SocketAddress to = new java.net.InetSocketAddress("127.0.0.1", server.TGetListenPort());
        Thread t = new Thread(() -> {
            SocketAddress client = null;
            byte[] buf = new byte[65536];
            try {
                // Forwards datagrams both ways but drops every third one (n = 3, 6, 9…), so
                // exchange only passes if lost datagrams are sent again. The client address is
                // taken from the latest datagram that did not come from the server.
                for (int n = 1; ; n++) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    relay.receive(p);
                    boolean fromServer = p.getSocketAddress().equals(to);
                    if (!fromServer) client = p.getSocketAddress();
                    if (n % 3 != 0) relay.send(new DatagramPacket(buf, p.getLength(), fromServer ? client : to));
                }
            } catch (Exception closed) {
            }
        });
        t.start();
        try {
            exchange(relay.getLocalPort());
        } finally {
            // Closing the socket makes the blocked receive throw, which ends the relay loop so
            // that join returns.
            relay.close();
            t.join();
        }
    }

    @Test
    void handShakeTimesOut() throws Exception {
        int nobody;
        // Binding a UDP socket and closing it again gives a port where nothing answers.
        try (DatagramSocket s = new DatagramSocket(0)) {
            nobody = s.getLocalPort();
        }
        Events ce = new Events();
        UdpArqClient c = new UdpArqClient();
        c.SetHPClientListener(ce);
        // With a 300 ms handshake timeout, the synchronous start must fail, and only after at
        // least that long.
        c.SetHandShakeTimeout(300);
        long start = System.currentTimeMillis();
        assertFalse(c.TStart("127.0.0.1", nobody, false));
        assertTrue(System.currentTimeMillis() - start >= 300);
        // The client reports a close whose second field is 2, and its last error stays nonzero.
        ce.await("close " + c.TGetConnectionID() + " 2 ");
        assertNotEquals(0, c.TGetLastError());
        c.Destroy();
    }

    @Test
    void destroyedComponentsAreReleased() throws Exception {
        // Destroy is called twice on the server to show that a second call is accepted; the client
        // is expected to return 0 for GetMinRto after Destroy.
        Events.released(() -> { UdpArqServer s = new UdpArqServer(); s.Destroy(); s.Destroy(); return s; });
        Events.released(() -> { UdpArqClient c = new UdpArqClient(); c.Destroy(); assertEquals(0, c.GetMinRto()); return c; });
    }
}
