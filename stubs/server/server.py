#!/usr/bin/env python3
"""Stand-in for the app's content server, which cannot be had here.

Serves the catalogue (GET /catalogue: version, today's album, the albums with absolute cover and
song URLs), the songs and covers it ships (GET /songs/..., /covers/...), and takes feedback
(POST /feedback), appending it to feedback.txt. Every answer allows any origin, so that the page
at file:// may read it. Usage: python3 server.py [port]  (default 8000)
"""
import datetime, json, os, sys
from http.server import HTTPServer, SimpleHTTPRequestHandler

HERE = os.path.dirname(os.path.abspath(__file__))


class Handler(SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=HERE, **kwargs)

    def end_headers(self):
        self.send_header("Access-Control-Allow-Origin", "*")
        super().end_headers()

    def do_GET(self):
        if self.path == "/catalogue":
            with open(os.path.join(HERE, "catalogue.json")) as f:
                catalogue = json.load(f)
            base = "http://" + self.headers.get("Host", "localhost:%d" % self.server.server_port) + "/"
            for album in catalogue["albums"]:
                album["cover"] = base + album["cover"]
                album["songs"] = [{"title": t, "url": base + path} for t, path in album["songs"]]
            albums = catalogue["albums"]
            catalogue["today"] = albums[datetime.date.today().toordinal() % len(albums)]["id"]
            self.answer(200, json.dumps(catalogue).encode(), "application/json")
        elif self.path.startswith(("/songs/", "/covers/")):
            super().do_GET()
        else:
            self.answer(404, b"not found", "text/plain")

    def do_POST(self):
        if self.path != "/feedback":
            return self.answer(404, b"not found", "text/plain")
        text = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
        with open(os.path.join(HERE, "feedback.txt"), "a") as f:
            f.write("%s\t%s\n" % (datetime.datetime.now().isoformat(timespec="seconds"), text.replace("\n", " ")))
        self.answer(200, b"thanks", "text/plain")

    def answer(self, code, body, kind):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    print("content server on http://localhost:%d/catalogue" % port)
    HTTPServer(("", port), Handler).serve_forever()
