/* The monitoring agent's page script (ConfManager.jsbuffer). CWWebViewClient puts it into a page
   and then calls ixnodorStartPageMonitor() and IxnodorAddEvent(); the events go as JSON text to
   the "ixnodor" interface (CWWebViewUtil, CalledByWebview). No line comments and no percent
   signs: the script also travels as a javascript: URL. */
(function (w) {
    if (w.ixnodorStartPageMonitor) {
        return;
    }
    var bridge = function () { return w.ixnodor; };
    var page = function () {
        return {url: location.href, domain: location.host, uri: location.pathname};
    };
    var post = function (method, json) {
        try {
            if (bridge()) {
                bridge()[method](JSON.stringify(json));
            }
        } catch (e) {
        }
    };
    var started = false, hooked = false, errors = [], errorTimer = null;

    w.ixnodorStartPageMonitor = function () {
        if (started) {
            return;
        }
        started = true;
        w.addEventListener('error', function (e) {
            errors.push({time: Date.now(), url: e.filename || location.href, msg: String(e.message),
                line: e.lineno || 0, column: e.colno || 0, type: 'js_error',
                stack: e.error && e.error.stack ? String(e.error.stack) : ''});
            if (!errorTimer) {
                errorTimer = setTimeout(function () {
                    var payload = page();
                    payload.error_list = errors;
                    errors = [];
                    errorTimer = null;
                    post('errsend', {type: 'ixnodor_monitor', payload: payload});
                }, 1000);
            }
        });
        var report = function () {
            var p = w.performance;
            if (!p || !p.timing) {
                return;
            }
            var t = p.timing, nav = {pageTime: Date.now()};
            for (var k in t) {
                if (typeof t[k] === 'number') {
                    nav[k] = t[k];
                }
            }
            var payload = page();
            payload.navigationTiming = nav;
            payload.sc_time = t.loadEventEnd || Date.now();
            payload.sc_width = screen.width;
            payload.sc_height = screen.height;
            payload.resourceTiming = p.getEntriesByType ? JSON.parse(JSON.stringify(p.getEntriesByType('resource'))) : [];
            post('ressend', {type: 'ixnodor_monitor', payload: payload});
        };
        if (document.readyState === 'complete') {
            setTimeout(report, 0);
        } else {
            w.addEventListener('load', function () { setTimeout(report, 0); });
        }
    };

    w.IxnodorAddEvent = function () {
        if (hooked) {
            return;
        }
        hooked = true;
        document.addEventListener('click', function (e) {
            var el = e.target;
            while (el && el.tagName !== 'A' && el.tagName !== 'BUTTON' && el.parentNode && el.parentNode.tagName) {
                el = el.parentNode;
            }
            el = el || e.target;
            post('send', {payload: {linkText: (el.innerText || el.value || '').trim().substring(0, 64),
                linkUrl: el.href || ''}});
        }, true);
        var X = w.XMLHttpRequest;
        if (!X) {
            return;
        }
        var open = X.prototype.open, send = X.prototype.send;
        X.prototype.open = function (method, url, async) {
            this._ixnodor = {eve_type: 'xhr', req_url: String(url), req_method: method, is_asyn: async !== false};
            return open.apply(this, arguments);
        };
        X.prototype.send = function (body) {
            var xhr = this, a = xhr._ixnodor;
            if (a) {
                a.req_time = Date.now();
                a.req_size = body ? String(body).length : 0;
                a.timeout = xhr.timeout || 0;
                xhr.addEventListener('readystatechange', function () {
                    if (xhr.readyState === 2 && !a.firstbyte_time) {
                        a.firstbyte_time = Date.now();
                    } else if (xhr.readyState === 4) {
                        a.lastbyte_time = a.cb_start_time = Date.now();
                        a.rep_code = xhr.status;
                        a.code_text = xhr.statusText;
                        a.rep_size = xhr.responseText ? xhr.responseText.length : 0;
                        a.is_err = xhr.status === 0 || xhr.status >= 400 ? 1 : 0;
                        setTimeout(function () {
                            a.cb_end_time = Date.now();
                            a.res_time = a.lastbyte_time - a.req_time;
                            var payload = page();
                            payload.events = [a];
                            post('ajaxsend', {type: 'ixnodor_monitor_ajax', payload: payload});
                        }, 0);
                    }
                });
            }
            return send.apply(this, arguments);
        };
    };
})(window);
