// JNI bridge of voldevhp-lib: one function for every native method of the Java components, each
// driving a hp::Socket of the socket library (stubs/hpsocket), whose events come back to the Java
// object's On* methods through JListener.
#include <jni.h>
#include <cstring>
#include "hpsocket.h"
#include "com_midebex_hpsocket_Agent_HPAgentBaseApi.h"
#include "com_midebex_hpsocket_Agent_HPTcpAgent.h"
#include "com_midebex_hpsocket_Agent_HPTcpPackAgent.h"
#include "com_midebex_hpsocket_Agent_HPTcpPullAgent.h"
#include "com_midebex_hpsocket_Client_HPClientBaseApi.h"
#include "com_midebex_hpsocket_Client_TcpClient.h"
#include "com_midebex_hpsocket_Client_TcpPackClient.h"
#include "com_midebex_hpsocket_Client_TcpPullClient.h"
#include "com_midebex_hpsocket_Client_UdpArqClient.h"
#include "com_midebex_hpsocket_Client_UdpCast.h"
#include "com_midebex_hpsocket_Client_UdpClient.h"
#include "com_midebex_hpsocket_Server_HPServerBaseApi.h"
#include "com_midebex_hpsocket_Server_HPTcpServer.h"
#include "com_midebex_hpsocket_Server_TcpPackServer.h"
#include "com_midebex_hpsocket_Server_TcpPullServer.h"
#include "com_midebex_hpsocket_Server_UdpArqServer.h"
#include "com_midebex_hpsocket_Server_UdpServer.h"

#define S(p) ((hp::Socket*)(p))
#define J(ret, cls, name) J_(ret, cls, name)
#define J_(ret, cls, name) extern "C" JNIEXPORT ret JNICALL Java_com_midebex_hpsocket_##cls##_##name
#define P JNIEnv* e, jobject, jlong p

static JavaVM* vm;
static const char* const EVN[] = {"OnPrepareListen", "OnPrepareConnect", "OnAccept", "OnConnect", "OnHandShake",
                                  "OnSend", "OnReceive", "OnPullReceive", "OnClose", "OnShutdown"};
static const char* const EVS[] = {"()I", "(I)I", "(I)I", "(I)I", "(I)I", "(I[B)I", "(I[B)I", "(II)I", "(III)I", "()I"};

// Detaches the I/O thread from the JVM when it ends.
struct Detach {
    bool on = false;
    ~Detach() { if (on) vm->DetachCurrentThread(); }
};
static thread_local Detach detach;

static JNIEnv* env() {
    JNIEnv* e;
    if (vm->GetEnv((void**)&e, JNI_VERSION_1_6) != JNI_OK) {
        vm->AttachCurrentThreadAsDaemon((void**)&e, nullptr);
        detach.on = true;
    }
    return e;
}

static jbyteArray bytes(JNIEnv* e, const char* d, size_t n) {
    jbyteArray a = e->NewByteArray(n);
    e->SetByteArrayRegion(a, 0, n, (const jbyte*)d);
    return a;
}

// Calls the Java object's On* method of each event, where its class has one.
struct JListener : hp::Listener {
    hp::Socket* sock = nullptr;
    jobject obj;
    jmethodID m[hp::EV_COUNT];
    JListener(JNIEnv* e, jobject o) : obj(e->NewGlobalRef(o)) {
        jclass c = e->GetObjectClass(o);
        for (int i = 0; i < hp::EV_COUNT; i++)
            if (!(m[i] = e->GetMethodID(c, EVN[i], EVS[i]))) e->ExceptionClear();
        e->DeleteLocalRef(c);
    }
    int On(hp::Event ev, int id, const char* d, int n, int a, int b) override {
        if (!m[ev]) return 0;
        JNIEnv* e = env();
        jint r;
        if (ev == hp::EV_SEND || ev == hp::EV_RECEIVE) {
            jbyteArray arr = bytes(e, d, n);
            r = e->CallIntMethod(obj, m[ev], id, arr);
            e->DeleteLocalRef(arr);
        } else {
            r = e->CallIntMethod(obj, m[ev], id, a, b);
        }
        if (e->ExceptionCheck()) {
            e->ExceptionDescribe();
            e->ExceptionClear();
            r = 0;
        }
        void** x = ev == hp::EV_CLOSE ? sock->ExtraOf(id) : nullptr;
        if (x && *x) e->DeleteGlobalRef((jobject)*x), *x = nullptr;
        return r;
    }
};

static jlong mk(JNIEnv* e, jobject o, hp::Role r, hp::Proto p, hp::Mode m, bool ssl) {
    e->GetJavaVM(&vm);
    JListener* l = new JListener(e, o);
    return (jlong)(l->sock = new hp::Socket(r, p, m, ssl, l));
}

// Stops and frees the socket; the connections' extras go with their OnClose.
static void rm(JNIEnv* e, jlong p) {
    if (!p) return;
    JListener* l = (JListener*)S(p)->L;
    jobject x = (jobject)S(p)->extra;
    delete S(p);
    if (x) e->DeleteGlobalRef(x);
    e->DeleteGlobalRef(l->obj);
    delete l;
}

// A Java string as UTF-8 for the length of a call; null stays null.
struct Str {
    JNIEnv* e; jstring s; const char* c;
    Str(JNIEnv* e, jstring s) : e(e), s(s), c(s ? e->GetStringUTFChars(s, nullptr) : nullptr) {}
    ~Str() { if (c) e->ReleaseStringUTFChars(s, c); }
    operator const char*() const { return c; }
};

static std::string buf(JNIEnv* e, jbyteArray a) {
    std::string s(a ? e->GetArrayLength(a) : 0, '\0');
    if (!s.empty()) e->GetByteArrayRegion(a, 0, s.size(), (jbyte*)&s[0]);
    return s;
}

static jboolean sendPart(JNIEnv* e, jlong p, int id, jbyteArray a, jint off) {
    std::string s = buf(e, a);
    if (off < 0 || (size_t)off > s.size()) return false;
    return S(p)->Send(id, s.data() + off, s.size() - off);
}

static jboolean sendPackets(JNIEnv* e, jlong p, int id, jobjectArray a) {
    std::string s;
    for (jsize i = 0, n = a ? e->GetArrayLength(a) : 0; i < n; i++) {
        jbyteArray b = (jbyteArray)e->GetObjectArrayElement(a, i);
        s += buf(e, b);
        e->DeleteLocalRef(b);
    }
    return S(p)->Send(id, s.data(), s.size());
}

static jboolean sendFile(JNIEnv* e, jlong p, int id, jstring f, jbyteArray h, jbyteArray t) {
    return S(p)->SendFile(id, Str(e, f), buf(e, h), buf(e, t));
}

static jstring addr(JNIEnv* e, jlong p, int id, bool local) {
    int port;
    return e->NewStringUTF(S(p)->Addr(id, local, &port).c_str());
}

static jint port(jlong p, int id, bool local) {
    int port;
    S(p)->Addr(id, local, &port);
    return port;
}

// A connection's extra (a client's own with id 0), kept as a global reference.
static jboolean setExtra(JNIEnv* e, jlong p, int id, jobject o) {
    std::lock_guard<std::recursive_mutex> g(S(p)->mu);
    void** x = id ? S(p)->ExtraOf(id) : &S(p)->extra;
    if (!x) return false;
    if (*x) e->DeleteGlobalRef((jobject)*x);
    *x = o ? e->NewGlobalRef(o) : nullptr;
    return true;
}

static jobject getExtra(JNIEnv* e, jlong p, int id) {
    std::lock_guard<std::recursive_mutex> g(S(p)->mu);
    void** x = id ? S(p)->ExtraOf(id) : &S(p)->extra;
    return x && *x ? e->NewLocalRef((jobject)*x) : nullptr;
}

static jint fetch(JNIEnv* e, jlong p, int id, jbyteArray a, bool remove) {
    std::string s(e->GetArrayLength(a), '\0');
    int r = S(p)->Fetch(id, &s[0], s.size(), remove);
    if (r == 0) e->SetByteArrayRegion(a, 0, s.size(), (const jbyte*)s.data());
    return r;
}

static jboolean setupSSL(JNIEnv* e, jlong p, jint mode, jstring cert, jstring key, jstring pw, jstring ca, bool add) {
    return S(p)->SetupSSL(mode, Str(e, cert), Str(e, key), Str(e, pw), Str(e, ca), add);
}

// Settings; the UDP and ARQ wrappers that pass a destroyed (0) handle set nothing and read 0.
#define OPT(cls, name) \
    J(void, cls, Set##name)(P, jint v) { if (p) S(p)->opt[hp::O_##name] = v; } \
    J(jint, cls, Get##name)(P) { return p ? S(p)->opt[hp::O_##name] : 0; }
#define BOPT(cls, name, is) \
    J(void, cls, Set##name)(P, jboolean v) { if (p) S(p)->opt[hp::O_##name] = v; } \
    J(jboolean, cls, is##name)(P) { return p && S(p)->opt[hp::O_##name] != 0; }
#define MAKE(cls, name, role, proto, mode) \
    J(jlong, cls, name)(JNIEnv* e, jobject o, jboolean ssl) { return mk(e, o, hp::role, hp::proto, hp::mode, ssl); }
#define MAKE0(cls, role, proto) \
    J(jlong, cls, Create)(JNIEnv* e, jobject o) { return mk(e, o, hp::role, hp::proto, hp::PLAIN, false); }
#define DROP(cls, name) J(void, cls, name)(P, jboolean) { rm(e, p); }
#define TUNING(cls) OPT(cls, SocketBufferSize) OPT(cls, KeepAliveTime) OPT(cls, KeepAliveInterval)
#define PACK(cls) OPT(cls, MaxPackSize) OPT(cls, PackHeaderFlag)
#define PULL(cls) \
    J(jint, cls, Fetch)(P, jint id, jbyteArray a) { return fetch(e, p, id, a, true); } \
    J(jint, cls, Peek)(P, jint id, jbyteArray a) { return fetch(e, p, id, a, false); }
#define SMALL_FILE(cls) \
    J(jboolean, cls, SendSmallFile)(P, jint id, jstring f, jbyteArray h, jbyteArray t) \
    { return sendFile(e, p, id, f, h, t); }
#define ARQ(cls, is) \
    BOPT(cls, NoDelay, is) BOPT(cls, TurnoffCongestCtrl, is) OPT(cls, FlushInterval) OPT(cls, ResendByAcks) \
    OPT(cls, SendWndSize) OPT(cls, RecvWndSize) OPT(cls, MinRto) OPT(cls, FastLimit) OPT(cls, MaxTransUnit) \
    OPT(cls, MaxMessageSize) OPT(cls, HandShakeTimeout)

// What servers and agents share: many connections, each named by its id.
#define MULTI(cls) \
    J(jboolean, cls, Stop)(P) { return S(p)->Stop(); } \
    J(jboolean, cls, Disconnect)(P, jint id, jboolean) { return S(p)->Disconnect(id); } \
    J(jboolean, cls, DisconnectLongConnections)(P, jint ms, jboolean) { return S(p)->DisconnectOlder(ms, false); } \
    J(jboolean, cls, DisconnectSilenceConnections)(P, jint ms, jboolean) { return S(p)->DisconnectOlder(ms, true); } \
    J(jboolean, cls, HasStarted)(P) { return S(p)->state == 1; } \
    J(jint, cls, GetState)(P) { return S(p)->state; } \
    J(jint, cls, GetLastError)(P) { return S(p)->lastError; } \
    J(jstring, cls, GetLastErrorDesc)(P) { return e->NewStringUTF(S(p)->ErrorDesc().c_str()); } \
    J(jint, cls, GetPendingDataLength)(P, jint id) { return S(p)->Pending(id); } \
    J(jint, cls, GetConnectionCount)(P) { return S(p)->Count(); } \
    J(jint, cls, GetConnectPeriod)(P, jint id) { return S(p)->Period(id, false); } \
    J(jint, cls, GetSilencePeriod)(P, jint id) { return S(p)->Period(id, true); } \
    J(jint, cls, GetRemotePort)(P, jint id) { return port(p, id, false); } \
    J(jstring, cls, GetRemoteAddress)(P, jint id) { return addr(e, p, id, false); } \
    J(jboolean, cls, SetConnectionExtra)(P, jint id, jobject o) { return setExtra(e, p, id, o); } \
    J(jobject, cls, GetConnectionExtra)(P, jint id) { return getExtra(e, p, id); } \
    J(jboolean, cls, IsSecure)(P) { return S(p)->ssl; } \
    J(jboolean, cls, PauseReceive)(P, jint id, jboolean b) { return S(p)->Pause(id, b); } \
    J(jboolean, cls, IsPauseReceive)(P, jint id) { return S(p)->IsPaused(id); } \
    J(jboolean, cls, SendPart)(P, jint id, jbyteArray a, jint off) { return sendPart(e, p, id, a, off); } \
    J(jboolean, cls, SendPackets)(P, jint id, jobjectArray a) { return sendPackets(e, p, id, a); } \
    J(jboolean, cls, SetupSSLContext)(P, jint m, jstring c, jstring k, jstring w, jstring a) \
    { return setupSSL(e, p, m, c, k, w, a, false); } \
    J(jboolean, cls, StartSSLHandShake)(P, jint id) { return S(p)->StartHandShake(id); } \
    J(void, cls, CleanupSSLContext)(P) { S(p)->CleanupSSL(); } \
    BOPT(cls, SSLAutoHandShake, Is) BOPT(cls, MarkSilence, Is) OPT(cls, MaxConnectionCount) \
    OPT(cls, FreeSocketObjLockTime) OPT(cls, FreeSocketObjPool) OPT(cls, FreeBufferObjPool) \
    OPT(cls, FreeSocketObjHold) OPT(cls, FreeBufferObjHold) OPT(cls, WorkerThreadCount)

// ---- servers ----
MULTI(Server_HPServerBaseApi)
J(jboolean, Server_HPServerBaseApi, Start)(P, jstring a, jint port) { return S(p)->Start(Str(e, a), port); }
J(jint, Server_HPServerBaseApi, GetListenPort)(P) { return port(p, 0, true); }
J(jstring, Server_HPServerBaseApi, GetListenAddress)(P) { return addr(e, p, 0, true); }
J(jint, Server_HPServerBaseApi, GetLocalAddressPort)(P, jint id) { return port(p, id, true); }
J(jstring, Server_HPServerBaseApi, GetLocalAddress)(P, jint id) { return addr(e, p, id, true); }
J(jboolean, Server_HPServerBaseApi, SendData)(P, jint id, jbyteArray a) { return sendPart(e, p, id, a, 0); }
J(jboolean, Server_HPServerBaseApi, AddSSLContext)(P, jint m, jstring c, jstring k, jstring w, jstring a)
{ return setupSSL(e, p, m, c, k, w, a, true); }

MAKE(Server_HPTcpServer, CreateTcpServer, SERVER, TCP, PLAIN)
DROP(Server_HPTcpServer, DestroyTcpServer)
TUNING(Server_HPTcpServer)
OPT(Server_HPTcpServer, AcceptSocketCount)
OPT(Server_HPTcpServer, SocketListenQueue)
SMALL_FILE(Server_HPTcpServer)

MAKE(Server_TcpPackServer, Create, SERVER, TCP, PACK)
DROP(Server_TcpPackServer, Destroy)
PACK(Server_TcpPackServer)

MAKE(Server_TcpPullServer, Create, SERVER, TCP, PULL)
DROP(Server_TcpPullServer, Destroy)
PULL(Server_TcpPullServer)

MAKE0(Server_UdpServer, SERVER, UDP)
J(void, Server_UdpServer, Destroy)(P) { rm(e, p); }
OPT(Server_UdpServer, MaxDatagramSize)
OPT(Server_UdpServer, PostReceiveCount)
OPT(Server_UdpServer, DetectAttempts)
OPT(Server_UdpServer, DetectInterval)

MAKE0(Server_UdpArqServer, SERVER, ARQ)
J(void, Server_UdpArqServer, Destroy)(P) { rm(e, p); }
ARQ(Server_UdpArqServer, Is)
J(jint, Server_UdpArqServer, GetWaitingSendMessageCount)(P, jint id) { return p ? S(p)->WaitingMessages(id) : 0; }

// ---- agents ----
MULTI(Agent_HPAgentBaseApi)
J(jboolean, Agent_HPAgentBaseApi, Start)(P, jstring a, jboolean async) { return S(p)->StartAgent(Str(e, a), async); }
J(jint, Agent_HPAgentBaseApi, Connect)(P, jstring a, jint port) { return S(p)->Connect(Str(e, a), port); }
J(jint, Agent_HPAgentBaseApi, ConnectWithExtra)(P, jstring a, jint port, jbyteArray x) {
    jint id = S(p)->Connect(Str(e, a), port);
    if (id > 0) setExtra(e, p, id, x);
    return id;
}
J(jboolean, Agent_HPAgentBaseApi, Send)(P, jint id, jbyteArray a) { return sendPart(e, p, id, a, 0); }
J(jintArray, Agent_HPAgentBaseApi, GetAllConnectionIDs)(P) {
    std::vector<int> v = S(p)->IDs();
    jintArray a = e->NewIntArray(v.size());
    e->SetIntArrayRegion(a, 0, v.size(), (const jint*)v.data());
    return a;
}
J(jstring, Agent_HPAgentBaseApi, GetRemoteHostAddress)(P, jint id) {
    int port;
    return e->NewStringUTF(S(p)->Host(id, &port).c_str());
}
J(jint, Agent_HPAgentBaseApi, GetRemoteHostPort)(P, jint id) {
    int port;
    S(p)->Host(id, &port);
    return port;
}
J(jboolean, Agent_HPAgentBaseApi, IsConnected)(P, jint id) { return S(p)->IsConnected(id); }

MAKE(Agent_HPTcpAgent, Create, AGENT, TCP, PLAIN)
DROP(Agent_HPTcpAgent, Destroy)
TUNING(Agent_HPTcpAgent)
SMALL_FILE(Agent_HPTcpAgent)

MAKE(Agent_HPTcpPackAgent, Create, AGENT, TCP, PACK)
DROP(Agent_HPTcpPackAgent, Destroy)
PACK(Agent_HPTcpPackAgent)

MAKE(Agent_HPTcpPullAgent, Create, AGENT, TCP, PULL)
DROP(Agent_HPTcpPullAgent, Destroy)
PULL(Agent_HPTcpPullAgent)

// ---- clients: one connection, S(p)->cid ----
#define C Client_HPClientBaseApi
J(jboolean, C, Start)(P, jstring a, jint port, jboolean async)
{ return S(p)->StartClient(Str(e, a), port, async, nullptr, 0); }
J(jboolean, C, StartWithBindAddress)(P, jstring a, jint port, jboolean async, jstring b)
{ return S(p)->StartClient(Str(e, a), port, async, Str(e, b), 0); }
J(jboolean, C, StartWithBindAddressAndLocalPort)(P, jstring a, jint port, jboolean async, jstring b, jint lp)
{ return S(p)->StartClient(Str(e, a), port, async, Str(e, b), lp); }
J(jboolean, C, Stop)(P) { return S(p)->Stop(); }
J(jboolean, C, Send)(P, jbyteArray a) { return sendPart(e, p, S(p)->cid, a, 0); }
J(jboolean, C, SendPart)(P, jbyteArray a, jint off) { return sendPart(e, p, S(p)->cid, a, off); }
J(jboolean, C, SendPackets)(P, jobjectArray a) { return sendPackets(e, p, S(p)->cid, a); }
J(void, C, SetExtra)(P, jobject o) { setExtra(e, p, 0, o); }
J(jobject, C, GetExtra)(P) { return getExtra(e, p, 0); }
J(jint, C, GetState)(P) { return S(p)->state; }
J(jint, C, GetLastError)(P) { return S(p)->lastError; }
J(jstring, C, GetLastErrorDesc)(P) { return e->NewStringUTF(S(p)->ErrorDesc().c_str()); }
J(jint, C, GetConnectionID)(P) { return S(p)->cid; }
J(jstring, C, GetLocalAddress)(P) { return addr(e, p, S(p)->cid, true); }
J(jstring, C, GetRemoteHostAddress)(P) { return addr(e, p, S(p)->cid, false); }
J(jint, C, GetLocalPort)(P) { return port(p, S(p)->cid, true); }
J(jint, C, GetRemoteHostPort)(P) { return port(p, S(p)->cid, false); }
J(jint, C, GetPendingDataLength)(P) { return S(p)->Pending(S(p)->cid); }
J(jboolean, C, IsSecure)(P) { return S(p)->ssl; }
J(jboolean, C, HasStarted)(P) { return S(p)->state == 1; }
J(jboolean, C, IsPauseReceive)(P) { return S(p)->IsPaused(S(p)->cid); }
J(jboolean, C, IsConnected)(P) { return S(p)->IsConnected(S(p)->cid); }
J(jboolean, C, PauseReceive)(P, jboolean b) { return S(p)->Pause(S(p)->cid, b); }
J(void, C, CleanupSSLContext)(P) { S(p)->CleanupSSL(); }
J(void, C, StartSSLHandShake)(P) { S(p)->StartHandShake(S(p)->cid); }
J(jboolean, C, SetupSSLContext)(P, jint m, jstring c, jstring k, jstring w, jstring a)
{ return setupSSL(e, p, m, c, k, w, a, false); }
BOPT(C, SSLAutoHandShake, Is)
OPT(C, FreeBufferPoolSize)
OPT(C, FreeBufferPoolHold)
OPT(C, ReuseAddressPolicy)

MAKE(Client_TcpClient, CreateTcpClient, CLIENT, TCP, PLAIN)
DROP(Client_TcpClient, Destroy)
TUNING(Client_TcpClient)
J(jboolean, Client_TcpClient, SendSmallFile)(P, jstring f, jbyteArray h, jbyteArray t)
{ return sendFile(e, p, S(p)->cid, f, h, t); }

MAKE(Client_TcpPackClient, Create, CLIENT, TCP, PACK)
DROP(Client_TcpPackClient, Destroy)
PACK(Client_TcpPackClient)

MAKE(Client_TcpPullClient, Create, CLIENT, TCP, PULL)
DROP(Client_TcpPullClient, Destroy)
J(jint, Client_TcpPullClient, Fetch)(P, jbyteArray a) { return fetch(e, p, S(p)->cid, a, true); }
J(jint, Client_TcpPullClient, Peek)(P, jbyteArray a) { return fetch(e, p, S(p)->cid, a, false); }

MAKE0(Client_UdpClient, CLIENT, UDP)
J(void, Client_UdpClient, Destroy)(P) { rm(e, p); }
OPT(Client_UdpClient, MaxDatagramSize)
OPT(Client_UdpClient, DetectAttempts)
OPT(Client_UdpClient, DetectInterval)

MAKE0(Client_UdpArqClient, CLIENT, ARQ)
J(void, Client_UdpArqClient, Destroy)(P) { rm(e, p); }
ARQ(Client_UdpArqClient, is)
J(jint, Client_UdpArqClient, GetWaitingSendMessageCount)(P) { return p ? S(p)->WaitingMessages(S(p)->cid) : 0; }

MAKE0(Client_UdpCast, CLIENT, CAST)
J(void, Client_UdpCast, Destroy)(P) { rm(e, p); }
OPT(Client_UdpCast, MaxDatagramSize)
OPT(Client_UdpCast, CastMode)
OPT(Client_UdpCast, MultiCastTtl)
BOPT(Client_UdpCast, MultiCastLoop, Is)
J(jstring, Client_UdpCast, GetRemoteAddress)(P) { return addr(e, p, S(p)->cid, false); }
J(jint, Client_UdpCast, GetRemotePort)(P) { return port(p, S(p)->cid, false); }
