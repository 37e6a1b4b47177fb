// The portal stand-in's newer UI, version 1.1: the same script as the bundled page.
// The bundled page: shows the cached widget data and the open payload from window.BN, and writes
// the settings back through it.
var data = JSON.parse(BN.data() || "{}");

function show(id, html) { document.getElementById(id).innerHTML = html; }

function render() {
  var t = data.today, w = data.weather, m = data.market, l = data.latest;
  if (t) show("today", "<h3>امروز</h3><p>" + (t.full || "") + "</p><p>" + (t.greg || "") + "</p>");
  if (w && w.cur) show("weather", "<h3>آب و هوا</h3><p>" + w.cur.temp + "°</p>");
  if (m && m.items) show("rates", "<h3>نرخ‌ها</h3>" + m.items.map(function (i) {
    return "<p>" + i.title + ": " + i.price + "</p>";
  }).join(""));
  if (l) show("latest", "<h3>آخرین خبر</h3><p>" + l.title + "</p><p>" + (l.lead || "") + "</p>");
}

function onOpen() {
  var p = BN.open(), el = document.getElementById("open");
  if (!p) return;
  var o = JSON.parse(p), l = data.latest;
  if (o.type == "post" && l && String(l.id) == o.link) el.innerHTML = "<h2>" + l.title + "</h2><p>" + (l.lead || "") + "</p>";
  else if (o.type == "post") el.innerHTML = "<p>" + o.link + "</p>";
  else el.innerHTML = "<h2>وضعیت</h2><p>" + (data.today ? data.today.full : "") + "</p>";
  el.hidden = false;
}

function settings() {
  var s = JSON.parse(BN.settings());
  document.getElementById("js_mode").value = s.js_mode || "dark";
  document.getElementById("js_datelang").value = s.js_datelang || "fa";
  document.getElementById("notif_on").checked = s.notif_on;
  document.body.className = s.js_mode == "light" ? "" : "dark";
}

["js_mode", "js_datelang"].forEach(function (k) {
  document.getElementById(k).onchange = function () { BN.set(k, this.value); settings(); };
});
document.getElementById("notif_on").onchange = function () { BN.set("notif_on", String(this.checked)); };
document.getElementById("clear").onclick = function () { BN.clearImages(); };

render();
settings();
onOpen();
