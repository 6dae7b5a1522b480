#!/usr/bin/env python3
"""Stand-in for the song search web service, which can't be had here.

Answers GET /api/search/songs?query=... by matching the query, case-insensitively, against the
name and artists of each song in catalogue.json, as {"status": bool, "results": [song, ...]}
(status false with no results when nothing matches), and serves the audio and artwork files that
the catalogue names from files/. Usage: python3 stubs/search_server.py [port] (default 8808,
the port of the app's API base URL)."""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "catalogue.json")) as f:
    CATALOGUE = json.load(f)


def matches(song, query):
    return query in song["name"].lower() or any(query in a.lower() for a in song["artists"])


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        files = "http://%s/files/" % self.headers["Host"]
        if url.path == "/api/search/songs":
            query = parse_qs(url.query).get("query", [""])[0].strip().lower()
            results = [dict(song, image=files + song["image"],
                            downloadLinks=[dict(link, url=files + link["url"]) for link in song["downloadLinks"]])
                       for song in CATALOGUE if query and matches(song, query)]
            self.reply(200, "application/json", json.dumps({"status": bool(results), "results": results}).encode())
            return
        path = os.path.join(HERE, "files", os.path.basename(url.path))
        if url.path.startswith("/files/") and os.path.isfile(path):
            with open(path, "rb") as f:
                self.reply(200, "audio/mpeg" if path.endswith(".mp3") else "image/jpeg", f.read())
        else:
            self.reply(404, "text/plain", b"not found")

    def reply(self, code, kind, body):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8808
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("search server on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
