"""Stand-in for the Xtream Codes panel at http://panel.example:826/ (plain HTTP).
Serves player_api.php (account info, categories, live/VOD/series lists, get_short_epg,
get_simple_data_table, get_series_info, get_vod_info), xmltv.php, and the /live/, /movie/,
/series/ streams, all computed from data/panel.json and the current time. Streams are small
generated MPEG-TS / Matroska files of silent audio. GET /__requests returns the request log.
Usage: python3 panel.py [port]"""
import base64, json, os, sys, time
from datetime import datetime, timezone
from xml.sax.saxutils import escape, quoteattr
import media
from common import Handler, Server

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "panel.json")))
BASE = f"http://{DATA['server']['url']}:{DATA['server']['port']}"
STARTED = int(time.time())
DAY = 86400
TS = media.ts(4.0)
MKV = media.mkv(6.0, "Stand-in stream")


def account(user, pw):
    for a in DATA["accounts"]:
        if a["username"] == user:
            return a if a["password"] == pw else None
    return None


def user_info(a):
    now = int(time.time())
    return {"username": a["username"], "password": a["password"], "message": "Welcome to the stand-in panel",
            "auth": 1, "status": a["status"], "exp_date": str(now - now % DAY + a["exp_days"] * DAY),
            "is_trial": "1" if a["trial"] else "0", "active_cons": str(a["active_cons"]),
            "created_at": str(STARTED - 400 * DAY), "max_connections": str(a["max_connections"]),
            "allowed_output_formats": ["m3u8", "ts", "rtmp"]}


def server_info():
    now = int(time.time())
    return dict(DATA["server"], timestamp_now=now, time_now=datetime.fromtimestamp(now, timezone.utc).strftime("%Y-%m-%d %H:%M:%S"))


def channel(sid):
    return next((c for c in DATA["channels"] if str(c["id"]) == str(sid)), None)


def programmes(ch, frm, to):
    """The channel's schedule: its shows in turn, in slots of slot_min aligned to the epoch."""
    slot = ch["slot_min"] * 60
    out, n = [], frm // slot
    while n * slot < to:
        title = ch["shows"][n % len(ch["shows"])]
        out.append({"start": n * slot, "stop": (n + 1) * slot, "title": title, "n": n,
                    "desc": f"{title} on {ch['name']}, episode {n % 97 + 1}."})
        n += 1
    return out


def listing(ch, p, now):
    b64 = lambda s: base64.b64encode(s.encode()).decode()
    fmt = lambda t: datetime.fromtimestamp(t, timezone.utc).strftime("%Y-%m-%d %H:%M:%S")
    return {"id": str(p["n"]), "epg_id": str(ch["id"]), "title": b64(p["title"]), "lang": "en",
            "start": fmt(p["start"]), "end": fmt(p["stop"]), "description": b64(p["desc"]),
            "channel_id": ch["epg"], "start_timestamp": str(p["start"]), "stop_timestamp": str(p["stop"]),
            "now_playing": 1 if p["start"] <= now < p["stop"] else 0, "has_archive": 0}


def cover(kind, i):
    return f"{BASE}/images/{kind}/{i}.png"


def api(q):
    """player_api.php answers; None means a bad request."""
    action, now = q.get("action", ""), int(time.time())
    cat = q.get("category_id")
    keep = lambda rows: [r for r in rows if not cat or r["category_id"] == cat]
    added = lambda days: str(now - now % DAY - days * DAY)
    if action in ("get_live_categories", "get_vod_categories", "get_series_categories"):
        key = action[4:].replace("_categories", "") + "_categories"
        return [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0} for c in DATA[key]]
    if action == "get_live_streams":
        return keep([{"num": i + 1, "name": c["name"], "stream_type": "live", "stream_id": c["id"],
                      "stream_icon": cover("live", c["id"]), "epg_channel_id": c["epg"] or None,
                      "added": added(100), "category_id": c["cat"], "custom_sid": "", "tv_archive": 0,
                      "direct_source": "", "tv_archive_duration": 0} for i, c in enumerate(DATA["channels"])])
    if action == "get_vod_streams":
        return keep([{"num": i + 1, "name": m["name"], "stream_type": "movie", "stream_id": m["id"],
                      "stream_icon": cover("movie", m["id"]), "rating": m["rating"], "added": added(m["added_days"]),
                      "category_id": m["cat"], "container_extension": m["ext"], "custom_sid": "",
                      "direct_source": "", "plot": m["plot"], "year": str(m["year"])} for i, m in enumerate(DATA["movies"])])
    if action == "get_series":
        return keep([{"num": i + 1, "name": s["name"], "series_id": s["id"], "cover": cover("series", s["id"]),
                      "plot": s["plot"], "cast": "", "director": "", "genre": s["genre"], "releaseDate": f"{s['year']}-01-01",
                      "last_modified": added(5), "rating": s["rating"], "category_id": s["cat"],
                      "backdrop_path": [], "episode_run_time": "45"} for i, s in enumerate(DATA["series"])])
    if action in ("get_short_epg", "get_simple_data_table"):
        ch = channel(q.get("stream_id"))
        if ch is None:
            return {"epg_listings": []}
        if action == "get_short_epg":
            limit = int(q["limit"]) if q.get("limit", "").isdigit() else 4
            progs = programmes(ch, now, now + 2 * DAY)[:limit]
        else:
            progs = programmes(ch, now - now % DAY, now - now % DAY + DAY)
        return {"epg_listings": [listing(ch, p, now) for p in progs]}
    if action == "get_series_info":
        s = next((s for s in DATA["series"] if str(s["id"]) == q.get("series_id")), None)
        if s is None:
            return {"seasons": [], "info": {}, "episodes": {}}
        eps = {}
        for se in s["seasons"]:
            eps[str(se["n"])] = [{"id": str(s["id"] * 1000 + se["n"] * 100 + e), "episode_num": e, "season": se["n"],
                                  "title": f"{s['name']} - S{se['n']:02d}E{e:02d} - {t}", "container_extension": "mkv",
                                  "info": {"duration_secs": 2700, "duration": "00:45:00", "plot": f"{t}.",
                                           "movie_image": cover("series", s["id"])},
                                  "added": added(30 - se["n"] * 10 - e), "custom_sid": "", "direct_source": ""}
                                 for e, t in enumerate(se["episodes"], 1)]
        return {"seasons": [{"season_number": se["n"], "name": f"Season {se['n']}", "episode_count": len(se["episodes"]),
                             "air_date": f"{s['year'] + se['n'] - 1}-09-01", "cover": cover("series", s["id"])} for se in s["seasons"]],
                "info": {"name": s["name"], "cover": cover("series", s["id"]), "plot": s["plot"], "genre": s["genre"],
                         "releaseDate": f"{s['year']}-01-01", "rating": s["rating"], "category_id": s["cat"]},
                "episodes": eps}
    if action == "get_vod_info":
        m = next((m for m in DATA["movies"] if str(m["id"]) == q.get("vod_id")), None)
        if m is None:
            return {"info": [], "movie_data": {}}
        return {"info": {"name": m["name"], "plot": m["plot"], "rating": m["rating"], "releasedate": f"{m['year']}-01-01",
                         "movie_image": cover("movie", m["id"]), "duration_secs": 5400, "duration": "01:30:00"},
                "movie_data": {"stream_id": m["id"], "name": m["name"], "added": added(m["added_days"]),
                               "category_id": m["cat"], "container_extension": m["ext"]}}
    return None


def xmltv():
    now = int(time.time())
    fmt = lambda t: datetime.fromtimestamp(t, timezone.utc).strftime("%Y%m%d%H%M%S +0000")
    out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="stubs/panel.py">']
    chans = [c for c in DATA["channels"] if c["epg"]]
    for c in chans:
        out.append(f'  <channel id={quoteattr(c["epg"])}><display-name>{escape(c["name"])}</display-name>'
                   f'<icon src={quoteattr(cover("live", c["id"]))}/></channel>')
    for c in chans:
        for p in programmes(c, now - 6 * 3600, now + 36 * 3600):
            out.append(f'  <programme start="{fmt(p["start"])}" stop="{fmt(p["stop"])}" channel={quoteattr(c["epg"])}>'
                       f'<title lang="en">{escape(p["title"])}</title><desc lang="en">{escape(p["desc"])}</desc></programme>')
    out.append("</tv>\n")
    return "\n".join(out).encode()


class Panel(Handler):
    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        self.parse()
        path, q = self.route, self.query
        if path == "/__requests":
            return self.request_log()
        if path == "/":
            return self.bytes(200, f"<html><body>{DATA['server']['url']} stand-in panel</body></html>".encode(), "text/html")
        if path.startswith("/images/"):
            seed = sum(path.encode())
            return self.bytes(200, media.png(120, 180, (seed % 200, seed * 7 % 200, seed * 13 % 200)), "image/png")
        if path in ("/player_api.php", "/xmltv.php"):
            a = account(q.get("username", ""), q.get("password", ""))
            if path == "/xmltv.php":
                if a is None or a["status"] != "Active":
                    return self.bytes(401, b"", "text/plain")
                return self.bytes(200, xmltv(), "application/xml; charset=utf-8")
            if a is None:
                return self.json(200, {"user_info": {"auth": 0}})
            if "action" not in q:
                return self.json(200, {"user_info": user_info(a), "server_info": server_info()})
            if a["status"] != "Active":
                return self.json(403, {"user_info": {"auth": 0, "status": a["status"]}})
            res = api(q)
            return self.json(200, res) if res is not None else self.json(200, [])
        return self.stream(path)

    def stream(self, path):
        """/live|movie|series/U/P/ID.ext and the HLS segments /hls/U/P/ID_N.ts."""
        parts = path.strip("/").split("/")
        if len(parts) != 4 or parts[0] not in ("live", "movie", "series", "hls"):
            return self.bytes(404, b"not found", "text/plain")
        kind, user, pw, name = parts[0], parts[1], parts[2], parts[3]
        a = account(user, pw)
        if a is None or a["status"] != "Active":
            return self.bytes(403, b"", "text/plain")
        sid, _, ext = name.partition(".")
        if kind == "hls":  # each 4 s segment carries its own timestamps
            n = sid.rpartition("_")[2]
            n = int(n) if n.isdigit() else 0
            return self.media(media.ts(4.0, (n * 4 * 90000) % (1 << 33)), "video/mp2t")
        known = {"live": [str(c["id"]) for c in DATA["channels"]], "movie": [str(m["id"]) for m in DATA["movies"]],
                 "series": [str(s["id"] * 1000 + se["n"] * 100 + e) for s in DATA["series"] for se in s["seasons"]
                            for e in range(1, len(se["episodes"]) + 1)]}[kind]
        if sid not in known:
            return self.bytes(404, b"not found", "text/plain")
        if kind == "live" and ext == "m3u8":
            seq = int(time.time()) // 4
            lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:4", f"#EXT-X-MEDIA-SEQUENCE:{seq}"]
            for n in range(seq, seq + 3):
                lines += ["#EXTINF:4.0,", f"{BASE}/hls/{user}/{pw}/{sid}_{n}.ts"]
            return self.bytes(200, ("\n".join(lines) + "\n").encode(), "application/vnd.apple.mpegurl")
        if ext == "mkv":
            return self.media(MKV, "video/x-matroska")
        return self.media(TS, "video/mp2t")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else int(DATA["server"]["port"])
    Server(("127.0.0.1", port), Panel).serve_forever()
