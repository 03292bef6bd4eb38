#!/usr/bin/env python3
"""Stand-in for a Fenberix Bridge in direct mode, for the app's tests and local runs.

It serves only what the app's bridge code calls, from the data folder named on the command line:
  bridge.json    {"bridgeId", "localOrigin": "https://<private IPv4>:<port>", "externalOrigin": "https://<public
                 address>:<port>" or "", "reachable": ["local", "external"], "dashboard": true}: the bridge's
                 identity and addresses, which of the two addresses answer, and whether paired devices may read
                 its Home Assistant dashboard
  cert.pem       the bridge's TLS certificate, pinned by the pairing ticket
  key.pem        its private key
  pairing.json   [{"label", "code": "<32 bytes, unpadded base64url>", "validFor": seconds from start}]: pairing
                 codes, each claimed once; a negative validFor is already expired
  cameras.json   [{"id", "name", "canStream", "hls": "<folder in media/>"}]: the camera catalogue
  states.json    [{"entityId", "name", "state", "value", "unit", "deviceClass", "power": true}]: the dashboard's
                 entities; "power" ones may be switched, which changes their state in memory
  media/         per camera, a folder with index.m3u8 and its segment-<n>.ts files

  python3 bridge_server.py --data DIR [--port N]

Every address of the bridge is https://<origin>/v1/bridges/<bridgeId>/..., with these requests:
  POST pairing/claim {"code", "name"}   pairs a device: its id and token, the echoed endpoints, the direct
                                        connectivity document and the dashboard grant (403 once the code is
                                        used or expired)
  GET  v1/connectivity                  the direct connectivity document (pinned certificate, no P2P)
  GET  v1/cameras                       the catalogue
  GET  v1/cameras/<id>/hls/<file>       the camera's HLS playlist and segments
  GET  v1/ha/states, v2/ha/states       the dashboard's entities (v2 adds which of them may be switched)
  POST v1/ha/power {"entityId", "enabled"}  switches a light or switch
All but the claim need "Authorization: Bearer <token of a paired device>" (401 otherwise).

The bridge's origins are private or public addresses of a house, not this machine, so the stand-in is
reached through the network setting a device would have there: it is also a SOCKS5 proxy on the same
port, which connects the bridge's reachable origins to itself and refuses every other address (start the
app with -DsocksProxyHost=127.0.0.1 -DsocksProxyPort=PORT). A connection that starts with TLS is served
directly. It listens on 127.0.0.1 only and prints "listening on PORT" once ready (--port 0 picks a free
port), then one pairing ticket per code ("ticket <label> FENBERIX-HA:1:..."), which is what the bridge
shows as its QR code. What the app does is printed too: "claim <label> <device name> <route>" or
"claim refused", "hls <file>" and "power <entity> on|off".
"""
import base64, hashlib, hmac, json, os, re, secrets, ssl, sys, threading, time
from urllib.parse import urlsplit

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
import standin  # the stand-ins' shared command line, server and start-up line

TYPES = {"m3u8": "application/vnd.apple.mpegurl", "ts": "video/mp2t"}
ROUTES = []  # (method, path regex under the bridge's endpoint, handler, needs a paired device)


def route(method, pattern, paired=True):
    def register(handler):
        ROUTES.append((method, re.compile(pattern.replace("{}", "([A-Za-z0-9_.-]+)")), handler, paired))
        return handler
    return register


def origin_address(origin):
    """host:port of an https origin, as a SOCKS request names it."""
    parts = urlsplit(origin)
    return f"{parts.hostname}:{parts.port or 443}"


class State:
    def __init__(self, args):
        self.dir, self.lock, self.started = args.data, threading.Lock(), time.time()
        bridge = self.data("bridge.json", {})
        self.bridge_id = bridge["bridgeId"]
        self.origins = {"local": bridge["localOrigin"], "external": bridge.get("externalOrigin", "")}
        self.reachable = {origin_address(self.origins[name]): name for name in bridge.get("reachable", [])
                          if self.origins.get(name)}
        self.dashboard = bool(bridge.get("dashboard"))
        with open(os.path.join(self.dir, "cert.pem")) as f:
            self.certificate = ssl.PEM_cert_to_DER_cert(f.read())
        self.codes = [dict(item) for item in self.data("pairing.json", [])]
        self.cameras = self.data("cameras.json", [])
        self.states = [dict(item) for item in self.data("states.json", [])]
        self.devices = {}  # token -> {"deviceId", "name"}

    def data(self, name, default):
        path = os.path.join(self.dir, name)
        if not os.path.exists(path):
            return default
        with open(path, encoding="utf-8") as f:
            return json.load(f)

    def media(self, *parts):
        path = os.path.realpath(os.path.join(self.dir, "media", *parts))
        if not path.startswith(os.path.realpath(os.path.join(self.dir, "media")) + os.sep) or not os.path.isfile(path):
            return None
        with open(path, "rb") as f:
            return f.read()

    def endpoint(self, name):
        origin = self.origins.get(name, "")
        return f"{origin}/v1/bridges/{self.bridge_id}" if origin else ""

    def connectivity(self):
        return {"version": 1, "relayVideo": False,
                "local": {"origins": [self.origins["local"]],
                          "certificate": base64.b64encode(self.certificate).decode(),
                          "sha256": hashlib.sha256(self.certificate).hexdigest()},
                "p2p": {"enabled": False, "stun": []}}

    def ticket(self, code):
        direct = {"version": 1, "bridgeId": self.bridge_id, "code": code, "localOrigin": self.origins["local"],
                  "externalOrigin": self.origins["external"],
                  "certificate": base64.b64encode(self.certificate).decode(),
                  "sha256": hashlib.sha256(self.certificate).hexdigest()}
        body = base64.urlsafe_b64encode(json.dumps(direct).encode()).decode().rstrip("=")
        return "FENBERIX-HA:1:" + body

    def claim(self, code, name):
        """The code's entry, now used, the new device and its token, or None when no unused and unexpired code
        matches."""
        with self.lock:
            for item in self.codes:
                if hmac.compare_digest(str(item.get("code", "")).encode(), code.encode()):
                    if item.get("used") or time.time() > self.started + item.get("validFor", 0):
                        return None
                    item["used"] = True
                    device, token = {"deviceId": "device-" + secrets.token_hex(4), "name": name}, secrets.token_urlsafe(32)
                    self.devices[token] = device
                    return item, device, token
        return None

    def entities(self):
        with self.lock:
            return [{k: item.get(k, "") for k in ("entityId", "name", "state", "value", "unit", "deviceClass")}
                    for item in self.states]


class Handler(standin.Handler):
    def fail(self, code, message):
        self.reply(code, {"error": message})

    def device(self):
        auth = self.headers.get("Authorization", "")
        given = auth[7:].strip() if auth.startswith("Bearer ") else ""
        with self.state.lock:
            return next((d for t, d in self.state.devices.items() if hmac.compare_digest(t.encode(), given.encode())), None)

    def body(self):
        try:
            value = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            return None
        return value if isinstance(value, dict) else None

    def dispatch(self):
        prefix = f"/v1/bridges/{self.state.bridge_id}/"
        path = urlsplit(self.path).path
        if not path.startswith(prefix):
            return self.fail(404, "Not found")
        for verb, pattern, handler, paired in ROUTES:
            match = pattern.fullmatch(path[len(prefix):])
            if match and verb == self.command:
                if paired and self.device() is None:
                    return self.fail(401, "Not paired")
                return handler(self, *match.groups())
        self.fail(404, "Not found")

    do_GET = do_POST = dispatch

    @route("POST", "pairing/claim", paired=False)
    def claim(self):
        body = self.body() or {}
        code, name = str(body.get("code", "")), str(body.get("name", ""))
        claimed = self.state.claim(code, name) if name.strip() else None
        if claimed is None:
            print("claim refused", flush=True)
            return self.fail(403, "Pairing code used or expired")
        item, device, token = claimed
        print(f"claim {item.get('label', '')} {name} {self.server.route_of(self.connection)}", flush=True)
        answer = {"version": 1, "mode": "ha-direct", "endpoint": self.state.endpoint("local"),
                  "externalEndpoint": self.state.endpoint("external"), "deviceId": device["deviceId"],
                  "token": token, "connectivity": self.state.connectivity()}
        if self.state.dashboard:
            answer["haDashboard"] = {"version": 1, "readOnly": True}
        self.reply(200, answer)

    @route("GET", "v1/connectivity")
    def connectivity(self):
        self.reply(200, self.state.connectivity())

    @route("GET", "v1/cameras")
    def cameras(self):
        answer = {"version": 1, "cameras": [
            {"id": c["id"], "name": c["name"], "canStream": bool(c.get("canStream")), "transport": "hls",
             "stream": f"v1/cameras/{c['id']}/hls/index.m3u8"} for c in self.state.cameras]}
        if self.state.dashboard:
            answer["haDashboard"] = {"version": 1, "readOnly": True}
        self.reply(200, answer)

    @route("GET", "v1/cameras/{}/hls/{}")
    def hls(self, camera, name):
        found = next((c for c in self.state.cameras if c["id"] == camera and c.get("canStream") and c.get("hls")), None)
        data = self.state.media(found["hls"], name) if found else None
        if data is None:
            return self.fail(404, "Not found")
        print(f"hls {name}", flush=True)
        self.reply(200, data, TYPES.get(name.rsplit(".", 1)[-1], "application/octet-stream"))

    @route("GET", "v{}/ha/states")
    def states(self, version):
        if not self.state.dashboard:
            return self.fail(403, "Dashboard not shared")
        if version not in ("1", "2"):
            return self.fail(404, "Not found")
        answer = {"version": int(version), "entities": self.state.entities()}
        if version == "2":
            with self.state.lock:
                powered = [item["entityId"] for item in self.state.states if item.get("power")]
            answer["haControl"] = {"version": 1, "actions": ["power"], "entityIds": powered}
        self.reply(200, answer)

    @route("POST", "v1/ha/power")
    def power(self):
        body = self.body() or {}
        entity, enabled = body.get("entityId"), body.get("enabled")
        if not self.state.dashboard or not isinstance(enabled, bool):
            return self.fail(403 if not self.state.dashboard else 400, "Refused")
        with self.state.lock:
            item = next((i for i in self.state.states if i["entityId"] == entity and i.get("power")), None)
            if item is not None:
                item["state"] = "on" if enabled else "off"
        if item is None:
            return self.fail(404, "Entity not switchable")
        print(f"power {entity} {'on' if enabled else 'off'}", flush=True)
        self.reply(200, {"accepted": True})


class Server(standin.SocksTlsServer):
    """Serves TLS with the bridge's certificate; a connection may first ask, as a SOCKS5 proxy, for one of
    the bridge's reachable origins."""

    def origin(self, host, port):
        return self.state.reachable.get(f"{host}:{port}")


def main():
    parser = standin.options("Stand-in Fenberix Bridge for the app's tests and local runs.", 8443)
    args = parser.parse_args()
    Handler.state = state = State(args)
    server = Server(("127.0.0.1", args.port), Handler, state)
    standin.serve(server, lambda: [print(f"ticket {item.get('label', '')} {state.ticket(item['code'])}", flush=True)
                                   for item in state.codes])


if __name__ == "__main__":
    sys.exit(main())
