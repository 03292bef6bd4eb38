#!/usr/bin/env python3
"""Stand-in for a Scrypted server with the app's companion plugin, for the app's tests and local runs.

It serves only what the app's Scrypted code calls, under the plugin's public path
/endpoint/@fenberix/scrypted-bridge/public, from the data folder named on the command line:
  cameras.json   [{"id", "name", "available", "canSnapshot", "canStream",
                   "snapshot": "<file in media/>", "url": "rtsp://...",           the v1 stream
                   "streams": [{"id", "name", "url"}],                             v2 streams
                   "capabilities": {"events", "recordings", "ptz": {"pan", "tilt", "zoom"}},
                   "accessories": [{"kind": "light" or "siren", "on"}]}]:
                 GET v1/cameras, v1/cameras/<id>/snapshot, v1/cameras/<id>/stream; POST v2/cameras/<id>/stream
                 {"id"}; GET v2/cameras/<id>/streams, v2/cameras/<id>/capabilities; GET and POST
                 v2/cameras/<id>/accessories (a switched accessory keeps its state in memory; a siren goes on only
                 with "confirmed"); POST v2/cameras/<id>/ptz
  history.json   {"<camera id>": {"events": [{"label", "start" (epoch seconds) or "ago" (seconds before the
                 stand-in started), "duration"}], "recordings": [{"start" or "ago", "duration", "video", "thumbnail"}]}}:
                 POST v2/cameras/<id>/history {"start", "end", "limit"} (the newest "limit" of each kind); read again
                 on every request, so a test may add rows. Each row's id is the SHA-256 of camera, kind and start.
  media/         snapshots, clips and thumbnails: GET v2/cameras/<id>/clips/<clip>/video (the recording's "video",
                 else <camera id>.mp4) and .../thumbnail (its "thumbnail", else <camera id>.jpg)
  cert.pem, key.pem  the certificate served with --tls (made once with openssl; valid 2000-2100)

  python3 scrypted_server.py --data DIR [--port N] --token TOKEN [--tls] [--pair-address 10.0.0.5]

Every plugin path needs "Authorization: Bearer TOKEN" (401 otherwise): the --token given, or one that a pairing
issued. With --tls it serves HTTPS and prints "pin <sha-256 of the certificate>", the pin the app takes. With
--pair-address (a private IPv4 address of the LAN the app pairs on, which needs --tls) it opens one pairing
invitation for https://ADDRESS:PORT/endpoint/@fenberix/scrypted-bridge/public and prints its code ("pairing code
ABCD-EFGH-JKMN") and the QR ticket the plugin would show ("pairing ticket FENBERIX-SCRYPTED:1:..."). GET
pairing/v1/offer?id= gives a challenge for 2 minutes (its salt and challenge fresh each time); POST pairing/v1/claim
{"id", "proof"} with the HMAC of that code's PBKDF2 key over the binding issues a new token, sealed with AES-GCM for
the app, and closes the invitation; a wrong proof answers 403. The app only pairs with private addresses, so the
UDP 10447 broadcast (answered from the machine's LAN address) is not served on 127.0.0.1.
What the app asks for is printed ("snapshot <camera>", "stream <camera> <stream>", "clip|thumbnail <camera> <clip>",
"accessory <camera> <kind> on|off", "ptz <camera> <json>", "claim ok|refused").
It listens on 127.0.0.1 only and prints "listening on PORT" once ready (--port 0 picks a free port).
"""
import base64, hashlib, hmac, json, os, re, secrets, ssl, sys, threading, time
from urllib.parse import parse_qs, urlsplit

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
import standin  # the stand-ins' shared command line, server and start-up line

BASE = "/endpoint/@fenberix/scrypted-bridge/public"
CODE_LETTERS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
ROUTES = []  # (method, path regex below BASE, handler)


def route(method, pattern):
    def register(handler):
        ROUTES.append((method, re.compile(pattern.replace("{}", "([^/]+)") + "$"), handler))
        return handler
    return register


# ---- AES-256-GCM (the pairing reply), from the standard's definition: the stdlib has no AES ----

def _xt(a):
    return ((a << 1) ^ 0x1B) & 0xFF if a & 0x80 else a << 1


def _sbox():
    box, p, q = [0x63] * 256, 1, 1
    rot = lambda v, n: ((v << n) | (v >> (8 - n))) & 0xFF
    while True:  # p walks the field multiplying by 3, q dividing by 3: q is p's inverse
        p ^= _xt(p)
        q ^= q << 1; q ^= q << 2; q ^= q << 4; q &= 0xFF
        if q & 0x80:
            q ^= 0x09
        box[p] = q ^ rot(q, 1) ^ rot(q, 2) ^ rot(q, 3) ^ rot(q, 4) ^ 0x63
        if p == 1:
            return box


SBOX = _sbox()


def _round_keys(key):
    n, words, rcon = len(key) // 4, [list(key[i:i + 4]) for i in range(0, len(key), 4)], 1
    while len(words) < 4 * (n + 7):
        w = list(words[-1])
        if len(words) % n == 0:
            w = [SBOX[b] for b in w[1:] + w[:1]]; w[0] ^= rcon; rcon = _xt(rcon)
        elif n > 6 and len(words) % n == 4:
            w = [SBOX[b] for b in w]
        words.append([a ^ b for a, b in zip(words[-n], w)])
    return [sum(words[i:i + 4], []) for i in range(0, len(words), 4)]


def _encrypt_block(keys, data):
    s = [a ^ b for a, b in zip(data, keys[0])]
    for rnd, k in enumerate(keys[1:], 1):
        s = [SBOX[s[(i + 4 * (i % 4)) % 16]] for i in range(16)]  # SubBytes and ShiftRows
        if rnd < len(keys) - 1:  # MixColumns
            mixed = []
            for c in range(4):
                a = s[4 * c:4 * c + 4]; t = a[0] ^ a[1] ^ a[2] ^ a[3]
                mixed += [a[i] ^ t ^ _xt(a[i] ^ a[(i + 1) % 4]) for i in range(4)]
            s = mixed
        s = [a ^ b for a, b in zip(s, k)]
    return bytes(s)


def _gf_multiply(x, y):
    z = 0
    for i in range(127, -1, -1):
        if (y >> i) & 1:
            z ^= x
        x = (x >> 1) ^ (0xE1 << 120) if x & 1 else x >> 1
    return z


def aes_gcm_seal(key, iv, plain, aad):
    """AES-GCM with a 96-bit iv: the ciphertext followed by the 16-byte tag."""
    keys = _round_keys(key)
    h = int.from_bytes(_encrypt_block(keys, bytes(16)), "big")
    out = bytearray()
    for i in range(0, len(plain), 16):
        pad = _encrypt_block(keys, iv + (2 + i // 16).to_bytes(4, "big"))
        out += bytes(a ^ b for a, b in zip(plain[i:i + 16], pad))
    y = 0
    for part in (aad, bytes(out)):
        for i in range(0, len(part), 16):
            y = _gf_multiply(y ^ int.from_bytes(part[i:i + 16].ljust(16, b"\0"), "big"), h)
    y = _gf_multiply(y ^ ((len(aad) * 8) << 64 | len(out) * 8), h)
    return bytes(out) + (y ^ int.from_bytes(_encrypt_block(keys, iv + b"\0\0\0\1"), "big")).to_bytes(16, "big")


class State:
    def __init__(self, args):
        self.dir, self.started = args.data, time.time()
        self.tokens = {args.token}
        self.accessories = {}  # (camera, kind) -> on, once switched
        self.invitations = {}  # id -> {"endpoint", "code", "offer"}
        self.lock = threading.Lock()
        self.pin = ""

    def data(self, name, default):
        path = os.path.join(self.dir, name)
        if not os.path.isfile(path):
            return default
        with open(path, encoding="utf-8") as f:
            return json.load(f)

    def media(self, name):
        path = os.path.join(self.dir, "media", name or "")
        if not name or os.path.basename(name) != name or name.startswith(".") or not os.path.isfile(path):
            return None
        with open(path, "rb") as f:
            return f.read()

    def camera(self, camera_id):
        return next((c for c in self.data("cameras.json", []) if c.get("id") == camera_id), None)

    def rows(self, camera_id, kind):
        """The camera's history rows of one kind, with id, start and end resolved."""
        rows = []
        for row in self.data("history.json", {}).get(camera_id, {}).get(kind, []):
            start = float(row["start"]) if "start" in row else round(self.started - float(row.get("ago", 0)))
            item = dict(row, id=hashlib.sha256(f"{camera_id}|{kind}|{start}".encode()).hexdigest(), camera=camera_id,
                        start=start, end=start + float(row.get("duration", 0)))
            item.setdefault("label", "recording")
            rows.append(item)
        return rows

    def invite(self, address, port):
        endpoint = f"https://{address}:{port}{BASE}"
        code = "".join(secrets.choice(CODE_LETTERS) for _ in range(12))
        invitation_id = secrets.token_hex(16)
        self.invitations[invitation_id] = {"endpoint": endpoint, "code": code, "offer": None}
        ticket = json.dumps({"endpoint": endpoint, "pin": self.pin, "id": invitation_id, "code": code})
        print(f"pairing code {code[:4]}-{code[4:8]}-{code[8:]}", flush=True)
        print("pairing ticket FENBERIX-SCRYPTED:1:" + base64.urlsafe_b64encode(ticket.encode()).decode().rstrip("="),
              flush=True)

    def binding(self, invitation_id, invitation):
        return f"fenberix-scrypted-pair-v1|{invitation_id}|{invitation['offer']['challenge']}|" \
               f"{invitation['endpoint']}|{self.pin}".encode()


class Handler(standin.Handler):
    def setup(self):
        super().setup()
        if isinstance(self.request, ssl.SSLSocket):
            self.request.do_handshake()



    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(length) or b"{}") if length else {}
        except ValueError:
            return {}

    def dispatch(self, method):
        url = urlsplit(self.path)
        self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        if not url.path.startswith(BASE + "/"):
            return self.reply(404, {"error": "not found"})
        path = url.path[len(BASE) + 1:]
        token = self.headers.get("Authorization", "").removeprefix("Bearer ")
        if not path.startswith("pairing/") and token not in self.state.tokens:
            return self.reply(401, {"error": "unauthorized"})
        for verb, pattern, handler in ROUTES:
            match = pattern.match(path)
            if verb == method and match:
                return handler(self, *match.groups())
        self.reply(404, {"error": "not found"})

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def camera_or_404(self, camera_id):
        camera = self.state.camera(camera_id)
        if camera is None:
            self.reply(404, {"error": "camera not found"})
        return camera

    def rtsp(self, camera, stream, url):
        if not camera.get("canStream", True) or not url:
            return self.reply(409, {"error": "rebroadcast is not configured"})
        print(f"stream {camera['id']} {stream}", flush=True)
        self.reply(200, {"url": url})


@route("GET", "v1/cameras")
def cameras(h):
    keys = ("id", "name", "available", "canSnapshot", "canStream")
    h.reply(200, {"version": 1, "cameras": [{k: c.get(k, True) for k in keys} for c in h.state.data("cameras.json", [])]})


@route("GET", "v1/cameras/{}/snapshot")
def snapshot(h, camera_id):
    camera = h.camera_or_404(camera_id)
    if camera is not None:
        image = h.state.media(camera.get("snapshot"))
        print(f"snapshot {camera_id}", flush=True)
        h.reply(200, image, "image/jpeg") if image else h.reply(404, {"error": "no snapshot"})


@route("GET", "v1/cameras/{}/stream")
def stream_v1(h, camera_id):
    camera = h.camera_or_404(camera_id)
    if camera is not None:
        h.rtsp(camera, "default", camera.get("url"))


@route("POST", "v2/cameras/{}/stream")
def stream_v2(h, camera_id):
    camera, wanted = h.camera_or_404(camera_id), h.body().get("id")
    if camera is not None:
        chosen = next((s for s in camera.get("streams", []) if s.get("id") == wanted), None)
        h.rtsp(camera, wanted, chosen.get("url")) if chosen else h.reply(404, {"error": "unknown stream"})


@route("GET", "v2/cameras/{}/streams")
def streams(h, camera_id):
    camera = h.camera_or_404(camera_id)
    if camera is not None:
        h.reply(200, {"version": 2, "streams": [{"id": s["id"], "name": s["name"]} for s in camera.get("streams", [])]})


@route("GET", "v2/cameras/{}/capabilities")
def capabilities(h, camera_id):
    camera = h.camera_or_404(camera_id)
    if camera is not None:
        given = camera.get("capabilities", {})
        h.reply(200, {"version": 2, "events": given.get("events", False), "recordings": given.get("recordings", False),
                     "ptz": given.get("ptz", {})})


@route("POST", "v2/cameras/{}/history")
def history(h, camera_id):
    if h.camera_or_404(camera_id) is None:
        return
    query = h.body()
    start, end, limit = float(query.get("start", 0)), float(query.get("end", 0)), int(query.get("limit", 100))

    def page(kind):
        rows = sorted((r for r in h.state.rows(camera_id, kind) if start <= r["start"] < end), key=lambda r: -r["start"])
        return [{k: r[k] for k in ("id", "camera", "start", "end", "label")} for r in rows[:limit]]
    h.reply(200, {"version": 2, "events": page("events"), "recordings": page("recordings"), "recordingsUnavailable": False})


@route("GET", "v2/cameras/{}/clips/{}/{}")
def clip(h, camera_id, clip_id, part):
    row = next((r for r in h.state.rows(camera_id, "recordings") if r["id"] == clip_id), None)
    if row is None or part not in ("video", "thumbnail"):
        return h.reply(404, {"error": "clip not found"})
    video = part == "video"
    data = h.state.media(row.get(part) or camera_id + (".mp4" if video else ".jpg"))
    print(f"{'clip' if video else 'thumbnail'} {camera_id} {clip_id}", flush=True)
    h.reply(200, data, "video/mp4" if video else "image/jpeg") if data else h.reply(404, {"error": "no media"})


def accessory_list(h, camera):
    with h.state.lock:
        return [{"kind": a["kind"], "on": h.state.accessories.get((camera["id"], a["kind"]), a.get("on"))}
                for a in camera.get("accessories", [])]


@route("GET", "v2/cameras/{}/accessories")
def accessories(h, camera_id):
    camera = h.camera_or_404(camera_id)
    if camera is not None:
        h.reply(200, {"version": 2, "accessories": accessory_list(h, camera)})


@route("POST", "v2/cameras/{}/accessories")
def switch_accessory(h, camera_id):
    camera, body = h.camera_or_404(camera_id), h.body()
    if camera is None:
        return
    kind, on = body.get("kind"), body.get("on") is True
    if kind not in [a["kind"] for a in camera.get("accessories", [])] or kind == "siren" and on and not body.get("confirmed"):
        return h.reply(400, {"ok": False})
    with h.state.lock:
        h.state.accessories[(camera_id, kind)] = on
    print(f"accessory {camera_id} {kind} {'on' if on else 'off'}", flush=True)
    h.reply(200, {"ok": True})


@route("POST", "v2/cameras/{}/ptz")
def ptz(h, camera_id):
    camera, body = h.camera_or_404(camera_id), h.body()
    if camera is None:
        return
    axes = camera.get("capabilities", {}).get("ptz", {})
    if not body or any(not axes.get(axis) for axis in body):
        return h.reply(400, {"ok": False})
    print(f"ptz {camera_id} {json.dumps(body, sort_keys=True)}", flush=True)
    h.reply(200, {"ok": True})


@route("GET", "pairing/v1/offer")
def offer(h):
    invitation_id = h.query.get("id", "")
    with h.state.lock:
        invitation = h.state.invitations.get(invitation_id)
        if invitation is None:
            return h.reply(404, {"error": "invitation expired"})
        invitation["offer"] = {"v": 1, "id": invitation_id, "expiresAt": int(time.time() * 1000) + 120_000,
                               "salt": secrets.token_hex(16), "challenge": secrets.token_hex(16)}
        h.reply(200, invitation["offer"])


@route("POST", "pairing/v1/claim")
def claim(h):
    body = h.body()
    with h.state.lock:
        invitation_id = str(body.get("id", ""))
        invitation = h.state.invitations.get(invitation_id)
        offered = invitation and invitation["offer"]
        if not offered or offered["expiresAt"] < time.time() * 1000:
            print("claim refused", flush=True)
            return h.reply(404, {"error": "invitation expired"})
        key = hashlib.pbkdf2_hmac("sha256", invitation["code"].encode(), bytes.fromhex(offered["salt"]), 210_000, 32)
        binding = h.state.binding(invitation_id, invitation)
        if not hmac.compare_digest(hmac.new(key, binding, hashlib.sha256).hexdigest(), str(body.get("proof", ""))):
            print("claim refused", flush=True)
            return h.reply(403, {"error": "wrong code"})
        token = secrets.token_urlsafe(32)
        h.state.tokens.add(token)
        del h.state.invitations[invitation_id]
    iv = secrets.token_bytes(12)
    payload = json.dumps({"endpoint": invitation["endpoint"], "token": token, "certificatePin": h.state.pin}).encode()
    print("claim ok", flush=True)
    h.reply(200, {"v": 1, "id": invitation_id, "iv": iv.hex(),
                 "encrypted": base64.b64encode(aes_gcm_seal(key, iv, payload, binding)).decode()})


class Server(standin.Server):
    quiet = (ConnectionError, ssl.SSLError)  # a client going away is no error


def main():
    parser = standin.options("Stand-in Scrypted server for the app's tests and local runs.", 10443)
    parser.add_argument("--token", required=True, help="the token the plugin accepts (32 to 512 characters)")
    parser.add_argument("--tls", action="store_true", help="serve HTTPS with the data folder's cert.pem and key.pem")
    parser.add_argument("--pair-address", help="private IPv4 address a pairing invitation names (needs --tls)")
    args = parser.parse_args()
    state = Handler.state = State(args)
    server = Server(("127.0.0.1", args.port), Handler)
    if args.tls:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(os.path.join(args.data, "cert.pem"), os.path.join(args.data, "key.pem"))
        server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
        with open(os.path.join(args.data, "cert.pem"), encoding="ascii") as f:
            state.pin = hashlib.sha256(ssl.PEM_cert_to_DER_cert(f.read())).hexdigest()

    def ready():
        if args.tls:
            print(f"pin {state.pin}", flush=True)
            if args.pair_address:
                state.invite(args.pair_address, server.server_address[1])
    standin.serve(server, ready)


if __name__ == "__main__":
    sys.exit(main())
