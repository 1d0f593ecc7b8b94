#!/usr/bin/env python3
"""Stand-in for the LorlaNix update server (updates.example): the version manifest the
program's update check reads, and the installer file the manifest names.

  GET /version.json          {"version": ..., "mac"/"windows"/"linux": <installer URL>,
                              "<platform>_sha256": <SHA-256 of that installer>}
  GET /download/<file name>  the installer bytes, with Content-Length

Start:  python3 stubs/update_server.py --port 8765 --version 2.8.0 [--installer FILE]
        [--wrong-sha] [--chunk-delay 0.05]
Point the program at it with -Dlorlanix.updateManifestUrl=http://127.0.0.1:8765/version.json
(or LORLANIX_UPDATE_MANIFEST_URL). Without --installer a file of made-up bytes stands in for
the installer. --wrong-sha publishes a checksum that does not match the file. Listens on
127.0.0.1 only; prints "listening on <port>" once ready (--port 0 picks a free port).
"""
import argparse
import hashlib
import json
import os
import tempfile
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

EXT = {"mac": "dmg", "windows": "msi", "linux": "deb"}


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--version", default="2.8.0")
    ap.add_argument("--installer", help="file served as the installer of every platform")
    ap.add_argument("--wrong-sha", action="store_true")
    ap.add_argument("--chunk-delay", type=float, default=0.0, help="seconds between 16 KiB chunks")
    args = ap.parse_args()

    path = args.installer
    if not path:
        path = os.path.join(tempfile.mkdtemp(prefix="lorlanix-updates-"), "installer.bin")
        with open(path, "wb") as f:
            f.write(os.urandom(512 * 1024))
    data = open(path, "rb").read()
    sha = hashlib.sha256(data).hexdigest()
    if args.wrong_sha:
        sha = hashlib.sha256(data + b"x").hexdigest()
    files = {f"LorlaNix-{args.version}.{ext}": platform for platform, ext in EXT.items()}

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            port = self.server.server_address[1]
            if self.path.split("?")[0] == "/version.json":
                manifest = {"version": args.version}
                for name, platform in files.items():
                    manifest[platform] = f"http://127.0.0.1:{port}/download/{name}"
                    manifest[f"{platform}_sha256"] = sha
                self.reply(200, json.dumps(manifest, indent=2).encode(), "application/json")
            elif self.path.startswith("/download/") and self.path[len("/download/"):] in files:
                self.send_response(200)
                self.send_header("Content-Type", "application/octet-stream")
                self.send_header("Content-Length", str(len(data)))
                self.end_headers()
                for i in range(0, len(data), 16384):
                    self.wfile.write(data[i:i + 16384])
                    if args.chunk_delay:
                        time.sleep(args.chunk_delay)
            else:
                self.reply(404, b"not found", "text/plain")

        def reply(self, code, body, ctype):
            self.send_response(code)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, fmt, *a):
            print("update-server:", fmt % a, flush=True)

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"listening on {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
