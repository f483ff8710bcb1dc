/*
 * Null-tolerant reader over a JSONObject that resolves dotted paths such as 'server.port' through
 * nested objects and converts the value found to the requested type. Every typed getter goes
 * through get and then obj2obj, so a missing path, a wrong type or a failed parse becomes a
 * default of false, 0 or null instead of an exception. Subclasses such as GlobalConfig load their
 * object with setJSONObject.
 */
package com.rendalia.common;

import android.annotation.SuppressLint;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONWrapper {
    private JSONObject mJsonObject = null;

    public JSONWrapper() {}

    public JSONWrapper(JSONObject null_or_obj) {
        setJSONObject(null_or_obj);
    }

    public void setJSONObject(JSONObject null_or_obj) {
        mJsonObject = null_or_obj;
    }

    public JSONObject getJSONObject() {
        return mJsonObject;
    }

    /**
     * Splits the path on '.' and descends one key per step, so 'server.port' reads server, then
     * port. It returns null when no object is set, when a key is missing (JSONObject.get throws
     * and the exception is caught), or when an intermediate value is not an object. Array elements
     * therefore cannot be addressed, and keys containing '.' cannot be reached.
     */
    public Object get(String path) {
        if (mJsonObject == null) {
            return null;
        }
        Object obj = null;
        try {
            obj = mJsonObject;
            String[] stepList = path.split("\\.");
            for(String step : stepList) {
                if (!(obj instanceof JSONObject)) {
                    return null;
                }
                JSONObject jobj = (JSONObject) obj;
                obj = jobj.get(step);
            }
            return obj;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean getBool(String path) {
        Object obj = obj2obj(get(path), Boolean.class);
        // Missing or unconvertible values read as false; strings compare to 'true' ignoring case,
        // and numbers are true when non-zero.
        return (obj == null) ? false : (Boolean) obj;
    }

    public int getInt(String path) {
        Object obj = obj2obj(get(path), Integer.class);
        // Returns 0 when the value is missing or its text is not an integer, as with 3.7 or '12a';
        // the string '12' gives 12.
        return (obj == null) ? 0 : (Integer) obj;
    }

    public long getLong(String path) {
        Object obj = obj2obj(get(path), Long.class);
        return (obj == null) ? 0l : (Long) obj;
    }

    public float getFloat(String path) {
        Object obj = obj2obj(get(path), Float.class);
        return (obj == null) ? 0f : (Float) obj;
    }

    public double getDouble(String path) {
        Object obj = obj2obj(get(path), Double.class);
        return (obj == null) ? 0f : (Double) obj;
    }

    /**
     * Numbers become their text, so 8080 gives '8080'; booleans, objects and missing paths give
     * null.
     */
    public String getString(String path) {
        Object obj = obj2obj(get(path), String.class);
        return (String) obj;
    }

    /**
     * Wraps a nested object in a new wrapper, or returns null when the value is absent or not an
     * object.
     */
    public JSONWrapper getDictionary(String path) {
        Object obj = obj2obj(get(path), JSONObject.class);
        return (obj == null) ? null : new JSONWrapper((JSONObject) obj);
    }

    public JSONArray getArray(String path) {
        return (JSONArray) obj2obj(get(path), JSONArray.class);
    }

    @SuppressLint("DefaultLocale")
    private Object obj2obj(Object obj, Class<?> cls) {
        if (obj == null) {
            // 对象为 null
            return null;
        }
        if (cls.isInstance(obj)) {
            // 类型符合
            return obj;
        }
        // Only numbers convert to text.
        if (String.class.isAssignableFrom(cls)) {
            // 需要 String 但数据不是数字
            if (!(obj instanceof Number)) {
                return null;
            }
            return ((Number) obj).toString();
        }
        // Strings and numbers of another type are parsed from their text; other values yield null.
        if (Number.class.isAssignableFrom(cls)) {
            // 需要数字但数据不是 String 或数字
            if (!(obj instanceof String) && !(obj instanceof Number)) {
                return null;
            }
            try {
                if (Long.class.isAssignableFrom(cls)) {
                    return Long.valueOf(obj.toString());
                }
                if (Integer.class.isAssignableFrom(cls)) {
                    return Integer.valueOf(obj.toString());
                }
                if (Float.class.isAssignableFrom(cls)) {
                    return Float.valueOf(obj.toString());
                }
                if (Double.class.isAssignableFrom(cls)) {
                    return Double.valueOf(obj.toString());
                }
            } catch (Exception e) {
                return null;
            }
        }
        // 'TRUE' and 1 give true, while 'yes' and 0 give false; any other value, such as a
        // JSONObject, gives false.
        if (Boolean.class.isAssignableFrom(cls)) {
            if (obj instanceof String) {
                return "true".equals(((String) obj).toLowerCase());
            }
            if (obj instanceof Number) {
                return ((Number) obj).doubleValue() != 0;
            }
            return false;
        }
        return null;
    }
}
