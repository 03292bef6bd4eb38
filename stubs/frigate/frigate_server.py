#!/usr/bin/env python3
"""Stand-in for a Frigate NVR server, for the app's tests and local runs.

It serves only what the app's Frigate code calls, from the data folder named on the command line:
  version.txt      GET /api/version (plain text)
  index.html       GET /  (the web page that LAN discovery probes)
  config.json      GET /api/config; camera feature toggles change it in memory
  events.json      GET /api/events, /api/events/<id>; read again on every request, so a test may add events
  recordings.json  {"<camera>": [[start, end], ...]}: recorded periods (clips, vod, snapshots, exports)
  live.json        {"<go2rtc stream>": {"codecs": [...], "frame": "<media file>"}}: live websockets
  ptz.json         {"<camera>": {"features": [...], "presets": [...]}}: GET /api/<camera>/ptz/info
  chat_reply.txt   the answer that POST /api/chat/completion streams back, word by word (absent, or no
                   provider with the "chat" role in config.json's genai: GenAI is not configured); it
                   may link events as /events/<id> or /review?id=<id>
  media/           images and clips, looked up as <event id>.<ext>, then <camera>.<ext> (jpg, gif, mp4)

  python3 frigate_server.py --data DIR [--port N] [--user U --password P] [--role R] [--session-seconds S]
                           [--chat-pause SECONDS]

With --user, POST /api/login {"user","password"} gives a session token (cookie frigate_token, also
accepted as "Authorization: Bearer"); every path except / and /api/login then needs it. Without
--user any login succeeds and nothing needs a token. PTZ commands and talk messages received over
the websockets are printed to stdout ("ptz <camera> <command>", "talk <stream> <message>").
The chat (chat_reply.txt is read on every request) streams NDJSON lines: {"type": "content", "delta"}
per word, sent --chat-pause seconds apart (default 0.05), then {"type": "messages"} with the whole
history and {"type": "done"}; without GenAI it answers 400 {"error": "GenAI is not configured ..."}.
A question that names a camera, label or sub label of events.json is answered as a model that
searched the events would: before the answer, the history gains the search call and its result (a
"tool" row holding the matching events, newest first, at most 10).
It listens on 127.0.0.1 only and prints "listening on PORT" once ready (--port 0 picks a free port).
"""
import base64, copy, hashlib, hmac, json, math, os, re, secrets, struct, sys, threading, time
from urllib.parse import parse_qs, unquote, urlsplit

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
import standin  # the stand-ins' shared command line, server and start-up line

NO_RECORDINGS = "No recordings found for the specified time range"
TYPES = {"jpg": "image/jpeg", "gif": "image/gif", "mp4": "video/mp4"}
ROUTES = []  # (method, path regex, handler); method "WS" is a websocket upgrade


def route(method, pattern):
    def register(handler):
        ROUTES.append((method, re.compile(pattern.replace("{}", "([^/]+)")), handler))
        return handler
    return register


class State:
    def __init__(self, args):
        self.dir, self.user, self.password, self.role = args.data, args.user, args.password, args.role
        self.session_seconds = args.session_seconds
        self.chat_pause = args.chat_pause
        self.config = self.data("config.json", {})
        self.secret = secrets.token_bytes(32)
        self.sessions = {}  # token -> expiry, epoch seconds
        self.exports = []
        self.sockets = set()  # open /ws connections, for state broadcasts
        self.lock = threading.Lock()

    def data(self, name, default):
        path = os.path.join(self.dir, name)
        if not os.path.isfile(path):
            return default
        with open(path, encoding="utf-8") as f:
            return json.load(f) if name.endswith(".json") else f.read()

    def media(self, *names):
        for name in names:
            path = os.path.join(self.dir, "media", name)
            if name and os.path.basename(name) == name and not name.startswith(".") and os.path.isfile(path):
                with open(path, "rb") as f:
                    return f.read()
        return None

    def version(self):
        return self.data("version.txt", "").strip()

    def camera(self, name):
        return self.config.get("cameras", {}).get(name)

    def events(self):
        return [e for e in self.data("events.json", []) if isinstance(e, dict) and e.get("id")]

    def event(self, event_id):
        return next((e for e in self.events() if e["id"] == event_id), None)

    def event_media(self, event, ext):
        return self.media(f"{event['id']}.{ext}", f"{event.get('camera')}.{ext}")

    def recorded(self, camera, start, end):
        return any(s < end and e > start for s, e in self.data("recordings.json", {}).get(camera, []))

    def new_token(self, user):
        exp = int(time.time()) + self.session_seconds
        b64 = lambda raw: base64.urlsafe_b64encode(raw).rstrip(b"=").decode()
        body = b64(b'{"alg":"HS256","typ":"JWT"}') + "." + b64(json.dumps({"sub": user, "role": self.role, "exp": exp}).encode())
        token = body + "." + b64(hmac.new(self.secret, body.encode(), hashlib.sha256).digest())
        with self.lock:
            self.sessions[token] = exp
        return token

    def valid(self, token):
        with self.lock:
            return self.sessions.get(token, 0) > time.time()

    def set_feature(self, camera_name, feature, payload):
        """Sets a feature ("ON"/"OFF") that the camera's config holds and tells the /ws clients; False otherwise."""
        camera, key = self.camera(camera_name), "record" if feature == "recordings" else feature
        if camera is None or payload not in ("ON", "OFF"):
            return False
        with self.lock:
            value = camera.get(key)
            if isinstance(value, bool):
                camera[key] = payload == "ON"
            elif isinstance(value, dict) and isinstance(value.get("enabled"), bool):
                value["enabled"] = payload == "ON"
            else:
                return False
            sockets = list(self.sockets)
        for ws in sockets:
            try:
                ws.send(json.dumps({"topic": f"{camera_name}/{feature}/state", "payload": payload}))
            except OSError:
                pass
        return True


class WebSocket:
    """Minimal RFC 6455 server side: text and binary messages, ping, close."""

    def __init__(self, rfile, wfile):
        self.rfile, self.wfile, self.lock, self.open = rfile, wfile, threading.Lock(), True

    @staticmethod
    def accept(handler):
        """Answers the upgrade request that the HTTP handler holds; the connection becomes the socket."""
        key = handler.headers.get("Sec-WebSocket-Key", "") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        handler.send_response(101)
        handler.send_header("Upgrade", "websocket")
        handler.send_header("Connection", "Upgrade")
        handler.send_header("Sec-WebSocket-Accept", base64.b64encode(hashlib.sha1(key.encode()).digest()).decode())
        handler.end_headers()
        handler.close_connection = True
        return WebSocket(handler.rfile, handler.wfile)

    def send(self, data, opcode=None):
        payload = data.encode("utf-8") if isinstance(data, str) else data
        opcode, n = opcode or (1 if isinstance(data, str) else 2), len(payload)
        head = struct.pack("!BB", 0x80 | opcode, n) if n < 126 else \
            struct.pack("!BBH", 0x80 | opcode, 126, n) if n < 65536 else struct.pack("!BBQ", 0x80 | opcode, 127, n)
        with self.lock:
            if not self.open:
                raise OSError("websocket closed")
            if opcode == 8:
                self.open = False
            self.wfile.write(head + payload)
            self.wfile.flush()

    def close(self, code=1000):
        self.send(struct.pack("!H", code), 8)

    def _read(self, n):
        data = self.rfile.read(n)
        if len(data) < n:
            raise EOFError
        return data

    def recv(self):
        """The next (opcode, payload) text or binary message, or None once the connection ends."""
        message, kind = b"", None
        try:
            while True:
                b0, b1 = self._read(2)
                opcode, n = b0 & 0x0F, b1 & 0x7F
                if n >= 126:
                    n = struct.unpack("!H" if n == 126 else "!Q", self._read(2 if n == 126 else 8))[0]
                mask = self._read(4) if b1 & 0x80 else bytes(4)
                payload = bytes(c ^ mask[i % 4] for i, c in enumerate(self._read(n)))
                if opcode == 8:  # echo the close code, then stop
                    if self.open:
                        self.send(payload[:2], 8)
                    return None
                if opcode == 9:
                    self.send(payload, 10)
                elif opcode in (0, 1, 2):
                    kind, message = kind or opcode, message + payload
                    if b0 & 0x80:
                        return kind, (message.decode("utf-8") if kind == 1 else message)
        except (EOFError, OSError, ValueError):
            self.open = False
            return None


class Handler(standin.Handler):
    def reply(self, code, body=b"", ctype="application/json", headers=()):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body)).encode("utf-8")
        start, end, total = 0, len(body), len(body)
        ranged = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", ""))
        if code == 200 and ranged and any(ranged.groups()):
            a, b = ranged.groups()
            start, end = (int(a), min(int(b) + 1, total) if b else total) if a else (max(total - int(b), 0), total)
            if start >= end:
                start, end = 0, total
            else:
                code = 206
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(end - start))
        self.send_header("Accept-Ranges", "bytes")
        if code == 206:
            self.send_header("Content-Range", f"bytes {start}-{end - 1}/{total}")
        for header in headers:
            self.send_header(*header)
        self.end_headers()
        if not self.head:
            self.wfile.write(body[start:end])

    def fail(self, code, message):
        self.reply(code, {"success": False, "message": message})

    def file(self, data, ext):
        self.reply(200, data, TYPES[ext]) if data is not None else self.fail(404, "Not found")

    def token(self):
        auth = self.headers.get("Authorization", "")
        if auth.lower().startswith("bearer ") and auth[7:].strip():
            return auth[7:].strip()
        cookies = dict(part.strip().partition("=")[::2] for part in self.headers.get("Cookie", "").split(";"))
        return cookies.get("frigate_token", "")

    def body(self):
        try:
            return json.loads(self.raw or b"{}")
        except ValueError:
            return {}

    def dispatch(self):
        url = urlsplit(self.path)
        self.raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)) if self.command in ("POST", "PUT") else b""
        self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        self.head = self.command == "HEAD"
        method = "GET" if self.head else self.command
        if self.headers.get("Upgrade", "").lower() == "websocket":
            method, self.close_connection = "WS", True  # also when the upgrade is refused
        if self.state.user and url.path not in ("/", "/api/login") and not self.state.valid(self.token()):
            return self.fail(401, "Unauthorized")
        for verb, pattern, handler in ROUTES:
            match = pattern.fullmatch(url.path)
            if match and verb == method:
                try:
                    return handler(self, *[unquote(g) if g else None for g in match.groups()])
                except ValueError:  # a time or number that does not parse
                    return self.fail(400, "Invalid request")
        self.fail(404, "Not found")

    do_GET = do_HEAD = do_POST = do_PUT = dispatch

    # ---- server, session ----
    @route("GET", "/")
    def page(self):
        page = self.state.data("index.html", None)
        self.reply(200, page, "text/html") if page is not None else self.fail(404, "Not found")

    @route("GET", "/api/version")
    def version(self):
        self.reply(200, self.state.version(), "text/plain")

    @route("GET", "/api/config")
    def config(self):
        with self.state.lock:
            config = copy.deepcopy(self.state.config)
        config.setdefault("auth", {})["enabled"] = bool(self.state.user)
        self.reply(200, config)

    @route("GET", "/api/stats")
    def stats(self):
        cameras = {name: {} for name in self.state.config.get("cameras", {})}
        self.reply(200, {"cameras": cameras, "service": {"version": self.state.version()}})

    @route("GET", "/api/profile")
    def profile(self):
        claims = self.token().split(".")[1] + "==" if self.state.user else None
        user = json.loads(base64.urlsafe_b64decode(claims))["sub"] if claims else "anonymous"
        self.reply(200, {"username": user, "role": self.state.role})

    @route("POST", "/api/login")
    def login(self):
        body = self.body()
        user, password = str(body.get("user", "")), str(body.get("password", ""))
        if self.state.user and not (hmac.compare_digest(user.encode(), self.state.user.encode()) and
                                    hmac.compare_digest(password.encode(), self.state.password.encode())):
            return self.fail(401, "Login failed")
        token = self.state.new_token(user)
        self.reply(200, {}, headers=[("Set-Cookie", f"frigate_token={token}; Path=/; HttpOnly; SameSite=Lax")])

    # ---- events ----
    def with_thumbnail(self, event):
        image = self.state.media(f"{event['id']}.jpg", f"{event.get('camera')}.jpg")
        return dict(event, thumbnail=base64.b64encode(image).decode() if image else None)

    @route("GET", "/api/events")
    def events(self):
        q = self.query
        pick = lambda key: {v for v in q.get(key, "").split(",") if v and v != "all"}
        cameras, labels, names = pick("cameras") | pick("camera"), pick("labels"), pick("sub_labels")
        after, before = float(q.get("after", "-inf")), float(q.get("before", "inf"))
        found = []
        for e in self.state.events():
            sub = e.get("sub_label")
            sub = sub[0] if isinstance(sub, list) and sub else sub
            if ((not cameras or e.get("camera") in cameras) and (not labels or e.get("label") in labels)
                    and (not names or sub in names) and after < (e.get("start_time") or 0) < before):
                found.append(e)
        found.sort(key=lambda e: e.get("start_time") or 0, reverse=True)
        found = found[:int(q.get("limit", "100"))]
        self.reply(200, [self.with_thumbnail(e) for e in found] if q.get("include_thumbnails", "1") != "0" else found)

    @route("GET", "/api/events/{}")
    def event(self, event_id):
        event = self.state.event(event_id)
        self.reply(200, self.with_thumbnail(event)) if event else self.fail(404, "Event not found")

    @route("GET", "/api/events/{}/(snapshot.jpg|thumbnail.jpg|preview.gif|clip.mp4)")
    def event_file(self, event_id, name):
        event, ext = self.state.event(event_id), name[-3:]
        if event is None or (name == "snapshot.jpg" and not event.get("has_snapshot")) or \
                (name == "clip.mp4" and not event.get("has_clip")):
            return self.fail(404, "Not found")
        self.file(self.state.event_media(event, ext), ext)

    # ---- cameras ----
    @route("GET", "/api/{}/latest.jpg")
    def latest(self, camera):
        self.file(self.state.media(f"{camera}.jpg"), "jpg") if self.state.camera(camera) else self.fail(404, "Camera not found")

    @route("GET", "/api/{}/ptz/info")
    def ptz_info(self, camera):
        if self.state.camera(camera) is None:
            return self.fail(404, "Camera not found")
        self.reply(200, dict({"name": camera, "features": [], "presets": []}, **self.state.data("ptz.json", {}).get(camera, {})))

    @route("GET", "/api/{}/recordings/{}/snapshot.(?:jpg|png|webp)")
    def recording_snapshot(self, camera, moment):
        t = float(moment)
        if self.state.camera(camera) is None or not self.state.recorded(camera, t - 1, t + 1):
            return self.fail(404, "Recording not found")
        self.file(self.state.media(f"{camera}.jpg"), "jpg")  # the camera's frame, whatever format was asked

    @route("GET", "/api/{}/start/{}/end/{}/clip.mp4")
    def recording_clip(self, camera, start, end):
        if self.state.camera(camera) is None:
            return self.fail(404, "Camera not found")
        if not self.state.recorded(camera, float(start), float(end)):
            return self.fail(400, NO_RECORDINGS)
        self.file(self.state.media(f"{camera}.mp4"), "mp4")

    @route("PUT", "/api/camera/{}/set/{}")
    @route("PUT", "/api/{}/set/{}")
    def set_feature(self, camera, feature):
        if self.state.camera(camera) is None:
            return self.fail(404, "Camera not found")
        value = str(self.body().get("value", ""))
        if not self.state.set_feature(camera, feature, value):
            return self.fail(400, f"Cannot set {feature} to {value!r}")
        self.reply(200, {"success": True, "message": f"Set {camera} {feature} to {value}"})

    # ---- exports: each one is in progress for one second ----
    @route("POST", "/api/export/{}/start/{}/end/{}")
    def export(self, camera, start, end):
        if self.state.camera(camera) is None:
            return self.fail(404, "Camera not found")
        if not self.state.recorded(camera, float(start), float(end)):
            return self.fail(400, NO_RECORDINGS)
        export_id = f"{camera}_{secrets.token_hex(4)}"
        with self.state.lock:
            self.state.exports.append({"id": export_id, "camera": camera, "name": str(self.body().get("name") or export_id),
                                       "date": time.time(), "video_path": f"/media/frigate/exports/{export_id}.mp4"})
        self.reply(200, {"success": True, "message": "Starting export of recording.", "export_id": export_id})

    @route("GET", "/api/exports")
    def exports(self):
        with self.state.lock:
            self.reply(200, [dict(e, in_progress=time.time() < e["date"] + 1) for e in self.state.exports])

    # ---- vod (HLS): master.m3u8 -> index.m3u8 -> segment.mp4, all in one directory ----
    def vod(self, name, seconds, clip):
        if clip is None:
            return self.fail(404, "No recordings found")
        if name == "segment.mp4":
            return self.file(clip, "mp4")
        text = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000000\nindex.m3u8\n" if name == "master.m3u8" else (
            f"#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:{max(1, math.ceil(seconds))}\n"
            f"#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:{seconds:.3f},\nsegment.mp4\n#EXT-X-ENDLIST\n")
        self.reply(200, text, "application/vnd.apple.mpegurl")

    @route("GET", "/vod/event/{}/(master.m3u8|index.m3u8|segment.mp4)")
    def vod_event(self, event_id, name):
        event = self.state.event(event_id)
        if event is None or not event.get("has_clip"):
            return self.fail(404, "Event not found")
        seconds = (event.get("end_time") or time.time()) - (event.get("start_time") or 0)
        self.vod(name, seconds, self.state.event_media(event, "mp4"))

    @route("GET", "/vod/{}(?:/{})?/start/{}/end/{}/(master.m3u8|index.m3u8|segment.mp4)")
    def vod_recording(self, camera, stream, start, end, name):
        s, e = float(start), float(end)
        recorded = self.state.camera(camera) is not None and self.state.recorded(camera, s, e)
        self.vod(name, e - s, self.state.media(f"{camera}.mp4") if recorded else None)

    # ---- websockets ----
    def upgrade(self):
        return WebSocket.accept(self)

    def messages(self, ws):
        """The client's JSON text messages, until it closes."""
        while (message := ws.recv()) is not None:
            try:
                value = json.loads(message[1]) if message[0] == 1 else None
            except ValueError:
                value = None
            if isinstance(value, dict):
                yield value

    @route("WS", "/ws")
    def ws_frigate(self):
        """Frigate's websocket: "<camera>/<feature>/set" toggles, "<camera>/ptz" commands."""
        ws = self.upgrade()
        with self.state.lock:
            self.state.sockets.add(ws)
        try:
            for msg in self.messages(ws):
                topic, payload = str(msg.get("topic")).split("/"), msg.get("payload")
                if len(topic) == 3 and topic[2] == "set":
                    self.state.set_feature(topic[0], topic[1], payload)
                elif len(topic) == 2 and topic[1] == "ptz":
                    print(f"ptz {topic[0]} {payload}", flush=True)
        finally:
            with self.state.lock:
                self.state.sockets.discard(ws)

    @route("WS", "/live/mse/api/ws")
    def ws_live(self):
        """go2rtc live stream: answers {"type":"mse"} with the codecs both sides know; sends JPEG frames for mjpeg."""
        src = self.query.get("src", "")
        stream = self.state.data("live.json", {}).get(src.removeprefix("ffmpeg:").split("#")[0])
        ws = self.upgrade()
        if stream is None:
            ws.send(json.dumps({"type": "error", "value": f"stream not found: {src}"}))
            ws.close()
            return ws.recv()
        frames = threading.Thread(target=self.frames, args=(ws, self.state.media(stream.get("frame", ""))), daemon=True)
        if "video=mjpeg" in src:
            frames.start()
        for msg in self.messages(ws):
            if msg.get("type") == "mse":
                codecs = [c for c in stream.get("codecs", []) if c in str(msg.get("value")).split(",")]
                ws.send(json.dumps({"type": "mse", "value": ",".join(codecs)} if codecs else
                                   {"type": "error", "value": "codecs not matched"}))
            elif msg.get("type") == "mjpeg" and not frames.is_alive():
                frames.start()

    @staticmethod
    def frames(ws, frame):
        while frame and ws.open:
            try:
                ws.send(frame)
            except OSError:
                return
            time.sleep(0.5)

    @route("WS", "/live/webrtc/api/ws")
    def ws_talk(self):
        """go2rtc WebRTC signalling, used for talk: messages are printed, nothing is answered."""
        src = self.query.get("src", "")
        for msg in self.messages(self.upgrade()):
            print(f"talk {src} {json.dumps(msg)}", flush=True)

    # ---- chat: streams chat_reply.txt word by word as NDJSON ----
    def chat_search(self, messages):
        """The search call and its result for the latest question, when it names what events.json holds."""
        question = next((str(m.get("content") or "") for m in reversed(messages)
                         if isinstance(m, dict) and m.get("role") == "user"), "").lower()
        words = set(re.findall(r"[\w-]+", question))

        def named(event):
            sub = event.get("sub_label")
            sub = sub[0] if isinstance(sub, list) and sub else sub
            camera = str(event.get("camera") or "").lower()
            return camera.replace("_", " ") in question or camera in words or \
                any(str(v or "").lower() in words for v in (event.get("label"), sub))

        found = sorted((e for e in self.state.events() if named(e)), key=lambda e: e.get("start_time") or 0, reverse=True)[:10]
        if not found:
            return []
        call = "call_" + secrets.token_hex(4)
        arguments = {"query": question, "event_ids": [e["id"] for e in found]}
        return [{"role": "assistant", "content": None, "tool_calls": [
                    {"id": call, "type": "function", "function": {"name": "search_objects", "arguments": json.dumps(arguments)}}]},
                {"role": "tool", "tool_call_id": call, "content": json.dumps(found)}]

    @route("POST", "/api/chat/completion")
    def chat(self):
        body, reply = self.body(), self.state.data("chat_reply.txt", None)
        providers = [p for p in self.state.config.get("genai", {}).values() if isinstance(p, dict)]
        if reply is None or not any("chat" in (p.get("roles") or []) for p in providers):
            return self.reply(400, {"error": "GenAI is not configured for chat"})
        reply = reply.strip()
        asked = list(body.get("messages") or [])
        messages = asked + self.chat_search(asked) + [{"role": "assistant", "content": reply}]
        if not body.get("stream"):
            return self.reply(200, {"message": {"role": "assistant", "content": reply}, "messages": messages})
        self.send_response(200)
        self.send_header("Content-Type", "application/x-ndjson")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        words = reply.split(" ")
        lines = [{"type": "content", "delta": w + (" " if i < len(words) - 1 else "")} for i, w in enumerate(words)]
        for line in lines + [{"type": "messages", "messages": messages}, {"type": "done"}]:
            self.wfile.write((json.dumps(line) + "\n").encode())
            self.wfile.flush()
            if line.get("type") == "content":
                time.sleep(self.state.chat_pause)


def main():
    parser = standin.options("Stand-in Frigate NVR server for the app's tests and local runs.", 5000)
    parser.add_argument("--user")
    parser.add_argument("--password")
    parser.add_argument("--role", default="admin", help="role that /api/profile reports")
    parser.add_argument("--session-seconds", type=int, default=86400, help="lifetime of a login token")
    parser.add_argument("--chat-pause", type=float, default=0.05, help="seconds between the streamed pieces of a chat answer")
    args = parser.parse_args()
    if bool(args.user) != bool(args.password):
        parser.error("--user and --password go together")
    Handler.state = State(args)
    server = standin.Server(("127.0.0.1", args.port), Handler)
    standin.serve(server)


if __name__ == "__main__":
    sys.exit(main())
