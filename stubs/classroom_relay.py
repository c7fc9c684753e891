#!/usr/bin/env python3
"""Classroom relay: a stand-in for the LiveKit media server of the live classroom (python3 standard library).

Listens on 127.0.0.1 (--port, default 18790). The app's LiveKit stand-in (stubs/java/io/livekit/android/)
connects over TCP and speaks one JSON object per line:
  -> {"op":"join","token":T}    T is the token the Academy backend's classroom/{id}/call-token hands out: an
                                HS256 JWT signed with --secret whose claims name the participant (sub, name)
                                and the room (video.room); an expired or badly signed token is refused.
  <- {"op":"joined","identity","name","participants":[{"identity","name","tracks":[{"sid","source","muted"}]}]}
  -> {"op":"publish","sid","source":"microphone"|"camera","muted"} / {"op":"mute","sid","muted"} / {"op":"unpublish","sid"}
  -> {"op":"data","topic","payload":base64}
The others in the room receive participant_joined, track_published, track_muted, track_unpublished, data (with the
sender's identity) and participant_left; a data packet never returns to its sender. Tracks carry no media.
"""
import argparse, base64, hashlib, hmac, json, socketserver, threading, time

rooms = {}  # room name -> {identity: Member}
lock = threading.Lock()
SECRET = b""


class Member:
    def __init__(self, handler, identity, name):
        self.handler, self.identity, self.name, self.tracks = handler, identity, name, {}
        self.write_lock = threading.Lock()

    def send(self, message):
        data = (json.dumps(message) + "\n").encode()
        with self.write_lock:
            try:
                self.handler.wfile.write(data)
                self.handler.wfile.flush()
            except OSError:
                pass

    def describe(self):
        return {"identity": self.identity, "name": self.name,
                "tracks": [dict(sid=sid, **t) for sid, t in self.tracks.items()]}


def b64decode(part):
    return base64.urlsafe_b64decode(part + "=" * (-len(part) % 4))


def claims(token):
    try:
        header, payload, signature = token.split(".")
        expected = hmac.new(SECRET, f"{header}.{payload}".encode(), hashlib.sha256).digest()
        if not hmac.compare_digest(expected, b64decode(signature)):
            return None
        body = json.loads(b64decode(payload))
    except (ValueError, TypeError):
        return None
    if body.get("exp") and body["exp"] < time.time():
        return None
    room = (body.get("video") or {}).get("room")
    return body if room and body.get("sub") else None


class Connection(socketserver.StreamRequestHandler):
    def handle(self):
        first = self.rfile.readline()
        try:
            join = json.loads(first)
        except ValueError:
            return
        grant = claims(join.get("token", "")) if join.get("op") == "join" else None
        if grant is None:
            self.wfile.write(b'{"op":"error","message":"Invalid classroom token"}\n')
            return
        room, me = grant["video"]["room"], Member(self, grant["sub"], grant.get("name") or grant["sub"])
        with lock:
            members = rooms.setdefault(room, {})
            old = members.pop(me.identity, None)
            others = list(members.values())
            members[me.identity] = me
        if old:  # the same participant joining again replaces the older connection
            for other in others:
                other.send({"op": "participant_left", "identity": old.identity})
            try:
                old.handler.connection.close()
            except OSError:
                pass
        me.send({"op": "joined", "identity": me.identity, "name": me.name,
                 "participants": [o.describe() for o in others]})
        self.broadcast(room, me, {"op": "participant_joined", "identity": me.identity, "name": me.name, "tracks": []})
        try:
            for line in self.rfile:
                try:
                    message = json.loads(line)
                except ValueError:
                    continue
                self.relay(room, me, message)
        except OSError:
            pass
        finally:
            with lock:
                members = rooms.get(room, {})
                if members.get(me.identity) is me:
                    del members[me.identity]
                    if not members:
                        rooms.pop(room, None)
                    gone = True
                else:
                    gone = False
            if gone:
                self.broadcast(room, me, {"op": "participant_left", "identity": me.identity})

    def relay(self, room, me, message):
        op, sid = message.get("op"), str(message.get("sid", ""))
        if op == "publish" and message.get("source") in ("microphone", "camera"):
            me.tracks[sid] = {"source": message["source"], "muted": bool(message.get("muted"))}
            self.broadcast(room, me, {"op": "track_published", "identity": me.identity, "sid": sid, **me.tracks[sid]})
        elif op == "mute" and sid in me.tracks:
            me.tracks[sid]["muted"] = bool(message.get("muted"))
            self.broadcast(room, me, {"op": "track_muted", "identity": me.identity, "sid": sid, "muted": me.tracks[sid]["muted"]})
        elif op == "unpublish" and me.tracks.pop(sid, None):
            self.broadcast(room, me, {"op": "track_unpublished", "identity": me.identity, "sid": sid})
        elif op == "data":
            self.broadcast(room, me, {"op": "data", "identity": me.identity, "topic": message.get("topic"),
                                      "payload": message.get("payload", "")})

    @staticmethod
    def broadcast(room, sender, message):
        with lock:
            others = [m for m in rooms.get(room, {}).values() if m is not sender]
        for other in others:
            other.send(message)


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    global SECRET
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=18790)
    parser.add_argument("--secret", default="academy-relay", help="the key the Academy backend signs call tokens with")
    args = parser.parse_args()
    SECRET = args.secret.encode()
    with Server(("127.0.0.1", args.port), Connection) as server:
        print(f"classroom relay on 127.0.0.1:{args.port}", flush=True)
        server.serve_forever()


if __name__ == "__main__":
    main()
