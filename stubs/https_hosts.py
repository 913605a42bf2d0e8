"""Stand-in for every HTTPS host the app calls, on port 443 with the certificate that start.sh
makes: routes by the Host header to config_worker.py (config.example), names_worker.py
(names.example), sync_worker.py (sync.example), tmdb_api.py (api.themoviedb.org, image.tmdb.org),
updates.py (updates.example); names.worker.example/tmdb always refuses (403) and
speed.cloudflare.com/__down?bytes=N streams N bytes. GET /__requests (any host) returns the log.
Usage: python3 https_hosts.py CERT KEY [port]"""
import ssl, sys
import config_worker, names_worker, sync_worker, tmdb_api, updates
from common import Handler, Server


def tmdb_key_worker(h):
    """names.worker.example: the remote TMDB key is never handed out here."""
    h.body_json()
    h.json(403, {"error": "forbidden"})


def speed(h):
    """speed.cloudflare.com/__down?bytes=N: N zero bytes, streamed."""
    if h.route != "/__down":
        return h.json(404, {"error": "not found"})
    n = h.query.get("bytes", "0")
    n = min(int(n), 1 << 30) if n.isdigit() else 0
    h.send_response(200)
    h.send_header("Content-Type", "application/octet-stream")
    h.send_header("Content-Length", str(n))
    h.send_header("Cache-Control", "no-store")
    h.end_headers()
    chunk = bytes(65536)
    while n > 0 and h.command != "HEAD":
        h.wfile.write(chunk[:min(n, len(chunk))])
        n -= len(chunk)


ROUTES = {"config.example": config_worker.handle, "names.example": names_worker.handle,
          "sync.example": sync_worker.handle, "names.worker.example": tmdb_key_worker,
          "api.themoviedb.org": tmdb_api.handle, "image.tmdb.org": tmdb_api.image,
          "updates.example": updates.handle, "speed.cloudflare.com": speed}


class Hosts(Handler):
    def route_request(self):
        self.parse()
        if self.route == "/__requests":
            return self.request_log()
        fn = ROUTES.get(self.host)
        if fn is None:
            return self.json(421, {"error": f"no stand-in for host {self.host}"})
        fn(self)

    do_GET = do_POST = do_HEAD = do_PUT = do_DELETE = route_request


if __name__ == "__main__":
    cert, key = sys.argv[1], sys.argv[2]
    port = int(sys.argv[3]) if len(sys.argv) > 3 else 443
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    srv = Server(("127.0.0.1", port), Hosts)
    # The handshake runs in the request's thread (first read), not in accept().
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    updates.prepare()
    srv.serve_forever()
