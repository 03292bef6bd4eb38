"""What every stand-in server under stubs/ shares: its command line's --data and --port, the request
handler's HTTP/1.1 replies, the threaded server on 127.0.0.1, the "listening on PORT" line the tests wait for, and, for the bridge and cloud
stand-ins, a TLS server that first answers as a SOCKS5 proxy for the origins it stands for.

A server imports it by path: sys.path gets the stubs/ folder, then `import standin`.
"""
import argparse, json, os, socket, ssl, struct, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def options(description, port):
    """The command line's parser with --data (the data folder) and --port (0 picks a free one)."""
    parser = argparse.ArgumentParser(description=description)
    parser.add_argument("--data", required=True, help="data folder (see the top of the server's file)")
    parser.add_argument("--port", type=int, default=port)
    return parser


class Handler(BaseHTTPRequestHandler):
    """HTTP/1.1, quiet, with reply() for bytes, text or a JSON value; a server's state is set in main()."""
    protocol_version = "HTTP/1.1"
    state = None

    def log_message(self, *args):
        pass

    def reply(self, code, body=b"", ctype="application/json", headers=()):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body)).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for header in headers:
            self.send_header(*header)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)


class Server(ThreadingHTTPServer):
    daemon_threads = True
    quiet = (ConnectionError,)  # a client going away is no error

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], self.quiet):
            super().handle_error(request, client_address)


def serve(server, ready=lambda: None):
    """Prints "listening on PORT", runs ready (more lines for the tests), then serves until stopped."""
    print(f"listening on {server.server_address[1]}", flush=True)
    ready()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


class SocksTlsServer(Server):
    """Serves TLS with the data folder's cert.pem and key.pem to the connections that secure() names;
    a connection may first ask, as a SOCKS5 CONNECT, for an origin that origin() names. Handlers read
    a connection's origin with route_of(); one that asked for none is `direct`."""
    quiet = (ConnectionError, ssl.SSLError, TimeoutError)
    direct = "direct"

    def __init__(self, address, handler, state):
        super().__init__(address, handler)
        self.state = state
        self.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        self.tls.load_cert_chain(os.path.join(state.dir, "cert.pem"), os.path.join(state.dir, "key.pem"))
        self.routes = {}  # id of a connection -> the origin it asked for

    def origin(self, host, port):
        """The name of the origin host:port, or None when this server does not stand for it."""
        raise NotImplementedError

    def secure(self, name):
        return True

    def route_of(self, connection):
        return self.routes.get(id(connection), self.direct)

    @staticmethod
    def read(sock, count):
        data = b""
        while len(data) < count:
            chunk = sock.recv(count - len(data))
            if not chunk:
                raise ConnectionError("closed")
            data += chunk
        return data

    def socks(self, sock):
        """Answers a SOCKS5 CONNECT: the origin's name, else None."""
        version, count = self.read(sock, 2)
        self.read(sock, count)
        sock.sendall(b"\x05\x00")  # no authentication
        version, command, _, kind = self.read(sock, 4)
        if kind == 1:
            host = socket.inet_ntoa(self.read(sock, 4))
        elif kind == 3:
            host = self.read(sock, self.read(sock, 1)[0]).decode("ascii", "replace")
        else:
            host = "[" + socket.inet_ntop(socket.AF_INET6, self.read(sock, 16)) + "]"
        port = struct.unpack("!H", self.read(sock, 2))[0]
        name = self.origin(host, port) if command == 1 else None
        # Reply 0: connected; 4: host unreachable.
        sock.sendall(bytes([5, 0 if name else 4, 0, 1]) + socket.inet_aton("127.0.0.1") + struct.pack("!H", port))
        return name

    def finish_request(self, request, client_address):
        request.settimeout(30)
        try:
            name = self.socks(request) if request.recv(1, socket.MSG_PEEK) == b"\x05" else self.direct
            if name is None:
                return
            connection = self.tls.wrap_socket(request, server_side=True) if self.secure(name) else request
        except (OSError, ValueError):
            return
        self.routes[id(connection)] = name
        try:
            self.RequestHandlerClass(connection, client_address, self)
        finally:
            self.routes.pop(id(connection), None)
            if connection is not request:
                connection.close()
