#!/usr/bin/env python3
"""Stand-in for the news portal's app API, which can't be had here: a small standard-library
HTTP server on 127.0.0.1 at the port given (default 18080), to be named as the app's bn.api
http://127.0.0.1:PORT/. It serves pulse, ui, ui/bundle (the bundled UI with the newest stubs/ui
folder's files over it) and the images under img/, reading the data files in stubs/data on every
request, computes today's dates from the clock and logs each request with its device headers."""
import datetime, io, json, os, sys, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
FA_MONTHS = ["فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"]
KU_MONTHS = ["خاکەلێوە", "گوڵان", "جۆزەردان", "پووشپەڕ", "گەلاوێژ", "خەرمانان", "ڕەزبەر", "گەڵاڕێزان", "سەرماوەز",
             "بەفرانبار", "ڕێبەندان", "ڕەشەمە"]
# Monday first, as date.weekday() counts.
FA_DAYS = ["دوشنبه", "سه\u200cشنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه", "یکشنبه"]
KU_DAYS = ["دووشەممە", "سێشەممە", "چوارشەممە", "پێنجشەممە", "هەینی", "شەممە", "یەکشەممە"]
GREG_MONTHS = ["ژانویه", "فوریه", "مارس", "آوریل", "مه", "ژوئن", "ژوئیه", "اوت", "سپتامبر", "اکتبر", "نوامبر", "دسامبر"]
HIJRI_MONTHS = ["محرم", "صفر", "ربیع‌الاول", "ربیع‌الثانی", "جمادی‌الاول", "جمادی‌الثانی", "رجب", "شعبان", "رمضان",
                "شوال", "ذی‌القعده", "ذی‌الحجه"]


def digits(n, zero):
    return "".join(chr(ord(zero) + int(c)) if c.isdigit() else c for c in str(n))


def jalali(g):
    """Solar hijri year, month, day of a Gregorian date, by its 33-year arithmetic cycle."""
    gy2 = g.year + 1 if g.month > 2 else g.year
    days = (355666 + 365 * g.year + (gy2 + 3) // 4 - (gy2 + 99) // 100 + (gy2 + 399) // 400 + g.day +
            [0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334][g.month - 1])
    jy = -1595 + 33 * (days // 12053)
    days %= 12053
    jy += 4 * (days // 1461)
    days %= 1461
    if days > 365:
        jy += (days - 1) // 365
        days = (days - 1) % 365
    if days < 186:
        return jy, 1 + days // 31, 1 + days % 31
    return jy, 7 + (days - 186) // 30, 1 + (days - 186) % 30


def hijri(g):
    """Lunar hijri year, month, day of a Gregorian date, by the tabular calendar."""
    l = g.toordinal() + 1721425 - 1948440 + 10632
    n = (l - 1) // 10631
    l = l - 10631 * n + 354
    j = ((10985 - l) // 5316) * ((50 * l) // 17719) + (l // 5670) * ((43 * l) // 15238)
    l = l - ((30 - j) // 15) * ((17719 * j) // 50) - (j // 16) * ((15238 * j) // 43) + 29
    m = (24 * l) // 709
    return 30 * n + j - 30, m, l - (709 * m) // 24


def load(name):
    with open(os.path.join(HERE, "data", name + ".json"), encoding="utf-8") as f:
        return json.load(f)


def today(g):
    jy, jm, jd = jalali(g)
    occ = load("occasions")
    key = "%02d-%02d" % (jm, jd)
    hy, hm, hd = hijri(g)
    fa = lambda n: digits(n, "۰")
    ku = lambda n: digits(n, "٠")
    return {"jd": jd, "month": FA_MONTHS[jm - 1], "weekday": FA_DAYS[g.weekday()], "jy": jy,
            "full": "%s %s %s %s" % (FA_DAYS[g.weekday()], fa(jd), FA_MONTHS[jm - 1], fa(jy)),
            "greg": "%s %s %s" % (fa(g.day), GREG_MONTHS[g.month - 1], fa(g.year)),
            "hijri": "%s %s %s" % (fa(hd), HIJRI_MONTHS[hm - 1], fa(hy)), "occ": occ["fa"].get(key, []),
            "ku": {"jd": ku(jd), "month": KU_MONTHS[jm - 1], "weekday": KU_DAYS[g.weekday()], "year": ku(jy + 1321),
                   "full": "%s %s %s %s" % (KU_DAYS[g.weekday()], ku(jd), KU_MONTHS[jm - 1], ku(jy + 1321)),
                   "occ": occ["ku"].get(key, [])}}


def newest_ui():
    vers = os.listdir(os.path.join(HERE, "ui"))
    return max(vers, key=lambda v: [int(p) for p in v.split(".")])


class Portal(BaseHTTPRequestHandler):
    def send(self, body, mime="application/json; charset=utf-8"):
        self.send_response(200)
        self.send_header("Content-Type", mime)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urlparse(self.path)
        h = self.headers
        self.log_message("%s UA=%s device=%s token=%s", self.path, h.get("User-Agent"), h.get("X-BN-Device"),
                         h.get("X-BN-Token"))
        base = "http://%s:%d/" % self.server.server_address
        if u.path == "/pulse":
            n = int(parse_qs(u.query).get("n", ["0"])[0])
            notifs = load("notifs")
            g = datetime.date.today()
            weather = load("weather")
            for i, d in enumerate(weather["days"]):
                d["date"] = (g + datetime.timedelta(days=i)).isoformat()
            reply = {"notifs": [x for x in notifs if x["id"] > n], "last": max((x["id"] for x in notifs), default=0),
                     "today": today(g), "weather": weather, "market": load("market"),
                     "latest": max(load("posts"), key=lambda p: p["ts"]), "bg": load("bg")}
            self.send(json.dumps(reply, ensure_ascii=False).replace("{base}", base).encode())
        elif u.path == "/ui":
            self.send(json.dumps({"ver": newest_ui()}).encode())
        elif u.path == "/ui/bundle":
            # The version's own files over the bundled UI's, so that a version holds only what it changes.
            files = {}
            for folder in (os.path.join(HERE, "..", "src", "main", "assets", "ui"), os.path.join(HERE, "ui", newest_ui())):
                files.update({name: os.path.join(folder, name) for name in os.listdir(folder)})
            out = io.BytesIO()
            with zipfile.ZipFile(out, "w") as z:
                for name in sorted(files):
                    z.write(files[name], name)
            self.send(out.getvalue(), "application/zip")
        elif u.path.startswith("/img/") and ".." not in u.path and os.path.isfile(HERE + u.path):
            with open(HERE + u.path, "rb") as f:
                self.send(f.read(), "image/png")
        else:
            self.send_error(404)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18080
    print("portal stand-in on http://127.0.0.1:%d/" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Portal).serve_forever()
