"""Shared bits of the stand-in servers: the request log behind GET /__requests, JSON and
byte replies (with Range support) and JSON request bodies."""
import json, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    log_lock = threading.Lock()
    requests = []  # the request log, newest last (at most 2000)

    def log_message(self, fmt, *args):
        pass

    def setup(self):
        super().setup()
        self.url = None

    def parse(self):
        u = urlsplit(self.path)
        self.url = u
        self.route = u.path
        self.query = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        self.host = (self.headers.get("Host") or "").split(":")[0].lower()
        if self.route != "/__requests":
            with self.log_lock:
                self.requests.append({"t": round(time.time(), 3), "method": self.command, "host": self.host,
                                      "path": u.path, "query": self.query, "ua": self.headers.get("User-Agent", ""),
                                      "range": self.headers.get("Range")})
                del self.requests[:-2000]

    def request_log(self):
        """GET /__requests[?host=h][&path=prefix][&clear=1]: the recorded requests as JSON."""
        q = self.query
        with self.log_lock:
            out = [r for r in self.requests if r["host"] == q.get("host", r["host"]) and r["path"].startswith(q.get("path", ""))]
            if q.get("clear") == "1":
                self.requests.clear()
        self.json(200, out)

    def body_json(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        self.raw_body = raw
        try:
            v = json.loads(raw or b"null")
            return v if isinstance(v, dict) else None
        except ValueError:
            return None

    def json(self, code, obj, extra=None):
        self.bytes(code, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8", extra)

    def bytes(self, code, body, ctype, extra=None):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def media(self, body, ctype):
        """Sends body honouring a single Range: bytes=a-b, as players ask for it."""
        rng = self.headers.get("Range", "")
        start, end, code = 0, len(body) - 1, 200
        if rng.startswith("bytes="):
            a, _, b = rng[6:].split(",")[0].partition("-")
            try:
                start, end = (int(a), min(int(b) if b else end, end)) if a else (max(0, len(body) - int(b)), end)
                code = 206 if start <= end else 416
            except ValueError:
                pass
        if code == 416:
            return self.bytes(416, b"", ctype, {"Content-Range": f"bytes */{len(body)}"})
        extra = {"Accept-Ranges": "bytes"}
        if code == 206:
            extra["Content-Range"] = f"bytes {start}-{end}/{len(body)}"
        self.bytes(code, body[start:end + 1], ctype, extra)


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], (ConnectionError, TimeoutError, OSError)):
            super().handle_error(request, client_address)
