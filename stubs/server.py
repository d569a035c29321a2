#!/usr/bin/env python3
"""Stand-in for the app's backend API, for runs and tests on this machine.

PhalApi-style JSON: {"ret": 200, "data": ..., "msg": ""}, another ret with a msg on error.
All state is in memory and every answer is computed from what was sent. The app keeps its host
(api.app.example); point the JVM's http.proxyHost/http.proxyPort here and requests arrive as
"POST http://api.app.example?service=Class.Method&utoken=... HTTP/1.1" with a form body.

    python3 stubs/server.py [port]        (default 8080, on 127.0.0.1)
"""
import base64
import json
import os
import random
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
HOST = "http://api.app.example"
PAGE = 5  # articles per page of News.List
with open(os.path.join(HERE, "news.json"), encoding="utf-8") as f:
    NEWS = json.load(f)
with open(os.path.join(HERE, "thumb.png"), "rb") as f:
    THUMB = f.read()
AGREEMENT = "<html><body><h1>用户协议</h1><p>注册即表示同意按本协议使用本应用。</p></body></html>"

lock = threading.Lock()
state = {"version": "2"}
members = {}  # number -> member
codes = {}  # phone -> last code sent
tokens = {}  # utoken -> member


class Refused(Exception):
    def __init__(self, msg, ret=400):
        super().__init__(msg)
        self.ret, self.msg = ret, msg


def money(cents):
    return "%d.%02d" % divmod(cents, 100)


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def by_phone(phone):
    return next((m for m in members.values() if m["phone"] == phone), None)


def check_code(phone, yzm):
    if not yzm or codes.get(phone) != yzm:
        raise Refused("验证码错误")


def apprentices(m):
    return [a for a in members.values() if a["masterid"] == m["number"]]


def income(m, day=""):
    return sum(r["cents"] for r in m["reads"] if r["time"].startswith(day))


def balance(m):
    return income(m) - sum(w["cents"] for w in m["withdrawals"])


def default_index(p, m):
    return {"version": state["version"]}


def sms_send(p, m):
    if not p.get("phone"):
        raise Refused("请填入手机号")
    codes[p["phone"]] = "%06d" % random.randrange(1000000)
    return {"yzm": codes[p["phone"]]}


def login(p, m):
    m = by_phone(p.get("phone", ""))
    if p.get("type") == "2":
        check_code(p.get("phone"), p.get("password"))
        if m is None:
            raise Refused("该手机号未注册")
    elif m is None or m["password"] != p.get("password"):
        raise Refused("手机号或密码错误")
    utoken = uuid.uuid4().hex
    tokens[utoken] = m
    return {"utoken": utoken}


def register(p, m):
    phone = p.get("phone", "")
    check_code(phone, p.get("yzm"))
    if by_phone(phone):
        raise Refused("该手机号已注册")
    if not p.get("password") or not p.get("nickname"):
        raise Refused("请填写昵称和密码")
    number = str(10001 + len(members))
    members[number] = dict(
        {k: p.get(k, "") for k in ("shopname", "address", "truename", "idcard", "openid", "email")},
        phone=phone, password=p["password"], nickname=p["nickname"], number=number, masterid="",
        bound="", alipayuser="", alipayaccount="", head=None, headimg="", isshoutu="1",
        reads=[], withdrawals=[])
    return {"number": number}


def forget_password(p, m):
    m = by_phone(p.get("phone", ""))
    if m is None:
        raise Refused("该手机号未注册")
    check_code(m["phone"], p.get("yzm"))
    if not p.get("password"):
        raise Refused("请填入密码")
    m["password"] = p["password"]
    return {}


def info(p, m):
    today = now()[:10]
    data = {k: m[k] for k in ("nickname", "number", "phone", "masterid", "alipayuser",
                              "alipayaccount", "headimg", "isshoutu")}
    data.update(balance=money(balance(m)), todayamount=money(income(m, today)),
                totalamount=money(income(m)), totalshoutu=str(len(apprentices(m))),
                todayshoutu=str(sum(a["bound"].startswith(today) for a in apprentices(m))))
    return data


def modify_nickname(p, m):
    if not p.get("nickname"):
        raise Refused("请输入昵称")
    m["nickname"] = p["nickname"]
    return {}


def modify_head(p, m):
    try:
        m["head"] = base64.b64decode(p.get("img", ""), validate=False)
    except ValueError:
        raise Refused("图片格式错误")
    if not m["head"]:
        raise Refused("图片格式错误")
    m["headimg"] = "%s/head/%s.jpg?v=%s" % (HOST, m["number"], uuid.uuid4().hex[:8])
    return {"headimg": m["headimg"]}


def bind_alipay(p, m):
    if not p.get("alipayuser") or not p.get("alipayaccount"):
        raise Refused("请输入支付宝姓名和账号")
    check_code(m["phone"], p.get("yzm"))
    m["alipayuser"], m["alipayaccount"] = p["alipayuser"], p["alipayaccount"]
    return {}


def bind_master(p, m):
    master = members.get(p.get("masterid", ""))
    if master is None:
        raise Refused("师傅编号不存在")
    if master is m:
        raise Refused("不能绑定自己为师傅")
    m["masterid"], m["bound"] = master["number"], now()
    return {}


def rank(p, m):
    if p.get("type") == "2":
        rows = [(len(apprentices(a)), str(len(apprentices(a))), a) for a in members.values()]
    else:
        rows = [(income(a), money(income(a)), a) for a in members.values()]
    rows.sort(key=lambda r: (-r[0], r[2]["number"]))
    return [{"nickname": a["nickname"], "number": a["number"], "value": v} for n, v, a in rows[:20] if n > 0]


def record(p, m):
    kind = p.get("type")
    if kind == "1":
        rows = [(r["title"], r["time"], money(r["cents"])) for r in m["reads"]
                if r["time"].startswith(now()[:10])]
    elif kind == "2":
        rows = [(a["nickname"], a["bound"], "") for a in apprentices(m)]
    elif kind == "3":
        rows = [("提现到支付宝 " + w["account"], w["time"], money(w["cents"])) for w in m["withdrawals"]]
    else:
        raise Refused("记录类型错误")
    rows.sort(key=lambda r: r[1], reverse=True)
    return [{"title": t, "time": when, "amount": a} for t, when, a in rows]


def withdraw(p, m):
    try:
        cents = round(float(p.get("amount", "")) * 100)
    except ValueError:
        cents = 0
    if cents <= 0:
        raise Refused("请输入正确的提现金额")
    if not m["alipayaccount"]:
        raise Refused("请先绑定支付宝账号")
    check_code(m["phone"], p.get("yzm"))
    if cents > balance(m):
        raise Refused("余额不足")
    m["withdrawals"].append({"cents": cents, "time": now(), "account": m["alipayaccount"]})
    return {"balance": money(balance(m))}


def news_list(p, m):
    rows = [n for n in NEWS if p.get("catid", n["catid"]) == n["catid"]
            and p.get("keywords", "") in n["title"]]
    try:
        page = max(1, int(p.get("p", "1")))
    except ValueError:
        page = 1
    return [{"id": n["id"], "title": n["title"], "thumb": HOST + "/thumb.png",
             "amount": money(n["cents"]), "views": str(n["views"])}
            for n in rows[(page - 1) * PAGE:page * PAGE]]


def news_details(p, m):
    n = next((n for n in NEWS if n["id"] == p.get("id")), None)
    if n is None:
        raise Refused("文章不存在")
    n["views"] += 1
    # a member is paid for an article once
    if all(r["id"] != n["id"] for r in m["reads"]):
        m["reads"].append({"id": n["id"], "title": n["title"], "cents": n["cents"], "time": now()})
    return {k: str(n[k]) for k in ("id", "title", "content", "views", "time")} | {"amount": money(n["cents"])}


def test_sms(p, m):
    """For tests only: the phone's inbox, the last code sent to it."""
    return {"yzm": codes.get(p.get("phone"), "")}


def test_set(p, m):
    """For tests only: the version Default.Index reports, and a member's isshoutu."""
    state["version"] = p.get("version", state["version"])
    if p.get("isshoutu"):
        tokens[p.get("utoken")]["isshoutu"] = p["isshoutu"]
    return {}


OPEN = {"Default.Index": default_index, "Sms.Send": sms_send, "Member.Login": login,
        "Member.Register": register, "Member.ForgetPassword": forget_password,
        "News.List": news_list, "Test.Sms": test_sms, "Test.Set": test_set}
MEMBER = {"Member.Info": info, "Member.ModifyNickName": modify_nickname,
          "Member.ModifyHead": modify_head, "Member.BindAlipay": bind_alipay,
          "Member.BindMaster": bind_master, "Member.Rank": rank, "Member.Record": record,
          "Member.Withdraw": withdraw, "News.Details": news_details}


def call(query, form):
    p = {k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()}
    p.update({k: v[0] for k, v in parse_qs(form, keep_blank_values=True).items()})
    service = p.get("service", "")
    try:
        if service in OPEN:
            data = OPEN[service](p, None)
        elif service in MEMBER:
            if p.get("utoken") not in tokens:
                raise Refused("请先登录", 401)
            data = MEMBER[service](p, tokens[p["utoken"]])
        else:
            raise Refused("接口不存在: " + service, 404)
        return {"ret": 200, "data": data, "msg": ""}
    except Refused as e:
        return {"ret": e.ret, "data": {}, "msg": e.msg}


class Handler(BaseHTTPRequestHandler):
    def send(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        form = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        with lock:
            answer = call(urlsplit(self.path).query, form)
        self.send(json.dumps(answer, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def do_GET(self):
        path = urlsplit(self.path).path
        with lock:
            head = next((m["head"] for m in members.values() if path == "/head/%s.jpg" % m["number"]), None)
        if head:
            self.send(head, "image/jpeg")
        elif path == "/thumb.png":
            self.send(THUMB, "image/png")
        elif path == "/xieyi.html":
            self.send(AGREEMENT.encode("utf-8"), "text/html; charset=utf-8")
        else:
            self.send_error(404)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("backend stand-in on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
