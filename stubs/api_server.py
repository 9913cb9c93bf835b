#!/usr/bin/env python3
"""Stand-in for the app's API server, which can't be had here: a small working replacement
that serves the contract of JOBS.md under /api/ on 127.0.0.1 and keeps its posts in memory.

    python3 stubs/api_server.py [port]      (default port 8080)

Run the app against it with -Dapi.url=http://127.0.0.1:8080/api/
"""
import email.parser
import email.policy
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

posts = {}  # text -> post
by_id = {}  # postId -> post
rated = set()  # (postId, client address)
commented = set()


def fields(content_type, body):
    if content_type.startswith("multipart/form-data"):
        message = email.parser.BytesParser(policy=email.policy.default).parsebytes(
            b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
        return {part.get_param("name", header="content-disposition"): part.get_content()
                for part in message.iter_parts()}
    return {key: values[0] for key, values in parse_qs(body.decode()).items()}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        form = fields(self.headers.get("Content-Type", ""), body)
        client = self.client_address[0]
        job = self.path.split("?")[0]
        if job == "/api/post_message":
            text = form.get("string", "")
            code = 5 if text in posts else 1
            if code == 1:
                post = {"postId": len(by_id) + 1, "string": text, "upcount": 0, "downcount": 0,
                        "cmt_count": 0, "comments": []}
                posts[text] = by_id[str(post["postId"])] = post
            return self.answer(200, code, posts[text])
        post = by_id.get(form.get("postId"))
        if post is None or job not in ("/api/post_rating", "/api/post_comment"):
            return self.answer(404, 0, {})
        key = (form["postId"], client)
        if job == "/api/post_rating":
            if key in rated:
                return self.answer(200, 2, post)
            rated.add(key)
            post["downcount" if form.get("rating") == "1" else "upcount"] += 1
        else:
            if key in commented:
                return self.answer(200, 2, post)
            commented.add(key)
            post["comments"].append({"comment": form.get("comment", "")})
            post["cmt_count"] += 1
        self.answer(200, 1, post)

    def answer(self, http_code, code, data):
        out = json.dumps({"status": {"code": code}, "data": data}).encode()
        self.send_response(http_code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
