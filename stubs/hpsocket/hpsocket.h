// Stand-in for the outside socket library that the JNI bridge drives: a small working replacement,
// the project's own code on POSIX sockets and OpenSSL, with only the members that the bridge calls.
// One Socket is one server, agent or client: TCP (plain, pack or pull), UDP, UDP ARQ or UDP cast,
// each optionally with SSL, served by one I/O thread that polls all its sockets.
#pragma once
#include <netinet/in.h>
#include <openssl/ssl.h>
#include <condition_variable>
#include <cstdint>
#include <deque>
#include <map>
#include <mutex>
#include <string>
#include <thread>
#include <vector>

namespace hp {

enum Role { SERVER, AGENT, CLIENT };
enum Proto { TCP, UDP, ARQ, CAST };
enum Mode { PLAIN, PACK, PULL };
enum Event { EV_PREPARE_LISTEN, EV_PREPARE_CONNECT, EV_ACCEPT, EV_CONNECT, EV_HANDSHAKE, EV_SEND,
             EV_RECEIVE, EV_PULL_RECEIVE, EV_CLOSE, EV_SHUTDOWN, EV_COUNT };
// Settings, kept in Socket::opt; the comment tells the default.
enum Opt {
    O_MaxConnectionCount,   // 10000
    O_MarkSilence,          // 1
    O_SSLAutoHandShake,     // 1
    O_SocketBufferSize,     // 0: the system's
    O_SocketListenQueue,    // 128
    O_KeepAliveTime,        // 60000 ms, 0 turns keep-alive off
    O_KeepAliveInterval,    // 20000 ms
    O_MaxPackSize,          // 0x40000
    O_PackHeaderFlag,       // 0
    O_MaxDatagramSize,      // 1432
    O_CastMode,             // 0 multicast, 1 broadcast
    O_MultiCastTtl,         // 1
    O_MultiCastLoop,        // 1
    O_SendWndSize,          // 128 datagrams
    O_RecvWndSize,          // 512 datagrams
    O_MinRto,               // 30 ms
    O_MaxTransUnit,         // 1400 bytes
    O_MaxMessageSize,       // 4 MiB
    O_HandShakeTimeout,     // 5000 ms
    // kept and returned only: the stand-in has no such machinery
    O_FreeSocketObjLockTime, O_FreeSocketObjPool, O_FreeBufferObjPool, O_FreeSocketObjHold,
    O_FreeBufferObjHold, O_WorkerThreadCount, O_AcceptSocketCount, O_PostReceiveCount,
    O_DetectAttempts, O_DetectInterval, O_FreeBufferPoolSize, O_FreeBufferPoolHold,
    O_ReuseAddressPolicy, O_NoDelay, O_TurnoffCongestCtrl, O_FlushInterval, O_ResendByAcks,
    O_FastLimit, O_COUNT
};

// Receives every event; data and len for send and receive, a the pull length or the close's
// operation, b the close's error code. The result: 0 go on, 1 ignore, 2 error.
struct Listener {
    virtual ~Listener() {}
    virtual int On(Event ev, int id, const char* data, int len, int a, int b) = 0;
};

struct Unit { std::string data, body; size_t off = 0; };  // data on the wire, body for OnSend
struct Seg { uint32_t msg; bool last; std::string data; int64_t sentAt = 0; int rto = 0; };

struct Conn {
    int id = 0, fd = -1, closeOp = 5, closeErr = 0;
    sockaddr_in peer{};                  // UDP server's peer, cast's last sender
    std::string host;                    // the address as given to connect
    int hostPort = 0;
    bool connecting = false, connected = false, paused = false, closeReq = false;
    bool hsReq = false, hsDone = false, wantWrite = false;
    std::string in;                      // pack and pull buffer
    std::deque<Unit> out;                // queued units
    size_t pending = 0;
    int64_t since = 0, lastRecv = 0, synAt = 0, synSent = 0;
    void* extra = nullptr;
    SSL* ssl = nullptr;
    uint32_t sndNxt = 0, rcvNxt = 0, msgNo = 0;   // ARQ
    std::map<uint32_t, Seg> snd;         // ARQ: sent or queued, not yet acknowledged
    std::map<uint32_t, std::string> rcv; // ARQ: received out of order, first byte the last flag
    std::string part;                    // ARQ: pieces of the message joined so far
};

class Socket {
public:
    Socket(Role role, Proto proto, Mode mode, bool ssl, Listener* l);
    ~Socket();
    bool Start(const char* bindAddr, int port);     // server
    bool StartAgent(const char* bindAddr, bool async);
    bool StartClient(const char* remote, int port, bool async, const char* bindAddr, int localPort);
    int Connect(const char* addr, int port);        // agent: the new id, or -1
    bool Stop();
    bool Send(int id, const char* data, size_t len);
    bool SendFile(int id, const char* file, const std::string& head, const std::string& tail);
    bool Disconnect(int id);
    bool DisconnectOlder(int period, bool silence);
    bool Pause(int id, bool pause);
    bool IsPaused(int id);
    bool IsConnected(int id);
    int Fetch(int id, char* buf, size_t len, bool remove);
    int Period(int id, bool silence);
    int Pending(int id);
    int WaitingMessages(int id);
    int Count();
    std::vector<int> IDs();
    std::string Addr(int id, bool local, int* port);  // id 0: the listening socket
    std::string Host(int id, int* port);
    void** ExtraOf(int id);                          // under mu; null without the connection
    bool SetupSSL(int verify, const char* cert, const char* key, const char* pass, const char* ca, bool add);
    void CleanupSSL();
    bool StartHandShake(int id);
    std::string ErrorDesc();

    Role role; Proto proto; Mode mode; bool ssl;
    Listener* L;
    int opt[O_COUNT];
    int state = 3, lastError = 0, cid = 0;   // cid: a client's connection
    void* extra = nullptr;                   // a client's extra
    std::recursive_mutex mu;

private:
    bool fail(int err);
    void setError(int err, const char* desc = nullptr);
    Conn* find(int id);
    Conn* add(int fd);
    int open(const char* addr, int port, sockaddr_in& to, const char* bindAddr, int localPort);
    void tune(int fd);
    void run();
    void loop();
    void wakeUp();
    void step(Conn* c, short re);
    void connected(Conn* c);
    void accept();
    bool readStream(Conn* c);
    void readDgrams(int fd, Conn* c);
    bool deliver(Conn* c, const char* d, size_t n);
    bool result(Conn* c, int r);
    void flush(Conn* c);
    bool handShake(Conn* c);
    bool arqInput(Conn* c, const char* d, size_t n);
    void arqOutput(Conn* c);
    void raw(Conn* c, const std::string& d);
    void closeConn(Conn* c, int op, int err);
    static int sni(SSL* s, int* al, void* arg);

    std::condition_variable_any cv;
    std::thread th;
    int wake[2] = {-1, -1}, lfd = -1, nextId = 1;
    bool quit = false, async = false;   // async: an agent's connects
    std::map<int, Conn*> conns;
    std::string bindAddr, desc, pass;
    sockaddr_in castTo{};
    SSL_CTX* ctx = nullptr;
    std::vector<SSL_CTX*> sniCtx;
};

}  // namespace hp
