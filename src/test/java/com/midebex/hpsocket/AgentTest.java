/*
 * Tests for the agent components, each of which opens several outgoing connections from one
 * object. They cover the plain TCP agent talking to two servers, connecting where nothing listens,
 * sending a small file, and the pack and pull agents. Every server comes from serve, which makes
 * one Events recorder its base and receive listener, starts it on a loopback port and adds it to
 * the list that the after-each hook stops. Each test then drives both sides and waits on the
 * recorded event strings.
 */
package com.midebex.hpsocket;

import com.midebex.hpsocket.Agent.HPTcpAgent;
import com.midebex.hpsocket.Agent.HPTcpPackAgent;
import com.midebex.hpsocket.Agent.HPTcpPullAgent;
import com.midebex.hpsocket.Server.HPServerBaseApi;
import com.midebex.hpsocket.Server.HPTcpServer;
import com.midebex.hpsocket.Server.TcpPackServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.midebex.hpsocket.Events.b;
import static com.midebex.hpsocket.Events.id;
import static org.junit.jupiter.api.Assertions.*;

class AgentTest {
    List<HPServerBaseApi> servers = new ArrayList<>();

    <T extends HPServerBaseApi> T serve(T server, Events se) {
        server.setServerBaseListener(se);
        server.setHPServerReceiveListener(se);
        // Port 0 lets the system pick the port, and the tests read it back with TGetListenPort.
        assertTrue(server.TStart("127.0.0.1", 0));
        servers.add(server);
        return server;
    }

    @AfterEach
    void stop() {
        // Servers are only stopped here; each test destroys its own agents.
        for (HPServerBaseApi s : servers) s.TStop();
    }

    @Test
    void agentTalksToTwoServers() throws Exception {
        Events e1 = new Events(), e2 = new Events(), ae = new Events();
        HPTcpServer s1 = serve(new HPTcpServer(), e1), s2 = serve(new HPTcpServer(), e2);
        HPTcpAgent agent = new HPTcpAgent();
        agent.setAgentBaseListener(ae);
        agent.setOnReceiveListener(ae);
        assertTrue(agent.TStart("127.0.0.1", false));
        int id1 = agent.TConnect("127.0.0.1", s1.TGetListenPort());
        int id2 = agent.TConnectWithExtra("127.0.0.1", s2.TGetListenPort(), b("extra"));
        ae.await("connect " + id1);
        ae.await("connect " + id2);
        int[] ids = agent.TGetAllConnectionIDs();
        // The expected array is ascending, so it assumes the first connection received the smaller
        // id.
        Arrays.sort(ids);
        assertArrayEquals(new int[]{id1, id2}, ids);
        assertFalse(agent.TIsConnected(0));
        assertArrayEquals(b("extra"), (byte[]) agent.TGetConnectionExtra(id2));
        // The server-side ids come from each server's accept event and are separate from the
        // agent's ids.
        int c1 = id(e1.await("accept")), c2 = id(e2.await("accept"));
        assertTrue(agent.TSendData(id1, b("to one")));
        // Offset 2 skips the two underscores, so the server receives "to two".
        assertTrue(agent.TSendPart(id2, b("__to two"), 2));
        e1.await("receive " + c1 + " to one");
        e2.await("receive " + c2 + " to two");
        s1.TSendData(c1, b("from one"));
        s2.TSendData(c2, b("from two"));
        ae.await("receive " + id1 + " from one");
        ae.await("receive " + id2 + " from two");
        assertTrue(agent.TDisconnect(id1, true));
        // After the disconnect the agent reports a close with fields 5 and 0, and server one sees
        // the close on its side, which leaves one connection.
        ae.await("close " + id1 + " 5 0");
        e1.await("close " + c1);
        assertEquals(1, agent.TGetConnectionCount());
        // Stopping the agent closes the remaining connection first and only then reports shutdown.
        assertTrue(agent.TStop());
        ae.await("close " + id2);
        ae.await("shutdown");
        agent.TDestroy(false);
    }

    @Test
    void connectToNoListenerFails() throws Exception {
        // freePort closes its socket before returning, so nothing listens on this port.
        int nobody = Events.freePort();
        HPTcpAgent sync = new HPTcpAgent(), async = new HPTcpAgent();
        Events ae = new Events();
        async.setAgentBaseListener(ae);
        assertTrue(sync.TStart("127.0.0.1", false) && async.TStart("127.0.0.1", true));
        // The agent started with false fails at once with -1 and a nonzero last error. The one
        // started with true may still hand out an id and report the failure later as a close whose
        // second field is 2, so the test waits only when an id came back.
        assertEquals(-1, sync.TConnect("127.0.0.1", nobody));
        assertNotEquals(0, sync.TGetLastError());
        int id = async.TConnect("127.0.0.1", nobody);
        if (id != -1) ae.await("close " + id + " 2 ");
        sync.TDestroy(false);
        async.TDestroy(false);
    }

    @Test
    void agentSendsSmallFile() throws Exception {
        String f = Events.file("file");
        Events se = new Events();
        HPTcpServer s = serve(new HPTcpServer(), se);
        HPTcpAgent agent = new HPTcpAgent();
        // Started with a null bind address.
        agent.TStart(null, false);
        int id = agent.TConnect("localhost", s.TGetListenPort());
        // The head "(" and tail ")" wrap the file content "file", and the server is expected to
        // receive "(file)" in one receive event.
        assertTrue(agent.TSendSmallFile(id, f, b("("), b(")")));
        se.await("receive " + id(se.await("accept")) + " (file)");
        agent.TDestroy(false);
    }

    @Test
    void packAndPullAgents() throws Exception {
        Events se = new Events(), pe = new Events(), le = new Events();
        TcpPackServer packServer = serve(new TcpPackServer(), se);
        HPTcpPackAgent pack = new HPTcpPackAgent();
        pack.setAgentBaseListener(pe);
        pack.setOnReceiveListener(pe);
        pack.TStart("127.0.0.1", false);
        int pid = pack.TConnect("127.0.0.1", packServer.TGetListenPort());
        // The array parts "who" and "le" go out as a single packet, and pack framing keeps "two"
        // as a separate receive.
        assertTrue(pack.TSendData(pid, new Object[]{b("who"), b("le")}) && pack.TSendData(pid, b("two")));
        // The first receive only supplies the server-side id; the second wait checks that "two"
        // arrived on its own.
        int sid = id(se.await("receive"));
        se.await("receive " + sid + " two");
        packServer.TSendData(sid, b("answer"));
        pe.await("receive " + pid + " answer");

        Events te = new Events();
        HPTcpServer tcp = serve(new HPTcpServer(), te);
        HPTcpPullAgent pull = new HPTcpPullAgent();
        pull.setAgentBaseListener(le);
        pull.setOnPullReceiveListener(le);
        pull.TStart("127.0.0.1", false);
        int lid = pull.TConnect("127.0.0.1", tcp.TGetListenPort());
        tcp.TSendData(id(te.await("accept")), b("pulled"));
        // The pull listener reports only the byte count, 6 for "pulled"; the bytes stay buffered
        // until they are fetched.
        le.await("pull " + lid + " 6");
        byte[] four = new byte[4], two = new byte[2];
        // TPeek leaves the bytes in place, so the first fetch still returns "pull". The next fetch
        // of 4 returns 1 because only 2 bytes remain, and a fetch of 2 then gets "ed".
        assertEquals(0, pull.TPeek(lid, four));
        assertArrayEquals(b("pull"), four);
        assertEquals(0, pull.TFetch(lid, four));
        assertEquals(1, pull.TFetch(lid, four));
        assertEquals(0, pull.TFetch(lid, two));
        assertArrayEquals(b("ed"), two);
        pack.TDestroy(false);
        // The pull agent is released with Destroy, not TDestroy.
        pull.Destroy(false);
    }
}
