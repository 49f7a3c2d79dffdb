#!/usr/bin/env python3
"""Stand-in for the app's tracking server, which can't be had: the JSON API under /ajax that
ObrivioApiClient talks to (login, unlock, lock, settings, trip upload and the trip list).
Users come from users.json beside this file; cookies, settings and trips live in memory.
Usage: python3 stubs/server.py [port]   (8080 by default, as R.string.default_server says)"""
import json, os, secrets, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "users.json")) as f:
    USERS = json.load(f)
for n, u in enumerate(USERS):
    u.update(id="user%d" % n, cookie=None, lockDate=0, trips={})


def global_cookie(user, phone_id):
    return {"cookie": {"$id": user["cookie"]}, "userId": {"$id": user["id"]}, "phoneId": {"$id": phone_id},
            "email": user["email"], "firstName": user["firstName"], "lastName": user["lastName"],
            "phoneNumber": user["phoneNumber"], "lockDate": user["lockDate"],
            "settings": user["settings"], "phoneSettings": user["phoneSettings"]}


def settings_answer(user, phone_id):
    return {"settings": global_cookie(user, phone_id), "phoneSettings": user["phoneSettings"]}


def summary(key, trip):
    gps, calls, messages = trip.get("gps") or [], trip.get("calls") or [], trip.get("messages") or []
    return dict(trip, _id={"$id": key}, maxSpeed=max([g.get("speed", 0) for g in gps] or [0]),
                rating=max(0, 5 - len(calls) - len(messages)))


def handle(path, req):
    phone_id = (req.get("phoneInfo") or {}).get("deviceId") or "unknown"
    if path == "/login":
        user = next((u for u in USERS if u["email"] == req.get("email") and u["password"] == req.get("password")), None)
        if user is None:
            return {"success": False, "what": "Wrong email or password."}
        user["cookie"] = secrets.token_hex(12)
        return global_cookie(user, phone_id)
    user = next((u for u in USERS if u["cookie"] and u["email"] == req.get("email") and u["cookie"] == req.get("cookie")), None)
    if user is None:
        return {"loginRequired": True}
    if path == "/unlock":
        if req.get("password") != user["password"]:
            return {"success": False, "what": "Wrong password."}
        user["lockDate"] = time.time() + float(user["settings"].get("unlockTimeout") or 0) * 60
        return global_cookie(user, phone_id)
    if path == "/lock":
        user["lockDate"] = time.time()
        return global_cookie(user, phone_id)
    if path == "/get-settings":
        return settings_answer(user, phone_id)
    if path == "/save-settings":
        sent = req.get("settings") or {}
        for key in ("firstName", "lastName", "email", "phoneNumber"):
            if sent.get(key):
                user[key] = sent[key]
        user["settings"].update(sent.get("settings") or {})
        user["phoneSettings"].update(req.get("phoneSettings") or {})
        return settings_answer(user, phone_id)
    if path == "/add-trip":
        trips = req.get("trips") or {}
        for trip_id, trip in trips.items():
            user["trips"]["%s-%s" % (phone_id, trip_id)] = trip
        return {"ids": [trip["tripId"] for trip in trips.values()]}
    if path == "/get-trip":
        before = float(req.get("timestamp") or time.time())
        found = sorted((summary(k, t) for k, t in user["trips"].items() if t.get("timestampStart", 0) < before),
                       key=lambda t: t.get("timestampStart", 0), reverse=True)
        return {"trips": found[:int(req.get("limitEach") or 10)]}
    return {"success": False, "what": "Unknown request " + path}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = self.path[len("/ajax"):] if self.path.startswith("/ajax/") else self.path
        answer = handle(path, json.loads(body or b"{}"))
        answer.setdefault("success", True)
        data = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("stand-in server on http://localhost:%d" % port, flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
