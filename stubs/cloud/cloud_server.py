#!/usr/bin/env python3
"""Stand-in cloud home broker and OAuth providers for the app's tests and local runs.

Data folder (--data DIR):
  providers.json   each provider key -> {"host", "authorize" (its authorization path), "client_id",
                   "scope" (space separated), "consent": "approve" or "deny" (what the user answers on
                   the provider's page)}
  broker.json      {"session_seconds": lifetime of an OAuth session, "token_seconds": of an access token}
  api/HOST/PATH.json           a provider read, e.g. api/api.home-connect.com/api/homeappliances.json
  api/HOST/PATH/HOME_ID.json   the same read with ?home_id=HOME_ID
  cert.pem, key.pem            the TLS certificate the provider hosts answer with
  truststore.p12               that certificate for the JVM (-Djavax.net.ssl.trustStore=..., password standin)
  grants.json      written here: the grants the broker has issued (kept across restarts)

The broker is plain HTTP at http://127.0.0.1:PORT (the address the app is given):
  POST oauth/sessions                 {provider, scope, code_challenge, code_challenge_method=S256}
                                      -> {session_id, authorization_url, expires_in}
  GET  oauth/PROVIDER/callback        the provider's redirect; answers with the app's return link
  POST oauth/sessions/ID/redeem       {provider, code_verifier} -> {access_token, refresh_token, capability, expires_in}
  POST oauth/refresh                  {provider, capability, refresh_token} -> the same, rotated
Failures answer {"error": WIRE} with the broker's reasons (authorization_pending, session_expired, ...).

The providers' hosts (https, port 443) are reached through the network setting a device would have:
the same port is a SOCKS5 proxy that connects those hosts (served over TLS here) and this broker, and
no other address (start the app with -DsocksProxyHost=127.0.0.1 -DsocksProxyPort=PORT). A provider
host answers GET AUTHORIZE (the user's consent: a redirect to the broker's callback) and GET api/...
with a bearer token the broker issued.
"""
import base64, hashlib, json, os, secrets, ssl, sys, threading, time
from urllib.parse import parse_qs, urlencode, urlsplit

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
import standin  # the stand-ins' shared command line, server and start-up line


def token():
    return secrets.token_urlsafe(32)  # 43 characters of base64url, 32 random bytes


def s256(verifier):
    return base64.urlsafe_b64encode(hashlib.sha256(verifier.encode("ascii")).digest()).decode().rstrip("=")


class State:
    def __init__(self, folder):
        self.dir = folder
        self.lock = threading.Lock()
        self.providers = self.read("providers.json", {})
        self.broker = self.read("broker.json", {})
        self.sessions = {}  # session id -> session
        self.codes = {}     # authorization code -> {provider, challenge}
        self.grants = self.read("grants.json", [])

    def read(self, name, default):
        path = os.path.join(self.dir, name)
        if not os.path.exists(path):
            return default
        with open(path) as f:
            return json.load(f)

    def save_grants(self):
        with open(os.path.join(self.dir, "grants.json"), "w") as f:
            json.dump(self.grants, f, indent=1)

    def provider_of_host(self, host):
        return [key for key, p in self.providers.items() if p["host"] == host]

    def issue(self, provider, grant=None):
        seconds = int(self.broker.get("token_seconds", 3600))
        grant = grant if grant is not None else {"provider": provider, "capability": token() + "." + token()}
        if grant not in self.grants:
            self.grants.append(grant)
        grant.update(access_token=token(), refresh_token=token(), expires_at=time.time() + seconds)
        self.save_grants()
        return {"access_token": grant["access_token"], "refresh_token": grant["refresh_token"],
                "capability": grant["capability"], "expires_in": seconds}


class Handler(standin.Handler):
    def reply(self, code, body, headers=()):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def fail(self, code, wire):
        self.reply(code, {"error": wire})

    def redirect(self, location):
        self.reply(302, None, [("Location", location)])

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            value = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return None
        return value if isinstance(value, dict) else None

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        host = self.server.route_of(self.connection)
        with self.state.lock:
            if host != "broker":
                return self.provider(host, method, url.path, query)
            parts = url.path.strip("/").split("/")
            if method == "POST" and parts == ["oauth", "sessions"]:
                return self.open_session()
            if method == "POST" and len(parts) == 4 and parts[:2] == ["oauth", "sessions"] and parts[3] == "redeem":
                return self.redeem(parts[2])
            if method == "POST" and parts == ["oauth", "refresh"]:
                return self.refresh()
            if method == "GET" and len(parts) == 3 and parts[0] == "oauth" and parts[2] == "callback":
                return self.callback(parts[1], query)
            self.fail(404, "invalid_request")

    # The broker

    def open_session(self):
        body = self.body()
        if body is None:
            return self.fail(400, "invalid_request")
        key = body.get("provider")
        provider = self.state.providers.get(key)
        if provider is None:
            return self.fail(400, "invalid_provider")
        challenge = body.get("code_challenge") or ""
        if (body.get("code_challenge_method") != "S256" or len(challenge) != 43
                or set((body.get("scope") or "").split(" ")) != set(provider["scope"].split(" "))):
            return self.fail(400, "invalid_request")
        seconds = int(self.state.broker.get("session_seconds", 600))
        session_id, state = token(), token()
        callback = f"http://{self.headers['Host']}/oauth/{key}/callback"
        self.state.sessions[session_id] = {"provider": key, "challenge": challenge, "state": state,
                                           "expires_at": time.time() + seconds, "code": None,
                                           "denied": False, "consumed": False}
        authorization = f"https://{provider['host']}{provider['authorize']}?" + urlencode({
            "client_id": provider["client_id"], "response_type": "code", "state": state,
            "redirect_uri": callback, "scope": provider["scope"],
            "code_challenge": challenge, "code_challenge_method": "S256"})
        print(f"session {key}", flush=True)
        self.reply(200, {"session_id": session_id, "authorization_url": authorization, "expires_in": seconds})

    def callback(self, key, query):
        session = next((s for s in self.state.sessions.values()
                        if s["state"] == query.get("state") and s["provider"] == key), None)
        if session is None:
            return self.fail(400, "invalid_state")
        if "error" in query:
            session["denied"] = True
        else:
            session["code"] = query.get("code")
        self.redirect(f"fenberix-maison://oauth/return?provider={key}")

    def redeem(self, session_id):
        body = self.body() or {}
        session = self.state.sessions.get(session_id)
        if session is None or session["provider"] != body.get("provider"):
            return self.fail(404, "invalid_session")
        if time.time() >= session["expires_at"]:
            return self.fail(410, "session_expired")
        if session["consumed"]:
            return self.fail(409, "session_consumed")
        if session["denied"]:
            return self.fail(403, "authorization_denied")
        if not session["code"]:
            return self.fail(409, "authorization_pending")
        if s256(body.get("code_verifier") or "") != session["challenge"]:
            return self.fail(400, "invalid_verifier")
        # The broker redeems the code with the verifier at the provider, which checks its own PKCE binding.
        issued = self.state.codes.pop(session["code"], None)
        if issued is None or issued["challenge"] != session["challenge"]:
            return self.fail(502, "exchange_failed")
        session["consumed"] = True
        print(f"redeemed {session['provider']}", flush=True)
        self.reply(200, self.state.issue(session["provider"]))

    def refresh(self):
        body = self.body() or {}
        grant = next((g for g in self.state.grants if g["capability"] == body.get("capability")
                      and g["provider"] == body.get("provider")), None)
        if grant is None or grant["refresh_token"] != body.get("refresh_token"):
            return self.fail(401, "invalid_capability")
        self.reply(200, self.state.issue(grant["provider"], grant))

    # The providers

    def provider(self, host, method, path, query):
        keys = self.state.provider_of_host(host)
        if method == "GET" and keys and path == self.state.providers[keys[0]]["authorize"]:
            return self.consent(keys, query)
        grant = next((g for g in self.state.grants if g["provider"] in keys and
                      self.headers.get("Authorization") == "Bearer " + g["access_token"]), None)
        if grant is None or time.time() >= grant["expires_at"]:
            return self.fail(401, "invalid_token")
        parts = [p for p in path.split("/") if p and p not in (".", "..")]
        if "home_id" in query:
            parts.append(query["home_id"])
        file = os.path.join(self.state.dir, "api", host, *parts) + ".json"
        if method != "GET" or not os.path.isfile(file):
            return self.fail(404, "not_found")
        with open(file, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def consent(self, keys, query):
        key = next((k for k in keys if set(query.get("scope", "").split(" ")) ==
                    set(self.state.providers[k]["scope"].split(" "))), None)
        provider = self.state.providers.get(key)
        if provider is None or query.get("client_id") != provider["client_id"] or "redirect_uri" not in query:
            return self.fail(400, "invalid_request")
        answer = {"state": query.get("state", "")}
        if provider.get("consent", "approve") == "approve":
            code = token()
            self.state.codes[code] = {"provider": key, "challenge": query.get("code_challenge")}
            answer["code"] = code
        else:
            answer["error"] = "access_denied"
        self.redirect(query["redirect_uri"] + "?" + urlencode(answer))


class Server(standin.SocksTlsServer):
    """Serves the broker over plain HTTP; as a SOCKS5 proxy it connects the providers' hosts (TLS) and the broker."""
    direct = "broker"

    def origin(self, host, port):
        if port == 443 and self.state.provider_of_host(host):
            return host
        if host in ("127.0.0.1", "localhost") and port == self.server_address[1]:
            return "broker"
        return None

    def secure(self, name):
        return name != "broker"


def main():
    parser = standin.options("Stand-in cloud home broker and OAuth providers.", 8765)
    args = parser.parse_args()
    Handler.state = state = State(args.data)
    server = Server(("127.0.0.1", args.port), Handler, state)
    standin.serve(server)


if __name__ == "__main__":
    sys.exit(main())
