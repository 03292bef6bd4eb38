#!/usr/bin/env python3
"""Stand-in for a Dahua camera or NVR (its CGI interface), for the app's tests and local runs.

It answers the CGI requests the app makes, from the data folder named on the command line:
  config/<Name>.txt  GET /cgi-bin/configManager.cgi?action=getConfig&name=<Name>: the file as it is
                     (table.<Name>... key=value lines), e.g. ChannelTitle, NTP and Locales; the
                     device's clock is the offset of table.NTP.TimeZoneDesc ("GMT+01:00")
  recordings.json    [{"channel": 0-based, "ago": seconds before the stand-in started, or "start":
                     "YYYY-MM-DD HH:MM:SS" device time; "seconds": length; "path": the file's path on
                     the device (.dav or .mp4), "media": file in media/}]: /cgi-bin/mediaFileFind.cgi
                     (factory.create, findFile, findNextFile, close, destroy) and
                     GET /cgi-bin/RPC_Loadfile<path> (the media file)
  ptz.json           {"<CGI channel, 1-based>": {"Pan": true, "Tile": true, "Zoom": true, "PanSpeedMin": 1,
                     ...}}: /cgi-bin/ptz.cgi?action=getCurrentProtocolCaps (caps.<key>=<value> lines),
                     and action=start / stop with code=Left|Right|Up|Down|ZoomTele|ZoomWide
  media/             the recorded files

  python3 dahua_server.py --data DIR [--port N] --user U --password P

Every request needs HTTP Digest authentication (MD5, qop "auth") with those credentials, else 401.
The finder objects that factory.create makes keep their search until destroyed; each PTZ command is
printed ("ptz <channel> <action> <code>") and the channel's pan, tilt and zoom steps are kept. DHIP
discovery (UDP 37810) is not served: the app accepts discovery replies from LAN addresses only.
It listens on 127.0.0.1 only and prints "listening on PORT" once ready (--port 0 picks a free port).
"""
import hashlib, hmac, itertools, json, os, re, secrets, sys, threading
from datetime import datetime, timedelta, timezone
from urllib.parse import parse_qs, unquote, urlsplit

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
import standin  # the stand-ins' shared command line, server and start-up line

MOVES = {"Left": ("pan", -1), "Right": ("pan", 1), "Up": ("tilt", 1), "Down": ("tilt", -1), "ZoomTele": ("zoom", 1), "ZoomWide": ("zoom", -1)}
DATE = "%Y-%m-%d %H:%M:%S"


def digest_ok(header, method, user, password, nonces):
    """Whether an "Authorization: Digest ..." header answers one of our nonces with these credentials."""
    fields = dict(re.findall(r'(\w+)="?([^",]*)"?', header[7:]))
    if fields.get("username") != user or fields.get("nonce") not in nonces:
        return False
    md5 = lambda text: hashlib.md5(text.encode("latin-1")).hexdigest()
    ha1, ha2 = md5(f"{user}:{fields.get('realm')}:{password}"), md5(f"{method}:{fields.get('uri')}")
    parts = [ha1, fields["nonce"]] + ([fields.get("nc", ""), fields.get("cnonce", ""), fields["qop"]] if "qop" in fields else []) + [ha2]
    return hmac.compare_digest(md5(":".join(parts)), fields.get("response", ""))


class State:
    def __init__(self, args):
        self.args, self.nonces, self.finders, self.ptz = args, set(), {}, {}
        self.ids, self.lock = itertools.count(1000), threading.Lock()
        self.started = datetime.now(timezone.utc).replace(microsecond=0)  # "ago" counts back from here

    def read(self, *parts, binary=False):
        if any(not p or p.startswith(".") or "/" in p or "\\" in p for p in parts):
            return None
        path = os.path.join(self.args.data, *parts)
        if not os.path.isfile(path):
            return None
        with open(path, "rb" if binary else "r", **({} if binary else {"encoding": "utf-8", "newline": ""})) as f:
            return f.read()

    def zone(self):
        ntp = self.read("config", "NTP.txt") or ""
        found = re.search(r"table\.NTP\.TimeZoneDesc=GMT([+-])(\d\d):(\d\d)", ntp)
        sign, hours, minutes = found.groups() if found else ("+", "0", "0")
        return timezone((1 if sign == "+" else -1) * timedelta(hours=int(hours), minutes=int(minutes)))

    def recordings(self, channel, start, end, types):
        rows, zone = [], self.zone()
        for entry in json.loads(self.read("recordings.json") or "[]"):
            begin = self.started - timedelta(seconds=entry["ago"]) if "ago" in entry else \
                datetime.strptime(entry["start"], DATE).replace(tzinfo=zone)
            begin = begin.replace(microsecond=0)
            kind = entry["path"].rsplit(".", 1)[-1].lower()
            if entry["channel"] == channel and kind in types and begin <= end and begin + timedelta(seconds=entry["seconds"]) > start:
                rows.append({"Channel": channel, "StartTime": begin.astimezone(zone).strftime(DATE),
                             "EndTime": (begin + timedelta(seconds=entry["seconds"])).astimezone(zone).strftime(DATE),
                             "FilePath": entry["path"], "Type": kind, "Length": len(self.read("media", entry["media"], binary=True) or b"")})
        return rows


class Handler(standin.Handler):
    def send(self, code, body, ctype="text/plain;charset=utf-8", headers=()):
        self.reply(code, body, ctype, headers)

    def lines(self, fields):
        self.send(200, "".join(f"{k}={v}\r\n" for k, v in fields))

    def do_GET(self):
        state, url = self.state, urlsplit(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        auth = self.headers.get("Authorization", "")
        if not (auth.startswith("Digest ") and digest_ok(auth, "GET", state.args.user, state.args.password, state.nonces)):
            nonce = secrets.token_hex(16)
            with state.lock:
                state.nonces.add(nonce)
            return self.send(401, "Error\r\nUnauthorized\r\n", headers=[("WWW-Authenticate",
                f'Digest realm="Login to stand-in", qop="auth", nonce="{nonce}", opaque="{secrets.token_hex(8)}"')])
        action, path = query.get("action"), url.path
        try:
            if path == "/cgi-bin/configManager.cgi" and action == "getConfig":
                text = state.read("config", query.get("name", "") + ".txt")
                return self.send(200, text) if text is not None else self.send(400, "Error\r\nBad Request!\r\n")
            if path == "/cgi-bin/mediaFileFind.cgi":
                return self.finder(action, query)
            if path.startswith("/cgi-bin/RPC_Loadfile/"):
                wanted = unquote(path[len("/cgi-bin/RPC_Loadfile"):])
                entry = next((e for e in json.loads(state.read("recordings.json") or "[]") if e["path"] == wanted), None)
                body = state.read("media", entry["media"], binary=True) if entry else None
                if body is None:
                    return self.send(404, "Error\r\nFile not found\r\n")
                print(f"download {wanted}", flush=True)
                return self.send(200, body, "application/octet-stream")
            if path == "/cgi-bin/ptz.cgi":
                return self.ptz(action, query)
        except (ValueError, KeyError, TypeError):
            pass
        self.send(400, "Error\r\nBad Request!\r\n")

    def finder(self, action, query):
        state = self.state
        if action == "factory.create":
            with state.lock:
                finder = str(next(state.ids))
                state.finders[finder] = []
            return self.lines([("result", finder)])
        finder = query["object"]
        with state.lock:
            if finder not in state.finders:
                raise KeyError(finder)
            if action == "findFile":
                zone = state.zone()
                start, end = (datetime.strptime(query[f"condition.{k}"], DATE).replace(tzinfo=zone) for k in ("StartTime", "EndTime"))
                types = {v for k, v in query.items() if k.startswith("condition.Types[")} or {"dav", "mp4"}
                state.finders[finder] = state.recordings(int(query["condition.Channel"]) - 1, start, end, types)
                return self.send(200, "OK\r\n")
            if action == "findNextFile":
                count = int(query["count"])
                rows, state.finders[finder] = state.finders[finder][:count], state.finders[finder][count:]
                return self.lines([("found", len(rows))] + [(f"items[{i}].{k}", v) for i, row in enumerate(rows) for k, v in row.items()])
            if action in ("close", "destroy"):
                if action == "destroy":
                    del state.finders[finder]
                return self.send(200, "OK\r\n")
        raise ValueError(action)

    def ptz(self, action, query):
        state, channel = self.state, query["channel"]
        caps = json.loads(state.read("ptz.json") or "{}").get(channel)
        if caps is None:
            return self.send(400, "Error\r\nBad Request!\r\n")
        if action == "getCurrentProtocolCaps":
            return self.lines([(f"caps.{k}", str(v).lower() if isinstance(v, bool) else v) for k, v in caps.items()])
        code = query["code"]
        if action not in ("start", "stop") or code not in MOVES:
            raise ValueError(code)
        with state.lock:
            position = state.ptz.setdefault(channel, {"pan": 0, "tilt": 0, "zoom": 0, "moving": None})
            if action == "start":
                axis, step = MOVES[code]
                position[axis] += step
            position["moving"] = code if action == "start" else None
        print(f"ptz {channel} {action} {code}", flush=True)
        self.send(200, "OK\r\n")


def main():
    parser = standin.options("Stand-in Dahua camera or NVR for the app's tests and local runs.", 80)
    parser.add_argument("--user", required=True)
    parser.add_argument("--password", required=True)
    args = parser.parse_args()
    Handler.state = State(args)
    server = standin.Server(("127.0.0.1", args.port), Handler)
    standin.serve(server)


if __name__ == "__main__":
    sys.exit(main())
