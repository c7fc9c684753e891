#!/usr/bin/env python3
"""Stand-in for the local recitation recognition service the app calls on loopback
(POST http://127.0.0.1:18761/v1/recognize, LocalRecitationAnalyzer and MainActivity's Recite tab).

It checks each request as the app sends it: method POST, path /v1/recognize, Content-Type audio/mp4,
a Content-Length of 1 KiB to 12 MiB, and a body that is an MP4/M4A container (ISO boxes from 'ftyp'
whose sizes add up to the body, with an 'mdat' box). The speech model of the real service can't be
had: the transcript of a recording comes from the reference transcripts the operator registered
for it by its SHA-256 (POST /v1/transcripts {"sha256": ..., "text": ...}); a recording with none
answers an empty "recognized", as a model that heard no words would. The answer is JSON with the
field the app reads, "recognized", plus what was checked (bytes, boxes, sha256).
"""
import argparse
import hashlib
import json
import struct
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MAX_BYTES = 12 * 1024 * 1024
transcripts = {}
lock = threading.Lock()


def mp4_boxes(data):
    """Top-level box types of an ISO base media file; raises ValueError when the sizes don't add up."""
    boxes, offset = [], 0
    while offset < len(data):
        if len(data) - offset < 8:
            raise ValueError("truncated box header")
        size, kind = struct.unpack(">I4s", data[offset:offset + 8])
        if size == 1:
            if len(data) - offset < 16:
                raise ValueError("truncated large box header")
            size = struct.unpack(">Q", data[offset + 8:offset + 16])[0]
        elif size == 0:
            size = len(data) - offset
        if size < 8 or offset + size > len(data):
            raise ValueError("box size out of range")
        boxes.append(kind.decode("latin-1"))
        offset += size
    if not boxes or boxes[0] != "ftyp":
        raise ValueError("not an MP4 file (no leading ftyp box)")
    if "mdat" not in boxes:
        raise ValueError("MP4 file holds no media data")
    return boxes


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, code, body):
        raw = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        if code != 200:
            self.close_connection = True
            self.send_header("Connection", "close")
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def read_body(self, limit):
        length = self.headers.get("Content-Length")
        if length is None or not length.isdigit():
            return None, (411, "Content-Length required")
        length = int(length)
        if length > limit:
            return None, (413, "recording larger than 12 MiB")
        return self.rfile.read(length), None

    def do_GET(self):
        self.answer(405, {"error": "use POST"})

    def do_POST(self):
        if self.path == "/v1/transcripts":
            body, err = self.read_body(1 << 20)
            if err:
                return self.answer(*err[:1], {"error": err[1]})
            try:
                item = json.loads(body.decode("utf-8"))
                sha, text = item["sha256"].lower(), str(item["text"])
                if len(sha) != 64 or any(c not in "0123456789abcdef" for c in sha):
                    raise ValueError("sha256 must be 64 hex digits")
            except (ValueError, KeyError, TypeError, AttributeError) as e:
                return self.answer(400, {"error": "bad transcript: %s" % e})
            with lock:
                transcripts[sha] = text
            return self.answer(200, {"stored": sha})
        if self.path != "/v1/recognize":
            return self.answer(404, {"error": "unknown path"})
        if self.headers.get("Content-Type", "").split(";")[0].strip().lower() != "audio/mp4":
            return self.answer(415, {"error": "Content-Type must be audio/mp4"})
        body, err = self.read_body(MAX_BYTES)
        if err:
            return self.answer(err[0], {"error": err[1]})
        if len(body) < 1024:
            return self.answer(400, {"error": "recording shorter than 1 KiB"})
        try:
            boxes = mp4_boxes(body)
        except ValueError as e:
            return self.answer(400, {"error": str(e)})
        sha = hashlib.sha256(body).hexdigest()
        with lock:
            text = transcripts.get(sha, "")
        self.answer(200, {"recognized": text, "bytes": len(body), "boxes": boxes, "sha256": sha})

    def log_message(self, fmt, *args):
        print("recognize: " + fmt % args, flush=True)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=18761)
    port = parser.parse_args().port
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
