#!/usr/bin/env python3
"""Stand-in for the GalraVik team drawings server (`api.php?action=...`).

It is not the real server: it was written from the app's client code alone
(data/GalraVikApiClient.kt and the upload/download files beside it), serving only the actions
that code calls, with the field names it sends and reads. State lives in memory and in a data
folder (state.json plus the stored files), seeded from drawings_seed.json on first start, so what
one client uploads or saves is seen by the next.

    python3 stubs/drawings_server.py --port 8080 [--data DIR]

Listens on 127.0.0.1 only. Without --data a fresh temp folder is used; an existing folder with a
state.json is resumed as it is. Standard library only.
"""
import argparse
import base64
import email.parser
import email.policy
import hashlib
import json
import mimetypes
import os
import re
import secrets
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
COOKIE = "galravik_remember_token"
FILE_ROOTS = ("uploads", "downloads")  # only these folders of the data dir are served
LOCK = threading.Lock()
STATE = {}
DATA = ""


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def now():
    # Seconds included: the app's alert signature is updated_at|annotations_hash, compared as text.
    return time.strftime("%Y-%m-%d %H:%M:%S")


def save_state():
    tmp = os.path.join(DATA, "state.json.tmp")
    with open(tmp, "w") as f:
        json.dump(STATE, f, indent=1)
    os.replace(tmp, os.path.join(DATA, "state.json"))


def store_file(rel, data):
    path = os.path.join(DATA, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)
    return rel


def safe_name(name):
    return re.sub(r"[^A-Za-z0-9._-]+", "_", os.path.basename(name or "")).strip("._") or "file"


def decode_data_url(url):
    header, _, payload = url.partition(",")
    if not header.startswith("data:") or ";base64" not in header:
        raise ApiError(400, "Malformed data URL")
    mime = header[5:].split(";")[0]
    return base64.b64decode(payload), mimetypes.guess_extension(mime) or ".png"


def load_or_seed(seed_path):
    global STATE
    state_path = os.path.join(DATA, "state.json")
    if os.path.exists(state_path):
        with open(state_path) as f:
            STATE = json.load(f)
        return
    with open(seed_path) as f:
        seed = json.load(f)
    drawings = []
    for d in seed["drawings"]:
        d = dict(d)
        fname = d.pop("file")
        with open(os.path.join(os.path.dirname(seed_path), fname), "rb") as f:
            d["original_path"] = store_file("uploads/drawings/" + fname, f.read())
        for key in ("annotated_path", "scale_ratio", "annotations_data"):
            d.setdefault(key, None)
        drawings.append(d)
    app = seed["app"]
    if app.get("apk_url") and not app["apk_url"].startswith("http"):
        store_file(app["apk_url"], b"Placeholder served by the drawings server stand-in; not an APK.\n")
    STATE = {"users": seed["users"], "projects": seed["projects"], "drawings": drawings,
             "tokens": {}, "app": app, "next_drawing_id": max([d["id"] for d in drawings] + [0]) + 1}
    save_state()


# ---- lookups and response shapes ----

def to_int(value, field):
    try:
        return int(value)
    except (TypeError, ValueError):
        raise ApiError(400, f"Missing or invalid {field}")


def find(kind, value, field):
    wanted = to_int(value, field)
    return next((x for x in STATE[kind] if x["id"] == wanted), None)


def require(kind, value, field, label):
    item = find(kind, value, field)
    if item is None:
        raise ApiError(404, f"Unknown {label}")
    return item


def public_user(u, token=None):
    out = {k: u[k] for k in ("id", "name", "email", "role", "company_id")}
    if token:
        out["remember_token"] = token
    return out


def project_of(d):
    return next((p for p in STATE["projects"] if p["id"] == d["project_id"]), None)


def company_drawings(user):
    ids = {p["id"] for p in STATE["projects"] if p["company_id"] == user["company_id"]}
    found = [d for d in STATE["drawings"] if d["project_id"] in ids]
    return sorted(found, key=lambda d: (d.get("updated_at") or "", d["id"]), reverse=True)


def annotations_hash(d):
    return hashlib.md5((d.get("annotations_data") or "").encode()).hexdigest() if d.get("annotations_data") else ""


def drawing_json(d, keys):
    user = next((u for u in STATE["users"] if u["id"] == d.get("updated_by")), None)
    extra = {"project_name": (project_of(d) or {}).get("name"), "updated_by_name": user["name"] if user else None,
             "annotations_hash": annotations_hash(d)}
    return {k: extra[k] if k in extra else d.get(k) for k in keys}


LIST_KEYS = ("id", "project_id", "project_name", "name", "original_path", "annotated_path", "scale_ratio",
             "annotations_data", "updated_by", "updated_by_name", "updated_at")
META_KEYS = ("id", "project_id", "project_name", "name", "updated_by", "updated_by_name", "updated_at",
             "annotations_hash")
SNAPSHOT_KEYS = ("id", "annotations_data", "scale_ratio", "updated_by", "updated_at", "annotations_hash")


# ---- actions: (handler, params, files) -> dict; ApiError for failures ----

def issue_token(h, user):
    token = secrets.token_hex(20)
    STATE["tokens"][token] = user["id"]
    save_state()
    h.cookie_out = token
    return token


def act_login(h, p, files):
    email = str(p.get("email") or "").strip().lower()
    user = next((u for u in STATE["users"] if u["email"].lower() == email), None)
    if user is None or user["password"] != p.get("password"):
        raise ApiError(401, "Invalid email or password")
    token = issue_token(h, user)
    return {"user": public_user(user, token), "token": token}


def act_token_login(h, p, files):
    uid = STATE["tokens"].get(p.get("token") or h.cookie_in)
    user = next((u for u in STATE["users"] if u["id"] == uid), None)
    if user is None:
        raise ApiError(401, "Session expired")
    h.cookie_out = p.get("token") or h.cookie_in
    return {"user": public_user(user, h.cookie_out), "token": h.cookie_out}


def act_get_project_data(h, p, files):
    user = require("users", p.get("user_id"), "user_id", "user")
    projects = [{k: x[k] for k in ("id", "name", "company_id")}
                for x in STATE["projects"] if x["company_id"] == user["company_id"]]
    drawings = [drawing_json(d, LIST_KEYS) for d in company_drawings(user)]
    return {"data": {"user": public_user(user), "projects": projects, "drawings": drawings}}


def act_get_users(h, p, files):
    # The client sends no user id here; the remember-token cookie names the caller's company.
    uid = STATE["tokens"].get(h.cookie_in)
    me = next((u for u in STATE["users"] if u["id"] == uid), None)
    if me is None:
        raise ApiError(401, "Not signed in")
    return {"data": [public_user(u) for u in STATE["users"] if u["company_id"] == me["company_id"]]}


def act_upload_drawing(h, p, files):
    name = str(p.get("name") or "").strip()
    if "file" in files:
        fname, data = files["file"]
        ext = os.path.splitext(fname)[1]
    elif str(p.get("data_url") or "").startswith("data:"):
        data, ext = decode_data_url(p["data_url"])
        fname = name + ext
    else:
        raise ApiError(400, "No file uploaded")
    if not name:
        raise ApiError(400, "Drawing name is required")
    proj = require("projects", p.get("project_id"), "project_id", "project")
    user = require("users", p.get("user_id"), "user_id", "user")
    did = STATE["next_drawing_id"]
    STATE["next_drawing_id"] = did + 1
    path = store_file(f"uploads/drawings/{did}_{safe_name(os.path.splitext(fname)[0])}{ext}", data)
    STATE["drawings"].append({"id": did, "project_id": proj["id"], "name": name, "original_path": path,
                              "annotated_path": None, "scale_ratio": None, "annotations_data": None,
                              "updated_by": user["id"], "updated_at": now()})
    save_state()
    return {"id": did}


def act_upload_drawing_photo(h, p, files):
    proj = require("projects", p.get("project_id"), "project_id", "project")
    if "photo" not in files:
        raise ApiError(400, "No photo uploaded")
    fname, data = files["photo"]
    # The app counts a photo url starting with "uploads/" as already on the server.
    return {"path": store_file(f"uploads/photos/{proj['id']}/{secrets.token_hex(4)}_{safe_name(fname)}", data)}


def act_check_drawing_updates(h, p, files):
    user = require("users", p.get("user_id"), "user_id", "user")
    return {"drawings": [drawing_json(d, META_KEYS) for d in company_drawings(user)]}


def act_get_drawing_annotation(h, p, files):
    d = require("drawings", p.get("drawing_id"), "drawing_id", "drawing")
    return {"drawing": drawing_json(d, SNAPSHOT_KEYS)}


def act_save_annotation(h, p, files):
    d = require("drawings", p.get("drawing_id"), "drawing_id", "drawing")
    user = require("users", p.get("user_id"), "user_id", "user")
    annotated = p.get("annotated_path") or None
    if annotated and annotated.startswith("data:"):
        data, ext = decode_data_url(annotated)
        annotated = store_file(f"uploads/annotated/{d['id']}_{int(time.time())}{ext}", data)
    d["annotated_path"] = annotated
    value = p.get("annotations_data")
    # Kept as text: the app reads annotations_data into a String field.
    d["annotations_data"] = value if value is None or isinstance(value, str) else json.dumps(value)
    if p.get("scale_ratio") is not None:
        d["scale_ratio"] = float(p["scale_ratio"])
    d["updated_by"], d["updated_at"] = user["id"], now()
    save_state()
    return {"updated_at": d["updated_at"], "annotations_hash": annotations_hash(d)}


def act_update_drawing_scale(h, p, files):
    d = require("drawings", p.get("drawing_id"), "drawing_id", "drawing")
    try:
        d["scale_ratio"] = float(p.get("scale_ratio"))
    except (TypeError, ValueError):
        raise ApiError(400, "Missing or invalid scale_ratio")
    save_state()
    return {}


def act_delete_drawing(h, p, files):
    user = require("users", p.get("user_id"), "user_id", "user")
    d = require("drawings", p.get("drawing_id"), "drawing_id", "drawing")
    if (project_of(d) or {}).get("company_id") != user["company_id"] or user["role"] not in ("pm", "supervisor"):
        raise ApiError(403, "Only a PM or supervisor of this company can delete drawings")
    STATE["drawings"].remove(d)
    still_used = {x.get(k) for x in STATE["drawings"] for k in ("original_path", "annotated_path")}
    for rel in (d.get("original_path"), d.get("annotated_path")):
        if rel and rel not in still_used and os.path.isfile(os.path.join(DATA, rel)):
            os.remove(os.path.join(DATA, rel))
    save_state()
    return {}


def act_check_app_version(h, p, files):
    app = STATE["app"]
    url = app.get("apk_url") or ""
    # The app downloads apk_url as given (it only builds one itself when the field is blank).
    if url and not url.startswith("http"):
        url = f"http://{h.headers.get('Host')}/{url.lstrip('/')}"
    return {"version_name": app["version_name"], "apk_url": url}


ACTIONS = {name[4:]: fn for name, fn in globals().items() if name.startswith("act_")}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.dispatch(b"")

    def do_POST(self):
        self.dispatch(self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def dispatch(self, body):
        url = urlsplit(self.path)
        jar = {k.strip(): v for k, _, v in (c.partition("=") for c in (self.headers.get("Cookie") or "").split(";"))}
        self.cookie_in, self.cookie_out = jar.get(COOKIE), None
        if not url.path.endswith("/api.php"):
            return self.serve_file(unquote(url.path).lstrip("/"))
        params = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        try:
            fields, files = self.parse_body(body)
            params.update(fields)
            fn = ACTIONS.get(params.get("action"))
            if fn is None:
                raise ApiError(400, f"Unknown action: {params.get('action')}")
            with LOCK:
                status, result = 200, {"success": True, **fn(self, params, files)}
        except ApiError as e:
            status, result = e.status, {"success": False, "error": str(e)}
        except (ValueError, KeyError, TypeError, AttributeError) as e:
            status, result = 400, {"success": False, "error": f"Bad request: {e}"}
        self.send_bytes(status, json.dumps(result).encode(), "application/json; charset=utf-8")

    def parse_body(self, body):
        ctype = self.headers.get("Content-Type") or ""
        if not body:
            return {}, {}
        if ctype.startswith("application/json"):
            return json.loads(body), {}
        if ctype.startswith("application/x-www-form-urlencoded"):
            return {k: v[0] for k, v in parse_qs(body.decode(), keep_blank_values=True).items()}, {}
        if ctype.startswith("multipart/form-data"):
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
            fields, files = {}, {}
            for part in msg.iter_parts():
                name = part.get_param("name", header="content-disposition")
                data = part.get_payload(decode=True) or b""
                if part.get_filename() is not None:
                    files[name] = (part.get_filename(), data)
                else:
                    fields[name] = data.decode()
            return fields, files
        raise ApiError(415, f"Unsupported Content-Type: {ctype}")

    def serve_file(self, rel):
        root = os.path.realpath(DATA)
        full = os.path.realpath(os.path.join(root, rel))
        inside = any(full.startswith(os.path.join(root, top) + os.sep) for top in FILE_ROOTS)
        if not inside or not os.path.isfile(full):
            return self.send_bytes(404, b"Not found\n", "text/plain")
        with open(full, "rb") as f:
            self.send_bytes(200, f.read(), mimetypes.guess_type(full)[0] or "application/octet-stream")

    def send_bytes(self, status, data, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        if self.cookie_out:
            self.send_header("Set-Cookie", f"{COOKIE}={self.cookie_out}; Path=/; Max-Age=2592000; HttpOnly")
        self.end_headers()
        self.wfile.write(data)


def main():
    global DATA
    ap = argparse.ArgumentParser(description="Stand-in for the GalraVik team drawings server")
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--data", help="data folder (default: a fresh temp folder)")
    ap.add_argument("--seed", default=os.path.join(HERE, "drawings_seed.json"))
    args = ap.parse_args()
    DATA = os.path.abspath(args.data) if args.data else tempfile.mkdtemp(prefix="galravik-drawings-")
    os.makedirs(DATA, exist_ok=True)
    load_or_seed(args.seed)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"Drawings server stand-in on http://127.0.0.1:{server.server_address[1]} (data: {DATA})", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
