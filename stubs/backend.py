#!/usr/bin/env python3
"""Replacement for the app's backend, which can't be had here: serves the URL directory, the web
app's page and the two FCM token endpoints on localhost, keeps the token records in memory while it
runs and prints each change. Usage: python3 stubs/backend.py [port]  (default 8765)"""
import itertools
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

records = {}
next_id = itertools.count(1)


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, content_type="application/json"):
        data = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        base = "http://" + self.headers["Host"]
        if self.path == "/urls":
            self.reply(200, json.dumps({"saveFcmUrl": base + "/fcm-token",
                                        "updateUserIdToFcmUrl": base + "/fcm-token/user",
                                        "webAppUrl": base + "/"}))
        elif self.path == "/":
            self.reply(200, "<html><body><h1>SACI</h1></body></html>", "text/html")
        else:
            self.reply(404, "{}")

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.reply(400, '{"error": "invalid JSON"}')
        saved_id = str(body.get("token_saved_id", ""))
        if self.path == "/fcm-token":
            if saved_id not in records:
                saved_id = str(next(next_id))
            records[saved_id] = {k: body.get(k) for k in
                                 ("user_id", "client_id", "device_id", "device_name", "token")}
        elif self.path == "/fcm-token/user" and saved_id in records:
            records[saved_id]["user_id"] = body.get("user_id")
        elif self.path == "/fcm-token/user":
            return self.reply(404, '{"error": "unknown token_saved_id"}')
        else:
            return self.reply(404, "{}")
        print("record", saved_id, json.dumps(records[saved_id]), flush=True)
        self.reply(200, json.dumps({"token_saved_id": saved_id}))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("backend listening on", port, flush=True)
    server.serve_forever()
