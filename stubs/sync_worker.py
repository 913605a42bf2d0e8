"""Stand-in for the sync worker at https://sync.example.
POST /v1/allowed {"u"} -> {"allowed": bool} from an allow list that starts empty and lives in
memory; only a test adds to it, with POST /__allow {"u"} (and removes with {"u", "remove": true}).
POST /v1/sync {"u", "d", "push"?} merges the pushed document into the one kept for (u, d) and
returns the merged document, with "new": true when none was kept before. Merging is per entry of
"fav" ({on, at}) and "prog" ({pos, dur, at, w, size}): the entry with the later "at" wins; on a tie a favorite
that is on, a watched entry, then the further position wins, as data/SyncMerge.kt merges. Accounts not on the allow list get 403."""
import threading

LOCK = threading.Lock()
ALLOWED = set()
DOCS = {}  # (u, d) -> {"fav": {...}, "prog": {...}}
FIELDS = {"fav": {"on": bool, "at": int}, "prog": {"pos": int, "dur": int, "at": int, "w": bool, "size": int}}


def valid(section, e):
    if not isinstance(e, dict):
        return False
    for k, t in FIELDS[section].items():
        v = e.get(k, 0 if k == "size" else None)
        if not isinstance(v, t) or (t is int and isinstance(v, bool)):
            return False
    return True


def wins(section, new, old):
    if new["at"] != old["at"]:
        return new["at"] > old["at"]
    if section == "fav":
        return new["on"] and not old["on"]
    return (new["w"] and not old["w"]) or (new["w"] == old["w"] and new["pos"] > old["pos"])


def merge(doc, push):
    for section in FIELDS:
        incoming = push.get(section) if isinstance(push, dict) else None
        for key, e in (incoming or {}).items() if isinstance(incoming, dict) else ():
            if valid(section, e):
                old = doc[section].get(key)
                if old is None or wins(section, e, old):
                    doc[section][key] = {k: e.get(k, 0) for k in FIELDS[section]}


def key_of(body, name):
    v = body.get(name)
    return v if isinstance(v, str) and 0 < len(v) <= 512 else None


def handle(h):
    body = h.body_json() if h.command == "POST" else None
    if body is None:
        return h.json(405 if h.command != "POST" else 400, {"error": "POST a JSON object"})
    u = key_of(body, "u")
    if h.route == "/__allow":
        if u is None:
            return h.json(400, {"error": "missing u"})
        with LOCK:
            (ALLOWED.discard if body.get("remove") else ALLOWED.add)(u)
            return h.json(200, {"allowed": sorted(ALLOWED)})
    if h.route == "/v1/allowed":
        with LOCK:
            return h.json(200, {"allowed": u in ALLOWED})
    if h.route == "/v1/sync":
        d = key_of(body, "d")
        if u is None or d is None:
            return h.json(400, {"error": "missing u or d"})
        with LOCK:
            if u not in ALLOWED:
                return h.json(403, {"error": "not allowed"})
            fresh = (u, d) not in DOCS
            doc = DOCS.setdefault((u, d), {"fav": {}, "prog": {}})
            merge(doc, body.get("push"))
            out = {"fav": dict(doc["fav"]), "prog": dict(doc["prog"])}
        if fresh:
            out["new"] = True
        return h.json(200, out)
    h.json(404, {"error": "not found"})
