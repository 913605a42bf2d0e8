"""Stand-in for the names worker at https://names.example: POST /lookup {"username"} gives
{"name"} and POST /resolve {"name"} gives {"username"}, both over data/names.json; 404 when the
entry is unknown, 400 for a body without the field."""
import json, os

NAMES = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "names.json")))["names"]


def handle(h):
    if h.command != "POST" or h.route not in ("/lookup", "/resolve"):
        return h.json(404 if h.route not in ("/lookup", "/resolve") else 405, {"error": "not found"})
    body = h.body_json() or {}
    key, want = ("username", "name") if h.route == "/lookup" else ("name", "username")
    value = body.get(key)
    if not isinstance(value, str) or not value.strip():
        return h.json(400, {"error": f"missing {key}"})
    # Labels are matched without regard to case, usernames exactly.
    hit = next((n for n in NAMES if (n[key] == value.strip() if key == "username"
                                       else n[key].casefold() == value.strip().casefold())), None)
    if hit is None:
        return h.json(404, {"error": "not found"})
    h.json(200, {want: hit[want]})
