/*
 * A single test listener that implements every server, client and agent callback interface and
 * turns each callback into a line of text such as "accept 3" or "pull 3 6". Callbacks run on other
 * threads and append lines under the object's lock, waking any waiter. The test thread calls await
 * to take the first line with a given prefix, or within to check for one after a delay. Static
 * helpers parse ids, encode UTF-8, find free ports, write temporary files and check that destroyed
 * components are collected.
 */
package com.midebex.hpsocket;

import com.midebex.hpsocket.Agent.HPAgentBaseApi;
import com.midebex.hpsocket.Agent.HPAgentBaseListener;
import com.midebex.hpsocket.Client.HPClientBaseApi;
import com.midebex.hpsocket.Server.HPServerBaseApi;
import com.midebex.hpsocket.Server.HPServerBaseListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

/** Records every event of a component as text ("receive 3 hello", "close 3 5 0") for the tests to wait on. */
public class Events implements HPServerBaseListener, HPServerBaseApi.HPServerReceiveListener,
        HPServerBaseApi.HPServerPullReceiveListener, HPClientBaseApi.HPClientListener,
        HPClientBaseApi.HPClientReceiveListener, HPClientBaseApi.HPClientPullReceiveListener,
        HPAgentBaseListener, HPAgentBaseApi.HPAgentReceiveListener, HPAgentBaseApi.HPAgentPullReceiveListener {
    private final List<String> seen = new ArrayList<>();
    /**
     * Returned by OnAccept in place of 0. It is volatile because the test thread sets it and a
     * callback thread reads it.
     */
    public volatile int acceptResult;

    private synchronized int add(String event) {
        seen.add(event);
        // Wakes any await blocked in wait so that it rescans the list.
        notifyAll();
        return 0;
    }

    /** Waits up to 5 s for an event that starts with prefix, and takes it. */
    public synchronized String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Recomputes the time left after every wake-up, so unrelated notifies never stretch the 5
        // second limit; wait releases the lock so that callbacks can still add lines.
        for (long left = 5000; left > 0; left = end - System.currentTimeMillis()) {
            for (Iterator<String> it = seen.iterator(); it.hasNext(); ) {
                String e = it.next();
                if (e.startsWith(prefix)) {
                    // Removing the match means a later await with the same prefix gets the next
                    // one, for example the second of two "accept" lines.
                    it.remove();
                    return e;
                }
            }
            wait(left);
        }
        throw new AssertionError("no event '" + prefix + "' in " + seen);
    }

    /** Whether an event that starts with prefix came within ms. */
    public boolean within(String prefix, long ms) throws InterruptedException {
        // Sleeps without holding the lock, then only looks and removes nothing; within(prefix, 0)
        // checks just what has already arrived.
        Thread.sleep(ms);
        synchronized (this) {
            return seen.stream().anyMatch(e -> e.startsWith(prefix));
        }
    }

    public static int id(String event) {
        // Takes the second space-separated field, for example 3 from "receive 3 hello".
        return Integer.parseInt(event.split(" ")[1]);
    }

    public static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Fails unless the component that destroyed makes and destroys is then collected, no native object holding it. */
    public static void released(Supplier<Object> destroyed) throws InterruptedException {
        WeakReference<Object> r = new WeakReference<>(destroyed.get());
        // Up to 100 collection rounds, 10 ms apart, before giving up.
        for (int i = 0; i < 100 && r.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        if (r.get() != null) throw new AssertionError("a native object still holds " + r.get());
    }

    /** A temporary file that holds text. */
    public static String file(String text) throws IOException {
        File f = File.createTempFile("small", ".txt");
        // The file is deleted when the JVM exits.
        f.deleteOnExit();
        Files.write(f.toPath(), b(text));
        return f.getPath();
    }

    private static String s(byte[] d) {
        return new String(d, StandardCharsets.UTF_8);
    }

    public int OnPrepareListen() { return add("prepare-listen"); }
    public int OnPrepareConnect(int id) { return add("prepare-connect " + id); }
    /**
     * Records the accept but returns acceptResult rather than the 0 that the other callbacks
     * return.
     */
    public int OnAccept(int id) { add("accept " + id); return acceptResult; }
    public int OnConnect(int id) { return add("connect " + id); }
    public int OnHandShake(int id) { return add("handshake " + id); }
    public int OnSend(int id, byte[] d) { return add("send " + id + " " + s(d)); }
    public int OnReceive(int id, byte[] d) { return add("receive " + id + " " + s(d)); }
    public int OnPullReceive(int id, int n) { return add("pull " + id + " " + n); }
    /**
     * The count-based OnReceive overload records the same "pull id n" line as OnPullReceive.
     */
    public int OnReceive(int id, int n) { return OnPullReceive(id, n); }
    public int OnClose(int id, int op, int err) { return add("close " + id + " " + op + " " + err); }
    public int OnShutdown() { return add("shutdown"); }
}
