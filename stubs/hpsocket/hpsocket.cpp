// Stand-in for the outside socket library that the JNI bridge drives (see hpsocket.h): own code on
// POSIX sockets and OpenSSL. The ARQ datagram format is the stand-in's own: a type byte, then
// DATA: seq(4) last(1) piece; ACK: seq(4) una(4); SYN, SYNACK and FIN carry nothing more.
#include "hpsocket.h"
#include <arpa/inet.h>
#include <endian.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/tcp.h>
#include <openssl/err.h>
#include <openssl/x509v3.h>
#include <poll.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>
#include <algorithm>
#include <cerrno>
#include <chrono>
#include <cstring>
#include <fstream>
#include <sstream>

namespace hp {

typedef std::unique_lock<std::recursive_mutex> Lock;
enum { SYN = 1, SYNACK, DATA, ACK, FIN };

static int64_t now() {
    return std::chrono::duration_cast<std::chrono::milliseconds>(
        std::chrono::steady_clock::now().time_since_epoch()).count();
}

static bool resolve(const char* host, int port, sockaddr_in& a) {
    a = sockaddr_in{};
    a.sin_family = AF_INET;
    a.sin_port = htons(port);
    if (!host || !*host) return true;
    if (inet_pton(AF_INET, host, &a.sin_addr) == 1) return true;
    addrinfo hints{}, *res;
    hints.ai_family = AF_INET;
    if (getaddrinfo(host, nullptr, &hints, &res) != 0) return errno = EHOSTUNREACH, false;
    a.sin_addr = ((sockaddr_in*)res->ai_addr)->sin_addr;
    freeaddrinfo(res);
    return true;
}

static uint32_t get32(const char* p) { uint32_t v; memcpy(&v, p, 4); return ntohl(v); }
static std::string put32(uint32_t v) { v = htonl(v); return std::string((char*)&v, 4); }

Socket::Socket(Role r, Proto p, Mode m, bool s, Listener* l) : role(r), proto(p), mode(m), ssl(s), L(l) {
    static const int defaults[] = {10000, 1, 1, 0, 128, 60000, 20000, 0x40000, 0, 1432, 0, 1, 1,
                                   128, 512, 30, 1400, 4 << 20, 5000};
    std::fill(opt, opt + O_COUNT, 0);
    std::copy(defaults, defaults + sizeof defaults / sizeof *defaults, opt);
    if (pipe2(wake, O_NONBLOCK | O_CLOEXEC) != 0) wake[0] = wake[1] = -1;
}

Socket::~Socket() {
    Stop();
    if (th.joinable()) th.join();
    CleanupSSL();
    ::close(wake[0]);
    ::close(wake[1]);
}

bool Socket::fail(int err) { setError(err); return false; }

void Socket::setError(int err, const char* d) {
    lastError = err;
    desc = d ? d : strerror(err);
}

std::string Socket::ErrorDesc() { Lock lk(mu); return desc; }

Conn* Socket::find(int id) {
    auto it = conns.find(id);
    return it == conns.end() ? nullptr : it->second;
}

Conn* Socket::add(int fd) {
    Conn* c = new Conn;
    c->id = nextId++;
    c->fd = fd;
    c->since = c->lastRecv = now();
    conns[c->id] = c;
    return c;
}

void Socket::tune(int fd) {
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    fcntl(fd, F_SETFD, FD_CLOEXEC);
    int v = opt[O_SocketBufferSize];
    if (v > 0) {
        setsockopt(fd, SOL_SOCKET, SO_RCVBUF, &v, sizeof v);
        setsockopt(fd, SOL_SOCKET, SO_SNDBUF, &v, sizeof v);
    }
    if (proto != TCP) return;
    v = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &v, sizeof v);
    v = opt[O_KeepAliveTime] > 0;
    setsockopt(fd, SOL_SOCKET, SO_KEEPALIVE, &v, sizeof v);
    if (!v) return;
    v = std::max(1, opt[O_KeepAliveTime] / 1000);
    setsockopt(fd, IPPROTO_TCP, TCP_KEEPIDLE, &v, sizeof v);
    v = std::max(1, opt[O_KeepAliveInterval] / 1000);
    setsockopt(fd, IPPROTO_TCP, TCP_KEEPINTVL, &v, sizeof v);
}

// A socket of this proto bound to bindAddr:localPort (when given), its target resolved into to.
int Socket::open(const char* addr, int port, sockaddr_in& to, const char* bind, int localPort) {
    sockaddr_in b;
    if (!resolve(addr, port, to) || !resolve(bind, localPort, b)) return -1;
    int fd = socket(AF_INET, proto == TCP ? SOCK_STREAM : SOCK_DGRAM, 0);
    if (fd < 0) return -1;
    int one = 1;
    if (proto == CAST || role == SERVER) setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (proto == CAST) setsockopt(fd, SOL_SOCKET, SO_REUSEPORT, &one, sizeof one);
    if ((b.sin_addr.s_addr || localPort || role == SERVER) && ::bind(fd, (sockaddr*)&b, sizeof b) != 0) {
        int e = errno;
        ::close(fd);
        errno = e;
        return -1;
    }
    tune(fd);
    return fd;
}

void Socket::run() {
    if (th.joinable()) th.join();
    quit = false;
    state = 1;
    th = std::thread(&Socket::loop, this);
}

void Socket::wakeUp() {
    if (write(wake[1], "w", 1) < 0) {}
}

bool Socket::Start(const char* addr, int port) {
    Lock lk(mu);
    if (state != 3) return fail(EALREADY);
    state = 0;
    sockaddr_in a;
    lfd = open(addr, port, a, addr, port);
    if (lfd < 0) return state = 3, fail(errno);
    bool refused = L->On(EV_PREPARE_LISTEN, 0, nullptr, 0, 0, 0) == 2;
    if (refused || (proto == TCP && listen(lfd, opt[O_SocketListenQueue]) != 0)) {
        int e = refused ? ECANCELED : errno;
        ::close(lfd);
        lfd = -1;
        return state = 3, fail(e);
    }
    run();
    return true;
}

bool Socket::StartAgent(const char* addr, bool async) {
    Lock lk(mu);
    if (state != 3) return fail(EALREADY);
    bindAddr = addr ? addr : "";
    this->async = async;
    run();
    return true;
}

bool Socket::StartClient(const char* remote, int port, bool async, const char* bind, int localPort) {
    Lock lk(mu);
    if (state != 3) return fail(EALREADY);
    state = 0;
    sockaddr_in to;
    int fd = proto == CAST ? open(remote, port, castTo, nullptr, port) : open(remote, port, to, bind, localPort);
    if (fd < 0) return state = 3, fail(errno);
    Conn* c = add(fd);
    c->host = remote ? remote : "";
    c->hostPort = port;
    cid = c->id;
    if (proto == CAST) {
        sockaddr_in b;
        resolve(bind, 0, b);
        int ttl = opt[O_MultiCastTtl], loop = opt[O_MultiCastLoop] != 0, one = 1;
        if (opt[O_CastMode] == 0) {
            ip_mreq mr{castTo.sin_addr, b.sin_addr};
            setsockopt(fd, IPPROTO_IP, IP_ADD_MEMBERSHIP, &mr, sizeof mr);
            setsockopt(fd, IPPROTO_IP, IP_MULTICAST_IF, &b.sin_addr, sizeof b.sin_addr);
            setsockopt(fd, IPPROTO_IP, IP_MULTICAST_TTL, &ttl, sizeof ttl);
            setsockopt(fd, IPPROTO_IP, IP_MULTICAST_LOOP, &loop, sizeof loop);
        } else {
            setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &one, sizeof one);
        }
    }
    if (L->On(EV_PREPARE_CONNECT, c->id, nullptr, 0, 0, 0) == 2) {
        conns.erase(c->id);
        ::close(fd);
        delete c;
        return state = 3, fail(ECANCELED);
    }
    if (proto == ARQ) {
        connect(fd, (sockaddr*)&to, sizeof to);
        c->synAt = now();
    } else if (proto == CAST || connect(fd, (sockaddr*)&to, sizeof to) == 0 || errno == EINPROGRESS) {
        c->connecting = true;
    } else {
        c->closeReq = true, c->closeOp = 2, c->closeErr = errno;
    }
    run();
    if (async) return true;
    int id = c->id;
    cv.wait(lk, [&] { Conn* x = find(id); return !x || x->connected; });
    return find(id) != nullptr;
}

int Socket::Connect(const char* addr, int port) {
    Lock lk(mu);
    if (state != 1) return fail(ENOTCONN), -1;
    sockaddr_in to;
    int fd = open(addr, port, to, bindAddr.c_str(), 0);
    if (fd < 0) return fail(errno), -1;
    Conn* c = add(fd);
    c->host = addr ? addr : "";
    c->hostPort = port;
    int r = L->On(EV_PREPARE_CONNECT, c->id, nullptr, 0, 0, 0);
    if (r == 2 || (connect(fd, (sockaddr*)&to, sizeof to) != 0 && errno != EINPROGRESS)) {
        setError(r == 2 ? ECANCELED : errno);
        conns.erase(c->id);
        ::close(fd);
        delete c;
        return -1;
    }
    c->connecting = true;
    wakeUp();
    int id = c->id;
    if (!async) cv.wait(lk, [&] { Conn* x = find(id); return !x || x->connected; });
    return find(id) || async ? id : -1;
}

bool Socket::Stop() {
    Lock lk(mu);
    if (state == 3 || !th.joinable()) {
        if (th.joinable() && th.get_id() != std::this_thread::get_id()) th.join();
        return false;
    }
    state = 2;
    quit = true;
    wakeUp();
    if (th.get_id() == std::this_thread::get_id()) return true;
    lk.unlock();
    th.join();
    return true;
}

bool Socket::Send(int id, const char* d, size_t n) {
    Lock lk(mu);
    Conn* c = find(id);
    if (!c) return fail(ENOTCONN);
    if (((proto == UDP || proto == CAST) && n > (size_t)opt[O_MaxDatagramSize]) ||
        (proto == ARQ && n > (size_t)opt[O_MaxMessageSize]) ||
        (mode == PACK && n > (size_t)std::min(opt[O_MaxPackSize], 0x3FFFFF)))
        return fail(EMSGSIZE);
    Unit u;
    u.body.assign(d, n);
    if (mode == PACK) {
        uint32_t h = htole32((uint32_t)n | ((uint32_t)opt[O_PackHeaderFlag] << 22));
        u.data.assign((char*)&h, 4);
    }
    u.data += u.body;
    c->pending += u.data.size();
    c->out.push_back(std::move(u));
    wakeUp();
    return true;
}

bool Socket::SendFile(int id, const char* file, const std::string& head, const std::string& tail) {
    std::ifstream f(file ? file : "", std::ios::binary);
    if (!f) return fail(errno ? errno : ENOENT);
    std::ostringstream s;
    s << head << f.rdbuf() << tail;
    std::string d = s.str();
    return Send(id, d.data(), d.size());
}

bool Socket::Disconnect(int id) {
    Lock lk(mu);
    Conn* c = find(id);
    if (!c) return fail(ENOTCONN);
    c->closeReq = true;
    c->closeOp = 5;
    c->closeErr = 0;
    wakeUp();
    return true;
}

bool Socket::DisconnectOlder(int period, bool silence) {
    Lock lk(mu);
    int64_t t = now();
    for (auto& kv : conns)
        if (t - (silence ? kv.second->lastRecv : kv.second->since) > period) Disconnect(kv.first);
    return true;
}

bool Socket::Pause(int id, bool pause) {
    Lock lk(mu);
    Conn* c = find(id);
    if (!c) return fail(ENOTCONN);
    c->paused = pause;
    wakeUp();
    return true;
}

bool Socket::IsPaused(int id) { Lock lk(mu); Conn* c = find(id); return c && c->paused; }
bool Socket::IsConnected(int id) { Lock lk(mu); Conn* c = find(id); return c && c->connected; }

int Socket::Fetch(int id, char* buf, size_t len, bool remove) {
    Lock lk(mu);
    Conn* c = find(id);
    if (!c) return 2;
    if (c->in.size() < len) return 1;
    memcpy(buf, c->in.data(), len);
    if (remove) c->in.erase(0, len);
    return 0;
}

int Socket::Period(int id, bool silence) {
    Lock lk(mu);
    Conn* c = find(id);
    return c ? (int)(now() - (silence ? c->lastRecv : c->since)) : 0;
}

int Socket::Pending(int id) { Lock lk(mu); Conn* c = find(id); return c ? (int)c->pending : 0; }

int Socket::WaitingMessages(int id) {
    Lock lk(mu);
    Conn* c = find(id);
    if (!c) return 0;
    int n = c->out.size();
    uint32_t last = ~0u;
    for (auto& kv : c->snd) n += kv.second.msg != last, last = kv.second.msg;
    return n;
}

int Socket::Count() { Lock lk(mu); return conns.size(); }

std::vector<int> Socket::IDs() {
    Lock lk(mu);
    std::vector<int> v;
    for (auto& kv : conns) v.push_back(kv.first);
    return v;
}

std::string Socket::Addr(int id, bool local, int* port) {
    Lock lk(mu);
    Conn* c = id ? find(id) : nullptr;
    sockaddr_in a{};
    socklen_t l = sizeof a;
    if (c && !local && c->peer.sin_family) a = c->peer;
    else if (!id || c) (local ? getsockname : getpeername)(c ? c->fd : lfd, (sockaddr*)&a, &l);
    char s[INET_ADDRSTRLEN] = "";
    inet_ntop(AF_INET, &a.sin_addr, s, sizeof s);
    *port = ntohs(a.sin_port);
    return s;
}

std::string Socket::Host(int id, int* port) {
    Lock lk(mu);
    Conn* c = find(id);
    *port = c ? c->hostPort : 0;
    return c ? c->host : "";
}

void** Socket::ExtraOf(int id) { Conn* c = find(id); return c ? &c->extra : nullptr; }

bool Socket::StartHandShake(int id) {
    Lock lk(mu);
    Conn* c = find(id);
    if (!c || !ssl) return fail(ENOTCONN);
    c->hsReq = true;
    wakeUp();
    return true;
}

// ---- the I/O thread ----

void Socket::loop() {
    Lock lk(mu);
    while (!quit) {
        std::vector<pollfd> pf{{wake[0], POLLIN, 0}};
        std::vector<int> ids{0};
        if (lfd >= 0) pf.push_back({lfd, POLLIN, 0}), ids.push_back(0);
        for (auto& kv : conns) {
            Conn* c = kv.second;
            if (c->fd == lfd) continue;
            short ev = (c->paused || (c->ssl == nullptr && ssl && proto == TCP)) ? 0 : POLLIN;
            if (c->connecting || !c->out.empty() || c->wantWrite) ev |= POLLOUT;
            pf.push_back({c->fd, ev, 0});
            ids.push_back(c->id);
        }
        lk.unlock();
        poll(pf.data(), pf.size(), proto == ARQ ? 10 : 100);
        lk.lock();
        char b[64];
        while (read(wake[0], b, sizeof b) > 0) {}
        if (quit) break;
        if (lfd >= 0 && pf[1].revents) proto == TCP ? accept() : readDgrams(lfd, nullptr);
        std::map<int, short> re;
        for (size_t i = 0; i < ids.size(); i++) if (ids[i]) re[ids[i]] = pf[i].revents;
        for (int id : IDs()) {
            Conn* c = find(id);
            if (c) step(c, re[id]);
        }
    }
    for (int id : IDs()) closeConn(find(id), 5, 0);
    if (lfd >= 0) ::close(lfd);
    lfd = -1;
    if (role != CLIENT) L->On(EV_SHUTDOWN, 0, nullptr, 0, 0, 0);
    state = 3;
    cv.notify_all();
}

void Socket::accept() {
    for (;;) {
        int fd = accept4(lfd, nullptr, nullptr, SOCK_NONBLOCK | SOCK_CLOEXEC);
        if (fd < 0) return;
        if ((int)conns.size() >= opt[O_MaxConnectionCount]) { ::close(fd); continue; }
        tune(fd);
        Conn* c = add(fd);
        c->connected = true;
        c->hsReq = ssl && opt[O_SSLAutoHandShake];
        if (L->On(EV_ACCEPT, c->id, nullptr, 0, 0, 0) == 2) {
            conns.erase(c->id);
            ::close(fd);
            delete c;
        }
    }
}

void Socket::connected(Conn* c) {
    c->connecting = false;
    c->connected = true;
    c->since = c->lastRecv = now();
    c->hsReq |= ssl && opt[O_SSLAutoHandShake];
    cv.notify_all();
    result(c, L->On(EV_CONNECT, c->id, nullptr, 0, 0, 0));
}

void Socket::step(Conn* c, short re) {
    int id = c->id;
    if (c->closeReq) return closeConn(c, c->closeOp, c->closeErr);
    if (c->connecting) {
        if (proto == TCP) {
            if (!re) return;
            int err = 0;
            socklen_t l = sizeof err;
            getsockopt(c->fd, SOL_SOCKET, SO_ERROR, &err, &l);
            if (err) return closeConn(c, 2, err);
        }
        connected(c);
        if (!(c = find(id))) return;
    }
    if (proto == ARQ) {
        if (!c->connected) {
            int64_t t = now();
            if (t - c->synAt > opt[O_HandShakeTimeout]) return closeConn(c, 2, ETIMEDOUT);
            if (t - c->synSent >= std::max(opt[O_MinRto], 100)) raw(c, std::string(1, SYN)), c->synSent = t;
        }
        if (re & POLLIN) readDgrams(c->fd, c);
        if ((c = find(id))) arqOutput(c);
        return;
    }
    if (proto != TCP) {
        if (re & POLLIN) readDgrams(c->fd, c);
        if ((c = find(id))) flush(c);
        return;
    }
    if (ssl && !c->hsDone) {
        if ((c->ssl || c->hsReq) && !handShake(c)) return;
        if (!c->hsDone) return;
    }
    if (!c->paused && (c->ssl || (re & (POLLIN | POLLHUP | POLLERR))) && !readStream(c)) return;
    flush(c);
}

bool Socket::result(Conn* c, int r) {
    if (r != 2) return true;
    closeConn(c, 4, ECONNABORTED);
    return false;
}

bool Socket::handShake(Conn* c) {
    if (!c->ssl) {
        if (!ctx) return closeConn(c, 0, EPROTO), false;
        c->ssl = SSL_new(ctx);
        SSL_set_fd(c->ssl, c->fd);
        in_addr a;
        if (role == SERVER) SSL_set_accept_state(c->ssl);
        else SSL_set_connect_state(c->ssl);
        if (role != SERVER && inet_pton(AF_INET, c->host.c_str(), &a) != 1)
            SSL_set_tlsext_host_name(c->ssl, c->host.c_str());
    }
    ERR_clear_error();
    int r = SSL_do_handshake(c->ssl);
    if (r == 1) {
        c->hsDone = true;
        c->wantWrite = false;
        return result(c, L->On(EV_HANDSHAKE, c->id, nullptr, 0, 0, 0));
    }
    int e = SSL_get_error(c->ssl, r);
    c->wantWrite = e == SSL_ERROR_WANT_WRITE;
    if (e == SSL_ERROR_WANT_READ || e == SSL_ERROR_WANT_WRITE) return true;
    unsigned long code = ERR_peek_error();
    setError(e, code ? ERR_reason_error_string(code) : "SSL handshake failed");
    closeConn(c, 0, e);
    return false;
}

bool Socket::readStream(Conn* c) {
    char buf[65536];
    while (!c->paused) {
        int n;
        if (c->ssl) {
            ERR_clear_error();
            n = SSL_read(c->ssl, buf, sizeof buf);
            if (n <= 0) {
                int e = SSL_get_error(c->ssl, n);
                if (e == SSL_ERROR_WANT_READ || e == SSL_ERROR_WANT_WRITE) return true;
                bool orderly = e == SSL_ERROR_ZERO_RETURN || (e == SSL_ERROR_SYSCALL && errno == 0);
                return closeConn(c, orderly ? 5 : 4, orderly ? 0 : e), false;
            }
        } else {
            n = recv(c->fd, buf, sizeof buf, 0);
            if (n == 0) return closeConn(c, 5, 0), false;
            if (n < 0) return errno == EAGAIN ? true : (closeConn(c, 4, errno), false);
        }
        if (!deliver(c, buf, n)) return false;
    }
    return true;
}

bool Socket::deliver(Conn* c, const char* d, size_t n) {
    if (opt[O_MarkSilence]) c->lastRecv = now();
    if (mode == PLAIN) return result(c, L->On(EV_RECEIVE, c->id, d, n, 0, 0));
    c->in.append(d, n);
    if (mode == PULL) return result(c, L->On(EV_PULL_RECEIVE, c->id, nullptr, 0, c->in.size(), 0));
    while (c->in.size() >= 4) {
        uint32_t h;
        memcpy(&h, c->in.data(), 4);
        h = le32toh(h);
        size_t len = h & 0x3FFFFF;
        if ((int)(h >> 22) != opt[O_PackHeaderFlag] || len > (size_t)opt[O_MaxPackSize])
            return closeConn(c, 4, EBADMSG), false;
        if (c->in.size() < 4 + len) break;
        std::string body = c->in.substr(4, len);
        c->in.erase(0, 4 + len);
        if (!result(c, L->On(EV_RECEIVE, c->id, body.data(), len, 0, 0))) return false;
    }
    return true;
}

void Socket::readDgrams(int fd, Conn* c) {
    char buf[65536];
    for (;;) {
        sockaddr_in from{};
        socklen_t fl = sizeof from;
        int n = recvfrom(fd, buf, sizeof buf, 0, (sockaddr*)&from, &fl);
        if (n < 0) {
            if (errno == ECONNREFUSED) continue;
            return;
        }
        Conn* d = c;
        if (!d) {
            for (auto& kv : conns)
                if (kv.second->peer.sin_port == from.sin_port && kv.second->peer.sin_addr.s_addr == from.sin_addr.s_addr)
                    d = kv.second;
            if (!d) {
                if ((proto == ARQ && (n < 1 || buf[0] != SYN)) || (int)conns.size() >= opt[O_MaxConnectionCount]) continue;
                d = add(fd);
                d->peer = from;
                d->connected = true;
                if (L->On(EV_ACCEPT, d->id, nullptr, 0, 0, 0) == 2) {
                    conns.erase(d->id);
                    delete d;
                    continue;
                }
            }
        }
        if (proto == CAST) d->peer = from;
        if (proto == ARQ ? !arqInput(d, buf, n) : !deliver(d, buf, n)) {
            if (c) return;
        }
    }
}

void Socket::flush(Conn* c) {
    if (c->connecting || (ssl && !c->hsDone)) return;
    while (!c->out.empty()) {
        Unit& u = c->out.front();
        while (u.off < u.data.size()) {
            const char* p = u.data.data() + u.off;
            size_t left = u.data.size() - u.off;
            int n;
            if (c->ssl) {
                ERR_clear_error();
                n = SSL_write(c->ssl, p, left);
                if (n <= 0) {
                    int e = SSL_get_error(c->ssl, n);
                    if (e == SSL_ERROR_WANT_READ || e == SSL_ERROR_WANT_WRITE) return;
                    return closeConn(c, 3, e);
                }
            } else if (proto == TCP) {
                n = send(c->fd, p, left, MSG_NOSIGNAL);
            } else {
                sockaddr_in* to = proto == CAST ? &castTo : c->peer.sin_family ? &c->peer : nullptr;
                n = sendto(c->fd, p, left, 0, (sockaddr*)to, to ? sizeof *to : 0);
                if (n < 0 && errno != EAGAIN) n = left;  // a datagram that can't go is lost
            }
            if (n < 0) {
                if (errno == EAGAIN) return;
                return closeConn(c, 3, errno);
            }
            u.off += n;
            c->pending -= n;
        }
        std::string body = std::move(u.body);
        c->out.pop_front();
        L->On(EV_SEND, c->id, body.data(), body.size(), 0, 0);
    }
}

// ---- ARQ ----

void Socket::raw(Conn* c, const std::string& d) {
    sendto(c->fd, d.data(), d.size(), 0, c->peer.sin_family ? (sockaddr*)&c->peer : nullptr,
           c->peer.sin_family ? sizeof c->peer : 0);
}

bool Socket::arqInput(Conn* c, const char* d, size_t n) {
    if (n < 1) return true;
    switch (d[0]) {
    case SYN:
        raw(c, std::string(1, SYNACK));
        return true;
    case SYNACK:
        if (c->connected) return true;
        c->connected = true;
        c->since = c->lastRecv = now();
        cv.notify_all();
        return result(c, L->On(EV_CONNECT, c->id, nullptr, 0, 0, 0));
    case FIN:
        closeConn(c, 5, 0);
        return false;
    case ACK:
        if (n < 9) return true;
        c->snd.erase(get32(d + 1));
        c->snd.erase(c->snd.begin(), c->snd.lower_bound(get32(d + 5)));
        return true;
    case DATA: {
        if (n < 6 || !c->connected) return true;
        uint32_t seq = get32(d + 1);
        if (seq - c->rcvNxt < (uint32_t)opt[O_RecvWndSize]) c->rcv[seq] = std::string(d + 5, n - 5);
        else if (seq - c->rcvNxt < 0x80000000u) return true;  // beyond the window: not acknowledged
        std::vector<std::string> msgs;
        for (auto it = c->rcv.find(c->rcvNxt); it != c->rcv.end(); it = c->rcv.find(++c->rcvNxt)) {
            c->part.append(it->second, 1, std::string::npos);
            if (it->second[0]) msgs.push_back(std::move(c->part)), c->part.clear();
            c->rcv.erase(it);
        }
        raw(c, std::string(1, ACK) + put32(seq) + put32(c->rcvNxt));
        for (auto& m : msgs) if (!deliver(c, m.data(), m.size())) return false;
        return true;
    }
    }
    return true;
}

void Socket::arqOutput(Conn* c) {
    if (!c->connected) return;
    size_t mtu = std::max(1, opt[O_MaxTransUnit]);
    while (!c->out.empty()) {
        Unit& u = c->out.front();
        size_t off = 0;
        do {
            Seg& s = c->snd[c->sndNxt++];
            s.msg = c->msgNo;
            s.data = u.data.substr(off, mtu);
            off += mtu;
            s.last = off >= u.data.size();
        } while (off < u.data.size());
        c->msgNo++;
        c->pending -= u.data.size();
        std::string body = std::move(u.body);
        c->out.pop_front();
        L->On(EV_SEND, c->id, body.data(), body.size(), 0, 0);
    }
    int64_t t = now();
    int inFlight = 0;
    for (auto& kv : c->snd) {
        if (++inFlight > opt[O_SendWndSize]) break;
        Seg& s = kv.second;
        if (s.sentAt && t - s.sentAt < s.rto) continue;
        s.rto = s.sentAt ? std::min(s.rto * 2, opt[O_MinRto] * 8) : opt[O_MinRto];
        s.sentAt = t;
        raw(c, std::string(1, DATA) + put32(kv.first) + std::string(1, s.last) + s.data);
    }
}

// OnClose sees the connection still listed; it goes once the event returns.
void Socket::closeConn(Conn* c, int op, int err) {
    if (proto == ARQ && c->connected)
        for (int i = 0; i < 3; i++) raw(c, std::string(1, FIN));
    if (err && lastError != err) setError(err);
    if (role == CLIENT) quit = true;
    L->On(EV_CLOSE, c->id, nullptr, 0, op, err);
    conns.erase(c->id);
    if (c->ssl) {
        if (c->hsDone) SSL_shutdown(c->ssl);
        SSL_free(c->ssl);
    }
    if (c->fd >= 0 && c->fd != lfd) ::close(c->fd);
    cv.notify_all();
    delete c;
}

// ---- SSL ----

int Socket::sni(SSL* s, int*, void* arg) {
    Socket* k = (Socket*)arg;
    const char* name = SSL_get_servername(s, TLSEXT_NAMETYPE_host_name);
    for (SSL_CTX* x : k->sniCtx) {
        X509* cert = SSL_CTX_get0_certificate(x);
        if (name && cert && X509_check_host(cert, name, 0, 0, nullptr) == 1) {
            SSL_set_SSL_CTX(s, x);
            break;
        }
    }
    return SSL_TLSEXT_ERR_OK;
}

bool Socket::SetupSSL(int verify, const char* cert, const char* key, const char* pw, const char* ca, bool add) {
    Lock lk(mu);
    SSL_CTX* x = SSL_CTX_new(role == SERVER ? TLS_server_method() : TLS_client_method());
    SSL_CTX_set_verify(x, verify, nullptr);
    SSL_CTX_set_mode(x, SSL_MODE_ENABLE_PARTIAL_WRITE | SSL_MODE_ACCEPT_MOVING_WRITE_BUFFER);
    if (pw && *pw) {
        pass = pw;
        SSL_CTX_set_default_passwd_cb_userdata(x, (void*)pass.c_str());
    }
    struct stat st;
    bool dir = ca && *ca && stat(ca, &st) == 0 && S_ISDIR(st.st_mode);
    ERR_clear_error();
    if ((cert && *cert && SSL_CTX_use_certificate_chain_file(x, cert) != 1) ||
        (key && *key && SSL_CTX_use_PrivateKey_file(x, key, SSL_FILETYPE_PEM) != 1) ||
        (ca && *ca && SSL_CTX_load_verify_locations(x, dir ? nullptr : ca, dir ? ca : nullptr) != 1)) {
        unsigned long code = ERR_peek_error();
        setError(EINVAL, code ? ERR_reason_error_string(code) : "bad SSL file");
        SSL_CTX_free(x);
        return false;
    }
    if (add) {
        sniCtx.push_back(x);
        return true;
    }
    if (ctx) SSL_CTX_free(ctx);
    ctx = x;
    SSL_CTX_set_tlsext_servername_callback(ctx, sni);
    SSL_CTX_set_tlsext_servername_arg(ctx, this);
    return true;
}

void Socket::CleanupSSL() {
    Lock lk(mu);
    if (ctx) SSL_CTX_free(ctx);
    ctx = nullptr;
    for (SSL_CTX* x : sniCtx) SSL_CTX_free(x);
    sniCtx.clear();
}

}  // namespace hp
