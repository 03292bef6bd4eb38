#!/usr/bin/env python3
"""Stand-in for a Reolink camera or NVR (its HTTP API, /api.cgi), for the app's tests and local runs.

It answers the commands the app sends, from the data folder named on the command line:
  devinfo.json     the DevInfo object of GetDevInfo
  channels.json    [{"channel", "name", "online"}, ...]: GetChannelstatus; absent, GetChannelstatus
                   answers "not supported" (rspCode -9), as a single camera does
  ability.json     the Ability object of GetAbility (ptzType and recReplay per channel in abilityChn)
  time.json        {"timeZone": seconds west of UTC, "Dst": {...}}: GetTime answers the stand-in's
                   clock in that zone (the stand-in itself keeps no daylight saving: keep Dst off)
  recordings.json  {"<channel>": [{"ago": seconds before the stand-in started, or "start": "YYYY-MM-DD
                   HH:MM:SS" device time; "seconds": length; "name": the camera's file name, "stream":
                   "main"/"sub", "media": file in media/}]}: Search (SearchResult.File), NvrDownload (fileList)
                   and GET /api.cgi?cmd=Download or cmd=Playback&source=<name> (the media file)
  media/           the recorded clips

  python3 reolink_server.py --data DIR [--port N] --user U --password P [--lease SECONDS]

POST /api.cgi?cmd=<command>[&token=T] takes [{"cmd", "action", "param"}] and answers
[{"cmd", "code": 0, "value"}], or code 1 with {"error": {"rspCode", "detail"}}. Login
(param.User.userName/password) gives a token that every other command needs (rspCode -6 "please
login first" otherwise; a wrong password is rspCode -7). PtzCtrl moves a channel until its "Stop":
each command is printed ("ptz <channel> <op>") and the channel's pan, tilt and zoom steps are kept.
It listens on 127.0.0.1 only and prints "listening on PORT" once ready (--port 0 picks a free port).
"""
import hmac, json, os, secrets, sys, threading, time
from datetime import datetime, timedelta, timezone
from urllib.parse import parse_qs, urlsplit

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
import standin  # the stand-ins' shared command line, server and start-up line

MOVES = {"Left": ("pan", -1), "Right": ("pan", 1), "Up": ("tilt", 1), "Down": ("tilt", -1), "ZoomInc": ("zoom", 1), "ZoomDec": ("zoom", -1)}


class State:
    def __init__(self, args):
        self.args, self.tokens, self.ptz, self.lock = args, {}, {}, threading.Lock()
        self.started = datetime.now(timezone.utc).replace(microsecond=0)  # "ago" counts back from here

    def data(self, name, default):
        path = os.path.join(self.args.data, name)
        if not os.path.isfile(path):
            return default
        with open(path, encoding="utf-8") as f:
            return json.load(f)

    def media(self, name):
        path = os.path.join(self.args.data, "media", name)
        if not name or os.path.basename(name) != name or name.startswith(".") or not os.path.isfile(path):
            return None
        with open(path, "rb") as f:
            return f.read()

    def zone(self):
        return timezone(timedelta(seconds=-int(self.data("time.json", {}).get("timeZone", 0))))

    def recordings(self, channel, stream=None):
        """The channel's recordings as (start, end, entry), start and end aware datetimes."""
        rows = []
        for entry in self.data("recordings.json", {}).get(str(channel), []):
            if stream and entry.get("stream", "main") != stream:
                continue
            start = self.started - timedelta(seconds=entry["ago"]) if "ago" in entry else \
                datetime.strptime(entry["start"], "%Y-%m-%d %H:%M:%S").replace(tzinfo=self.zone())
            start = start.replace(microsecond=0)
            rows.append((start, start + timedelta(seconds=entry["seconds"]), entry))
        return rows

    def login(self, user, password):
        if user != self.args.user or not hmac.compare_digest(password.encode(), self.args.password.encode()):
            return None
        token = secrets.token_hex(8)
        with self.lock:
            self.tokens[token] = time.time() + self.args.lease
        return token

    def valid(self, token):
        with self.lock:
            return self.tokens.get(token, 0) > time.time()


def date_object(moment, zone):
    local = moment.astimezone(zone)
    return {"year": local.year, "mon": local.month, "day": local.day, "hour": local.hour, "min": local.minute, "sec": local.second}


def parse_date(value, zone):
    return datetime(value["year"], value["mon"], value["day"], value["hour"], value["min"], value["sec"], tzinfo=zone)


class Failure(Exception):
    def __init__(self, code, detail):
        super().__init__(detail)
        self.code, self.detail = code, detail


class Handler(standin.Handler):
    def query(self):
        url = urlsplit(self.path)
        return url.path, {k: v[-1] for k, v in parse_qs(url.query).items()}

    def do_POST(self):
        path, query = self.query()
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if path != "/api.cgi":
            return self.reply(404, {"error": "Not found"})
        try:
            request = json.loads(raw)[0]
            name, param = request["cmd"], request.get("param", {})
        except (ValueError, KeyError, IndexError, TypeError):
            return self.reply(400, {"error": "Bad request"})
        try:
            if name == "Login":
                user = param.get("User", {})
                token = self.state.login(str(user.get("userName", "")), str(user.get("password", "")))
                if token is None:
                    raise Failure(-7, "login failed")
                value = {"Token": {"name": token, "leaseTime": self.state.args.lease}}
            elif not self.state.valid(query.get("token", "")):
                raise Failure(-6, "please login first")
            else:
                value = self.answer(name, param)
            self.reply(200, [{"cmd": name, "code": 0, "value": value}])
        except Failure as failure:
            self.reply(200, [{"cmd": name, "code": 1, "error": {"rspCode": failure.code, "detail": failure.detail}}])
        except (ValueError, KeyError, TypeError):
            self.reply(200, [{"cmd": name, "code": 1, "error": {"rspCode": -4, "detail": "param error"}}])

    def answer(self, name, param):
        state, zone = self.state, self.state.zone()
        if name == "GetDevInfo":
            return {"DevInfo": state.data("devinfo.json", {})}
        if name == "GetChannelstatus":
            channels = state.data("channels.json", None)
            if channels is None:
                raise Failure(-9, "not support")
            return {"count": len(channels), "status": channels}
        if name == "GetAbility":
            return {"Ability": state.data("ability.json", {})}
        if name == "GetTime":
            settings = state.data("time.json", {})
            now = dict(date_object(datetime.now(timezone.utc), zone), timeZone=int(settings.get("timeZone", 0)), timeFmt="DD/MM/YYYY", hourFmt=0)
            return {"Dst": settings.get("Dst", {"enable": 0}), "Time": now}
        if name == "Search":
            search = param["Search"]
            start, end = parse_date(search["StartTime"], zone), parse_date(search["EndTime"], zone)
            files = [{"StartTime": date_object(s, zone), "EndTime": date_object(e, zone), "name": entry["name"],
                      "size": len(state.media(entry.get("media", "")) or b""), "type": search.get("streamType", "main")}
                     for s, e, entry in state.recordings(search["channel"], search.get("streamType", "main")) if s <= end and e > start]
            return {"SearchResult": {"channel": search["channel"], "File": files} if files else {"channel": search["channel"]}}
        if name == "NvrDownload":
            download = param["NvrDownload"]
            start, end = parse_date(download["StartTime"], zone), parse_date(download["EndTime"], zone)
            return {"fileList": [{"fileName": entry["name"], "fileSize": str(len(state.media(entry.get("media", "")) or b""))}
                                 for s, e, entry in state.recordings(download["channel"], download.get("streamType"))
                                 if s == start and e == end]}
        if name == "PtzCtrl":
            channel, op = int(param["channel"]), str(param["op"])
            if op != "Stop" and op not in MOVES:
                raise Failure(-4, "param error")
            with state.lock:
                position = state.ptz.setdefault(channel, {"pan": 0, "tilt": 0, "zoom": 0, "moving": None})
                if op in MOVES:
                    axis, step = MOVES[op]
                    position[axis] += step
                position["moving"] = None if op == "Stop" else op
            print(f"ptz {channel} {op}", flush=True)
            return {"rspCode": 200}
        raise Failure(-9, "not support")

    def do_GET(self):
        path, query = self.query()
        if path != "/api.cgi" or query.get("cmd") not in ("Download", "Playback"):
            return self.reply(404, {"error": "Not found"})
        if not self.state.valid(query.get("token", "")):
            return self.reply(200, [{"cmd": query["cmd"], "code": 1, "error": {"rspCode": -6, "detail": "please login first"}}])
        entry = next((e for c in self.state.data("recordings.json", {}).values() for e in c if e.get("name") == query.get("source")), None)
        body = self.state.media(entry.get("media", "")) if entry else None
        if body is None:
            return self.reply(404, {"error": "Not found"})
        print(f"download {query['source']}", flush=True)
        self.reply(200, body, "video/mp4")


def main():
    parser = standin.options("Stand-in Reolink camera or NVR for the app's tests and local runs.", 80)
    parser.add_argument("--user", required=True)
    parser.add_argument("--password", required=True)
    parser.add_argument("--lease", type=int, default=3600, help="token lifetime in seconds")
    args = parser.parse_args()
    Handler.state = State(args)
    server = standin.Server(("127.0.0.1", args.port), Handler)
    standin.serve(server)


if __name__ == "__main__":
    sys.exit(main())
