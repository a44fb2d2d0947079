#!/usr/bin/env python3
"""Stand-in for the kiosk's servers, which can't be had here: the schools' servers
(school-a.example, school-b.example: schoolLogin, getStudentUser, getAddCard) and the update
server (updates.example: robotkq and the package download). Listens on port 80 (stubs/hosts maps
the names to 127.0.0.1) and answers by the request's Host. The accounts, rosters and the version
on offer come from schools.json; uploaded records and their photos are kept in stubs/uploads/.
"""
import base64
import binascii
import json
import os
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
UPLOADS = os.path.join(HERE, "uploads")
with open(os.path.join(HERE, "schools.json"), encoding="utf-8") as f:
    DATA = json.load(f)


def fields(text):
    return {k: v[0] for k, v in parse_qs(text, keep_blank_values=True).items()}


def login(school, query):
    account = school["accounts"].get(query.get("LoginName", ""))
    if account is None or account["pwd"] != query.get("pwd"):
        return {"error": "1", "status": "用户名或密码错误"}
    return {k: v for k, v in account.items() if k != "pwd"}


def roster(school, query):
    uids = [a["Member_Uid"] for a in school["accounts"].values()]
    if query.get("memberUid") not in uids:
        return {}
    return {"teacher": school["teacher"], "student": school["student"]}


def add_card(host, form):
    record = {k: form.get(k, "") for k in ("icNumber", "icDateTime", "memberUid", "type")}
    try:
        photo = base64.b64decode(form.get("picData", ""), validate=False)
    except binascii.Error:
        photo = b""
    if not photo or not all(record[k] for k in ("icNumber", "icDateTime", "memberUid")):
        return {"error": "400", "status": "刷卡记录不完整"}
    os.makedirs(UPLOADS, exist_ok=True)
    record["host"] = host
    record["photo"] = "%d-%s.png" % (time.time() * 1000, record["icNumber"])
    with open(os.path.join(UPLOADS, record["photo"]), "wb") as f:
        f.write(photo)
    with open(os.path.join(UPLOADS, "records.jsonl"), "a", encoding="utf-8") as f:
        f.write(json.dumps(record, ensure_ascii=False) + "\n")
    return {"error": "", "status": "ok"}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        host = self.headers.get("Host", "").split(":")[0]
        url = urlsplit(self.path)
        query = fields(url.query)
        form = fields(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode())
        school = DATA["schools"].get(host)
        if host == "updates.example" and url.path == "/pad/book/robotkq":
            update = DATA["update"]
            newer = update["version"] > int(query.get("L", "0"))
            package = "http://updates.example/pad/book/" + update["package"]
            answer = {"result": {"url": package if newer else ""}}
        elif school and url.path == "/api/studentgetall/schoolLogin/":
            answer = login(school, query)
        elif school and url.path == "/api/studentgetall/getStudentUser/":
            answer = roster(school, query)
        elif school and url.path == "/api/studentgetall/getAddCard/":
            answer = add_card(host, form)
        else:
            return self.send_error(404)
        self.reply(json.dumps(answer, ensure_ascii=False).encode())

    def do_GET(self):
        host = self.headers.get("Host", "").split(":")[0]
        if host == "updates.example" and self.path == "/pad/book/" + DATA["update"]["package"]:
            with open(os.path.join(HERE, DATA["update"]["package"]), "rb") as f:
                self.reply(f.read(), "application/vnd.android.package-archive")
        else:
            self.send_error(404)

    def reply(self, body, kind="application/json; charset=utf-8"):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("", 80), Handler).serve_forever()
