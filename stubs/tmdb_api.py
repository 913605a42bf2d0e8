"""Stand-in for TMDB: https://api.themoviedb.org/3/ (search/movie, search/tv, movie/{id},
tv/{id}, tv/{id}/season/{n}, the credits/release_dates/content_ratings sub-resources and
append_to_response, configuration, authentication) over data/tmdb.json, and
https://image.tmdb.org/t/p/{size}{path} (a plain PNG placeholder sized after {size}).
Every API call needs a non-empty api_key query or "Authorization: Bearer" token, else 401."""
import hashlib, json, os, re
import media

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "tmdb.json")))
GENRES = {}
NOT_FOUND = {"success": False, "status_code": 34, "status_message": "The resource you requested could not be found."}


def genres(names):
    return [{"id": GENRES.setdefault(n, 10000 + len(GENRES)), "name": n} for n in names]


def norm(s):
    return re.sub(r"[^a-z0-9]+", " ", (s or "").lower().replace("&", "and")).strip()


def search(items, q, tv):
    title, date = ("name", "first_air_date") if tv else ("title", "release_date")
    want = norm(q.get("query"))
    year = q.get("first_air_date_year" if tv else "year") or q.get("primary_release_year")
    hits = [i for i in items if want and (want in norm(i[title]) or want in norm(i["original_" + title]))
            and (not year or (i[date] or "").startswith(year))]
    results = [{"id": i["id"], title: i[title], "original_" + title: i["original_" + title], date: i[date],
                "overview": i["overview"], "poster_path": i["poster_path"], "backdrop_path": i["backdrop_path"],
                "genre_ids": [g["id"] for g in genres(i["genres"])], "vote_average": i["vote_average"],
                "popularity": round(i["vote_average"] * 3.1, 1), "adult": False, "original_language": "en"} for i in hits]
    return {"page": 1, "results": results, "total_pages": 1, "total_results": len(results)}


def credits(i):
    return {"id": i["id"], "cast": [{"id": int(hashlib.md5(n.encode()).hexdigest()[:6], 16), "name": n, "character": f"Role {k + 1}",
                                     "order": k} for k, n in enumerate(i["cast"])], "crew": []}


def movie(i, sub):
    parts = {"credits": credits(i),
             "release_dates": {"id": i["id"], "results": [{"iso_3166_1": "US", "release_dates": [
                 {"certification": i["cert"], "release_date": i["release_date"] + "T00:00:00.000Z", "type": 3}]}]}}
    body = {"id": i["id"], "title": i["title"], "original_title": i["original_title"], "release_date": i["release_date"],
            "overview": i["overview"], "genres": genres(i["genres"]), "runtime": i["runtime"], "vote_average": i["vote_average"],
            "poster_path": i["poster_path"], "backdrop_path": i["backdrop_path"], "status": "Released"}
    return body, parts


def season(t, s):
    return {"id": t["id"] * 100 + s["season_number"], "season_number": s["season_number"], "name": f"Season {s['season_number']}",
            "air_date": s["air_date"], "poster_path": s["poster_path"], "episode_count": len(s["episodes"])}


def tv(t, sub):
    parts = {"credits": credits(t), "content_ratings": {"id": t["id"], "results": [{"iso_3166_1": "US", "rating": t["rating"]}]}}
    body = {"id": t["id"], "name": t["name"], "original_name": t["original_name"], "first_air_date": t["first_air_date"],
            "last_air_date": t["last_air_date"], "in_production": t["in_production"], "overview": t["overview"],
            "genres": genres(t["genres"]), "vote_average": t["vote_average"], "number_of_seasons": len(t["seasons"]),
            "number_of_episodes": sum(len(s["episodes"]) for s in t["seasons"]), "poster_path": t["poster_path"],
            "backdrop_path": t["backdrop_path"], "seasons": [season(t, s) for s in t["seasons"]]}
    if sub and sub[0] == "season" and len(sub) > 1:
        s = next((s for s in t["seasons"] if str(s["season_number"]) == sub[1]), None)
        if s is None:
            return None, {}
        body = dict(season(t, s), overview="", episodes=[
            {"id": t["id"] * 1000 + s["season_number"] * 100 + e, "episode_number": e, "season_number": s["season_number"],
             "name": name, "overview": f"{name}.", "still_path": None, "air_date": s["air_date"]} for e, name in enumerate(s["episodes"], 1)])
    return body, parts


def handle(h):
    path = h.route[len("/3/"):] if h.route.startswith("/3/") else None
    if path is None:
        return h.json(404, NOT_FOUND)
    bearer = h.headers.get("Authorization", "")
    if not h.query.get("api_key", "").strip() and not (bearer.startswith("Bearer ") and bearer[7:].strip()):
        return h.json(401, {"success": False, "status_code": 7, "status_message": "Invalid API key: You must be granted a valid key."})
    seg = path.strip("/").split("/")
    if seg == ["authentication"]:
        return h.json(200, {"success": True, "status_code": 1, "status_message": "Success."})
    if seg == ["configuration"]:
        return h.json(200, {"images": {"secure_base_url": "https://image.tmdb.org/t/p/", "base_url": "http://image.tmdb.org/t/p/",
                                       "poster_sizes": ["w92", "w154", "w185", "w342", "w500", "w780", "original"],
                                       "backdrop_sizes": ["w300", "w780", "w1280", "original"]}, "change_keys": []})
    if seg[0] == "search" and len(seg) == 2 and seg[1] in ("movie", "tv"):
        return h.json(200, search(DATA["tv" if seg[1] == "tv" else "movies"], h.query, seg[1] == "tv"))
    if seg[0] in ("movie", "tv") and len(seg) >= 2:
        item = next((i for i in DATA["movies" if seg[0] == "movie" else "tv"] if str(i["id"]) == seg[1]), None)
        body, parts = (movie if seg[0] == "movie" else tv)(item, seg[2:]) if item else (None, {})
        if body is None:
            return h.json(404, NOT_FOUND)
        if len(seg) == 3 and seg[2] in parts:
            return h.json(200, parts[seg[2]])
        if len(seg) > 2 and not (seg[0] == "tv" and seg[2] == "season"):
            return h.json(404, NOT_FOUND)
        for extra in h.query.get("append_to_response", "").split(","):
            if extra in parts:
                body[extra] = parts[extra]
        return h.json(200, body)
    h.json(404, NOT_FOUND)


def image(h):
    m = re.fullmatch(r"/t/p/(w(\d+)|h(\d+)|original)(/[A-Za-z0-9_.-]+)", h.route)
    if not m:
        return h.bytes(404, b"", "text/plain")
    w = int(m.group(2) or 0) or (int(m.group(3)) * 2 // 3 if m.group(3) else 500)
    w = min(w, 1280)
    wide = "backdrop" in m.group(4)
    seed = hashlib.sha1(m.group(4).encode()).digest()
    h.media(media.png(w, w * 9 // 16 if wide else w * 3 // 2, (seed[0] % 160, seed[1] % 160, seed[2] % 160)), "image/png")
