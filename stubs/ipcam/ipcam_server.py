#!/usr/bin/env python3
"""Stand-in for an HTTP IP camera, for the app's tests and local runs.

It serves the files of the data folder named on the command line as a camera does:
  <name>.jpg        GET /<name>.jpg: a snapshot (image/jpeg)
                    GET /<name>.mjpg: an MJPEG stream (multipart/x-mixed-replace) of the snapshots
                    <name>.jpg, <name>-1.jpg, <name>-2.jpg, ... in turn, --fps frames a second
  <name>.mp4        GET /<name>.mp4: a progressive video (byte ranges answered)
  <folder>/         GET /<folder>/<file>: an HLS stream, its .m3u8 playlists and .ts segments

  python3 ipcam_server.py --data DIR [--port N] [--user U --password P] [--fps F]

With --user every request needs those credentials, as HTTP Basic or Digest (MD5, qop "auth"); a
request without them is answered 401 with both challenges. Each file served is printed to stdout
("get <path>"). It listens on 127.0.0.1 only and prints "listening on PORT" once ready (--port 0
picks a free port).
"""
import base64, hashlib, hmac, os, re, secrets, sys, time
from urllib.parse import unquote, urlsplit

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
import standin  # the stand-ins' shared command line, server and start-up line

TYPES = {"jpg": "image/jpeg", "mp4": "video/mp4", "m3u8": "application/vnd.apple.mpegurl", "ts": "video/mp2t"}
REALM = "IP camera"


def digest_ok(header, method, user, password, nonces):
    """Whether an "Authorization: Digest ..." header answers one of our nonces with these credentials."""
    fields = dict(re.findall(r'(\w+)="?([^",]*)"?', header[7:]))
    if fields.get("username") != user or fields.get("nonce") not in nonces:
        return False
    md5 = lambda text: hashlib.md5(text.encode("latin-1")).hexdigest()
    ha1, ha2 = md5(f"{user}:{fields.get('realm')}:{password}"), md5(f"{method}:{fields.get('uri')}")
    parts = [ha1, fields["nonce"]] + ([fields.get("nc", ""), fields.get("cnonce", ""), fields["qop"]] if "qop" in fields else []) + [ha2]
    return hmac.compare_digest(md5(":".join(parts)), fields.get("response", ""))


class Handler(standin.Handler):
    args = None  # set in main()
    nonces = set()


    def file(self, path):
        parts = [p for p in path.split("/") if p]
        if not parts or any(p.startswith(".") or "\\" in p for p in parts):
            return None
        full = os.path.join(self.args.data, *parts)
        if not os.path.isfile(full):
            return None
        with open(full, "rb") as f:
            return f.read()

    def authorized(self):
        if not self.args.user:
            return True
        auth = self.headers.get("Authorization", "")
        if auth.startswith("Basic "):
            given = base64.b64decode(auth[6:]).decode("latin-1", "replace")
            return hmac.compare_digest(given.encode(), f"{self.args.user}:{self.args.password}".encode())
        return auth.startswith("Digest ") and digest_ok(auth, self.command, self.args.user, self.args.password, self.nonces)

    def send(self, code, body=b"", ctype="text/plain", headers=()):
        start, end, total = 0, len(body), len(body)
        ranged = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", ""))
        if code == 200 and ranged and int(ranged.group(1)) < total:
            start, end, code = int(ranged.group(1)), min(int(ranged.group(2) or total - 1) + 1, total), 206
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(end - start))
        self.send_header("Accept-Ranges", "bytes")
        if code == 206:
            self.send_header("Content-Range", f"bytes {start}-{end - 1}/{total}")
        for header in headers:
            self.send_header(*header)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body[start:end])

    def do_GET(self):
        path = unquote(urlsplit(self.path).path)
        if not self.authorized():
            nonce = secrets.token_hex(16)
            self.nonces.add(nonce)
            return self.send(401, b"Unauthorized", headers=[
                ("WWW-Authenticate", f'Digest realm="{REALM}", qop="auth", nonce="{nonce}", algorithm=MD5'),
                ("WWW-Authenticate", f'Basic realm="{REALM}"')])
        if path.endswith(".mjpg"):
            return self.mjpeg(path[:-5])
        body, ext = self.file(path), path.rsplit(".", 1)[-1]
        if body is None or ext not in TYPES:
            return self.send(404, b"Not found")
        print(f"get {path}", flush=True)
        self.send(200, body, TYPES[ext])

    do_HEAD = do_GET

    def mjpeg(self, base):
        frames = []
        while (frame := self.file(f"{base}-{len(frames)}.jpg" if frames else f"{base}.jpg")) is not None:
            frames.append(frame)
        if not frames:
            return self.send(404, b"Not found")
        print(f"get {base}.mjpg", flush=True)
        self.close_connection = True
        self.send_response(200)
        self.send_header("Content-Type", "multipart/x-mixed-replace; boundary=frame")
        self.end_headers()
        index = 0
        try:
            while self.command != "HEAD":
                frame = frames[index % len(frames)]
                self.wfile.write(b"--frame\r\nContent-Type: image/jpeg\r\nContent-Length: %d\r\n\r\n" % len(frame) + frame + b"\r\n")
                self.wfile.flush()
                index += 1
                time.sleep(1 / self.args.fps)
        except OSError:
            pass


def main():
    parser = standin.options("Stand-in HTTP IP camera for the app's tests and local runs.", 8080)
    parser.add_argument("--user")
    parser.add_argument("--password", default="")
    parser.add_argument("--fps", type=float, default=5)
    Handler.args = parser.parse_args()
    server = standin.Server(("127.0.0.1", Handler.args.port), Handler)
    standin.serve(server)


if __name__ == "__main__":
    sys.exit(main())
