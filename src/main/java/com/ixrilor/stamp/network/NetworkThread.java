/*
 * Runs one form-encoded POST on its own thread and reports the outcome to a Handler as a Message.
 * Callers build it from either a string map or a JSON object flattened to strings, then start it.
 * run sends the map with a Basic authorization header and, on HTTP 200, parses the body as JSON.
 * The message's what code is 1 with the parsed JSONObject plus "url", -2 with the non-200 status
 * in arg1, or -1 with the thrown exception in obj.
 */
package com.ixrilor.stamp.network;

import android.os.Handler;
import android.os.Message;

import com.ixrilor.stamp.ESLog;
import com.norletro.echoss.service.sdk.util.Base64Coder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetworkThread extends Thread {

    private final String url;
    private final Map<String, String> formData;
    private static final String USER_AGENT = "SmartCode (Android)";
    private final Handler handler;

    public NetworkThread(String url, Map<String, String> formData,
                         Handler handler) {
        this.url = url;
        this.formData = formData;
        this.handler = handler;
    }

    /**
     * Sends the JSON object's fields as the form, in their order.
     */
    public NetworkThread(String url, JSONObject json, Handler handler) {
        // The LinkedHashMap keeps keys in the order the JSON iterator yields them, so the body
        // lists fields in that order.
        this(url, new LinkedHashMap<String, String>(), handler);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            formData.put(key, json.optString(key));
        }
    }

    @Override
    public void run() {
        String responseStr = null;

        try {
            URL targetUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) targetUrl.openConnection();

            // When openConnection yields null, the whole block is skipped and the handler receives
            // no message at all.
            if (urlConnection != null) {
                // Only the connect phase is bounded, to 10 seconds; no read timeout is set here.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Authorization", "Basic " + Base64Coder.encodeString("YOUR_CLIENT_ID:YOUR_CLIENT_SECRET"));
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                OutputStream os = urlConnection.getOutputStream();

                // Joins URL-encoded entries as key=value pairs with '&' between them and none after
                // the last, e.g. {a=1, b=2} gives "a=1&b=2" in map order. An empty map sends an empty
                // body.
                Iterator<String> iterator = formData.keySet().iterator();
                String str = "";
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = formData.get(key);
                    if (iterator.hasNext()) {
                        str += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") + "&";
                    } else {
                        str += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
                    }
                }
                os.write(str.getBytes("UTF-8"));
                os.flush();
                os.close();

                // getResponseCode waits for the server's reply, which can only come after the body
                // has been written and the stream closed.
                int status = urlConnection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    InputStream is = urlConnection.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];

                    while (true) {
                        int read = is.read(buf, 0, buf.length);
                        if (read == -1)
                            break;
                        baos.write(buf, 0, read);
                    }
                    is.close();
                    byte[] response = baos.toByteArray();
                    // The bytes are decoded with the platform default charset. A body that is not
                    // a JSON object makes the JSONObject constructor throw, which ends in the -1
                    // error message.
                    responseStr = new String(response);

                    // Notify the UI
                    JSONObject requestJSON = new JSONObject(responseStr);
                    // Adding "url" lets a handler shared by several requests tell which endpoint
                    // the reply belongs to.
                    requestJSON.put("url", url);
                    Message msg = Message.obtain(handler, 1);
                    msg.obj = requestJSON;
                    msg.sendToTarget();
                } else {
                    // The log line also includes the encoded form body that was sent.
                    ESLog.d("HTTP returned :  " + status + "\nFOR : " + targetUrl + ":" + str);
                    Message msg = Message.obtain(handler, -2);
                    msg.arg1 = status;
                    msg.sendToTarget();
                }
                urlConnection.disconnect();
            }
        } catch (Exception ex) {
            ESLog.d("NetworkThread", "Error accessing book search", ex);
            Message msg = Message.obtain(handler, -1);
            msg.obj = ex;
            msg.sendToTarget();
        }
    }
}
