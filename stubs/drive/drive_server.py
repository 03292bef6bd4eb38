#!/usr/bin/env python3
"""Stand-in for Google Drive's appDataFolder and Google's authorization, for the app's tests and local runs.

It serves only what the app's Drive backup calls, from the data folder named on the command line:
  account.json     {"email": "..."}: the one Google account this stand-in authorises
  appDataFolder/   the app's hidden Drive folder: <id>.bin is a file's content, <id>.json its
                   {"name", "createdTime"}; files the app uploads are kept here, deletes remove them

  python3 drive_server.py --data DIR [--port N]

  POST /token  (form: account, scope)   the authorization step (the app's stand-in Identity client
               asks it): a blank account or the one of account.json gets {"access_token", "scope"}
               with a new random token; another account is refused with 403
  POST /revoke (form: token)            forgets a token
  GET  /oauth2/v3/userinfo              {"email"} of account.json
  GET  /drive/v3/files?spaces=appDataFolder[&orderBy=createdTime desc]   {"files": [{"id","name","createdTime","size"}]}
  POST /upload/drive/v3/files?uploadType=multipart   a multipart/related body (metadata JSON, then the
               content): stored, answered {"id","name","size","md5Checksum"}
  GET  /drive/v3/files/<id>?alt=media   the content
  DELETE /drive/v3/files/<id>           204

Every call but /token and /revoke needs "Authorization: Bearer <token>" with a token /token gave
(else 401). Uploads and deletes are printed to stdout ("upload <id> <name>", "delete <id>").
It listens on 127.0.0.1 only and prints "listening on PORT" once ready (--port 0 picks a free port).
"""
import hashlib, json, os, re, secrets, sys, threading, time
from email.parser import BytesParser
from email.policy import HTTP
from urllib.parse import parse_qs, urlsplit

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
import standin  # the stand-ins' shared command line, server and start-up line


class State:
    def __init__(self, data):
        self.dir = data
        self.folder = os.path.join(data, "appDataFolder")
        os.makedirs(self.folder, exist_ok=True)
        self.tokens = set()
        self.lock = threading.Lock()

    def email(self):
        with open(os.path.join(self.dir, "account.json"), encoding="utf-8") as f:
            return json.load(f)["email"]

    def files(self):
        result = []
        for name in os.listdir(self.folder):
            if not name.endswith(".json"):
                continue
            file_id = name[:-5]
            with open(os.path.join(self.folder, name), encoding="utf-8") as f:
                meta = json.load(f)
            content = os.path.join(self.folder, file_id + ".bin")
            if os.path.isfile(content):
                result.append({"id": file_id, "name": meta["name"], "createdTime": meta["createdTime"],
                               "size": str(os.path.getsize(content))})
        return result


class Handler(standin.Handler):
    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def authorised(self):
        header = self.headers.get("Authorization", "")
        if header.startswith("Bearer ") and header[7:] in self.state.tokens:
            return True
        self.reply(401, {"error": {"code": 401, "message": "Invalid Credentials"}})
        return False

    def file_path(self, file_id, ext):
        if not re.fullmatch(r"[A-Za-z0-9_-]{1,256}", file_id):
            return None
        path = os.path.join(self.state.folder, file_id + ext)
        return path if os.path.isfile(path) else None

    def do_POST(self):
        url = urlsplit(self.path)
        if url.path == "/token":
            form = {k: v[0] for k, v in parse_qs(self.body().decode()).items()}
            account = form.get("account", "")
            if account and account != self.state.email():
                return self.reply(403, {"error": "access_denied"})
            token = secrets.token_urlsafe(32)
            self.state.tokens.add(token)
            return self.reply(200, {"access_token": token, "scope": form.get("scope", "")})
        if url.path == "/revoke":
            form = {k: v[0] for k, v in parse_qs(self.body().decode()).items()}
            self.state.tokens.discard(form.get("token", ""))
            return self.reply(200, {})
        if url.path == "/upload/drive/v3/files":
            if not self.authorised():
                return
            body = self.body()
            message = BytesParser(policy=HTTP).parsebytes(
                b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + body)
            parts = list(message.iter_parts()) if message.is_multipart() else []
            if len(parts) != 2:
                return self.reply(400, {"error": {"code": 400, "message": "Expected metadata and media"}})
            meta = json.loads(parts[0].get_content() if parts[0].get_content_maintype() != "application"
                              or parts[0].get_content_subtype() == "json" else parts[0].get_payload(decode=True))
            content = parts[1].get_payload(decode=True)
            if "appDataFolder" not in meta.get("parents", []):
                return self.reply(403, {"error": {"code": 403, "message": "Only appDataFolder"}})
            file_id = secrets.token_urlsafe(18)
            created = time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime()) + ".%03dZ" % (int(time.time() * 1000) % 1000)
            with self.state.lock:
                with open(os.path.join(self.state.folder, file_id + ".bin"), "wb") as f:
                    f.write(content)
                with open(os.path.join(self.state.folder, file_id + ".json"), "w", encoding="utf-8") as f:
                    json.dump({"name": meta.get("name", "Untitled"), "createdTime": created}, f)
            print("upload", file_id, meta.get("name"), flush=True)
            return self.reply(200, {"id": file_id, "name": meta.get("name"), "size": str(len(content)),
                                     "md5Checksum": hashlib.md5(content).hexdigest()})
        self.reply(404, {"error": {"code": 404, "message": "Not found"}})

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if not self.authorised():
            return
        if url.path == "/oauth2/v3/userinfo":
            return self.reply(200, {"email": self.state.email()})
        if url.path == "/drive/v3/files":
            files = self.state.files() if query.get("spaces") == "appDataFolder" else []
            files.sort(key=lambda f: f["createdTime"], reverse=query.get("orderBy", "").endswith("desc"))
            return self.reply(200, {"files": files[:int(query.get("pageSize", "100"))]})
        match = re.fullmatch(r"/drive/v3/files/([^/]+)", url.path)
        if match and query.get("alt") == "media":
            path = self.file_path(match.group(1), ".bin")
            if path is None:
                return self.reply(404, {"error": {"code": 404, "message": "File not found"}})
            with open(path, "rb") as f:
                return self.reply(200, f.read(), "application/octet-stream")
        self.reply(404, {"error": {"code": 404, "message": "Not found"}})

    def do_DELETE(self):
        url = urlsplit(self.path)
        if not self.authorised():
            return
        match = re.fullmatch(r"/drive/v3/files/([^/]+)", url.path)
        path = match and self.file_path(match.group(1), ".bin")
        if not path:
            return self.reply(404, {"error": {"code": 404, "message": "File not found"}})
        with self.state.lock:
            os.remove(path)
            os.remove(path[:-4] + ".json")
        print("delete", match.group(1), flush=True)
        self.reply(204)


def main():
    parser = standin.options("Google Drive appDataFolder stand-in", 0)
    args = parser.parse_args()
    Handler.state = State(args.data)
    server = standin.Server(("127.0.0.1", args.port), Handler)
    standin.serve(server)


if __name__ == "__main__":
    main()
