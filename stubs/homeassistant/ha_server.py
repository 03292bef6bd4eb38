#!/usr/bin/env python3
"""Stand-in for a Home Assistant server, for the app's tests and local runs.

It serves only what the app's Home Assistant code calls, from the data folder named on the command line:
  states.json           [{"entity_id", "state", "attributes"}, ...]: GET /api/states, /api/states/<entity>;
                        service calls change them in memory
  entity_registry.json  [{"entity_id", "device_id", "platform", "disabled_by", ...}]: websocket
                        config/entity_registry/list
  services.json         {"<domain>/<service>": effect}: what POST /api/services/<domain>/<service> does to the
                        entities it names ("entity_id" of the call, one or a list):
                          "state": "on"              sets their state
                          "toggle": ["on", "off"]    flips their state between the two
                          "state_from": "hvac_mode"  sets their state to that field of the call
                          "attributes": {"position": "current_position"}  copies fields of the call into attributes
                          "response": "forecasts.json"  with ?return_response, answers {"<entity>": <its value in
                                                     that file>} as service_response
                        a service not listed answers 400
  cameras.json          {"<camera entity>": {"stream_types": ["hls", "web_rtc"], "snapshot": "<file in media/>",
                        "hls": "<folder in media/>", "web_rtc": {client config}, "answer": "<SDP file in media/>"}}:
                        GET /api/camera_proxy/<entity>; websocket camera/capabilities, camera/stream (a new
                        /api/hls/<token>/master_playlist.m3u8 address), camera/webrtc/get_client_config,
                        camera/webrtc/offer (events: a session, then the answer file if one is named),
                        camera/webrtc/candidate
  history.json          {"<entity>": [{"state", "attributes", "last_changed" (ISO time) or "ago" (seconds
                        before the request)}, ...]}: GET /api/history/period/<start>?filter_entity_id=&end_time=,
                        with the state changes that service calls made
  version.txt           the version the websocket's auth_required message names
  index.html            GET /  (the web page that LAN discovery probes)
  media/                snapshots, WebRTC answers and, per camera, a folder of HLS playlists and segments

  python3 ha_server.py --data DIR [--port N] --token TOKEN

Every /api/ path needs "Authorization: Bearer TOKEN" (401 otherwise), except /api/websocket, which
authenticates in its first message ({"type": "auth", "access_token"}), and the HLS addresses, whose
token is in the path. What the app asks for is printed to stdout: each stream started
("stream <camera>") and HLS file served ("hls <file>"), WebRTC offers and candidates ("offer <camera>",
"candidate <camera> <session>") and service calls ("service <domain>/<service> <entities>").
It listens on 127.0.0.1 only and prints "listening on PORT" once ready (--port 0 picks a free port).
"""
import copy, hmac, json, os, re, secrets, sys, threading
from datetime import datetime, timedelta, timezone
from urllib.parse import parse_qs, unquote, urlsplit

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
import standin  # the stand-ins' shared command line, server and start-up line

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "frigate"))
from frigate_server import WebSocket  # the Frigate stand-in's RFC 6455 framing, shared

TYPES = {"jpg": "image/jpeg", "m3u8": "application/vnd.apple.mpegurl", "ts": "video/mp2t", "mp4": "video/mp4",
         "m4s": "video/iso.segment", "sdp": "application/sdp"}
ROUTES = []  # (method, path regex, handler); method "WS" is a websocket upgrade


def route(method, pattern):
    def register(handler):
        ROUTES.append((method, re.compile(pattern.replace("{}", "([^/]+)")), handler))
        return handler
    return register


def now():
    return datetime.now(timezone.utc)


def iso(moment):
    return moment.isoformat()


def parse_time(value):
    moment = datetime.fromisoformat(value.replace("Z", "+00:00"))
    return moment if moment.tzinfo else moment.replace(tzinfo=timezone.utc)


class State:
    def __init__(self, args):
        self.dir, self.token = args.data, args.token
        stamp = iso(now())
        self.states = {}
        for item in self.data("states.json", []):
            if isinstance(item, dict) and item.get("entity_id"):
                item = dict({"attributes": {}, "last_changed": stamp, "last_updated": stamp}, **item)
                self.states[item["entity_id"]] = item
        self.changes = []  # state rows that service calls made, for the history
        self.streams = {}  # HLS token -> media folder
        self.lock = threading.Lock()

    def data(self, name, default):
        path = os.path.join(self.dir, name)
        if not os.path.isfile(path):
            return default
        with open(path, encoding="utf-8") as f:
            return json.load(f) if name.endswith(".json") else f.read()

    def media(self, *parts):
        if any(not p or p.startswith(".") or "/" in p or "\\" in p for p in parts):
            return None
        path = os.path.join(self.dir, "media", *parts)
        if not os.path.isfile(path):
            return None
        with open(path, "rb") as f:
            return f.read()

    def camera(self, entity):
        camera = self.data("cameras.json", {}).get(entity)
        return camera if isinstance(camera, dict) and entity in self.states else None

    def all_states(self):
        with self.lock:
            return copy.deepcopy(list(self.states.values()))

    def call(self, domain, service, body):
        """Applies a service to the entities it names; the changed states, or None when it is unknown."""
        effect = self.data("services.json", {}).get(f"{domain}/{service}")
        if not isinstance(effect, dict):
            return None
        ids = body.get("entity_id", [])
        ids = [ids] if isinstance(ids, str) else list(ids)
        changed = []
        with self.lock:
            if any(i not in self.states for i in ids):
                return None
            stamp = iso(now())
            for entity in ids:
                item = self.states[entity]
                before = copy.deepcopy(item)
                if "state" in effect:
                    item["state"] = effect["state"]
                if "toggle" in effect:
                    a, b = effect["toggle"]
                    item["state"] = b if item["state"] == a else a
                if "state_from" in effect and effect["state_from"] in body:
                    item["state"] = str(body[effect["state_from"]])
                for field, attribute in effect.get("attributes", {}).items():
                    if field in body:
                        item["attributes"][attribute] = body[field]
                if item != before:
                    if item["state"] != before["state"]:
                        item["last_changed"] = stamp
                    item["last_updated"] = stamp
                    self.changes.append(copy.deepcopy(item))
                    changed.append(copy.deepcopy(item))
        print(f"service {domain}/{service} {','.join(ids)}", flush=True)
        return changed

    def history(self, entity, start, end):
        rows = []
        for row in self.data("history.json", {}).get(entity, []):
            when = now() - timedelta(seconds=row["ago"]) if "ago" in row else parse_time(row["last_changed"])
            rows.append({"entity_id": entity, "state": row.get("state"), "attributes": row.get("attributes", {}),
                         "last_changed": iso(when), "last_updated": iso(when)})
        with self.lock:
            rows += [copy.deepcopy(r) for r in self.changes if r["entity_id"] == entity]
        rows.sort(key=lambda r: parse_time(r["last_changed"]))
        # The state held at start comes first, as the last row before it.
        before = [r for r in rows if parse_time(r["last_changed"]) < start]
        return before[-1:] + [r for r in rows if start <= parse_time(r["last_changed"]) <= end]


class Handler(standin.Handler):
    def fail(self, code, message):
        self.reply(code, {"message": message})

    def authorized(self):
        auth = self.headers.get("Authorization", "")
        given = auth[7:].strip() if auth.lower().startswith("bearer ") else ""
        return hmac.compare_digest(given.encode(), self.state.token.encode())

    def body(self):
        try:
            value = json.loads(self.raw or b"{}")
        except ValueError:
            return None
        return value if isinstance(value, dict) else None

    def dispatch(self):
        url = urlsplit(self.path)
        self.raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)) if self.command == "POST" else b""
        self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        self.head = self.command == "HEAD"
        method = "GET" if self.head else self.command
        if self.headers.get("Upgrade", "").lower() == "websocket":
            method, self.close_connection = "WS", True  # also when the upgrade is refused
        open_path = url.path == "/api/websocket" or url.path.startswith("/api/hls/")
        if url.path.startswith("/api/") and not open_path and not self.authorized():
            return self.fail(401, "Unauthorized")
        for verb, pattern, handler in ROUTES:
            match = pattern.fullmatch(url.path)
            if match and verb == method:
                try:
                    return handler(self, *[unquote(g) for g in match.groups()])
                except (ValueError, KeyError, TypeError):  # a time or field that does not parse
                    return self.fail(400, "Invalid request")
        self.fail(404, "Not found")

    do_GET = do_HEAD = do_POST = dispatch

    @route("GET", "/")
    def page(self):
        page = self.state.data("index.html", None)
        self.reply(200, page, "text/html") if page is not None else self.fail(404, "Not found")

    # ---- REST ----
    @route("GET", "/api/")
    def api(self):
        self.reply(200, {"message": "API running."})

    @route("GET", "/api/states")
    def states(self):
        self.reply(200, self.state.all_states())

    @route("GET", "/api/states/{}")
    def entity_state(self, entity):
        found = next((s for s in self.state.all_states() if s["entity_id"] == entity), None)
        self.reply(200, found) if found else self.fail(404, "Entity not found.")

    @route("POST", "/api/services/{}/{}")
    def service(self, domain, service):
        body = self.body()
        if body is None:
            return self.fail(400, "Data should be valid JSON.")
        changed = self.state.call(domain, service, body)
        if changed is None:
            return self.fail(400, f"Service {domain}.{service} not found or entity unknown.")
        if "return_response" not in self.query:
            return self.reply(200, changed)
        effect = self.state.data("services.json", {})[f"{domain}/{service}"]
        source = self.state.data(effect["response"], {}) if effect.get("response") else None
        if source is None:
            return self.fail(400, "Service does not return responses.")
        ids = body.get("entity_id", [])
        ids = [ids] if isinstance(ids, str) else ids
        self.reply(200, {"changed_states": changed, "service_response": {i: source.get(i, {}) for i in ids}})

    @route("GET", "/api/history/period/{}")
    def history(self, start):
        entity = self.query.get("filter_entity_id", "")
        end = parse_time(self.query["end_time"]) if "end_time" in self.query else now()
        rows = self.state.history(entity, parse_time(start), end) if entity in {s["entity_id"] for s in self.state.all_states()} else []
        self.reply(200, [rows] if rows else [])

    @route("GET", "/api/camera_proxy/{}")
    def camera_proxy(self, entity):
        camera = self.state.camera(entity)
        image = self.state.media(camera.get("snapshot", "")) if camera else None
        self.reply(200, image, TYPES["jpg"]) if image else self.fail(404, "Camera not found")

    @route("GET", "/api/hls/{}/{}")
    def hls(self, token, name):
        with self.state.lock:
            folder = self.state.streams.get(token)
        data = self.state.media(folder, name) if folder else None
        ext = name.rsplit(".", 1)[-1]
        if data is not None:
            print(f"hls {name}", flush=True)
        self.reply(200, data, TYPES.get(ext, "application/octet-stream")) if data is not None else self.fail(404, "Not found")

    # ---- websocket ----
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

    @route("WS", "/api/websocket")
    def websocket(self):
        ws = self.upgrade()
        ws.send(json.dumps({"type": "auth_required", "ha_version": self.state.data("version.txt", "").strip()}))
        authenticated = False
        for msg in self.messages(ws):
            if not authenticated:
                given = str(msg.get("access_token", "")) if msg.get("type") == "auth" else ""
                if not hmac.compare_digest(given.encode(), self.state.token.encode()):
                    ws.send(json.dumps({"type": "auth_invalid", "message": "Invalid access token or password"}))
                    ws.close()
                    return ws.recv()
                authenticated = True
                ws.send(json.dumps({"type": "auth_ok", "ha_version": self.state.data("version.txt", "").strip()}))
                continue
            try:
                self.command_message(ws, msg)
            except OSError:
                return

    def command_message(self, ws, msg):
        mid, kind = msg.get("id"), str(msg.get("type", ""))
        ok = lambda result=None: ws.send(json.dumps({"id": mid, "type": "result", "success": True, "result": result}))
        error = lambda code, text: ws.send(json.dumps({"id": mid, "type": "result", "success": False,
                                                        "error": {"code": code, "message": text}}))
        if kind == "config/entity_registry/list":
            return ok(self.state.data("entity_registry.json", []))
        if not kind.startswith("camera/"):
            return error("unknown_command", "Unknown command.")
        entity = msg.get("entity_id", "")
        camera = self.state.camera(entity)
        types = camera.get("stream_types", []) if camera else []
        if camera is None:
            return error("not_found", "Camera not found")
        if kind == "camera/capabilities":
            return ok({"frontend_stream_types": types})
        if kind == "camera/stream":
            if "hls" not in types or not camera.get("hls"):
                return error("start_stream_failed", f"{entity} does not support play stream service")
            token = secrets.token_hex(16)
            with self.state.lock:
                self.state.streams[token] = camera["hls"]
            print(f"stream {entity}", flush=True)
            return ok({"url": f"/api/hls/{token}/master_playlist.m3u8"})
        if "web_rtc" not in types:
            return error("webrtc_offer_failed", f"Camera does not support WebRTC, frontend_stream_types={types}")
        if kind == "camera/webrtc/get_client_config":
            return ok(camera.get("web_rtc", {}))
        if kind == "camera/webrtc/offer":
            print(f"offer {entity}", flush=True)
            ok()
            session = secrets.token_hex(8)
            ws.send(json.dumps({"id": mid, "type": "event", "event": {"type": "session", "session_id": session}}))
            answer = self.state.media(camera.get("answer", "")) if camera.get("answer") else None
            if answer:
                ws.send(json.dumps({"id": mid, "type": "event", "event": {"type": "answer", "answer": answer.decode()}}))
            return
        if kind == "camera/webrtc/candidate":
            print(f"candidate {entity} {msg.get('session_id')}", flush=True)
            return ok()
        error("unknown_command", "Unknown command.")


def main():
    parser = standin.options("Stand-in Home Assistant server for the app's tests and local runs.", 8123)
    parser.add_argument("--token", required=True, help="the long-lived access token the server accepts")
    args = parser.parse_args()
    Handler.state = State(args)
    server = standin.Server(("127.0.0.1", args.port), Handler)
    standin.serve(server)


if __name__ == "__main__":
    sys.exit(main())
