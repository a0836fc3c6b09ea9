/*
 * Tests for the pack and pull TCP components, plus a check that each of them is collected after
 * TDestroy. In the pack test the server and clients set a header flag and a 200000-byte size
 * limit, and every send is expected as exactly one receive, whatever its size. A packet over the
 * receiver's limit, or a client with a different flag, gets its connection closed. In the pull
 * test the receive events carry only byte counts, and the bytes are taken out with TPeek and
 * TFetch into fixed-size arrays.
 */
package com.midebex.hpsocket;

import com.midebex.hpsocket.Client.TcpPackClient;
import com.midebex.hpsocket.Client.TcpPullClient;
import com.midebex.hpsocket.Server.TcpPackServer;
import com.midebex.hpsocket.Server.TcpPullServer;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static com.midebex.hpsocket.Events.b;
import static com.midebex.hpsocket.Events.id;
import static org.junit.jupiter.api.Assertions.*;

class PackPullTest {
    static String big(int n) {
        char[] c = new char[n];
        Arrays.fill(c, 'x');
        return new String(c);
    }

    /**
     * Builds a pack client with the given flag and a 200000-byte limit, started with false like
     * the other synchronous starts.
     */
    TcpPackClient packClient(int port, int flag, Events ce) {
        TcpPackClient c = new TcpPackClient(false);
        c.SetHPClientListener(ce);
        c.SetReceiveListener(ce);
        c.TSetPackHeaderFlag(flag);
        c.TSetMaxPackSize(200000);
        assertTrue(c.TStart("127.0.0.1", port, false));
        return c;
    }

    @Test
    void packetsArriveWholeAndBadOnesClose() throws Exception {
        TcpPackServer server = new TcpPackServer();
        Events se = new Events(), ce = new Events();
        server.setServerBaseListener(se);
        server.setHPServerReceiveListener(se);
        server.TSetPackHeaderFlag(0x15);
        server.TSetMaxPackSize(200000);
        assertEquals(0x15, server.TGetPackHeaderFlag());
        assertEquals(200000, server.TGetMaxPackSize());
        assertTrue(server.TStart("127.0.0.1", 0));
        int port = server.TGetListenPort();
        TcpPackClient c = packClient(port, 0x15, ce);
        assertEquals(0x15, c.TGetPackHeaderFlag());
        assertEquals(200000, c.TGetMaxPackSize());
        int id = id(se.await("accept"));
        String large = big(70000);
        // The 70000-byte message has to arrive as one receive, and the array form is expected as
        // the single packet "ab".
        assertTrue(c.TSend(b("first")) && c.TSend(b(large)) && c.TSend(new Object[]{b("a"), b("b")}));
        se.await("receive " + id + " first");
        // The exact match checks that the large packet was not split over several events.
        assertEquals("receive " + id + " " + large, se.await("receive " + id + " x"));
        se.await("receive " + id + " ab");
        assertTrue(server.TSendData(id, b(large)) && server.TSendData(id, b("reply")));
        // Only the length is checked here, and it has to match a single event that holds the whole
        // 70000-byte packet.
        assertEquals(("receive 1 " + large).length(), ce.await("receive").length());
        ce.await("receive " + c.TGetConnectionID() + " reply");

        c.TSetMaxPackSize(10);
        // With a limit of 10, the 11-byte "eleven byte" is refused at once and TSend returns
        // false.
        assertFalse(c.TSend(b("eleven byte")));
        // The server's limit is now 100 but the client's is 200, so the client sends the 150-byte
        // packet and the server closes the connection with 4 as the second field.
        server.TSetMaxPackSize(100);
        c.TSetMaxPackSize(200);
        assertTrue(c.TSend(b(big(150))));
        se.await("close " + id + " 4 ");
        ce.await("close");

        Events we = new Events();
        // Flag 0x16 differs from the server's 0x15; after its packet the connection is closed,
        // which leaves the server with none.
        TcpPackClient wrongFlag = packClient(port, 0x16, we);
        wrongFlag.TSend(b("flag"));
        we.await("close");
        assertEquals(0, server.TGetConnectionCount());
        server.TStop();
        c.TDestroy(false);
        wrongFlag.TDestroy(false);
        server.TDestroy(false);
    }

    @Test
    void pulledBytesArePeekedAndFetched() throws Exception {
        TcpPullServer server = new TcpPullServer();
        Events se = new Events(), ce = new Events();
        server.setServerBaseListener(se);
        server.setHPServerPullReceiveListener(se);
        assertTrue(server.TStart("127.0.0.1", 0));
        TcpPullClient c = new TcpPullClient(false);
        c.SetHPClientListener(ce);
        c.SetPullReceiveListener(ce);
        assertTrue(c.TStart("127.0.0.1", server.TGetListenPort(), false));
        int id = id(se.await("accept"));
        c.TSend(b("hello"));
        se.await("pull " + id + " 5");
        byte[] five = new byte[5], three = new byte[3], two = new byte[2];
        // Peeking 5 bytes of "hello" removes nothing. Fetching 3 gets "hel", a fetch of 5 with 2
        // bytes left returns 1, and the fetch of 2 that follows still gets "lo".
        assertEquals(0, server.TPeek(id, five));
        assertArrayEquals(b("hello"), five);
        assertEquals(0, server.TFetch(id, three));
        assertArrayEquals(b("hel"), three);
        assertEquals(1, server.TFetch(id, five));
        assertEquals(0, server.TFetch(id, two));
        assertArrayEquals(b("lo"), two);
        // An unknown connection id returns 2.
        assertEquals(2, server.TFetch(id + 100, two));
        server.TSendData(id, b("world"));
        ce.await("pull " + c.TGetConnectionID() + " 5");
        assertEquals(0, c.TPeek(three));
        assertArrayEquals(b("wor"), three);
        // On the client, asking for 6 of 5 buffered bytes returns 1, and both this call and the
        // peek leave "world" in place for the fetch of 5.
        assertEquals(1, c.TFetch(new byte[6]));
        assertEquals(0, c.TFetch(five));
        assertArrayEquals(b("world"), five);
        c.TStop();
        server.TStop();
        c.TDestroy(false);
        server.TDestroy(false);
    }

    @Test
    void destroyedComponentsAreReleased() throws Exception {
        Events.released(() -> { TcpPackServer s = new TcpPackServer(); s.TDestroy(false); return s; });
        Events.released(() -> { TcpPullServer s = new TcpPullServer(); s.TDestroy(false); return s; });
        // Clients are destroyed twice to show that a second TDestroy is accepted.
        Events.released(() -> { TcpPackClient c = new TcpPackClient(false); c.TDestroy(false); c.TDestroy(false); return c; });
        Events.released(() -> { TcpPullClient c = new TcpPullClient(false); c.TDestroy(false); c.TDestroy(false); return c; });
    }
}
