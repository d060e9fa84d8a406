/*
 * Turns HTTP request bodies and string maps into text for debug logging. getRequestBodyString
 * converts form bodies into a JSON object through mapToJson and copies any other body out as UTF-8
 * text. logLongString splits long text into pieces of 2000 characters, so each piece goes out in
 * its own log call.
 */
package app.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志辅助类型
 */
public class HttpLogUtils {

    public static String getRequestBodyString(Request request) {
        try {
            // Works on a rebuilt request; a request without a body gives an empty string.
            Request copy = request.newBuilder().build();
            if (copy.body() == null) {
                return "";
            }
            final Buffer buffer = new Buffer();

            // Form fields go into a HashMap with their still-encoded names and values, so a
            // repeated field name keeps only its last value and field order is lost.
            if (copy.body() instanceof FormBody) {
                FormBody body = (FormBody) copy.body();
                Map<String, String> bodyParams = new HashMap<>();
                for (int i = 0; i < body.size(); i++) {
                    bodyParams.put(body.encodedName(i), body.encodedValue(i));
                }
                JSONObject json = mapToJson(bodyParams);
                return json.toString();
            }

            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (IOException e) {
            return "something error when show requestBody.";
        }
    }

    @SuppressLint({"SecDev_Quality_DR_17"})
    public static void logLongString(String tag, String longString) {
        // The loop runs length/2000 + 1 times and breaks on an empty piece. For example, 4500
        // characters log as 0-2000, 2000-4000 and 4000-4500 under the tag with 0, 1 and 2
        // appended. Exactly 4000 characters stops on the third pass with nothing left.
        for (int i = 0; i <= longString.length() / 2000; i++) {
            int start = i * 2000;
            int end = (i + 1) * 2000;
            end = end > longString.length() ? longString.length() : end;
            if (start == end) {
                break;
            }
            Logger.debug(tag + i, longString.substring(start, end));
        }
    }

    public static JSONObject mapToJson(Map<String, ? extends Object> map) {
        if (map == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        // Entries with an empty key are skipped. Nested maps recurse, null values become empty
        // strings, and other values become their toString text.
        for (String key : map.keySet()) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            Object value = map.get(key);
            if (value instanceof Map) {
                Map oldValue = (Map) value;
                JSONObject mapJson = mapToJson(oldValue);
                try {
                    jsonObject.put(key, mapJson);
                } catch (JSONException e) {
                }
            } else if (value instanceof List) {
                // List elements are assumed to be maps. The array is put under the key as each
                // element is added, so an empty list leaves the key out.
                List<? extends Map> lValue = (List<? extends Map>) value;
                JSONArray jsonArray = new JSONArray();
                for (Map mapValue : lValue) {
                    jsonArray.put(mapToJson(mapValue));
                    try {
                        jsonObject.put(key, jsonArray);
                    } catch (JSONException e) {

                    }
                }
            } else {
                try {
                    jsonObject.put(key, value == null ? "" : value.toString());
                } catch (JSONException e) {
                }
            }
        }
        return jsonObject;
    }
}
