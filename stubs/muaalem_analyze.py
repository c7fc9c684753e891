#!/usr/bin/env python3
"""Stand-in for the private Muaalem analysis service the app reaches on loopback
(POST http://127.0.0.1:18765/v1/analyze, MuaalemBridge, used by LiveQuranTeacherActivity's test).

It checks each request as the app sends it: method POST, path /v1/analyze, "Authorization: Bearer
<token>" equal to the developer token given with --token (at least 24 characters),
Content-Type application/octet-stream, a body of raw PCM16 mono 16 kHz of 16,000 to 256,000 bytes
and even length, X-Surah 1..114, and X-Quran-Reference-B64 holding Base64 of UTF-8 Arabic text of
at most 250 characters. The Tajweed model of the real service can't be had: the analysis here is
of the signal only (duration, RMS level, clipped share, voiced share of 20 ms frames). The answer
is JSON with the fields the app reads, "status" ("analyzed" when the clip holds enough voiced audio,
otherwise "unclear") and "inference_seconds" (the time the analysis took), plus the measurements.
"""
import argparse
import base64
import binascii
import json
import math
import struct
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TOKEN = ""


def analyse(pcm):
    samples = struct.unpack("<%dh" % (len(pcm) // 2), pcm)
    frame = 320  # 20 ms at 16 kHz
    voiced = 0
    frames = 0
    total = 0.0
    clipped = 0
    for start in range(0, len(samples), frame):
        chunk = samples[start:start + frame]
        power = sum(s * s for s in chunk)
        total += power
        clipped += sum(1 for s in chunk if abs(s) > 30000)
        frames += 1
        if math.sqrt(power / len(chunk)) >= 310:
            voiced += 1
    rms = math.sqrt(total / len(samples)) / 32768.0
    return {
        "duration_seconds": round(len(samples) / 16000.0, 3),
        "rms": round(rms, 5),
        "clipped_share": round(clipped / len(samples), 5),
        "voiced_share": round(voiced / frames, 3),
    }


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

    def do_GET(self):
        self.answer(405, {"error": "use POST"})

    def do_POST(self):
        started = time.perf_counter()
        length = self.headers.get("Content-Length", "")
        body = self.rfile.read(int(length)) if length.isdigit() and int(length) <= 256000 else None
        if self.path != "/v1/analyze":
            return self.answer(404, {"error": "unknown path"})
        if self.headers.get("Authorization", "") != "Bearer " + TOKEN:
            return self.answer(401, {"error": "bad or missing bearer token"})
        if self.headers.get("Content-Type", "").split(";")[0].strip().lower() != "application/octet-stream":
            return self.answer(415, {"error": "Content-Type must be application/octet-stream"})
        if body is None:
            return self.answer(413 if length.isdigit() else 411, {"error": "PCM body must be 16000..256000 bytes"})
        if len(body) < 16000 or len(body) % 2:
            return self.answer(400, {"error": "PCM body must be 16000..256000 bytes of whole 16-bit samples"})
        surah = self.headers.get("X-Surah", "")
        if not surah.isdigit() or not 1 <= int(surah) <= 114:
            return self.answer(400, {"error": "X-Surah must be 1..114"})
        try:
            reference = base64.b64decode(self.headers.get("X-Quran-Reference-B64", ""), validate=True).decode("utf-8")
        except (binascii.Error, UnicodeDecodeError):
            return self.answer(400, {"error": "X-Quran-Reference-B64 must be Base64 of UTF-8 text"})
        if not reference.strip() or len(reference) > 250 or not any("\u0600" <= c <= "\u06ff" for c in reference):
            return self.answer(400, {"error": "reference must be 1..250 characters of Arabic"})
        measured = analyse(body)
        status = "analyzed" if measured["voiced_share"] >= 0.2 and measured["clipped_share"] <= 0.05 else "unclear"
        measured.update({
            "status": status,
            "surah": int(surah),
            "reference": reference,
            "inference_seconds": round(time.perf_counter() - started, 3),
        })
        self.answer(200, measured)

    def log_message(self, fmt, *args):
        print("analyze: " + fmt % args, flush=True)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=18765)
    parser.add_argument("--token", required=True, help="the developer test token (at least 24 characters)")
    options = parser.parse_args()
    if len(options.token) < 24:
        parser.error("the token must be at least 24 characters")
    TOKEN = options.token
    ThreadingHTTPServer(("127.0.0.1", options.port), Handler).serve_forever()
