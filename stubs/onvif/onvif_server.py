#!/usr/bin/env python3
"""Stand-in for an ONVIF camera, for the app's tests and local runs.

It answers only the SOAP operations the app's ONVIF code sends, from the device description in the
data folder named on the command line:
  device.json  {
    "username", "password"   the WS-Security UsernameToken every operation but GetSystemDateAndTime
                             needs (PasswordDigest = base64(sha1(nonce + created + password)), its
                             Created within 5 minutes of the device clock); a wrong or missing one is
                             refused with HTTP 400 and a Sender/ter:NotAuthorized fault. No username:
                             no token needed.
    "clock_offset_seconds"   how far the device clock is from this machine's (GetSystemDateAndTime)
    "information"            {"Manufacturer", "Model", "FirmwareVersion", "SerialNumber", "HardwareId"}:
                             GetDeviceInformation
    "services"               {"<service namespace>": "<path>"}: GetServices (XAddr = this address + the
                             path); each path answers the operations of its namespace only
                             (device, media ver10, media ver20, imaging ver20, PTZ ver20, deviceIO ver10),
                             others get a ter:ActionNotSupported fault
    "profiles"               [{"token", "name", "encoding", "width", "height", "video_source",
                             "ptz" (a PTZ configuration token, optional), "stream" (a path)}]: media
                             GetProfiles (ver10 and ver20 forms) and GetStreamUri (rtsp:// this address +
                             the stream path; the stand-in serves no RTSP)
    "imaging"                {"<video source>": {"settings": {name: value or {nested}}, "options":
                             {name: [min, max]}}}: GetImagingSettings, GetOptions, SetImagingSettings
                             (changes the settings in memory; a value outside its options is refused)
    "ptz"                    {"<PTZ configuration>": {"node", "spaces": {"<space element>": {"URI",
                             "XRange": [min, max], "YRange": [min, max]}}, "position": {"pan", "tilt",
                             "zoom"}, "presets": [{"token", "name", "pan", "tilt", "zoom"}],
                             "move_seconds"}}: GetConfigurationOptions, GetPresets, GetStatus (MOVING for
                             move_seconds after a move, else IDLE), RelativeMove (in a listed relative
                             space, kept within the absolute spaces' ranges), GotoPreset, Stop
    "relays"                 [{"token", "mode", "delay", "idle_state", "state"}]: deviceIO
                             GetRelayOutputs and SetRelayOutputState (changes "state")
    "endpoint", "scopes", "types"  the WS-Discovery ProbeMatch: endpoint reference, scopes, types
  }

  python3 onvif_server.py --data DIR [--port N]

It listens on 127.0.0.1 only: SOAP over HTTP, and WS-Discovery probes over UDP on the same port
number (a unicast Probe is answered with a ProbeMatch whose XAddrs is the device service here). It
prints "listening on PORT" once ready (--port 0 picks a free port). What the app asks for and
changes is printed to stdout: "stream <profile>" for a stream address, "imaging <source>
<name>=<value>", "ptz move <profile> <pan> <tilt> <zoom>" and "ptz preset <profile> <token> <pan>
<tilt> <zoom>" (with the new position), "ptz stop <profile>", "relay <token> <state>", "refused
<operation>" for a refused token and "probe" for a discovery probe.
"""
import base64, hashlib, hmac, json, os, socket, sys, threading, time, uuid
from datetime import datetime, timedelta, timezone
from xml.etree import ElementTree
from xml.sax.saxutils import escape, quoteattr

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
import standin  # the stand-ins' shared command line, server and start-up line

SOAP = "http://www.w3.org/2003/05/soap-envelope"
SCHEMA = "http://www.onvif.org/ver10/schema"
ERROR = "http://www.onvif.org/ver10/error"
WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"
WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
ADDRESSING = "http://schemas.xmlsoap.org/ws/2004/08/addressing"
DISCOVERY = "http://schemas.xmlsoap.org/ws/2005/04/discovery"
DEVICE = "http://www.onvif.org/ver10/device/wsdl"
MEDIA = "http://www.onvif.org/ver10/media/wsdl"
MEDIA2 = "http://www.onvif.org/ver20/media/wsdl"
IMAGING = "http://www.onvif.org/ver20/imaging/wsdl"
PTZ = "http://www.onvif.org/ver20/ptz/wsdl"
DEVICE_IO = "http://www.onvif.org/ver10/deviceIO/wsdl"
TOKEN_WINDOW = timedelta(minutes=5)
OPERATIONS = {}  # (namespace, method) -> handler(handler, request body element) -> response body XML


def operation(namespace, method):
    def register(handler):
        OPERATIONS[(namespace, method)] = handler
        return handler
    return register


class Fault(Exception):
    def __init__(self, code, subcode, reason, status=400):
        super().__init__(reason)
        self.code, self.subcode, self.reason, self.status = code, subcode, reason, status


def invalid(reason):
    return Fault("Sender", "InvalidArgVal", reason)


def number(value):
    value = float(value)
    return str(int(value)) if value.is_integer() else repr(value)


def local(tag):
    return tag.rsplit("}", 1)[-1]


def child(element, name):
    return next((c for c in element if local(c.tag) == name), None) if element is not None else None


def text(element, name):
    found = child(element, name)
    return (found.text or "").strip() if found is not None else None


def tt(name, value):
    return f"<tt:{name}>{escape(str(value))}</tt:{name}>"


def tree(values):
    """A settings dictionary as tt: elements, nested ones inside their parent."""
    return "".join(f"<tt:{k}>{tree(v)}</tt:{k}>" if isinstance(v, dict) else tt(k, number(v) if isinstance(v, (int, float)) else v)
                   for k, v in values.items())


def envelope(body, header="", namespaces=""):
    return (f'<?xml version="1.0" encoding="UTF-8"?><s:Envelope xmlns:s="{SOAP}" xmlns:tt="{SCHEMA}" '
            f'xmlns:ter="{ERROR}"{namespaces}><s:Header>{header}</s:Header><s:Body>{body}</s:Body></s:Envelope>')


class State:
    def __init__(self, args):
        with open(os.path.join(args.data, "device.json"), encoding="utf-8") as f:
            self.device = json.load(f)
        self.lock = threading.Lock()
        self.moving_until = {}  # PTZ configuration -> monotonic time its move ends

    def now(self):
        return datetime.now(timezone.utc) + timedelta(seconds=self.device.get("clock_offset_seconds", 0))

    def get(self, name, default):
        return self.device.get(name, default)

    def profile(self, token):
        found = next((p for p in self.get("profiles", []) if p.get("token") == token), None)
        if found is None:
            raise invalid(f"No profile {token}")
        return found

    def ptz(self, profile_token):
        configuration = self.profile(profile_token).get("ptz")
        node = self.get("ptz", {}).get(configuration) if configuration else None
        if node is None:
            raise invalid(f"Profile {profile_token} has no PTZ configuration")
        return configuration, node

    def authenticate(self, header):
        """Checks the UsernameToken of a request's Header; raises a NotAuthorized fault when it fails."""
        user, password = self.get("username", ""), self.get("password", "")
        if not user:
            return
        token = child(child(header, "Security"), "UsernameToken")
        digest, nonce, created = text(token, "Password"), text(token, "Nonce"), text(token, "Created")
        if token is None or None in (digest, nonce, created) or text(token, "Username") != user:
            raise Fault("Sender", "NotAuthorized", "Sender not Authorized")
        try:
            moment = datetime.strptime(created.split(".")[0].rstrip("Z"), "%Y-%m-%dT%H:%M:%S").replace(tzinfo=timezone.utc)
            expected = hashlib.sha1(base64.b64decode(nonce) + created.encode() + password.encode()).digest()
        except ValueError:
            raise Fault("Sender", "NotAuthorized", "Sender not Authorized")
        if abs(moment - self.now()) > TOKEN_WINDOW or not hmac.compare_digest(base64.b64encode(expected).decode(), digest):
            raise Fault("Sender", "NotAuthorized", "Sender not Authorized")


class Handler(standin.Handler):
    def reply(self, status, xml):
        body = xml.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/soap+xml; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def address(self):
        return self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1]

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        services = self.state.get("services", {})
        served = {namespace for namespace, path in services.items() if path == self.path}
        if not served:
            self.send_error(404)
            return
        try:
            try:
                root = ElementTree.fromstring(raw)
            except ElementTree.ParseError:
                raise Fault("Sender", "WellFormed", "Malformed request")
            body = next(iter(child(root, "Body")), None) if child(root, "Body") is not None else None
            if local(root.tag) != "Envelope" or body is None:
                raise Fault("Sender", "WellFormed", "No SOAP body")
            namespace, method = body.tag[1:].split("}", 1) if body.tag.startswith("{") else ("", body.tag)
            handler = OPERATIONS.get((namespace, method)) if namespace in served else None
            if handler is None:
                raise Fault("Receiver", "ActionNotSupported", f"{method} is not supported here")
            if (namespace, method) != (DEVICE, "GetSystemDateAndTime"):
                try:
                    self.state.authenticate(child(root, "Header"))
                except Fault:
                    print(f"refused {method}", flush=True)
                    raise
            with self.state.lock:
                answer = handler(self, body)
            self.reply(200, envelope(f'<m:{method}Response xmlns:m="{namespace}">{answer}</m:{method}Response>'))
        except Fault as fault:
            self.reply(fault.status, envelope(
                f"<s:Fault><s:Code><s:Value>s:{fault.code}</s:Value><s:Subcode><s:Value>ter:{fault.subcode}</s:Value>"
                f"</s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en\">{escape(fault.reason)}</s:Text></s:Reason></s:Fault>"))
        except (ValueError, TypeError, KeyError) as error:
            self.reply(400, envelope(f"<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>ter:InvalidArgVal"
                                     f"</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en\">"
                                     f"{escape(str(error))}</s:Text></s:Reason></s:Fault>"))

    # ---- device ----
    @operation(DEVICE, "GetSystemDateAndTime")
    def clock(self, body):
        now = self.state.now()
        return ("<m:SystemDateAndTime>" + tt("DateTimeType", "Manual") + tt("DaylightSavings", "false")
                + "<tt:TimeZone>" + tt("TZ", "UTC0") + "</tt:TimeZone><tt:UTCDateTime><tt:Time>"
                + tt("Hour", now.hour) + tt("Minute", now.minute) + tt("Second", now.second) + "</tt:Time><tt:Date>"
                + tt("Year", now.year) + tt("Month", now.month) + tt("Day", now.day)
                + "</tt:Date></tt:UTCDateTime></m:SystemDateAndTime>")

    @operation(DEVICE, "GetServices")
    def services(self, body):
        return "".join(f"<m:Service><m:Namespace>{escape(ns)}</m:Namespace><m:XAddr>http://{escape(self.address())}"
                       f"{escape(path)}</m:XAddr><m:Version>{tt('Major', 2)}{tt('Minor', 0)}</m:Version></m:Service>"
                       for ns, path in self.state.get("services", {}).items())

    @operation(DEVICE, "GetDeviceInformation")
    def information(self, body):
        return "".join(f"<m:{k}>{escape(str(v))}</m:{k}>" for k, v in self.state.get("information", {}).items())

    # ---- media (ver10 and ver20) ----
    @staticmethod
    def encoder(profile, element):
        return (f'<{element} token={quoteattr(profile["token"] + "-encoder")}>' + tt("Name", profile["token"])
                + tt("Encoding", profile.get("encoding", "")) + "<tt:Resolution>" + tt("Width", profile.get("width", 0))
                + tt("Height", profile.get("height", 0)) + f"</tt:Resolution></{element}>")

    @operation(MEDIA, "GetProfiles")
    def profiles(self, body):
        out = ""
        for p in self.state.get("profiles", []):
            out += f'<m:Profiles token={quoteattr(p["token"])} fixed="true">' + tt("Name", p.get("name", p["token"]))
            if p.get("video_source"):
                out += (f'<tt:VideoSourceConfiguration token={quoteattr(p["video_source"] + "-config")}>'
                        + tt("Name", p["video_source"]) + tt("SourceToken", p["video_source"]) + "</tt:VideoSourceConfiguration>")
            out += self.encoder(p, "tt:VideoEncoderConfiguration")
            if p.get("ptz"):
                node = self.state.get("ptz", {}).get(p["ptz"], {})
                out += (f'<tt:PTZConfiguration token={quoteattr(p["ptz"])}>' + tt("Name", p["ptz"])
                        + tt("NodeToken", node.get("node", p["ptz"])) + "</tt:PTZConfiguration>")
            out += "</m:Profiles>"
        return out

    @operation(MEDIA2, "GetProfiles")
    def profiles2(self, body):
        out = ""
        for p in self.state.get("profiles", []):
            out += f'<m:Profiles token={quoteattr(p["token"])} fixed="true"><m:Name>{escape(p.get("name", p["token"]))}</m:Name><m:Configurations>'
            if p.get("video_source"):
                out += (f'<m:VideoSource token={quoteattr(p["video_source"] + "-config")}>' + tt("Name", p["video_source"])
                        + tt("SourceToken", p["video_source"]) + "</m:VideoSource>")
            out += self.encoder(p, "m:VideoEncoder")
            if p.get("ptz"):
                node = self.state.get("ptz", {}).get(p["ptz"], {})
                out += f'<m:PTZ token={quoteattr(p["ptz"])}>' + tt("Name", p["ptz"]) + tt("NodeToken", node.get("node", p["ptz"])) + "</m:PTZ>"
            out += "</m:Configurations></m:Profiles>"
        return out

    def stream_uri(self, body):
        profile = self.state.profile(text(body, "ProfileToken"))
        print(f"stream {profile['token']}", flush=True)
        return f"rtsp://{self.address()}{profile.get('stream', '/' + profile['token'])}"

    @operation(MEDIA, "GetStreamUri")
    def stream(self, body):
        return (f"<m:MediaUri>{tt('Uri', self.stream_uri(body))}{tt('InvalidAfterConnect', 'false')}"
                f"{tt('InvalidAfterReboot', 'false')}{tt('Timeout', 'PT0S')}</m:MediaUri>")

    @operation(MEDIA2, "GetStreamUri")
    def stream2(self, body):
        return f"<m:Uri>{escape(self.stream_uri(body))}</m:Uri>"

    # ---- imaging ----
    def source(self, body):
        source = self.state.get("imaging", {}).get(text(body, "VideoSourceToken"))
        if source is None:
            raise invalid("No such video source")
        return source

    @operation(IMAGING, "GetImagingSettings")
    def imaging_settings(self, body):
        return f"<m:ImagingSettings>{tree(self.source(body).get('settings', {}))}</m:ImagingSettings>"

    @operation(IMAGING, "GetOptions")
    def imaging_options(self, body):
        options = self.source(body).get("options", {})
        return "<m:ImagingOptions>" + "".join(f"<tt:{k}>{tt('Min', number(lo))}{tt('Max', number(hi))}</tt:{k}>"
                                             for k, (lo, hi) in options.items()) + "</m:ImagingOptions>"

    @operation(IMAGING, "SetImagingSettings")
    def set_imaging(self, body):
        token, source = text(body, "VideoSourceToken"), self.source(body)
        settings, options = source.setdefault("settings", {}), source.get("options", {})
        changes = {}
        for field in child(body, "ImagingSettings") if child(body, "ImagingSettings") is not None else []:
            name, value = local(field.tag), (field.text or "").strip()
            if name not in options or len(field):
                raise Fault("Sender", "SettingsInvalid", f"{name} cannot be set")
            lo, hi = options[name]
            if not lo <= float(value) <= hi:
                raise Fault("Sender", "SettingsInvalid", f"{name} out of range")
            changes[name] = float(value)
        settings.update(changes)
        for name, value in changes.items():
            print(f"imaging {token} {name}={number(value)}", flush=True)
        return ""

    # ---- PTZ ----
    @staticmethod
    def space_xml(name, space):
        ranges = "".join(f"<tt:{axis}>{tt('Min', number(space[axis][0]))}{tt('Max', number(space[axis][1]))}</tt:{axis}>"
                         for axis in ("XRange", "YRange") if axis in space)
        return f"<tt:{name}>{tt('URI', space['URI'])}{ranges}</tt:{name}>"

    @operation(PTZ, "GetConfigurationOptions")
    def ptz_options(self, body):
        node = self.state.get("ptz", {}).get(text(body, "ConfigurationToken"))
        if node is None:
            raise invalid("No such PTZ configuration")
        spaces = "".join(self.space_xml(name, space) for name, space in node.get("spaces", {}).items())
        return f"<m:PTZConfigurationOptions><tt:Spaces>{spaces}</tt:Spaces></m:PTZConfigurationOptions>"

    @staticmethod
    def position_xml(node, where):
        spaces = node.get("spaces", {})
        pan_tilt = spaces.get("AbsolutePanTiltPositionSpace", {}).get("URI", "")
        zoom = spaces.get("AbsoluteZoomPositionSpace", {}).get("URI", "")
        return (f'<tt:PanTilt x="{number(where.get("pan", 0))}" y="{number(where.get("tilt", 0))}" space={quoteattr(pan_tilt)}/>'
                f'<tt:Zoom x="{number(where.get("zoom", 0))}" space={quoteattr(zoom)}/>')

    @operation(PTZ, "GetPresets")
    def presets(self, body):
        _, node = self.state.ptz(text(body, "ProfileToken"))
        return "".join(f'<m:Preset token={quoteattr(p["token"])}>{tt("Name", p.get("name", ""))}'
                       f'<tt:PTZPosition>{self.position_xml(node, p)}</tt:PTZPosition></m:Preset>' for p in node.get("presets", []))

    @operation(PTZ, "GetStatus")
    def status(self, body):
        configuration, node = self.state.ptz(text(body, "ProfileToken"))
        moving = "MOVING" if time.monotonic() < self.state.moving_until.get(configuration, 0) else "IDLE"
        return (f"<m:PTZStatus><tt:Position>{self.position_xml(node, node.setdefault('position', {}))}</tt:Position>"
                f"<tt:MoveStatus>{tt('PanTilt', moving)}{tt('Zoom', moving)}</tt:MoveStatus>"
                f"{tt('UtcTime', self.state.now().strftime('%Y-%m-%dT%H:%M:%SZ'))}</m:PTZStatus>")

    def moved(self, configuration, node, line):
        """Starts a move of move_seconds and prints the line with the new position."""
        self.state.moving_until[configuration] = time.monotonic() + float(node.get("move_seconds", 0))
        where = node["position"]
        print(f"{line} {number(where.get('pan', 0))} {number(where.get('tilt', 0))} {number(where.get('zoom', 0))}", flush=True)

    @operation(PTZ, "RelativeMove")
    def relative_move(self, body):
        profile = text(body, "ProfileToken")
        configuration, node = self.state.ptz(profile)
        spaces, where = node.get("spaces", {}), node.setdefault("position", {})
        translation = child(body, "Translation")
        steps = []
        for axis, relative, absolute, fields in (("PanTilt", "RelativePanTiltTranslationSpace", "AbsolutePanTiltPositionSpace", (("x", "pan", "XRange"), ("y", "tilt", "YRange"))),
                                                 ("Zoom", "RelativeZoomTranslationSpace", "AbsoluteZoomPositionSpace", (("x", "zoom", "XRange"),))):
            vector = child(translation, axis)
            if vector is None:
                continue
            if relative not in spaces or vector.get("space", spaces[relative]["URI"]) != spaces[relative]["URI"]:
                raise Fault("Sender", "SpaceNotSupported", f"No such {axis} space")
            for attribute, name, limits in fields:
                step = float(vector.get(attribute, 0))
                low, high = spaces[relative].get(limits, [float("-inf"), float("inf")])
                if not low <= step <= high:
                    raise invalid(f"{name} step out of range")
                steps.append((name, step, spaces.get(absolute, {}).get(limits)))
        if not steps:
            raise invalid("No translation")
        for name, step, limits in steps:
            value = where.get(name, 0) + step
            where[name] = round(min(max(value, limits[0]), limits[1]) if limits else value, 6)
        self.moved(configuration, node, f"ptz move {profile}")
        return ""

    @operation(PTZ, "GotoPreset")
    def goto_preset(self, body):
        profile, token = text(body, "ProfileToken"), text(body, "PresetToken")
        configuration, node = self.state.ptz(profile)
        preset = next((p for p in node.get("presets", []) if p.get("token") == token), None)
        if preset is None:
            raise Fault("Sender", "NoToken", "No such preset")
        node.setdefault("position", {}).update({k: preset[k] for k in ("pan", "tilt", "zoom") if k in preset})
        self.moved(configuration, node, f"ptz preset {profile} {token}")
        return ""

    @operation(PTZ, "Stop")
    def stop(self, body):
        profile = text(body, "ProfileToken")
        configuration, _ = self.state.ptz(profile)
        self.state.moving_until.pop(configuration, None)
        print(f"ptz stop {profile}", flush=True)
        return ""

    # ---- deviceIO ----
    @operation(DEVICE_IO, "GetRelayOutputs")
    def relays(self, body):
        return "".join(f'<m:RelayOutputs token={quoteattr(r["token"])}><tt:Properties>{tt("Mode", r.get("mode", "Bistable"))}'
                       f'{tt("DelayTime", r.get("delay", "PT0S"))}{tt("IdleState", r.get("idle_state", "open"))}'
                       f"</tt:Properties></m:RelayOutputs>" for r in self.state.get("relays", []))

    @operation(DEVICE_IO, "SetRelayOutputState")
    def set_relay(self, body):
        token, wanted = text(body, "RelayOutputToken"), text(body, "LogicalState")
        relay = next((r for r in self.state.get("relays", []) if r.get("token") == token), None)
        if relay is None:
            raise Fault("Sender", "RelayToken", "No such relay output")
        if wanted not in ("active", "inactive"):
            raise invalid("LogicalState must be active or inactive")
        relay["state"] = wanted
        print(f"relay {token} {wanted}", flush=True)
        return ""


class Discovery(threading.Thread):
    """Answers WS-Discovery Probes that reach the UDP port with a ProbeMatch for this device."""

    def __init__(self, state, sock, port):
        super().__init__(daemon=True)
        self.state, self.sock, self.port = state, sock, port

    def run(self):
        while True:
            data, sender = self.sock.recvfrom(65536)
            try:
                root = ElementTree.fromstring(data)
            except ElementTree.ParseError:
                continue
            header, body = child(root, "Header"), child(root, "Body")
            probe = child(body, "Probe")
            message = text(header, "MessageID")
            if probe is None or not message:
                continue
            print("probe", flush=True)
            device = self.state.get("services", {}).get(DEVICE, "/onvif/device_service")
            match = (f"<a:MessageID>urn:uuid:{uuid.uuid4()}</a:MessageID>"
                     f"<a:RelatesTo>{escape(message)}</a:RelatesTo><a:To>{ADDRESSING}/role/anonymous</a:To>"
                     f"<a:Action>{DISCOVERY}/ProbeMatches</a:Action>")
            answer = (f"<d:ProbeMatches><d:ProbeMatch><a:EndpointReference><a:Address>{escape(self.state.get('endpoint', ''))}"
                      f"</a:Address></a:EndpointReference><d:Types>{escape(self.state.get('types', ''))}</d:Types>"
                      f"<d:Scopes>{escape(' '.join(self.state.get('scopes', [])))}</d:Scopes>"
                      f"<d:XAddrs>http://127.0.0.1:{self.port}{escape(device)}</d:XAddrs>"
                      f"<d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch></d:ProbeMatches>")
            xml = envelope(answer, match, f' xmlns:a="{ADDRESSING}" xmlns:d="{DISCOVERY}" xmlns:tds="{DEVICE}"'
                                          ' xmlns:dn="http://www.onvif.org/ver10/network/wsdl"')
            self.sock.sendto(xml.encode("utf-8"), sender)


def main():
    parser = standin.options("Stand-in ONVIF camera for the app's tests and local runs.", 8080)
    args = parser.parse_args()
    Handler.state = State(args)
    server = standin.Server(("127.0.0.1", args.port), Handler)
    port = server.server_address[1]
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.bind(("127.0.0.1", port))
    Discovery(Handler.state, udp, port).start()
    standin.serve(server)


if __name__ == "__main__":
    sys.exit(main())
