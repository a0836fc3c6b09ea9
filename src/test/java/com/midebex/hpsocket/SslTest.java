/*
 * TLS tests for the plain, pack and pull servers and clients and for the TCP agent. Before any
 * test runs, the openssl command line creates two CAs in a temporary directory: ca signs a
 * certificate for CN server and ca2 signs one for CN localhost. Servers load the "server" pair
 * without verifying peers. Clients present no certificate and verify the server against one given
 * CA file. The tests check which CA and host-name pairs complete a handshake, a handshake started
 * by hand, and data flow for every component type.
 */
package com.midebex.hpsocket;

import com.midebex.hpsocket.Agent.HPTcpAgent;
import com.midebex.hpsocket.Client.TcpClient;
import com.midebex.hpsocket.Client.TcpPackClient;
import com.midebex.hpsocket.Client.TcpPullClient;
import com.midebex.hpsocket.Server.HPTcpServer;
import com.midebex.hpsocket.Server.TcpPackServer;
import com.midebex.hpsocket.Server.TcpPullServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static com.midebex.hpsocket.Events.b;
import static com.midebex.hpsocket.Events.id;
import static org.junit.jupiter.api.Assertions.*;

class SslTest {
    static final int VERIFY_NONE = 0, VERIFY_PEER = 1;
    static String dir;

    /** Two CAs: ca signs "server", ca2 signs "localhost". */
    @BeforeAll
    static void certificates() throws Exception {
        // The trailing slash lets file names be appended directly.
        dir = Files.createTempDirectory("certs").toString() + "/";
        // Each key is an EC P-256 key with no passphrase (-nodes) and a certificate valid for 2
        // days.
        String key = "-newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 2 ";
        openssl("req -x509 " + key + "-keyout ca.key -out ca.pem -subj /CN=ca");
        openssl("req -x509 " + key + "-keyout ca2.key -out ca2.pem -subj /CN=ca2");
        openssl("req -x509 " + key + "-keyout server.key -out server.pem -subj /CN=server -CA ca.pem -CAkey ca.key");
        openssl("req -x509 " + key + "-keyout localhost.key -out localhost.pem -subj /CN=localhost -CA ca2.pem -CAkey ca2.key");
    }

    static void openssl(String args) throws Exception {
        // Arguments are split on single spaces, and dir is the working directory, so the bare file
        // names above are created inside it.
        Process p = new ProcessBuilder(("openssl " + args).split(" ")).directory(new File(dir)).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    static <T extends HPTcpServer> T server(T s, Events se) {
        s.setServerBaseListener(se);
        s.setHPServerReceiveListener(se);
        s.setHPServerPullReceiveListener(se);
        // The server loads server.pem and server.key in VERIFY_NONE mode, with no CA file.
        assertTrue(s.TSetupSSLContext(VERIFY_NONE, dir + "server.pem", dir + "server.key", null, null));
        assertTrue(s.TStart("127.0.0.1", 0));
        return s;
    }

    static <T extends TcpClient> T client(T c, Events ce, String ca) {
        c.SetHPClientListener(ce);
        c.SetReceiveListener(ce);
        c.SetPullReceiveListener(ce);
        // The client loads no certificate or key, only the CA file it verifies the server against,
        // in VERIFY_PEER mode.
        assertTrue(c.TSetupSSLContext(VERIFY_PEER, null, null, null, dir + ca));
        return c;
    }

    @Test
    void clientVerifiesTheServerAndItsNamedContext() throws Exception {
        Events se = new Events(), ce = new Events(), be = new Events(), ne = new Events();
        HPTcpServer s = server(new HPTcpServer(true), se);
        assertTrue(s.TIsSecure());
        // Adds a second context that serves the localhost certificate.
        assertTrue(s.TAddSSLContext(VERIFY_NONE, dir + "localhost.pem", dir + "localhost.key", null, null));
        int port = s.TGetListenPort();
        TcpClient c = client(new TcpClient(true), ce, "ca.pem");
        // A client that trusts ca and connects by IP address completes the handshake and exchanges
        // data both ways.
        assertTrue(c.TStart("127.0.0.1", port, false));
        ce.await("handshake");
        int id = id(se.await("handshake"));
        assertTrue(c.TSend(b("secret")));
        se.await("receive " + id + " secret");
        s.TSendData(id, b("answer"));
        ce.await("receive " + c.TGetConnectionID() + " answer");

        // A client that trusts only ca2 and connects by IP address gets a close and never a
        // handshake.
        TcpClient bad = client(new TcpClient(true), be, "ca2.pem");
        bad.TStart("127.0.0.1", port, false);
        be.await("close");
        assertFalse(be.within("handshake", 0));

        TcpClient named = client(new TcpClient(true), ne, "ca2.pem");
        // The same ca2-only setup, connecting by the name "localhost", is expected to complete the
        // handshake, which it can only do with the added localhost context.
        assertTrue(named.TStart("localhost", port, false));
        ne.await("handshake");
        for (TcpClient x : new TcpClient[]{c, bad, named}) x.TStop();
        s.TStop();
        // The SSL context is cleaned up after the server has stopped.
        s.TCleanupSSLContext();
    }

    @Test
    void handShakeWaitsForItsCall() throws Exception {
        Events se = new Events(), ce = new Events();
        HPTcpServer s = new HPTcpServer(true);
        // Automatic handshake is turned off before server() sets up the context and starts the
        // server.
        s.TSetSSLAutoHandShake(false);
        server(s, se);
        TcpClient c = client(new TcpClient(true), ce, "ca.pem");
        c.TSetSSLAutoHandShake(false);
        assertTrue(c.TStart("127.0.0.1", s.TGetListenPort(), false));
        int id = id(se.await("accept"));
        // The data is sent before any handshake, and the server must report neither a receive nor
        // a handshake within 300 ms.
        assertTrue(c.TSend(b("early")));
        assertFalse(se.within("receive", 300) || se.within("handshake", 0));
        // Each side starts its handshake explicitly, and only after both handshakes does the early
        // data arrive.
        assertTrue(s.TStartSSLHandShake(id));
        c.TStartSSLHandShake();
        ce.await("handshake");
        se.await("handshake " + id);
        se.await("receive " + id + " early");
        c.TStop();
        s.TStop();
    }

    @Test
    void packPullAndAgentOverTls() throws Exception {
        Events pe = new Events(), pce = new Events(), le = new Events(), lce = new Events(), te = new Events(), ae = new Events();
        TcpPackServer pack = server(new TcpPackServer(true), pe);
        TcpPackClient pc = client(new TcpPackClient(true), pce, "ca.pem");
        assertTrue(pc.TStart("127.0.0.1", pack.TGetListenPort(), false));
        // Two TLS pack sends are expected as two separate receives, "packet" followed by "second".
        assertTrue(pc.TSend(b("packet")) && pc.TSend(b("second")));
        int id = id(pe.await("receive"));
        pe.await("receive " + id + " second");

        TcpPullServer pull = server(new TcpPullServer(true), le);
        TcpPullClient lc = client(new TcpPullClient(true), lce, "ca.pem");
        assertTrue(lc.TStart("127.0.0.1", pull.TGetListenPort(), false));
        lc.TSend(b("pull"));
        int lid = id(le.await("pull"));
        byte[] four = new byte[4];
        // Over TLS the pull server still reports a count, and a fetch of 4 bytes gets "pull".
        assertEquals(0, pull.TFetch(lid, four));
        assertArrayEquals(b("pull"), four);

        HPTcpServer tcp = server(new HPTcpServer(true), te);
        HPTcpAgent agent = new HPTcpAgent(true);
        agent.setAgentBaseListener(ae);
        agent.setOnReceiveListener(ae);
        // The agent trusts ca.pem, like the clients, and reports its handshake per connection id.
        assertTrue(agent.TSetupSSLContext(VERIFY_PEER, null, null, null, dir + "ca.pem"));
        agent.TStart("127.0.0.1", false);
        int aid = agent.TConnect("127.0.0.1", tcp.TGetListenPort());
        ae.await("handshake " + aid);
        agent.TSendData(aid, b("agent"));
        int tid = id(te.await("receive"));
        tcp.TSendData(tid, b("back"));
        ae.await("receive " + aid + " back");
        pc.TStop();
        lc.TStop();
        agent.TStop();
        pack.TStop();
        pull.TStop();
        tcp.TStop();
    }
}
