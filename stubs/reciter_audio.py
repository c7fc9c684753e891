#!/usr/bin/env python3
"""Stand-in for the Sheikh recordings host (the CDN that reciters.json's `server` names).

Serves GET /audio/<reciter>/<NNN>.mp3 on loopback: a placeholder recording of surah NNN in WAV data
(MP3 has no decoder under Robolectric), one second of a plain tone per ayah, so that the spans of
assets/reciter_timings/<reciter>.json ([ayah, (ayah-1)*1000, ayah*1000]) fall inside it. Each reciter
and surah gets its own pitch. The ayah counts come from src/main/assets/suras.json.
Start: python3 stubs/reciter_audio.py --port 18791
"""
import argparse, io, json, math, os, re, struct, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RATE = 8000
HERE = os.path.dirname(os.path.abspath(__file__))
COUNTS = {s["id"]: s["count"] for s in json.load(open(os.path.join(HERE, "..", "src", "main", "assets", "suras.json"), encoding="utf-8"))}


def recording(reciter, surah):
    pitch = 220 + (sum(map(ord, reciter)) % 7) * 40 + (surah % 10) * 11
    frames = bytearray()
    for ayah in range(COUNTS[surah]):
        for i in range(RATE):
            # a short fade at each ayah's edges so the ayahs can be heard apart
            edge = min(i, RATE - 1 - i, 400) / 400
            frames += struct.pack("<h", int(9000 * edge * math.sin(2 * math.pi * (pitch + 15 * (ayah % 3)) * i / RATE)))
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(RATE); w.writeframes(bytes(frames))
    return out.getvalue()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        m = re.fullmatch(r"/audio/([A-Za-z0-9_-]+)/(\d{3})\.mp3", self.path)
        surah = int(m.group(2)) if m else 0
        if surah not in COUNTS:
            self.send_error(404, "no such recording")
            return
        body = recording(m.group(1), surah)
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=18791)
    port = p.parse_args().port
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
