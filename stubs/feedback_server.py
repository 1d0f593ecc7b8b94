#!/usr/bin/env python3
"""Stand-in for the feedback form endpoint (a Formspree-style form service) that the program's
Send Feedback dialog posts to. Every POST is taken as one form: its fields (URL-encoded or
JSON) are appended as one JSON line to the record file and printed; the answer is
200 {"ok": true}. GET /received lists the forms recorded so far.

Start:  python3 stubs/feedback_server.py --port 8766 [--out feedback_received.jsonl]
Point the program at it with -Dlorlanix.feedbackUrl=http://127.0.0.1:8766/submit
(or LORLANIX_FEEDBACK_URL). Listens on 127.0.0.1 only; prints "listening on <port>" once
ready (--port 0 picks a free port).
"""
import argparse
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8766)
    ap.add_argument("--out", default="feedback_received.jsonl")
    args = ap.parse_args()
    lock = threading.Lock()
    received = []

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            raw = self.rfile.read(int(self.headers.get("Content-Length", "0") or 0)).decode("utf-8")
            if "json" in (self.headers.get("Content-Type") or ""):
                form = json.loads(raw or "{}")
            else:
                form = {k: v[0] if len(v) == 1 else v for k, v in parse_qs(raw, keep_blank_values=True).items()}
            record = {"path": self.path, "fields": form}
            with lock:
                received.append(record)
                with open(args.out, "a", encoding="utf-8") as f:
                    f.write(json.dumps(record, ensure_ascii=False) + "\n")
            print("feedback-server: received", json.dumps(record, ensure_ascii=False), flush=True)
            self.reply(200, {"ok": True})

        def do_GET(self):
            if self.path == "/received":
                with lock:
                    self.reply(200, received)
            else:
                self.reply(404, {"error": "not found"})

        def reply(self, code, obj):
            body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, fmt, *a):
            pass

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"listening on {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
