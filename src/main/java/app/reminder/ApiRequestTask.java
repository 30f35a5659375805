/*
 * Sends one HTTP request for the page to the configured server and always reports the outcome
 * through window.mrtApiDone, tagged with the caller's callback name. The path is checked first,
 * the stored session token is attached, and the response body is read up to a size cap. A token in
 * the response is saved to the account preferences and removed before the page sees the body. Any
 * failure, including a rejected path or an oversized response, becomes status 0 with a fixed
 * network-error body.
 */
package app.reminder;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ApiRequestTask implements Runnable {
    public final JsBridge bridge;
    public final String body;
    public final String callbackName;
    public final String method;
    public final String path;

    public ApiRequestTask(JsBridge bridge, String method, String path, String body, String callbackName) {
        this.bridge = bridge;
        this.method = method;
        this.path = path;
        this.body = body;
        this.callbackName = callbackName;
    }

    @Override
    public final void run() {
        String responseBody;
        InputStream inputStream;
        JsBridge jsBridge = this.bridge;
        Context context = jsBridge.activity;
        String requestMethod = this.method;
        String requestPath = this.path;
        JSONObject result = new JSONObject();
        HttpURLConnection connection = null;
        try {
            if (StreakUtils.isSafePath(requestPath)) {
                // Any method other than exactly POST, including null or a lowercase post, is sent
                // as GET.
                if ("POST".equals(requestMethod)) {
                    requestMethod = "POST";
                } else {
                    requestMethod = "GET";
                }
                connection = (HttpURLConnection) new URL(StreakUtils.getServerUrl(context) + requestPath).openConnection();
                connection.setRequestMethod(requestMethod);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(25000);
                // Redirects are not followed, so a 3xx response reaches the page with its own
                // status and body.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("X-MRT-App", "1.10.8");
                String token = context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("token", "");
                // An empty stored token means signed out, so no auth headers are sent.
                if (!token.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                    connection.setRequestProperty("X-MRT-Token", token);
                }
                if ("POST".equals(requestMethod)) {
                    String requestBody = this.body;
                    // A POST with no body sends an empty JSON object.
                    if (requestBody == null || requestBody.isEmpty()) {
                        requestBody = "{}";
                    }
                    byte[] bytes = requestBody.getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // The fixed length is the UTF-8 byte count, not the character count, so text
                    // with multi-byte characters is sized correctly.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(bytes);
                    outputStream.close();
                }
                int responseCode = connection.getResponseCode();
                // Error statuses carry their body on the error stream. Either stream can be null,
                // and a null stream gives an empty body.
                if (responseCode >= 400) {
                    inputStream = connection.getErrorStream();
                } else {
                    inputStream = connection.getInputStream();
                }
                if (inputStream == null) {
                    responseBody = "";
                } else {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int total = 0;
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        total += read;
                        // The cap counts all bytes read so far. After 244 full reads of 8192 the
                        // total is 1,998,848 and still fits. A 245th full read reaches 2,007,040,
                        // and the whole request is then reported as a network error.
                        if (total <= 2000000) {
                            byteArrayOutputStream.write(buffer, 0, read);
                        } else {
                            throw new IllegalStateException("response too large");
                        }
                    }
                    inputStream.close();
                    responseBody = byteArrayOutputStream.toString("UTF-8");
                }
                // Store a session token from the response and keep it away from the page
                try {
                    JSONObject response = new JSONObject(responseBody);
                    if (response.has("token")) {
                        String newToken = response.optString("token", "");
                        // Only a token of 32 to 128 ASCII letters and digits is stored. A token of
                        // any other shape is not saved but is still removed from the body below.
                        if (newToken.matches("[A-Za-z0-9]{32,128}")) {
                            context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("token", newToken).apply();
                            context.getSharedPreferences("reminders", Context.MODE_PRIVATE).edit().putBoolean("account", true).apply();
                        }
                        response.remove("token");
                        responseBody = response.toString();
                    }
                } catch (Exception ignored) {
                }
                // A 401 clears the session through signOut, after any token in the same response
                // has been handled.
                if (responseCode == 401) {
                    StreakUtils.signOut(context);
                }
                result.put("status", responseCode);
                result.put("body", responseBody);
            } else {
                throw new IllegalArgumentException("bad path");
            }
        } catch (Exception e) {
            try {
                // Status 0 tells the page that no HTTP response was obtained.
                result.put("status", 0);
                result.put("body", "{\"code\":\"network\",\"message\":\"No connection to study-portal.example\"}");
            } catch (Exception ignored) {
            }
        } finally {
            if (connection != null) {
                // The connection is closed on every path, success or failure.
                connection.disconnect();
            }
        }
        // The callback name and body are JSON-quoted, so quotes or newlines in them cannot break
        // the generated script.
        this.bridge.activity.runJs("window.mrtApiDone&&window.mrtApiDone(" + JSONObject.quote(this.callbackName) + "," + result.optInt("status") + "," + JSONObject.quote(result.optString("body", "")) + ")");
    }
}
