/*
 * Receives JSON strings that page script in a WebView posts through four @JavascriptInterface
 * entry points, and turns them into monitoring events. Each entry point works only while
 * MobileDispatcher.mServerConfig is non-null with isOpenWebview set. It logs the raw data and
 * hands it to a handler. Each handler runs replaceData, parses the JSON and maps its fields into
 * an event object (MUserEvent, MWebViewAjaxEvent, or MWebViewResourceEvent carrying H5 error or
 * resource-timing strings), then stores it through MobileDispatcher.dbinsert under a table name.
 * Exceptions are caught and logged inside each handler. className comes from the constructor, and
 * requestid is state kept across handleResource calls on one instance.
 */
package com.ixnodor.agent.app.mobile.delegate;

import android.webkit.JavascriptInterface;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MH5ErrorEvent;
import com.ixnodor.agent.app.mobile.events.MH5ResourceTimingEvent;
import com.ixnodor.agent.app.mobile.events.MUserEvent;
import com.ixnodor.agent.app.mobile.events.MWebViewAjaxEvent;
import com.ixnodor.agent.app.mobile.events.MWebViewResourceEvent;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CalledByWebview {
  /**
   * Copied into target_name of ajax, error and resource events and into sender_name of click
   * events; stays empty when the no-argument constructor is used.
   */
  public String className = "";
  /**
   * Null until handleResource parses a non-empty navigationTiming object. It is never reset, so
   * that id is reused as request_id by every later resource event stored by this instance,
   * including resource-only ones.
   */
  public String requestid = null;

  public CalledByWebview(String data) {
    this.className = data;
  }

  public CalledByWebview() {
  }

  /**
   * Android calls interface methods on a WebView-owned thread rather than the UI thread. When the
   * server config is absent or webview monitoring is off, the data is dropped without logging or
   * parsing.
   */
  @JavascriptInterface
  public void send(String data) {
    if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenWebview) {
      CLog.i("[IXNODOR]", "WebView onClick --------- JS Callback Data:" + data);
    } else {
      return;
    }
    handleonClick(data);
  }

  /**
   * Same gate as send; ajax data goes to handleAjax, which accepts only type
   * "ixnodor_monitor_ajax".
   */
  @JavascriptInterface
  public void ajaxsend(String data) {
    if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenWebview) {
      CLog.i("[IXNODOR]", "WebView Ajax ---------- JS Callback Data:" + data);
    } else {
      return;
    }
    handleAjax(data);
  }

  /**
   * Same gate as send; resource data goes to handleResource, which needs type "ixnodor_monitor"
   * and a usable page url.
   */
  @JavascriptInterface
  public void ressend(String data) {
    if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenWebview) {
      CLog.i("[IXNODOR]", "WebView Resource -------- JS Callback Data : " + data);
    } else {
      return;
    }
    handleResource(data);
  }

  /**
   * Same gate as send; error data goes to handleError, which needs type "ixnodor_monitor" and a
   * non-empty error_list.
   */
  @JavascriptInterface
  public void errsend(String data) {
    if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenWebview) {
      CLog.i("[IXNODOR]", "WebView Error ----------- JS Callback Data : " + data);
    } else {
      return;
    }
    handleError(data);
  }

  /**
   * Expects a JSON object with a "payload" object. If the root is not an object, the cast throws,
   * and a missing payload makes getJSONObject throw; both cases are logged and nothing is stored.
   */
  public void handleonClick(String data) {
    try {
      data = replaceData(data);
      JSONTokener value = new JSONTokener(data);
      JSONObject root = (JSONObject) value.nextValue();
      JSONObject payload = root.getJSONObject("payload");
      String linkText = null;
      String linkUrl = null;
      // Both reads share one try, so a missing linkText means linkUrl is never read and stays null
      // even if present, and the event falls back to its defaults.
      try {
        linkText = payload.getString("linkText");
        linkUrl = payload.getString("linkUrl");
      } catch (Exception et) {
        CLog.e("[IXNODOR]", et.getMessage());
      }
      if (linkText != null) {
        linkText = linkText.replace('\n', ' ');
      }
      if (linkUrl != null) {
        linkUrl = linkUrl.replace('\n', ' ');
      }

      MUserEvent event = new MUserEvent();
      event.event_type = "web_click";
      event.timestamp = IxnodorTimer.getIxnodorTimeMilli();
      event.action_name = "web_click";
      // Example: linkText "Buy" gives action_tile "Buy" and event_tag "web_Buy". With no linkText
      // both are "web_click", and a missing linkUrl stores link_url "N".
      event.action_tile = (linkText == null) ? "web_click" : linkText;
      event.event_tag = (linkText == null) ? "web_click" : "web_" + linkText;
      event.sender_name = className;
      event.superview_name = "";
      // Uses the view class name the dispatcher currently holds, not className, which goes to
      // sender_name.
      event.target_name = MobileDispatcher.currViewClassName;
      event.link_url = (linkUrl == null) ? "N" : linkUrl;
      MobileDispatcher.dbinsert(event.toString(), "nest_event_tracking", event, 0);

      // Set only after dbinsert returns without throwing, so a failed insert leaves the previous
      // global event in place.
      MUserEvent.globalUserEvent = event;
    } catch (Exception e) {
      e.printStackTrace();
      CLog.e("[IXNODOR]", "" + "WebView onClick Error : " + e.getMessage());
    }
  }

  public void handleAjax(String data) {
    try {
      data = replaceData(data);
      JSONObject root = new JSONObject(data);
      // isNull is true for a missing key and for JSON null. Only type "ixnodor_monitor_ajax" is
      // handled here, while errors and resources expect "ixnodor_monitor".
      if (!root.isNull("type")) {
        String type = root.optString("type", null);
        if (type != null && type.equals("ixnodor_monitor_ajax")) {
          JSONObject payload = root.getJSONObject("payload");
          String url = payload.optString("url", "");
          String domain = payload.optString("domain", "");
          String uri = payload.optString("uri", "");
          // Here the whole url becomes the domain as-is, whereas handleResource extracts a domain
          // from the url with StringUtil.parseUrlDomain.
          if (domain.equals("") && !url.equals("")) {
            domain = url;
          }

          if (!payload.isNull("events")) {
            JSONArray objs = payload.getJSONArray("events");
            // Each entry becomes its own row in nest_ajax_tracking. A malformed entry is logged
            // and skipped without stopping the rest of the loop.
            if (objs.length() > 0) {
              for (int i = 0; i < objs.length(); i++) {
                try {
                  JSONObject obj = objs.getJSONObject(i);

                  MWebViewAjaxEvent ajaxEvent = new MWebViewAjaxEvent();
                  // A fresh id per entry, so ajax rows from one message share no request id.
                  ajaxEvent.request_id = StringUtil.getUniqueID();
                  ajaxEvent.target_name = this.className;
                  ajaxEvent.link_url = url;
                  ajaxEvent.domain = domain;
                  ajaxEvent.uri = uri;
                  ajaxEvent.timestamp = IxnodorTimer.getIxnodorTimeMilli();
                  ajaxEvent.eve_type = obj.optString("eve_type", "");
                  ajaxEvent.req_url = obj.optString("req_url", "");
                  ajaxEvent.req_method = obj.optString("req_method", "");
                  ajaxEvent.is_asyn = obj.optBoolean("is_asyn", false);
                  // Timing values go through getIxnodorTimeMilli(long). A missing key is passed
                  // in as 0.
                  ajaxEvent.req_time = IxnodorTimer.getIxnodorTimeMilli(obj.optLong("req_time", 0));
                  ajaxEvent.req_size = obj.optLong("req_size", 0);
                  ajaxEvent.firstbyte_time = IxnodorTimer.getIxnodorTimeMilli(obj.optLong("firstbyte_time", 0));
                  ajaxEvent.lastbyte_time = IxnodorTimer.getIxnodorTimeMilli(obj.optLong("lastbyte_time", 0));
                  ajaxEvent.cb_start_time = IxnodorTimer.getIxnodorTimeMilli(obj.optLong("cb_start_time", 0));
                  ajaxEvent.cb_end_time = IxnodorTimer.getIxnodorTimeMilli(obj.optLong("cb_end_time", 0));
                  ajaxEvent.res_time = IxnodorTimer.getIxnodorTimeMilli(obj.optLong("res_time", 0));
                  // Status, size, timeout and error flag default to 0 when absent, and code_text
                  // defaults to an empty string.
                  ajaxEvent.rep_code = obj.optInt("rep_code", 0);
                  ajaxEvent.code_text = obj.optString("code_text", "");
                  ajaxEvent.rep_size = obj.optLong("rep_size", 0);
                  ajaxEvent.timeout = obj.optLong("timeout", 0);
                  ajaxEvent.is_err = obj.optInt("is_err", 0);
                  MobileDispatcher.dbinsert(ajaxEvent.toString(), "nest_ajax_tracking", ajaxEvent, 0);
                } catch (Exception e) {
                  e.printStackTrace();
                  CLog.e("[IXNODOR]", "" + "WebView Ajax Parse Events Error : " + e.getMessage());
                }
              }//for loop
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      CLog.e("[IXNODOR]", "" + "WebView Ajax Parse Error : " + e.getMessage());
    }
  }

  /**
   * Every error in error_list is collected into one MWebViewResourceEvent and stored as a single
   * row via toErrorString, unlike ajax entries, which are stored one row each.
   */
  public void handleError(String data) {
    try {
      data = replaceData(data);
      JSONObject root = new JSONObject(data);
      if (!root.isNull("type")) {
        String type = root.optString("type", null);
        if (type != null && type.equals("ixnodor_monitor")) {
          JSONObject payload = root.getJSONObject("payload");
          String url = payload.optString("url", "");
          String domain = payload.optString("domain", "");
          String uri = payload.optString("uri", "");
          if (domain.equals("") && !url.equals("")) {
            domain = url;
          }

          if (!payload.isNull("error_list")) {
            JSONArray errors = payload.getJSONArray("error_list");
            if (errors.length() > 0) {
              // Built before the loop so all parsed errors share one request_id, timestamp and
              // page url.
              MWebViewResourceEvent event = new MWebViewResourceEvent();
              event.request_id = StringUtil.getUniqueID();
              event.target_name = this.className;
              event.timestamp = IxnodorTimer.getIxnodorTimeMilli();
              event.link_url = url;
              event.domain = domain;
              event.uri = uri;
              int errorCount = 0;
              for (int i = 0; i < errors.length(); i++) {
                try {
                  JSONObject error = errors.getJSONObject(i);
                  MH5ErrorEvent mH5ErrorEvent = new MH5ErrorEvent();
                  mH5ErrorEvent.request_id = StringUtil.getUniqueID();
                  // When StringUtil.isTimestamp rejects the converted error time, the current time
                  // is stored instead.
                  long err_time = IxnodorTimer.getIxnodorTimeMilli(error.optLong("time", 0));
                  if(!StringUtil.isTimestamp(err_time)){
                    err_time = IxnodorTimer.getIxnodorTimeMilli();
                  }
                  mH5ErrorEvent.time = err_time;
                  mH5ErrorEvent.url = error.optString("url", "");
                  mH5ErrorEvent.msg = error.optString("msg", "");
                  mH5ErrorEvent.line = error.optLong("line", 0);
                  mH5ErrorEvent.column = error.optLong("column", 0);
                  mH5ErrorEvent.type = error.optString("type", "");
                  mH5ErrorEvent.stack = error.optString("stack", "");
                  event.error_list.add(mH5ErrorEvent.toString());
                  errorCount++;
                } catch (Exception e) {
                  e.printStackTrace();
                  CLog.e("[IXNODOR]", "" + "WebView Parse Error info : " + e.getMessage());
                }
              }//for loop
              // If every entry failed to parse, errorCount stays 0 and no row is written, even
              // though error_list was non-empty.
              if (errorCount > 0) {
                MobileDispatcher.dbinsert(event.toErrorString(), "nest_resource_tracking", event, 0);
              }

            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      CLog.e("[IXNODOR]", "" + "WebView Error info : " + e.getMessage());
    }
  }

  /**
   * Can store one row combining navigation and resource timing for a page. Navigation timing wins
   * if present; otherwise resource timing alone is stored. Blank or url-less pages are dropped.
   */
  public void handleResource(String data) {
    try {
      data = replaceData(data);

      JSONObject root = new JSONObject(data);
      if (!root.isNull("type")) {
        String type = root.optString("type", null);
        if (type != null && type.equals("ixnodor_monitor")) {

          int navCount = 0;
          int resCount = 0;
          JSONObject payload = root.getJSONObject("payload");
          String url = payload.optString("url", "");
          String domain = payload.optString("domain", "");
          String uri = payload.optString("uri", "");
          // An empty url or "about:blank" ends processing before any event is built.
          if (url.equals("about:blank") || url.equals("")) {
            return;
          }

          // A missing domain is derived from the url, and the check that follows drops the message
          // if that derivation yields an empty string.
          if (domain.equals("")) {
            if (!url.equals("")) {
              domain = StringUtil.parseUrlDomain(url);
            } else {
              return;
            }
          }
          if (domain.equals("")) {
            return;
          }

          MWebViewResourceEvent event = new MWebViewResourceEvent();
          //1、navigationTiming
          if (!payload.isNull("navigationTiming")) {
            try {
              JSONObject navtime = payload.getJSONObject("navigationTiming");
              // An empty navigationTiming object leaves navCount at 0, so it counts as having no
              // navigation data.
              if (navtime.length() > 0) {
                event.pageTime = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("pageTime", 0));
                event.navigationStart = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("navigationStart", 0));
                event.redirectStart = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("redirectStart", 0));
                event.redirectEnd = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("redirectEnd", 0));

                event.fetchStart = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("fetchStart", 0));
                event.domainLookupStart = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("domainLookupStart", 0));
                event.domainLookupEnd = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("domainLookupEnd", 0));

                event.connectStart = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("connectStart", 0));
                event.connectEnd = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("connectEnd", 0));
                event.secureConnectionStart = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("secureConnectionStart", 0));
                event.requestStart = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("requestStart", 0));

                event.responseStart = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("responseStart", 0));
                event.responseEnd = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("responseEnd", 0));

                event.unloadEventStart = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("unloadEventStart", 0));
                event.unloadEventEnd = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("unloadEventEnd", 0));

                event.domLoading = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("domLoading", 0));
                event.domInteractive = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("domInteractive", 0));
                event.domContentLoadedEventStart = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("domContentLoadedEventStart", 0));
                event.domContentLoadedEventEnd = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("domContentLoadedEventEnd", 0));
                event.domComplete = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("domComplete", 0));
                event.loadEventStart = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("loadEventStart", 0));
                event.loadEventEnd = IxnodorTimer.getIxnodorTimeMilli(navtime.optLong("loadEventEnd", 0));

                //如果ResponseEnd为0 DOMLoading进行修正
                if (event.responseEnd == 0 && event.responseStart != 0) {
                  if (event.domLoading > event.responseStart) {
                    event.responseEnd = event.domLoading;
                  } else if (event.domInteractive > event.responseStart) {
                    event.responseEnd = event.domInteractive;
                  } else if (event.domContentLoadedEventStart > event.responseStart) {
                    event.responseEnd = event.domContentLoadedEventStart;
                  } else if (event.domContentLoadedEventEnd > event.responseStart) {
                    event.responseEnd = event.domContentLoadedEventEnd;
                  } else if (event.domComplete > event.responseStart) {
                    event.responseEnd = event.domComplete;
                  }
                }

                //解决domContentLoadedEventEnd为0的情况
                if (event.domContentLoadedEventEnd == 0) {
                  event.domContentLoadedEventEnd = event.domComplete;
                }

                // Screen time is made relative to navigationStart and clamped at 0. For example, a
                // converted sc_time of 5000 and a navigationStart of 3000 give 2000, while
                // anything earlier than navigationStart gives 0.
                event.sc_time = IxnodorTimer.getIxnodorTimeMilli(payload.optLong("sc_time", 0)) - event.navigationStart;
                if (event.sc_time < 0) {
                  event.sc_time = 0;
                }
                event.sc_width = payload.optLong("sc_width", 0);
                event.sc_height = payload.optLong("sc_height", 0);
                navCount++;

                // A new id is generated for each message carrying navigation timing and kept in
                // the field, so later resource-only messages on this instance reuse it.
                requestid = StringUtil.getUniqueID();
              }
            } catch (Exception e) {
              e.printStackTrace();
              CLog.e("[IXNODOR]", "" + "WebView Resource Parse NavigationTiming Error : " + e.getMessage());
            }
          }

          //2、ResourceTiming
          if (!payload.isNull("resourceTiming")) {
            try {
              JSONArray timings = payload.getJSONArray("resourceTiming");
              if (timings.length() > 0) {
                for (int i = 0; i < timings.length(); i++) {
                  try {
                    JSONObject timing = timings.getJSONObject(i);
                    MH5ResourceTimingEvent mH5ResourceTimingEvent = new MH5ResourceTimingEvent();
                    // Unlike navigation timing, resource entries are stored as received, without
                    // getIxnodorTimeMilli.
                    mH5ResourceTimingEvent.connectStart = timing.optLong("connectStart", 0);
                    mH5ResourceTimingEvent.connectEnd = timing.optLong("connectEnd", 0);
                    mH5ResourceTimingEvent.domainLookupStart = timing.optLong("domainLookupStart", 0);
                    mH5ResourceTimingEvent.domainLookupEnd = timing.optLong("domainLookupEnd", 0);
                    mH5ResourceTimingEvent.duration = timing.optLong("duration", 0);
                    // Entries with negative duration are skipped before they are counted or added.
                    if (mH5ResourceTimingEvent.duration < 0) {
                      continue;
                    }
                    mH5ResourceTimingEvent.entryType = timing.optString("entryType", "");
                    mH5ResourceTimingEvent.fetchStart = timing.optLong("fetchStart", 0);
                    //domainLookupStart, domainLookupEnd为0时进行修正
                    if (mH5ResourceTimingEvent.domainLookupStart == 0) {
                      mH5ResourceTimingEvent.domainLookupStart = mH5ResourceTimingEvent.fetchStart;
                    }

                    if (mH5ResourceTimingEvent.domainLookupEnd == 0) {
                      mH5ResourceTimingEvent.domainLookupEnd = mH5ResourceTimingEvent.domainLookupStart;
                    }
                    mH5ResourceTimingEvent.initiatorType = timing.optString("initiatorType", "");
                    mH5ResourceTimingEvent.name = timing.optString("name", "");

                    // checkName returning true drops the entry, which covers empty names and names
                    // ending in Event4Android.js.
                    if (checkName(mH5ResourceTimingEvent.name)) {
                      continue;
                    }
                    mH5ResourceTimingEvent.redirectStart = timing.optLong("redirectStart", 0);
                    mH5ResourceTimingEvent.redirectEnd = timing.optLong("redirectEnd", 0);
                    mH5ResourceTimingEvent.requestStart = timing.optLong("requestStart", 0);
                    //requestStart为0时使用startTime
                    if (mH5ResourceTimingEvent.requestStart == 0) {
                      mH5ResourceTimingEvent.requestStart = timing.optLong("startTime", 0);
                    }
                    mH5ResourceTimingEvent.responseStart = timing.optLong("responseStart", 0);
                    if(mH5ResourceTimingEvent.responseStart == 0){
                      mH5ResourceTimingEvent.responseStart = mH5ResourceTimingEvent.requestStart;//responseStart为0时使用requestStart
                    }
                    mH5ResourceTimingEvent.responseEnd = timing.optLong("responseEnd", 0);
                    if(mH5ResourceTimingEvent.responseEnd == 0){
                      mH5ResourceTimingEvent.responseEnd = mH5ResourceTimingEvent.responseStart;//responseEnd为0时使用responseStart
                    }
                    mH5ResourceTimingEvent.secureConnectionStart = timing.optLong("secureConnectionStart", 0);
                    mH5ResourceTimingEvent.startTime = timing.optLong("startTime", 0);
                    //3、加入resourcetiming信息
                    event.resource_time.add(mH5ResourceTimingEvent.toString());
                    resCount++;
                  } catch (Exception e) {
                    e.printStackTrace();
                    CLog.e("[IXNODOR]", "" + "WebView Resource Parse ResourceTiming Error : " + e.getMessage());
                  }
                }//>>#for
              }
            } catch (Exception e) {
              e.printStackTrace();
              // Resetting resCount means a resource-only row is not written when the array could
              // not be read; this path logs nothing, unlike the other catches.
              resCount = 0;
            }
          }
          // Exactly one row is written at most. With navigation data it is serialized by toString;
          // with only resource entries it uses toResourceTimingString; with neither, nothing is
          // stored.
          if (navCount > 0) { //有navigationTiming信息
            event.request_id = (requestid == null) ? StringUtil.getUniqueID() : requestid;
            event.timestamp = IxnodorTimer.getIxnodorTimeMilli();
            event.target_name = this.className;
            event.link_url = url;
            event.domain = domain;
            event.uri = uri;
            MobileDispatcher.dbinsert(event.toString(), "nest_resource_tracking", event, 0);
          } else if (resCount > 0) { //有resourcetiming信息
            // Here requestid may have been set by an earlier message carrying navigation timing on
            // this instance; otherwise a fresh id is used.
            event.request_id = (requestid == null) ? StringUtil.getUniqueID() : requestid;
            event.timestamp = IxnodorTimer.getIxnodorTimeMilli();
            event.target_name = this.className;
            event.link_url = url;
            event.domain = domain;
            event.uri = uri;
            MobileDispatcher.dbinsert(event.toResourceTimingString(), "nest_resource_tracking", event, 0);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      CLog.e("[IXNODOR]", "" + "WebView Resource Parse Error : " + e.getMessage());
    }

  }

  /**
   * Replaces the two-character sequence backslash plus n, as it appears in JSON text, with "<br>"
   * before parsing, so decoded strings carry "<br>" where a newline was escaped. Null becomes an
   * empty string, which the callers' parsers then reject and log.
   */
  private String replaceData(String data) {
    if (data != null) {
      return data.replace("\\n", "<br>");
    } else {
      return "";
    }
  }

  /**
   * Returns true for names that must not be stored: null, empty, or ending with Event4Android.js.
   */
  private boolean checkName(String name) {

    if (name == null || name.equals("") || name.endsWith("Event4Android.js")) {
      return true;
    }
    return false;
  }
}
