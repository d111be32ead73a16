// Server address: the one setting the pages read. Also the small helpers they share.
var SERVER_URL = 'http://127.0.0.1:18080/';
var API_URL = SERVER_URL + 'api/';
var NET_ERROR = '网络连接失败,请检查一下网络';

// Bridge values may be null, undefined or the text "null".
function str(v) {
  return v === null || v === undefined || String(v) == 'null' ? '' : String(v);
}

// Fields and rows may come as objects or as their JSON text.
function obj(v) {
  return typeof v == 'string' ? JSON.parse(v) : v;
}

function esc(s) {
  return str(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}

// method GET/POST/PUT; params go in the query (GET) or a form body; ok(json) on HTTP 200 with JSON.
function api(method, action, params, ok, fail) {
  var parts = [], k, url = API_URL + action, body = null;
  for (k in params) {
    if (params[k] !== null && params[k] !== undefined) {
      parts.push(encodeURIComponent(k) + '=' + encodeURIComponent(params[k]));
    }
  }
  if (method == 'GET') {
    if (parts.length) url += (url.indexOf('?') < 0 ? '?' : '&') + parts.join('&');
  } else {
    body = parts.join('&');
  }
  var x = new XMLHttpRequest();
  x.open(method, url, true);
  if (body !== null) x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
  x.onreadystatechange = function () {
    if (x.readyState != 4) return;
    var r = null;
    try { r = JSON.parse(x.responseText); } catch (e) { r = null; }
    if (x.status == 200 && r) ok(r);
    else if (fail) fail();
    else android.alert(NET_ERROR);
  };
  x.send(body);
}
