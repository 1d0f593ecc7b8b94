#!/usr/bin/env python3
"""Stand-in for the LED processors the Live Monitor talks to (written for LorlaNix's tests and
trial runs; it is not any vendor's software).

Each unit given on the command line is one processor with its own HTTP server on ADDRESS:PORT:

  brompton  Brompton-style API: GET /api/ answers the settings tree as JSON;
            GET /api/<key>/<key>...?set=<value> writes one setting (type-checked, numbers clamped
            to the setting's range; a preset number copies that preset's settings to the output).
  helios    Helios-style API: GET /helios/state answers the state tree as JSON;
            PUT /helios/state with a nested JSON object changes the settings it names and answers
            the tree as now held (unknown keys, wrong types and unknown values are not taken).

--mdns also answers mDNS `_http._tcp.local` PTR queries (UDP 5353, group 224.0.0.251) with one
unicast advert per helios unit, sent from that unit's address (run it inside a network namespace,
see README).

While it runs it reads commands from stdin:
  show ADDRESS                      print the unit's state
  alarm ADDRESS LEVEL MESSAGE...    raise an alarm (LEVEL: info, warning, critical)
  clear ADDRESS                     clear the unit's alarms

Usage: python3 stubs/led_processor.py [--port 80] [--mdns] FAMILY@ADDRESS[=NAME] ...
  e.g. python3 stubs/led_processor.py brompton@127.0.0.2=SX40-1 helios@127.0.0.3=HELIOS-2
"""
import argparse
import copy
import json
import socket
import struct
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# Ranges values are clamped to, and the values a text setting accepts, by key.
RANGES = {"brightness": (0, 100), "colour-temperature": (1000, 20000), "colorTemperatureK": (1000, 20000),
          "gamma": (1.0, 4.0), "red": (0, 100), "green": (0, 100), "blue": (0, 100), "intensity": (0, 100)}
PATTERNS = ["bars", "ramp", "grid", "white"]
BIT_DEPTHS = [8, 10, 12]


def brompton_state(name):
    output = {"brightness": 100, "colour-temperature": 6500, "blackout": False, "freeze": False,
              "gamma": 2.4, "test-pattern": {"enabled": False, "type": "bars"},
              "gain": {"red": 100, "green": 100, "blue": 100, "intensity": 100}}
    presets = [{"name": "Show", "output": {"brightness": 80, "colour-temperature": 6500}},
               {"name": "Rehearsal", "output": {"brightness": 40, "colour-temperature": 5600}},
               {"name": "Daylight", "output": {"brightness": 100, "colour-temperature": 7200}}]
    return {"processor": {"name": name, "alarms": []}, "output": output,
            "presets": {"active": 0, "list": presets}, "network": {"bit-depth": 10}}


def helios_state(name, serial):
    return {"system": {"name": name, "serial": serial, "role": "main", "alarms": []},
            "output": {"brightness": 100, "colorTemperatureK": 6500, "blackout": False, "freeze": False,
                       "gamma": 2.2, "testPattern": {"enabled": False, "type": "grid"}}}


def coerce(key, old, new):
    """The value to store for `new` written over `old` at `key`, or None when it isn't taken."""
    if isinstance(old, bool):
        if isinstance(new, str):
            new = {"true": True, "1": True, "on": True, "false": False, "0": False, "off": False}.get(new.lower())
        return new if isinstance(new, bool) else None
    if isinstance(old, (int, float)):
        try:
            value = float(new)
        except (TypeError, ValueError):
            return None
        if isinstance(new, bool):
            return None
        lo, hi = RANGES.get(key, (float("-inf"), float("inf")))
        value = min(max(value, lo), hi)
        if key == "bit-depth" and value not in BIT_DEPTHS:
            return old
        return int(value) if isinstance(old, int) else value
    if isinstance(old, str) and isinstance(new, str):
        return new if key != "type" or new in PATTERNS else None
    return None


class Unit:
    def __init__(self, family, address, name, port):
        self.family, self.address, self.port = family, address, port
        serial = "".join(c for c in address if c.isdigit())
        self.state = brompton_state(name) if family == "brompton" else helios_state(name, serial)
        self.lock = threading.Lock()

    @property
    def name(self):
        return (self.state.get("processor") or self.state["system"])["name"]

    def alarms(self):
        return (self.state.get("processor") or self.state["system"])["alarms"]

    def snapshot(self):
        with self.lock:
            return json.dumps(self.state)

    def set_path(self, keys, text):
        """A Brompton write: True when the path names a setting and the value was taken."""
        with self.lock:
            if keys == ["presets", "active"]:
                return self.recall_preset(text)
            node = self.state
            for key in keys[:-1]:
                node = node.get(key) if isinstance(node, dict) else None
            if not isinstance(node, dict) or keys[-1] not in node or isinstance(node[keys[-1]], (dict, list)):
                return False
            value = coerce(keys[-1], node[keys[-1]], text)
            if value is None:
                return False
            node[keys[-1]] = value
            log(f"{self.address} {'/'.join(keys)} = {value}")
            return True

    def recall_preset(self, text):
        presets = self.state["presets"]
        try:
            number = int(text)
        except ValueError:
            return False
        if not 1 <= number <= len(presets["list"]):
            return False
        self.state["output"].update(copy.deepcopy(presets["list"][number - 1]["output"]))
        presets["active"] = number
        log(f"{self.address} preset {number} ({presets['list'][number - 1]['name']}) recalled")
        return True

    def patch(self, patch):
        """A Helios write: merges what the unit accepts from `patch` and answers the whole tree."""
        def merge(node, part, trail):
            for key, new in part.items():
                if key not in node:
                    continue
                if isinstance(node[key], dict):
                    if isinstance(new, dict):
                        merge(node[key], new, trail + [key])
                    continue
                value = coerce(key, node[key], new)
                if value is not None:
                    node[key] = value
                    log(f"{self.address} {'/'.join(trail + [key])} = {value}")
        with self.lock:
            merge(self.state, patch, [])
            return json.dumps(self.state)


def log(text):
    print(text, flush=True)


def handler_for(unit):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, code, body=""):
            data = body.encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            url = urlsplit(self.path)
            keys = [k for k in url.path.split("/") if k]
            if unit.family == "helios":
                return self.reply(200, unit.snapshot()) if keys == ["helios", "state"] else self.reply(404)
            if keys == ["api"]:
                return self.reply(200, unit.snapshot())
            values = parse_qs(url.query).get("set")
            if keys[:1] != ["api"] or len(keys) < 2 or values is None:
                return self.reply(404)
            self.reply(200 if unit.set_path(keys[1:], values[0]) else 400)

        def do_PUT(self):
            if unit.family != "helios" or urlsplit(self.path).path != "/helios/state":
                return self.reply(404)
            try:
                patch = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            except ValueError:
                return self.reply(400)
            self.reply(200, unit.patch(patch)) if isinstance(patch, dict) else self.reply(400)

        def log_message(self, *args):
            pass  # polls come every second; writes are logged by the unit
    return Handler


# ── mDNS ─────────────────────────────────────────────────────────────────────

def dns_name(name):
    return b"".join(bytes([len(p)]) + p.encode() for p in name.split(".")) + b"\0"


def record(name, rtype, data, ttl=120):
    return dns_name(name) + struct.pack("!HHIH", rtype, 1, ttl, len(data)) + data


def advert(query_id, question, unit):
    instance = f"{unit.name}._http._tcp.local"
    host = f"{unit.name.replace(' ', '-')}.local"
    system = unit.state["system"]
    txt = b"".join(bytes([len(s)]) + s.encode() for s in
                   [f"description={unit.name}", f"serial={system['serial']}", f"role={system['role']}", "model=HELIOS"])
    answers = [record("_http._tcp.local", 12, dns_name(instance))]
    extra = [record(instance, 33, struct.pack("!HHH", 0, 0, unit.port) + dns_name(host)),
             record(instance, 16, txt),
             record(host, 1, socket.inet_aton(unit.address))]
    header = struct.pack("!HHHHHH", query_id, 0x8400, 1, len(answers), 0, len(extra))
    return header + question + b"".join(answers + extra)


def question_of(packet):
    """The question section of a PTR query for _http._tcp.local, else None."""
    if len(packet) < 12 or packet[2] & 0x80 or struct.unpack("!H", packet[4:6])[0] < 1:
        return None
    pos, labels = 12, []
    while pos < len(packet) and packet[pos]:
        labels.append(packet[pos + 1:pos + 1 + packet[pos]].decode("latin-1"))
        pos += 1 + packet[pos]
    end = pos + 5
    if end > len(packet) or ".".join(labels).lower() != "_http._tcp.local":
        return None
    qtype = struct.unpack("!H", packet[pos + 1:pos + 3])[0]
    return packet[12:end] if qtype in (12, 255) else None


def serve_mdns(units):
    helios = [u for u in units if u.family == "helios"]
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.bind(("", 5353))
    for unit in helios:
        try:
            sock.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP,
                            socket.inet_aton("224.0.0.251") + socket.inet_aton(unit.address))
        except OSError as e:
            log(f"mDNS: can't join the group on {unit.address}: {e}")
    while True:
        packet, source = sock.recvfrom(9000)
        question = question_of(packet)
        if question is None:
            continue
        for unit in helios:
            with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as out:
                out.bind((unit.address, 0))
                out.sendto(advert(struct.unpack("!H", packet[:2])[0], question, unit), source)
        log(f"mDNS: answered {source[0]}:{source[1]}")


def console(units):
    by_address = {u.address: u for u in units}
    for line in sys.stdin:
        words = line.split()
        unit = by_address.get(words[1]) if len(words) > 1 else None
        if unit is None:
            log("commands: show ADDRESS | alarm ADDRESS LEVEL MESSAGE | clear ADDRESS")
            continue
        with unit.lock:
            if words[0] == "alarm" and len(words) > 3:
                unit.alarms().append({"level": words[2], "message": " ".join(words[3:])})
            elif words[0] == "clear":
                unit.alarms().clear()
        log(unit.snapshot())


def main():
    parser = argparse.ArgumentParser(description="Stand-in LED processors (Brompton-style and Helios)")
    parser.add_argument("--port", type=int, default=80)
    parser.add_argument("--mdns", action="store_true", help="answer mDNS queries for the helios units")
    parser.add_argument("units", nargs="+", metavar="FAMILY@ADDRESS[=NAME]")
    args = parser.parse_args()
    units = []
    for spec in args.units:
        family, _, rest = spec.partition("@")
        address, _, name = rest.partition("=")
        if family not in ("brompton", "helios") or not address:
            parser.error(f"bad unit {spec!r}")
        units.append(Unit(family, address, name or f"{family.upper()}-{address.split('.')[-1]}", args.port))
    for unit in units:
        server = ThreadingHTTPServer((unit.address, args.port), handler_for(unit))
        threading.Thread(target=server.serve_forever, daemon=True).start()
        log(f"{unit.family} '{unit.name}' on http://{unit.address}:{args.port}")
    if args.mdns:
        threading.Thread(target=serve_mdns, args=(units,), daemon=True).start()
    console(units)
    threading.Event().wait()  # stdin closed: keep serving until killed


if __name__ == "__main__":
    main()
