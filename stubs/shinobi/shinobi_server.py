#!/usr/bin/env python3
"""Stand-in for a Shinobi video server, for the app's tests and local runs.

It serves only what the app's Shinobi code calls, from the data folder named on the command line:
  users.json     [{"mail", "pass", "ke" (the group key), "uid"}]: POST /?json=true (form mail, pass) signs in and
                 answers {"ok", "$user": {"auth_token", "ke", "uid", "mail"}}; a wrong password answers "ok": false
  monitors.json  [{"ke", "mid", "name", "mode", "details": {...} or its JSON text}]: GET /<key>/monitor/<ke>[/<mid>]
  events.json    [{"ke", "mid", "time" (ISO) or "ago" (seconds before the stand-in started), "details"}]:
                 GET /<key>/events/<ke>/<mid>?start=&end=&limit=[skip,]n (a plain array, newest first)
  videos.json    [{"ke", "mid", "time" or "ago", "seconds", "ext"}]: GET /<key>/videos/<ke>/<mid>?start=&end=&limit=
                 ({"ok", "videos"}, newest first, each named <time>.<ext> as Shinobi names its files) and
                 GET /<key>/videos/<ke>/<mid>/<file> (the clip media/<mid>.<ext>)
  media/         clips (<mid>.mp4) and the HLS files every monitor plays: GET /<key>/hls/<ke>/<mid>[/<channel>]/<file>
                 (media/hls/<file>)
  events.json and videos.json are read again on every request, so a test may add rows.

  python3 shinobi_server.py --data DIR [--port N]

<key> is a session's auth_token (every right) or an API key. POST /<session>/api/<ke>/add (form data={"ip",
"details": {permission: "1" or "0"}}) makes an API key with those rights ({"ok", "api": {"code"}}) and POST
/<session>/api/<ke>/delete (data={"code"}) removes one; only a session manages keys. An unknown key answers 401;
a key without the right (get_monitors, watch_stream, watch_videos, control_monitors) answers "ok": false.
GET /<key>/control/<ke>/<mid>/<command> moves a monitor whose details have control "1".
What the app does is printed ("login <mail> ok|refused", "key added <rights>", "key deleted", "hls <mid> <file>",
"video <mid> <file>", "control <mid> <command>").
It listens on 127.0.0.1 only and prints "listening on PORT" once ready (--port 0 picks a free port).
"""
import json, os, re, secrets, sys, threading, time
from datetime import datetime, timezone
from urllib.parse import parse_qs, urlsplit

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
import standin  # the stand-ins' shared command line, server and start-up line

ROUTES = []  # (method, path regex, handler)
TYPES = {"mp4": "video/mp4", "webm": "video/webm", "m3u8": "application/vnd.apple.mpegurl", "ts": "video/mp2t"}


def route(method, pattern):
    def register(handler):
        ROUTES.append((method, re.compile("^" + pattern.replace("{}", "([^/]+)") + "$"), handler))
        return handler
    return register


def iso(seconds):
    return datetime.fromtimestamp(seconds, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def parse_time(value):
    moment = datetime.fromisoformat(value.replace("Z", "+00:00"))
    return (moment if moment.tzinfo else moment.replace(tzinfo=timezone.utc)).timestamp()


class State:
    def __init__(self, args):
        self.dir, self.started = args.data, time.time()
        self.sessions = {}  # auth_token -> user
        self.keys = {}  # API key -> {"ke", "details"}
        self.lock = threading.Lock()

    def data(self, name, default):
        path = os.path.join(self.dir, name)
        if not os.path.isfile(path):
            return default
        with open(path, encoding="utf-8") as f:
            return json.load(f)

    def media(self, *parts):
        if any(not p or p.startswith(".") or "/" in p or "\\" in p for p in parts):
            return None
        path = os.path.join(self.dir, "media", *parts)
        if not os.path.isfile(path):
            return None
        with open(path, "rb") as f:
            return f.read()

    def when(self, row):
        return parse_time(row["time"]) if "time" in row else round(self.started - float(row.get("ago", 0)))

    def rows(self, name, ke, mid):
        rows = [dict(r, at=self.when(r)) for r in self.data(name, []) if r.get("ke") == ke and r.get("mid") == mid]
        return sorted(rows, key=lambda r: -r["at"])


class Handler(standin.Handler):
    def form(self):
        length = int(self.headers.get("Content-Length") or 0)
        return {k: v[-1] for k, v in parse_qs(self.rfile.read(length).decode()).items()} if length else {}

    def dispatch(self, method):
        url = urlsplit(self.path)
        self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        for verb, pattern, handler in ROUTES:
            match = pattern.match(url.path)
            if verb == method and match:
                return handler(self, *match.groups())
        self.reply(404, {"ok": False, "msg": "Not Found"})

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def allowed(self, key, ke, right):
        """True when the key may do this in group ke; otherwise answers the refusal and gives False."""
        with self.state.lock:
            session, api = self.state.sessions.get(key), self.state.keys.get(key)
        if session is None and api is None:
            self.reply(401, {"ok": False, "msg": "Not Authorized"})
            return False
        if (session or api)["ke"] != ke or api is not None and (right is None or api["details"].get(right) != "1"):
            self.reply(200, {"ok": False, "msg": "Not Permitted"})
            return False
        return True

    def monitor(self, ke, mid):
        return next((m for m in self.state.data("monitors.json", []) if m.get("ke") == ke and m.get("mid") == mid), None)

    def window(self, rows):
        """The rows between the query's start and end, after the skip of its "skip,count" limit."""
        start = parse_time(self.query["start"]) if "start" in self.query else 0
        end = parse_time(self.query["end"]) if "end" in self.query else float("inf")
        limit = self.query.get("limit", "100").split(",")
        skip, count = (int(limit[0]), int(limit[1])) if len(limit) == 2 else (0, int(limit[0]))
        return [r for r in rows if start <= r["at"] <= end][skip:skip + count]


@route("POST", "/")
def login(h):
    form = h.form()
    user = next((u for u in h.state.data("users.json", []) if u.get("mail") == form.get("mail")), None)
    if user is None or user.get("pass") != form.get("pass"):
        print(f"login {form.get('mail')} refused", flush=True)
        return h.reply(200, {"ok": False, "msg": "Incorrect Username and Password"})
    token = secrets.token_hex(16)
    with h.state.lock:
        h.state.sessions[token] = user
    print(f"login {user['mail']} ok", flush=True)
    h.reply(200, {"ok": True, "$user": {"auth_token": token, "ke": user["ke"], "uid": user.get("uid", ""), "mail": user["mail"]}})


@route("GET", "/{}/monitor/{}")
def monitors(h, key, ke):
    if h.allowed(key, ke, "get_monitors"):
        h.reply(200, [m for m in h.state.data("monitors.json", []) if m.get("ke") == ke])


@route("GET", "/{}/monitor/{}/{}")
def monitor(h, key, ke, mid):
    if h.allowed(key, ke, "get_monitors"):
        found = h.monitor(ke, mid)
        h.reply(200, [found] if found else [])


@route("POST", "/{}/api/{}/{}")
def api_keys(h, key, ke, action):
    with h.state.lock:
        session = h.state.sessions.get(key)
    if session is None and key not in h.state.keys:
        return h.reply(401, {"ok": False, "msg": "Not Authorized"})
    if session is None or session["ke"] != ke or action not in ("add", "delete"):
        return h.reply(200, {"ok": False, "msg": "Not Permitted"})
    data = json.loads(h.form().get("data") or "{}")
    with h.state.lock:
        if action == "add":
            code = secrets.token_hex(15)
            details = {k: str(v) for k, v in data.get("details", {}).items()}
            h.state.keys[code] = {"ke": ke, "details": details}
            print("key added " + ",".join(sorted(k for k, v in details.items() if v == "1")), flush=True)
            return h.reply(200, {"ok": True, "api": {"code": code, "ke": ke, "details": details}})
        if h.state.keys.pop(data.get("code"), None) is None:
            return h.reply(200, {"ok": False, "msg": "Key not found"})
    print("key deleted", flush=True)
    h.reply(200, {"ok": True})


@route("GET", "/{}/events/{}/{}")
def events(h, key, ke, mid):
    if h.allowed(key, ke, "watch_videos"):
        h.reply(200, [{"ke": ke, "mid": mid, "time": iso(r["at"]), "details": r.get("details", {})}
                     for r in h.window(h.state.rows("events.json", ke, mid))])


def video_name(row):
    return iso(row["at"]).rstrip("Z").replace(":", "-") + "." + row.get("ext", "mp4")


@route("GET", "/{}/videos/{}/{}")
def videos(h, key, ke, mid):
    if h.allowed(key, ke, "watch_videos"):
        h.reply(200, {"ok": True, "videos": [
            {"ke": ke, "mid": mid, "time": iso(r["at"]), "end": iso(r["at"] + float(r.get("seconds", 0))),
             "ext": r.get("ext", "mp4"), "filename": video_name(r)} for r in h.window(h.state.rows("videos.json", ke, mid))]})


@route("GET", "/{}/videos/{}/{}/{}")
def video(h, key, ke, mid, name):
    if not h.allowed(key, ke, "watch_videos"):
        return
    row = next((r for r in h.state.rows("videos.json", ke, mid) if video_name(r) == name), None)
    data = h.state.media(mid + "." + row.get("ext", "mp4")) if row else None
    if data is None:
        return h.reply(404, {"ok": False, "msg": "File Not Found"})
    print(f"video {mid} {name}", flush=True)
    h.reply(200, data, TYPES.get(row.get("ext", "mp4"), "application/octet-stream"))


@route("GET", "/{}/hls/{}/{}/{}")
def hls(h, key, ke, mid, name):
    hls_channel(h, key, ke, mid, None, name)


@route("GET", "/{}/hls/{}/{}/{}/{}")
def hls_channel(h, key, ke, mid, channel, name):
    if not h.allowed(key, ke, "watch_stream"):
        return
    data = h.state.media("hls", name) if h.monitor(ke, mid) else None
    if data is None:
        return h.reply(404, {"ok": False, "msg": "Stream Not Found"})
    print(f"hls {mid} {name}", flush=True)
    h.reply(200, data, TYPES.get(name.rsplit(".", 1)[-1], "application/octet-stream"))


@route("GET", "/{}/control/{}/{}/{}")
def control(h, key, ke, mid, command):
    if not h.allowed(key, ke, "control_monitors"):
        return
    found = h.monitor(ke, mid)
    details = found.get("details", {}) if found else {}
    details = json.loads(details) if isinstance(details, str) else details
    if details.get("control") != "1":
        return h.reply(200, {"ok": False, "msg": "Control Disabled"})
    print(f"control {mid} {command}", flush=True)
    h.reply(200, {"ok": True})


def main():
    parser = standin.options("Stand-in Shinobi server for the app's tests and local runs.", 8080)
    args = parser.parse_args()
    Handler.state = State(args)
    server = standin.Server(("127.0.0.1", args.port), Handler)
    standin.serve(server)


if __name__ == "__main__":
    sys.exit(main())
