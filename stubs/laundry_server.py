#!/usr/bin/env python3
"""Stand-in for the laundry service's HTTP API, which can't be had here.

A small working replacement of the five calls that the app's modules/WbApiModule makes, computed
from a data file (laundry-data.json beside this file) and the request, served on this machine's
loopback only. An in-use machine's end time is given in the data file as minutes after this server
starts; its time left is counted from the clock, and once it has passed the machine is available.

    python3 stubs/laundry_server.py [--port 8089] [--data stubs/laundry-data.json]
"""
import argparse
import json
import math
import os
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# The value token's first byte; the layout is written down beside Utils.getBalanceFromValue.
VALUE_TOKEN_MARK = 0x56


class Laundry:
    def __init__(self, data, started):
        self.locations = data["locations"]
        self.users = data["users"]
        self.updates = []
        self.lock = threading.Lock()
        for location in self.locations.values():
            for room in location["rooms"]:
                for machine in room["washers"] + room["dryers"]:
                    if machine["state"] == "in_use":
                        machine["end_time"] = started + 60 * machine["ends_in_minutes"]

    def user_of(self, authorization):
        for user in self.users:
            if authorization == "Bearer " + user["session_token"]:
                return user
        return None

    @staticmethod
    def machine_status(machine, now):
        if machine["state"] == "out_of_order":
            return {"label_id": machine["label_id"], "satus": "3", "left_time": "0",
                    "status_text": machine["status_text"]}
        left = math.ceil(machine.get("end_time", now) - now)
        if machine["state"] == "in_use" and left > 0:
            return {"label_id": machine["label_id"], "satus": "1", "left_time": str(left),
                    "status_text": "In use"}
        return {"label_id": machine["label_id"], "satus": "0", "left_time": "0", "status_text": "Available"}

    def rooms(self, location_id):
        location = self.locations.get(location_id)
        if location is None:
            return 404, {"message": "No location " + location_id}
        return 200, {"rooms": [{key: room[key] for key in ("roomId", "roomIdTrue", "roomName")}
                               for room in location["rooms"]]}

    def room_status(self, location_id, room_id):
        rooms = self.locations.get(location_id, {"rooms": []})["rooms"]
        room = next((r for r in rooms if r["roomIdTrue"] == room_id), None)
        if room is None:
            return 200, {"data": {"data_status": "404"}}
        now = time.time()
        washers = [self.machine_status(m, now) for m in room["washers"]]
        dryers = [self.machine_status(m, now) for m in room["dryers"]]
        available = lambda machines: sum(1 for m in machines if m["status_text"] == "Available")
        return 200, {"data": {
            "data_status": "100",
            "washers": washers, "dryers": dryers,
            "wash_total": len(washers), "wash_available": available(washers),
            "dryer_total": len(dryers), "dryer_available": available(dryers),
            "vending_machine_total": 0, "vending_machine_available": 0}}

    @staticmethod
    def value_token(user):
        token = bytes([VALUE_TOKEN_MARK]) + user["balance_cents"].to_bytes(4, "big") + user["user_id"].encode("ascii")
        return 200, {"token": token.hex().upper()}

    def machine_update(self, user, token):
        with self.lock:
            self.updates.append((user["user_id"], token))
            print("machine update %d from user %s: %s" % (len(self.updates), user["user_id"], token), flush=True)
        return 200, {"token": token}


def handler_for(laundry):
    class Handler(BaseHTTPRequestHandler):
        def answer(self, code, body):
            data = json.dumps(body).encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def route(self, method):
            parts = urlsplit(self.path).path.strip("/").split("/")
            user = laundry.user_of(self.headers.get("Authorization", ""))
            if user is None or (parts[0] == "users" and len(parts) > 1 and parts[1] != user["user_id"]):
                return 401, {"message": "Your session has expired."}
            if method == "GET" and len(parts) == 3 and parts[0] == "locations" and parts[2] == "rooms":
                return laundry.rooms(parts[1])
            if method == "GET" and len(parts) == 5 and parts[0] == "locations" and parts[4] == "status":
                return laundry.room_status(parts[1], parts[3])
            if method == "GET" and parts[0] == "users" and parts[2:] == ["value-token"]:
                return laundry.value_token(user)
            if method == "POST" and parts[0] == "users" and parts[2:] == ["session", "verify"]:
                return 200, {"token": user["session_token"]}
            if method == "POST" and parts[0] == "users" and parts[2:] == ["machine-updates"]:
                length = int(self.headers.get("Content-Length", "0"))
                form = parse_qs(self.rfile.read(length).decode("utf-8"))
                if "token" not in form:
                    return 400, {"message": "No token"}
                return laundry.machine_update(user, form["token"][0])
            return 404, {"message": "No such call"}

        def do_GET(self):
            self.answer(*self.route("GET"))

        def do_POST(self):
            self.answer(*self.route("POST"))

    return Handler


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in laundry service on loopback")
    parser.add_argument("--port", type=int, default=int(os.environ.get("STUB_PORT", "8089")))
    parser.add_argument("--data", default=os.path.join(here, "laundry-data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        laundry = Laundry(json.load(f), time.time())
    server = ThreadingHTTPServer(("localhost", args.port), handler_for(laundry))
    print("stub laundry service on http://localhost:%d/" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
