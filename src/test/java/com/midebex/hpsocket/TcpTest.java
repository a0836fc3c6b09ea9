/*
 * Tests for the plain TCP server and client. Before each test a fresh server recording into se is
 * started on a loopback port the system picks, and after each test it is stopped and destroyed.
 * client connects synchronously and asserts the connection; refused skips that assertion, for
 * connections the server may turn down. The tests cover server state values and shutdown, the send
 * forms, binding the client's local address, synchronous and asynchronous starts, failing
 * connects, small files, and the server's tools for managing connections.
 */
package com.midebex.hpsocket;

import com.midebex.hpsocket.Client.TcpClient;
import com.midebex.hpsocket.Server.HPTcpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;


import static com.midebex.hpsocket.Events.b;
import static com.midebex.hpsocket.Events.id;
import static org.junit.jupiter.api.Assertions.*;

class TcpTest {
    HPTcpServer server = new HPTcpServer();
    Events se = new Events();
    int port;

    @BeforeEach
    void start() {
        server.setServerBaseListener(se);
        server.setHPServerReceiveListener(se);
        assertFalse(server.THasStarted());
        // Only two state values are asserted: 3 before start and after stop, 1 while running.
        assertEquals(3, server.TGetStare());
        assertTrue(server.TStart("127.0.0.1", 0));
        port = server.TGetListenPort();
    }

    @AfterEach
    void stop() {
        server.TStop();
        server.TDestroy(false);
    }

    TcpClient client(Events ce) {
        TcpClient c = refused(ce);
        assertTrue(c.TIsConnected());
        return c;
    }

    /** A client whose connection the server may refuse at once. */
    TcpClient refused(Events ce) {
        TcpClient c = new TcpClient();
        c.SetHPClientListener(ce);
        c.SetReceiveListener(ce);
        c.TStart("127.0.0.1", port, false);
        return c;
    }

    @Test
    void serverAcceptsRepliesAndStops() throws Exception {
        // prepare-listen was recorded during the start in the before-each hook.
        se.await("prepare-listen");
        assertEquals(1, server.TGetStare());
        assertTrue(port > 0);
        Events ce = new Events();
        TcpClient c = client(ce);
        int id = id(se.await("accept"));
        assertEquals(1, server.TGetConnectionCount());
        assertEquals("127.0.0.1", server.TGetRemoteAddress(id));
        // The server's remote port equals the client's local port, which shows both describe the
        // same connection.
        assertEquals(c.TGetLocalPort(), server.TGetRemotePort(id));
        c.TSend(b("ping"));
        se.await("receive " + id + " ping");
        assertTrue(server.TSendData(id, b("a")));
        ce.await("receive " + c.TGetConnectionID() + " a");
        // Offset 2 sends only "bc" of "xxbc", and the server's send event shows exactly those
        // bytes.
        assertTrue(server.TSendData(id, b("xxbc"), 2));
        se.await("send " + id + " bc");
        ce.await("receive " + c.TGetConnectionID() + " bc");
        // The array parts "d" and "e" reach the client as "de".
        assertTrue(server.TSendData(id, new Object[]{b("d"), b("e")}));
        ce.await("receive " + c.TGetConnectionID() + " de");
        assertTrue(server.TDisconnect(id, true));
        se.await("close " + id + " 5 0");
        ce.await("close");
        assertTrue(server.TStop());
        se.await("shutdown");
        assertFalse(server.THasStarted());
        assertEquals(3, server.TGetStare());
        c.TDestroy(false);
    }

    @Test
    void clientStartsSyncAndAsyncAndSends() throws Exception {
        Events ce = new Events();
        int local = Events.freePort();
        TcpClient c = new TcpClient();
        c.SetHPClientListener(ce);
        assertTrue(c.TStart("127.0.0.1", port, false, "127.0.0.1", local));
        ce.await("prepare-connect");
        ce.await("connect");
        assertEquals(local, c.TGetLocalPort());
        int id = id(se.await("accept"));
        assertTrue(c.TSend(b("one")));
        se.await("receive " + id + " one");
        // Offset 2 leaves "two" of "__two", and the parts "thr" and "ee" arrive as "three".
        assertTrue(c.TSend(b("__two"), 2));
        se.await("receive " + id + " two");
        assertTrue(c.TSend(new Object[]{b("thr"), b("ee")}));
        se.await("receive " + id + " three");
        Events ae = new Events();
        TcpClient async = new TcpClient();
        async.SetHPClientListener(ae);
        // The asynchronous start returns true and its connect shows up later as an event.
        assertTrue(async.TStart("127.0.0.1", port, true, "127.0.0.1"));
        ae.await("connect");
        assertTrue(c.TStop());
        ce.await("close");
        se.await("close " + id + " 5 0");
        async.TStop();
        c.TDestroy(false);
        async.TDestroy(false);
    }

    @Test
    void clientToNoListenerFails() throws Exception {
        int nobody = Events.freePort();
        TcpClient sync = new TcpClient();
        // A synchronous start to a port with no listener fails with a nonzero last error. An
        // asynchronous one returns true and later reports a close whose second field is 2.
        assertFalse(sync.TStart("127.0.0.1", nobody, false));
        assertNotEquals(0, sync.TGetLastError());
        Events ae = new Events();
        TcpClient async = new TcpClient();
        async.SetHPClientListener(ae);
        assertTrue(async.TStart("127.0.0.1", nobody, true));
        ae.await("close " + async.TGetConnectionID() + " 2 ");
        sync.TDestroy(false);
        // After TDestroy the last error reads 0, and a second TDestroy is accepted.
        assertEquals(0, sync.TGetLastError());
        sync.TDestroy(false);
        async.TDestroy(false);
    }

    @Test
    void smallFilesCarryHeadFileAndTail() throws Exception {
        String f = Events.file("body");
        Events ce = new Events();
        TcpClient c = client(ce);
        int id = id(se.await("accept"));
        assertTrue(server.TSendSmallFile(id, f, b("<"), b(">")));
        // The head "<" and tail ">" wrap the file content "body" in a single receive, and the
        // client's "[" and "]" work the same way.
        ce.await("receive " + c.TGetConnectionID() + " <body>");
        assertTrue(c.TSendSmallFile(f, b("["), b("]")));
        se.await("receive " + id + " [body]");
        // A missing file makes both the client's and the server's small-file send return false.
        assertFalse(c.TSendSmallFile(f + ".missing", b("["), b("]")));
        assertFalse(server.TSendSmallFile(id, f + ".missing", null, null));
        c.TStop();
        c.TDestroy(false);
    }

    @Test
    void serverManagesItsConnections() throws Exception {
        Events ae = new Events(), be = new Events();
        TcpClient a = client(ae), b = client(be);
        int ida = id(se.await("accept")), idb = id(se.await("accept"));
        // While receiving is paused, "held" is not reported for 500 ms; resuming delivers it.
        assertTrue(server.TPauseReceive(ida, true));
        a.TSend(b("held"));
        assertFalse(se.within("receive", 500));
        assertTrue(server.TPauseReceive(ida, false));
        se.await("receive " + ida + " held");
        Object extra = new Object();
        assertTrue(server.TSetConnectionExtra(idb, extra));
        assertSame(extra, server.TGetConnectionExtra(idb));
        // The 300 ms silence sweep is expected to close b, and the test waits only for that close.
        assertTrue(server.TDisconnectSilenceConnections(300, true));
        se.await("close " + idb);
        // A 10 second age limit leaves a open for at least 200 ms, while a 100 ms limit closes it.
        assertTrue(server.TDisconnectLongConnections(10000, true));
        assertFalse(se.within("close " + ida, 200));
        assertTrue(server.TDisconnectLongConnections(100, true));
        se.await("close " + ida);
        // With a limit of one connection, c connects, d is closed, and the count stays at 1.
        server.TSetMaxConnectionCount(1);
        Events ce = new Events(), de = new Events();
        TcpClient c = client(ce), d = refused(de);
        de.await("close");
        assertEquals(1, server.TGetConnectionCount());
        c.TStop();
        se.await("close");
        // OnAccept now returns 2. The test then expects no close event on the server within 300 ms
        // and no open connections.
        se.acceptResult = 2;
        TcpClient e = refused(new Events());
        assertFalse(se.within("close", 300));
        assertEquals(0, server.TGetConnectionCount());
        for (TcpClient x : new TcpClient[]{a, b, c, d, e}) {
            x.TStop();
            x.TDestroy(false);
        }
    }
}
