#!/usr/bin/env python3
"""Stand-in for the release server the app checks for updates (a GitHub-style releases API), for the
app's tests and local runs.

It serves only what AppUpdateService and PrivateUpdates call, from the data folder named on the command line:
  releases.json  the release list, as GitHub gives it ([{"tag_name", "name", "draft", "assets": [{"name", "url",
                 "browser_download_url", "digest"}]}]): GET /repos/<owner>/<repo>/releases?per_page=&page=
                 (read again on every request, so a test may add releases); an asset whose "digest" is missing
                 gets "sha256:<hex>" of its file under assets/, as GitHub computes it
  assets/<id>    the file of asset <id>: GET /repos/<owner>/<repo>/releases/assets/<id>

  python3 updates_server.py --data DIR [--port N] [--token T]

With --token, every request needs "Authorization: Bearer T" and any other answers 401 (a refused token).
Each request is printed ("releases page N", "asset ID", "refused PATH").
It listens on 127.0.0.1 only and prints "listening on PORT" once ready (--port 0 picks a free port).
"""
import hashlib, json, os, re, sys
from urllib.parse import parse_qs, urlsplit

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
import standin  # the stand-ins' shared command line, server and start-up line


class Handler(standin.Handler):
    def asset_file(self, ident):
        return os.path.join(self.server.data, "assets", os.path.basename(str(ident)))

    def do_GET(self):
        url = urlsplit(self.path)
        if self.server.token and self.headers.get("Authorization") != "Bearer " + self.server.token:
            print("refused " + url.path, flush=True)
            return self.reply(401, {"message": "Bad credentials"})
        asset = re.fullmatch(r"/repos/[^/]+/[^/]+/releases/assets/(\d+)", url.path)
        if asset:
            print("asset " + asset.group(1), flush=True)
            path = self.asset_file(asset.group(1))
            if not os.path.isfile(path):
                return self.reply(404, {"message": "Not Found"})
            with open(path, "rb") as f:
                return self.reply(200, f.read(), "application/octet-stream")
        if not re.fullmatch(r"/repos/[^/]+/[^/]+/releases", url.path):
            return self.reply(404, {"message": "Not Found"})
        query = parse_qs(url.query)
        size, page = int(query.get("per_page", ["30"])[0]), int(query.get("page", ["1"])[0])
        print(f"releases page {page}", flush=True)
        with open(os.path.join(self.server.data, "releases.json")) as f:
            releases = json.load(f)[(page - 1) * size:page * size]
        for release in releases:
            for item in release.get("assets", []):
                path = self.asset_file(item.get("url", "").rsplit("/", 1)[-1])
                if "digest" not in item and os.path.isfile(path):
                    with open(path, "rb") as f:
                        item["digest"] = "sha256:" + hashlib.sha256(f.read()).hexdigest()
        self.reply(200, releases)


def main():
    parser = standin.options("Stand-in release server for the app's update check.", 8790)
    parser.add_argument("--token", help="the token every request must carry")
    args = parser.parse_args()
    server = standin.Server(("127.0.0.1", args.port), Handler)
    server.data, server.token = args.data, args.token
    standin.serve(server)


if __name__ == "__main__":
    main()
