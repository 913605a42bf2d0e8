"""Stand-in for the update server at https://updates.example: /clones-manifest.json is
data/update-manifest.json with "apkSha256" set to the SHA-256 of the APK it names, computed at
start; the APK itself (a small generated zip, written to target/stubs/) is served at the apkUrl's
path. A test can change manifest fields with POST /__manifest {field: value} (null removes one);
POST /__manifest {} restores the data file."""
import hashlib, json, os, threading
from urllib.parse import urlsplit
import media

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
STATE = {}


def prepare():
    """Builds the APK and the manifest that names its hash."""
    m = json.load(open(os.path.join(HERE, "data", "update-manifest.json")))
    apk = media.apk(m["latestVersionName"], m["latestVersionCode"])
    out = os.path.join(HERE, "..", "target", "stubs", os.path.basename(urlsplit(m["apkUrl"]).path))
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "wb") as f:
        f.write(apk)
    m["apkSha256"] = hashlib.sha256(apk).hexdigest()
    with LOCK:
        STATE.update(manifest=m, apk_path=urlsplit(m["apkUrl"]).path, apk=apk)


def handle(h):
    with LOCK:
        m, apk_path, apk = STATE["manifest"], STATE["apk_path"], STATE["apk"]
    if h.route == "/__manifest" and h.command == "POST":
        change = h.body_json()
        if change is None:
            return h.json(400, {"error": "POST a JSON object"})
        if not change:
            prepare()
        else:
            with LOCK:
                m = dict(m, **change)
                STATE["manifest"] = {k: v for k, v in m.items() if v is not None}
        with LOCK:
            return h.json(200, STATE["manifest"])
    if h.route == "/clones-manifest.json":
        return h.json(200, m, {"Cache-Control": "no-cache"})
    if h.route == apk_path:
        return h.media(apk, "application/vnd.android.package-archive")
    h.json(404, {"error": "not found"})
