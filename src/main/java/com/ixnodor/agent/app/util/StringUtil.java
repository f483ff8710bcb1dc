/*
 * Static text helpers for the agent: flattening a Throwable into one '#'-separated line, replacing
 * literal substrings and characters, checking for blank text, splitting on a character while
 * dropping empty pieces, building UUID-formatted identifiers from clock readings and the device
 * id, and pulling or testing the host part of URLs. printError uses replace to strip tabs and line
 * breaks from the message before printStrackTrace appends the frames, so the result stays on one
 * line. isAddHeader checks a run flag first and then isExist's substring match against a map's
 * values. No method keeps state between calls.
 */
package com.ixnodor.agent.app.util;

import com.ixnodor.agent.app.mobile.EventsHolder;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * Each frame's toString is followed by '#', so two frames give 'frame1#frame2#' with a
     * trailing separator; an empty array gives an empty string.
     */
    public static String printStrackTrace(StackTraceElement[] stackTraceStr) {
        StringBuilder traceStr = new StringBuilder();//存放异常堆栈信息
        for (StackTraceElement ste : stackTraceStr) {
            traceStr.append(ste.toString()).append("#");
        }
        return traceStr.toString();
    }

    /**
     * Produces the message, then '#', then the frames; a message 'bad\nvalue' becomes 'bad value#'
     * followed by the frame list, and a null message becomes 'No messages.#'.
     */
    public static String printError(Throwable e) {
        StringBuilder builder = new StringBuilder();
        String msg = e.getMessage();
        if (msg != null) {
            msg = replace(msg, "\t", " ");
            msg = replace(msg, "\r", " ");
            msg = replace(msg, "\n", " ");
            builder.append(msg);
            builder.append("#");
        } else {
            builder.append("No messages.#");
        }
        builder.append(printStrackTrace(e.getStackTrace()));
        return builder.toString();

    }

    /**
     * Scans with a sliding window of oldStr's length. When the window equals oldStr it emits
     * newStr and empties the window; otherwise it emits the window's first char and slides by one,
     * so matches never overlap. For 'aaa' with 'aa' replaced by 'b' the result is 'ba'. A null
     * argument or no occurrence returns str itself, and an empty oldStr returns str unchanged
     * because the window never has length zero.
     */
    public static String replace(String str, String oldStr, String newStr) {
        if (str == null || newStr == null || oldStr == null)
            return str;
        int index = str.indexOf(oldStr);
        if (index < 0)
            return str;
        StringBuilder builder = new StringBuilder();
        StringBuilder findBuilder = new StringBuilder();
        int findLen = oldStr.length();
        for (int i = 0; i < str.length(); i++) {
            findBuilder.append(str.charAt(i));
            if (findBuilder.length() != findLen)
                continue;
            if (findBuilder.toString().equals(oldStr)) {
                builder.append(newStr);
                findBuilder.delete(0, findBuilder.length());
            } else {
                builder.append(findBuilder.charAt(0));
                findBuilder.delete(0, 1);
            }
        }
        // Flushes the last partial window, which holds fewer than oldStr.length() unmatched chars.
        builder.append(findBuilder);
        return builder.toString();
    }

    /**
     * Replaces every occurrence of oldChar, so 'a,b' with ',' replaced by '; ' gives 'a; b'; a
     * null str or newStr, or no occurrence, returns str unchanged.
     */
    public static String replace(String str, char oldChar, String newStr) {
        if (str == null || newStr == null)
            return str;
        int index = str.indexOf(String.valueOf(oldChar));
        if (index < 0)
            return str;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch == oldChar) {
                builder.append(newStr);
            } else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    /**
     * True for null, for empty text and for text made only of characters that trim() removes, such
     * as '  \t'.
     */
    public static boolean isEmpty(String str) {
        if (str == null) {
            return true;
        }
        if (str.equals("")) {
            return true;
        }
        if (str.trim().equals("")) {
            return true;
        }
        return false;
    }

    /**
     * Splits on ch and drops empty pieces, so split(',', ',a,,b,') yields [a, b]; null input
     * yields an empty list, never null.
     */
    public static List<String> split(char ch, String str) {
        List<String> splitList = new ArrayList<>();
        if (str == null) {
            return splitList;
        }
        StringBuilder splitBuilder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char curCh = str.charAt(i);
            if (curCh == ch) {
                if (splitBuilder.length() > 0) {
                    if (splitBuilder.length() > 0) {
                        splitList.add(splitBuilder.toString());
                        splitBuilder.delete(0, splitBuilder.length());
                    }
                }
                continue;
            }
            splitBuilder.append(curCh);
        }
        if (splitBuilder.length() > 0) {
            splitList.add(splitBuilder.toString());
        }
        return splitList;
    }

    /**
     * Builds a UUID-formatted string in two steps. First it makes a base UUID from clock values,
     * mixed with hash codes of the device id when EventsHolder supplies one. Then it makes a final
     * UUID whose high half is the base string's hash code and whose low half ORs that hash with
     * the hash of the current time text. Both halves come from 32-bit int hash codes widened to
     * long.
     */
    public static String getUniqueID() {
        String did = EventsHolder.deviceId();
        String baseId = null;
        if (did == null) {
            baseId = new UUID(System.currentTimeMillis(), System.nanoTime()).toString();
        } else {
            baseId = new UUID((String.valueOf(System.nanoTime()) + System.currentTimeMillis()).hashCode(),
                    (did + System.currentTimeMillis()).hashCode()).toString();
        }
        String timeStr = String.valueOf(System.currentTimeMillis()) + System.nanoTime();
        return new UUID(baseId.hashCode(),
                baseId.hashCode() | timeStr.hashCode()).toString();
    }

    /**
     * True when any non-blank value in the map occurs as a substring of url; keys are ignored. A
     * null or empty map or url gives false, and any exception during the scan also ends it with
     * false.
     */
    @SuppressWarnings("all")
    public static boolean isExist(HashMap<String, String> map, String url) {
        try {
            if (map == null || url == null) {
                return false;
            }
            if (map.isEmpty() || url.equals("")) {
                return false;
            }
            for (String k : map.keySet()) {
                String v = map.get(k).toString().trim();
                if (v.equals("")) {
                    continue;
                }
                if (url.indexOf(v) >= 0) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * True only when isRun is set and isExist finds one of the map's values inside url.
     */
    public static boolean isAddHeader(boolean isRun, String url, HashMap<String, String> map) {
        if (!isRun) {
            return false;
        }
        if (!isExist(map, url)) {
            return false;
        }
        return true;
    }

    /**
     * Matches by substring of the parsed host, so domain 'example.com' matches host
     * 'api.example.com'; a URL that java.net.URL cannot parse prints its stack trace and gives
     * false.
     */
    public static boolean hasDomain(String strURL, String domain) {
        boolean flag = false;
        try {
            URL url = new URL(strURL);
            String host = url.getHost();
            flag = host.contains(domain);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns the host of a parseable URL and otherwise the input unchanged, so 'not a url' comes
     * back as is.
     */
    public static String getDomain(String strURL) {
        String domain = strURL;
        try {
            URL url = new URL(strURL);
            domain = url.getHost();
        } catch (Exception e) {
        }
        return domain;
    }

    public static String parseUrlDomain(String input) {
        if (input != null) {
            String str = input;
            if (!(str.toLowerCase().startsWith("http://")
                    || str.toLowerCase().startsWith("https://"))) {
                str = "http://" + str;
            }
            String domain = "";
            Pattern pattern = Pattern.compile("://[^/]+");
            Matcher matcher = pattern.matcher(str);
            if (matcher.find()) {
                domain = matcher.group().substring(3);
            }
            if (domain.trim().indexOf("?") > -1) {
                domain = domain.substring(0, domain.indexOf("?"));
            }
            return domain;
        }
        return "";
    }

    /**
     * Only checks the digit count: a value whose decimal text has exactly 13 characters, such as
     * 1234567890123, counts as a millisecond timestamp.
     */
    public static boolean isTimestamp(long time) {
        boolean flag = false;
        try {
            int length = String.valueOf(time).length();
            if (length == 13) {
                flag = true;
            }
        } catch (Exception e) {
        }
        return flag;
    }
}
