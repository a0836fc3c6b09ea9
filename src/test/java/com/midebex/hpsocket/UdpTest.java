/*
 * Tests drive the UDP server, client and cast wrappers over the loopback interface, using Events
 * listeners that record each callback as a string which the test awaits in order. The server test
 * checks per-client connection IDs and remote ports, replies routed to the right client, datagram
 * size limits, and close and shutdown events. The cast tests start two casters on one free port in
 * multicast or broadcast mode and check that one receives the other's datagram.
 */
package com.midebex.hpsocket;

import com.midebex.hpsocket.Client.UdpCast;
import com.midebex.hpsocket.Client.UdpClient;
import com.midebex.hpsocket.Server.UdpServer;
import org.junit.jupiter.api.Test;

import java.net.DatagramSocket;

import static com.midebex.hpsocket.Events.b;
import static com.midebex.hpsocket.Events.id;
import static org.junit.jupiter.api.Assertions.*;

class UdpTest {
    /**
     * One Events object serves as both the client and the receive listener, so connect and receive
     * callbacks land in the same log.
     */
    static UdpClient client(int port, Events ce) {
        UdpClient c = new UdpClient();
        c.SetHPClientListener(ce);
        c.SetReceiveListener(ce);
        assertTrue(c.TStart("127.0.0.1", port, false));
        return c;
    }

    @Test
    void serverTellsClientsApart() throws Exception {
        UdpServer server = new UdpServer();
        Events se = new Events(), e1 = new Events(), e2 = new Events();
        server.setServerBaseListener(se);
        server.setHPServerReceiveListener(se);
        assertTrue(server.TStart("127.0.0.1", 0));
        UdpClient c1 = client(server.TGetListenPort(), e1), c2 = client(server.TGetListenPort(), e2);
        e1.await("connect");
        c1.TSend(b("one"));
        // Accept is awaited only after the first send, and the connection ID is parsed from that
        // event's text.
        int id1 = id(se.await("accept"));
        se.await("receive " + id1 + " one");
        c2.TSend(b("two"));
        int id2 = id(se.await("accept"));
        se.await("receive " + id2 + " two");
        // A later datagram from c1 must arrive under id1 again, not under a new connection.
        c1.TSend(b("three"));
        se.await("receive " + id1 + " three");
        assertEquals(c1.TGetLocalPort(), server.TGetRemotePort(id1));
        assertEquals(c2.TGetLocalPort(), server.TGetRemotePort(id2));
        assertTrue(server.TSendData(id2, b("for two")) && server.TSendData(id1, b("for one")));
        e2.await("receive " + c2.TGetConnectionID() + " for two");
        e1.await("receive " + c1.TGetConnectionID() + " for one");
        // With a 4-byte limit, the 5-byte payload "large" is rejected by both the client and the
        // server.
        c1.TSetMaxDatagramSize(4);
        assertFalse(c1.TSend(b("large")));
        server.SetMaxDatagramSize(4);
        assertFalse(server.TSendData(id1, b("large")));
        assertTrue(server.TStop());
        se.await("close " + id1);
        se.await("shutdown");
        assertTrue(c1.TStop() && c2.TStop());
        e2.await("close");
        c1.TDestroy();
        // After destroy the size reads 0, and the second destroy call checks that repeating it
        // does not throw.
        assertEquals(0, c1.TGetMaxDatagramSize());
        c1.TDestroy();
        c2.TDestroy();
        server.Destroy();
        assertEquals(0, server.GetMaxDatagramSize());
        server.Destroy();
    }

    void cast(int mode, String address) throws Exception {
        int port;
        // Binding port 0 picks a free port, and the socket is closed right away so both casters
        // can bind that port.
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        Events ae = new Events(), be = new Events();
        UdpCast a = new UdpCast(), b = new UdpCast();
        a.SetReceiveListener(ae);
        b.SetReceiveListener(be);
        for (UdpCast c : new UdpCast[]{a, b}) {
            c.TSetCastMode(mode);
            assertTrue(c.TStart(address, port, false, "127.0.0.1"));
        }
        assertTrue(a.TSend(b("cast " + mode)));
        be.await("receive " + b.TGetConnectionID() + " cast " + mode);
        // The sender is caster a on the same loopback address and shared port, so b sees those as
        // its remote endpoint.
        assertEquals("127.0.0.1", b.TGetRemoteAddress());
        assertEquals(port, b.TGetRemotePort());
        a.TStop();
        b.TStop();
        a.TDestroy();
        assertEquals(0, a.TGetMaxDatagramSize());
        a.TDestroy();
        b.TDestroy();
    }

    @Test
    void multicastReachesTheOtherCaster() throws Exception {
        cast(0, "239.255.42.99");
    }

    @Test
    void broadcastReachesTheOtherCaster() throws Exception {
        // Mode 1 is broadcast to the loopback broadcast address.
        cast(1, "127.255.255.255");
    }
}
