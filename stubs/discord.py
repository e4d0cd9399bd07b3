#!/usr/bin/env python3
# Stand-in for Discord's API server (REST and gateway on one port) to run the bot here; not Discord.
# Standard input: "say <user> <channel> <text>" or "click <user> <custom_id>".
import base64, hashlib, itertools, json, sys, threading, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ids, lock, gateways, messages = itertools.count(2000), threading.RLock(), [], []
USERS = {i: {"id": i, "username": name, "bot": i == "10"} for i, name in [("10", "bot"), ("11", "alice"), ("12", "bob"), ("13", "carol")]}
channel = lambda i, name, overwrites=(), kind=0: {"id": i, "type": kind, "name": name, "position": 0, "permission_overwrites": overwrites}
CHANNELS = {c["id"]: c for c in [channel("102", "general"), channel("1359898816978882591", "admin")]}
role = lambda i, name, permissions: {"id": i, "name": name, "permissions": permissions, "position": 0, "color": 0}
GUILD = {"id": "100", "owner_id": "11", "member_count": 4, "afk_timeout": 300, "threads": [], "emojis": [],
         "guild_scheduled_events": [], "voice_states": [], "members": [{"user": USERS["10"], "roles": ["101"]}],
         "roles": [role("100", "@everyone", 0), role("101", "admin", 8)]}  # 8: ADMINISTRATOR


def log(*args):  # whole lines from all threads
    with lock:
        print(*args, flush=True)


def find(table, key):
    return next(v for v in list(table.values()) if key in (v["id"], v.get("name", v.get("username"))))


def message(c, author, content, components=()):
    return {"id": str(next(ids)), "channel_id": c["id"], "type": 0, "author": author, "content": content,
            "components": components, "mentions": [], "mention_roles": []}


def send(gw, op, d, event=None):  # a zlib stream per connection, a flushed payload per binary frame
    with lock:
        gw["s"] += event is not None
        data = gw["zlib"].compress(json.dumps({"op": op, "d": d, "t": event, "s": gw["s"]}).encode())
        data += gw["zlib"].flush(zlib.Z_SYNC_FLUSH)
        n = len(data)
        gw["socket"].sendall(bytes([130, n] if n < 126 else [130, 126, n >> 8, n & 255]) + data)


class Handler(BaseHTTPRequestHandler):
    log_message = lambda *args: None

    def do_GET(self):
        if self.headers["Upgrade"] != "websocket":
            return self.rest()
        key = hashlib.sha1((self.headers["Sec-WebSocket-Key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest()
        self.wfile.write(b"HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                         b"Sec-WebSocket-Accept: " + base64.b64encode(key) + b"\r\n\r\n")
        gw = {"socket": self.connection, "s": 0, "zlib": zlib.compressobj()}
        send(gw, 10, {"heartbeat_interval": 41250})
        try:
            while True:  # client frames: masked, under 64 KB
                first, n = self.rfile.read(2)
                n = int.from_bytes(self.rfile.read(2), "big") if n & 127 == 126 else n & 127
                mask = self.rfile.read(4)
                data = bytes(b ^ mask[i % 4] for i, b in enumerate(self.rfile.read(n)))
                op = json.loads(data)["op"] if first & 15 == 1 else first & 15
                if op == 8:  # close frame
                    break
                if op == 1:
                    send(gw, 11, None)
                elif op == 2:
                    log("bot logged in")
                    send(gw, 0, {"user": USERS["10"], "guilds": [{"id": "100", "unavailable": True}],
                                 "private_channels": [], "session_id": "1"}, "READY")
                    with lock:
                        gateways.append(gw)
                        send(gw, 0, dict(GUILD, channels=[c for c in list(CHANNELS.values()) if c["type"] == 0]), "GUILD_CREATE")
        except (OSError, ValueError):  # connection closed
            pass
        with lock:
            gateways.remove(gw) if gw in gateways else None

    do_POST = do_DELETE = lambda self: self.rest()

    def rest(self):
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"] or 0)) or "{}")
        path = self.path.split("?")[0].split("/")[3:]
        route, i, reply = " ".join([self.command, path[0], *path[2:]]), str(next(ids)), None
        if route == "GET users":
            reply = USERS.get(path[1].replace("@me", "10"))
        elif route == "POST guilds channels":
            reply = CHANNELS[i] = channel(i, body["name"], body["permission_overwrites"])
            log("channel created:", body["name"], "overwrites", body["permission_overwrites"])
        elif route == "POST users channels":
            recipient = USERS[body["recipient_id"]]
            reply = CHANNELS[i] = dict(channel(i, recipient["username"], kind=1), recipients=[recipient])
        elif route == "POST channels messages":
            c = CHANNELS[path[1]]
            reply = message(c, USERS["10"], body["content"], body.get("components", []))
            messages.append(reply)
            log("message in", "#" + c["name"] if c["type"] == 0 else "DM to " + c["name"], body["content"],
                  [b["label"] for r in reply["components"] for b in r["components"]])
        elif route == "DELETE channels":
            reply = CHANNELS.pop(path[1])
            log("channel deleted:", reply["name"])
        elif route.endswith(" callback"):
            reply = body["data"]
            log("interaction reply:", reply["content"], "(ephemeral)" if reply.get("flags", 0) & 64 else "")
        self.send_response(404 if reply is None else 200)
        self.end_headers()
        self.wfile.write(json.dumps(reply or {}).encode())


def command(line):
    verb, who, arg = line.split(None, 2)
    member = {"user": find(USERS, who), "roles": []}
    if verb == "say":
        where, text = arg.split(None, 1)
        event, d = "MESSAGE_CREATE", dict(message(find(CHANNELS, where), member["user"], text), guild_id="100", member=member)
    elif verb == "click":
        m = next(m for m in messages[::-1] if arg in [b.get("custom_id") for r in m["components"] for b in r["components"]])
        event, d = "INTERACTION_CREATE", {"id": str(next(ids)), "token": "t", "type": 3, "guild": {"id": "100"}, "member": member,
                                          "channel_id": m["channel_id"], "channel": CHANNELS[m["channel_id"]], "message": m,
                                          "data": {"custom_id": arg, "component_type": 2}, "context": 0,
                                          "authorizing_integration_owners": {}}
    for gw in list(gateways):
        send(gw, 0, d, event)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    threading.Thread(target=ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever, daemon=True).start()
    log("Discord stand-in on port", port)
    for line in filter(str.strip, sys.stdin):
        try:
            command(line.strip())
        except Exception:
            log("not understood")
