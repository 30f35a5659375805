/*
 * Checks the bridge's account calls against a stub server on a free local port. Each test points
 * the account "url" preference at that server, calls JsBridge.api as the page would, and reads
 * back the callback script that reaches the WebView.
 */
package com.welmetor.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import app.reminder.JsBridge;
import app.reminder.StreakUtils;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.StudyServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String NETWORK = "{\"code\":\"network\",\"message\":\"No connection to study-portal.example\"}";
    HttpServer server;
    MainActivity activity;
    JsBridge bridge;
    SharedPreferences account;

    @Before public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the url preference is
        // written below.
        server = StudyServer.start(0);
        activity = Robolectric.setupActivity(MainActivity.class);
        bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
        account = StreakUtils.getAccountPrefs(activity);
        account.edit().putString("url", "http://127.0.0.1:" + server.getAddress().getPort()).apply();
    }

    @After public void stop() { server.stop(0); }

    /** Calls the bridge as the page does and returns the script that reached the page. */
    String api(String method, String path, String body) throws Exception {
        bridge.api("cb", method, path, body);
        // The executor is single-threaded, so waiting on an empty task returns only after the
        // queued api request has finished and posted its reply. Idling the main looper then
        // delivers that script to the WebView.
        activity.executor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /**
     * JSONObject.quote turns the body into a quoted, escaped string literal, which is how the
     * reply is embedded in the callback.
     */
    static String done(int status, String body) {
        return "window.mrtApiDone&&window.mrtApiDone(\"cb\"," + status + "," + JSONObject.quote(body) + ")";
    }

    @Test public void signInKeepsTokenFromPageAndSendsIt() throws Exception {
        assertEquals(done(200, "{\"email\":\"ann@example.org\"}"),
                api("POST", "/login", "{\"email\":\"ann@example.org\",\"password\":\"pw\"}"));
        assertTrue(bridge.isLoggedIn());
        // Sign-in keeps a 40-character token in the account preferences, though the body handed to
        // the page shows only the email. The following /me call succeeds with it.
        assertEquals(40, account.getString("token", "").length());
        assertEquals(done(200, "{\"email\":\"ann@example.org\"}"), api("GET", "/me", null));
        assertEquals(done(400, "{\"code\":\"missing_fields\"}"), api("POST", "/login", "{\"email\":\"ann@example.org\"}"));
    }

    @Test public void unauthorizedAnswerSignsOut() throws Exception {
        // A 40-character token, the length sign-in stores, makes the bridge count as signed in
        // without a login call.
        account.edit().putString("token", "A".repeat(40)).apply();
        assertEquals(done(401, "{\"code\":\"unauthorized\"}"), api("GET", "/me", null));
        assertFalse(bridge.isLoggedIn());
    }

    @Test public void switchingServerSignsOutOnlyOnChange() {
        account.edit().putString("token", "A".repeat(40)).apply();
        // "main" matches the current server, so the token survives. "intl" differs, so the token
        // is dropped and the new name saved.
        bridge.setServer("main");
        assertTrue(bridge.isLoggedIn());
        bridge.setServer("intl");
        assertFalse(bridge.isLoggedIn());
        assertEquals("intl", account.getString("server", ""));
    }

    @Test public void refusedPathAndUnreachableServerGiveStatusZero() throws Exception {
        // A path containing ".." gets status 0 and the same network body as a stopped server.
        assertEquals(done(0, NETWORK), api("GET", "/../me", null));
        server.stop(0);
        assertEquals(done(0, NETWORK), api("GET", "/me", null));
    }
}
