#!/usr/bin/env python3
"""Stand-in for the LivePremier device LorlaNix's LivePremier push talks to (written for LorlaNix's
tests and trial runs from what the program sends and reads; it is not any vendor's software).

It keeps the device's settings as one map of path -> JSON value and serves two ports:

  AWJ (TCP, default 10606)  JSON messages, each ending in the byte 0x04, both ways.
            {"op":"get","path":P}              answers the value stored at P (null when none)
            {"op":"replace","path":P,"value":V} stores V at P and answers {"ok":true}
                                               (with --refuse-replace: {"error":...}, nothing stored)
  REST (HTTP, default 80)   GET /api/device answers the device as the map now holds it: type,
            label, firmware, screens / auxScreens ({id,label,isEnabled}), outputs ({id,label,
            currentFormat "WxH@R", connectorType, assignedTo: the label of the screen it shows}),
            outputGroups ({id,cardType}), units ({unitId,type,serial,isMaster,firmware}), awjPort.

The map starts with --screens main screens, --aux aux screens and --outputs outputs (two outputs
per output group), all outputs at 1920x1080@60 showing no screen. Every request is printed.

Usage: python3 stubs/livepremier_device.py [--host 127.0.0.1] [--awj-port 10606] [--http-port 80]
           [--screens 8] [--aux 4] [--outputs 8] [--refuse-replace]
"""
import argparse
import json
import re
import socket
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

EOT = 0x04
state = {}
lock = threading.Lock()


def seed(args):
    state.update({"device.type": "LivePremier stand-in", "device.label": "LP-1",
                  "device.firmware": "0.1-standin", "device.awjPort": args.awj_port})
    for kind, count, name in (("screen", args.screens, "Screen"), ("auxScreen", args.aux, "Aux")):
        for i in range(1, count + 1):
            state[f"{kind}.{i}.label"] = f"{name} {i}"
            state[f"{kind}.{i}.enabled"] = True
    for i in range(1, args.outputs + 1):
        state.update({f"output.{i}.label": f"Output {i}", f"output.{i}.connector": "HDMI" if i % 2 else "DP",
                      f"output.{i}.format.width": 1920, f"output.{i}.format.height": 1080,
                      f"output.{i}.format.rate": 60, f"output.{i}.screen": ""})
        state[f"outputGroup.{(i + 1) // 2}.cardType"] = "Output card"
    state.update({"unit.1.type": "Processor", "unit.1.serial": "SN-0001", "unit.1.master": True,
                  "unit.1.firmware": "0.1-standin"})


def ids(kind):
    """The ids of every `kind.<id>.label` in the map, ascending."""
    pat = re.compile(rf"^{kind}\.(\d+)\.(label|cardType|type)$")
    return sorted({int(m.group(1)) for k in state if (m := pat.match(k))})


def rate_text(v):
    return str(int(v)) if float(v).is_integer() else str(v)


def device():
    with lock:
        s = dict(state)
    screens = lambda kind: [{"id": i, "label": s[f"{kind}.{i}.label"], "isEnabled": bool(s.get(f"{kind}.{i}.enabled"))}
                            for i in ids(kind)]
    outputs = []
    for i in ids("output"):
        shows = s.get(f"output.{i}.screen") or ""
        outputs.append({"id": i, "label": s[f"output.{i}.label"],
                        "currentFormat": f"{s.get(f'output.{i}.format.width')}x{s.get(f'output.{i}.format.height')}"
                                         f"@{rate_text(s.get(f'output.{i}.format.rate', 0))}",
                        "connectorType": s.get(f"output.{i}.connector", ""),
                        "assignedTo": s.get(f"{shows}.label", shows) if shows else ""})
    return {"type": s["device.type"], "label": s["device.label"], "firmware": s["device.firmware"],
            "screens": screens("screen"), "auxScreens": screens("auxScreen"), "outputs": outputs,
            "outputGroups": [{"id": i, "cardType": s[f"outputGroup.{i}.cardType"]} for i in ids("outputGroup")],
            "units": [{"unitId": i, "type": s[f"unit.{i}.type"], "serial": s.get(f"unit.{i}.serial", ""),
                       "isMaster": bool(s.get(f"unit.{i}.master")), "firmware": s.get(f"unit.{i}.firmware", "")}
                      for i in ids("unit")],
            "awjPort": s["device.awjPort"]}


def answer(msg, refuse):
    """The reply to one AWJ message."""
    try:
        req = json.loads(msg)
        op, path = req["op"], req["path"]
    except (ValueError, KeyError, TypeError):
        return {"error": "bad request"}
    if op == "get":
        with lock:
            return state.get(path)
    if op == "replace":
        if "value" not in req:
            return {"error": "replace without a value"}
        if refuse:
            return {"error": f"replace refused: {path}"}
        with lock:
            state[path] = req["value"]
        return {"ok": True}
    return {"error": f"unknown op {op}"}


def serve_awj(conn, refuse):
    with conn:
        buf = bytearray()
        while True:
            data = conn.recv(4096)
            if not data:
                return
            buf += data
            while EOT in buf:
                end = buf.index(EOT)
                msg, buf = buf[:end].decode("utf-8", "replace"), buf[end + 1:]
                reply = answer(msg, refuse)
                print(f"AWJ {msg} -> {json.dumps(reply)}", flush=True)
                conn.sendall(json.dumps(reply).encode() + bytes([EOT]))


class Rest(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] != "/api/device":
            self.send_error(404)
            return
        body = json.dumps(device()).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *a):
        print("REST " + fmt % a, flush=True)


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--awj-port", type=int, default=10606)
    ap.add_argument("--http-port", type=int, default=80)
    ap.add_argument("--screens", type=int, default=8)
    ap.add_argument("--aux", type=int, default=4)
    ap.add_argument("--outputs", type=int, default=8)
    ap.add_argument("--refuse-replace", action="store_true", help="answer every replace with an error")
    args = ap.parse_args()
    seed(args)
    awj = socket.create_server((args.host, args.awj_port))
    rest = ThreadingHTTPServer((args.host, args.http_port), Rest)
    threading.Thread(target=rest.serve_forever, daemon=True).start()
    print(f"LivePremier stand-in: AWJ {args.host}:{args.awj_port}, REST http://{args.host}:{args.http_port}/api/device",
          flush=True)
    try:
        while True:
            conn, _ = awj.accept()
            threading.Thread(target=serve_awj, args=(conn, args.refuse_replace), daemon=True).start()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
