"""Stand-in for the config worker at https://config.example/panel: answers
{"panel": <data/config.json panel>} to a POST signed as data/ConfigAuth.kt signs it, i.e.
X-Clones-Time (epoch seconds) and X-Clones-Signature = lowercase hex HMAC-SHA256 of
"path\\ntime[\\naccount]" (account from X-Clones-Account) under the key named in data/config.json
(the application id for requests without an account). 401 when the headers are missing,
403 when the signature is wrong or the time is off by more than max_skew_s. A test can change the
answer with POST /__panel {"panel": origin}; POST /__panel {} restores the data file's."""
import hashlib, hmac, json, os, time

PATH = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "config.json")
CONF = json.load(open(PATH))


def signature(key, path, ts, account=None):
    msg = "\n".join(x for x in (path, ts, account) if x is not None)
    return hmac.new(key.encode(), msg.encode(), hashlib.sha256).hexdigest()


def verify(h, path):
    """None when the request is signed right, else the HTTP status to refuse it with."""
    a = CONF["auth"]
    ts, sig = h.headers.get(a["time_header"]), h.headers.get(a["sig_header"])
    if not ts or not sig:
        return 401
    if not ts.isdigit() or abs(int(ts) - time.time()) > a["max_skew_s"]:
        return 403
    want = signature(a["key"], path, ts, h.headers.get(a["account_header"]))
    return None if hmac.compare_digest(sig.strip().lower(), want) else 403


def handle(h):
    if h.route == "/__panel" and h.command == "POST":
        CONF["panel"] = (h.body_json() or {}).get("panel") or json.load(open(PATH))["panel"]
        return h.json(200, {"panel": CONF["panel"]})
    if h.route != "/panel":
        return h.json(404, {"error": "not found"})
    if h.command != "POST":
        return h.json(405, {"error": "method not allowed"})
    h.body_json()
    refused = verify(h, "/panel")
    if refused:
        return h.json(refused, {"error": "unauthorized" if refused == 401 else "forbidden"})
    h.json(200, {"panel": CONF["panel"]})
