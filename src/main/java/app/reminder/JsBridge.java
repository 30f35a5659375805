/*
 * Lets the page in a WebView call into the app, and each public method here is exposed to its
 * JavaScript. Page input is checked first: the learning state is validated, then written
 * atomically under a shared lock. Reminder and account settings go to preferences, and settings
 * come back to the page as JSON. UI, media and navigation work is posted to the activity's main
 * handler as small task objects, each chosen by a mode or action code. API requests run on the
 * activity's executor and answer through a callback id.
 */
package app.reminder;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.AtomicFile;
import android.webkit.JavascriptInterface;

import com.welmetor.study.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavascriptInterface methods are called on a WebView background thread, not the UI thread, which
 * is why anything touching views, media or intents is posted to mainHandler instead of being done
 * inline.
 */
public final class JsBridge {
  public final MainActivity activity;

  public JsBridge(MainActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public String loadState() {
    return StreakUtils.readLearningState(activity);
  }

  @JavascriptInterface
  public boolean saveState(String json) {
    // Oversized or null input is refused before any parsing cost.
    if (json == null || json.length() > 4_000_000) return false;
    try {
      JSONObject state = new JSONObject(json);
      // getInt and getJSONArray throw when the key is missing or has the wrong type, and that
      // lands in the catch and returns false. The accepted version range is 2 to 9 inclusive, so
      // version 10 is refused.
      int version = state.getInt("version");
      if (version < 2 || version > 9 ||
          state.getJSONArray("completed").length() > 2000 ||
          !(state.get("days") instanceof JSONObject)) return false;
    } catch (Exception ignored) {
      return false;
    }
    boolean ok;
    // Saves from concurrent bridge calls are serialized on this lock, which is held only around
    // the file write.
    synchronized(StreakUtils.fileLock) {
      AtomicFile file = new AtomicFile(new File(activity.getFilesDir(), "learning-state.json"));
      FileOutputStream stream = null;
      try {
        // AtomicFile writes to a separate file that replaces the old one only in finishWrite,
        // while failWrite discards it. A failed save therefore leaves the previous state file
        // intact.
        stream = file.startWrite();
        // The original string is stored verbatim; the parsed JSONObject above is used only for
        // checking.
        stream.write(json.getBytes(StandardCharsets.UTF_8));
        file.finishWrite(stream); ok = true;
      } catch (Exception ignored) {
        if (stream != null) file.failWrite(stream); ok = false;
      }
    }
    if (ok) { // restart the delayed refresh so rapid saves post it once
      activity.mainHandler.removeCallbacks(activity.refreshTask);
      activity.mainHandler.postDelayed(activity.refreshTask, 1200);
    }
    return ok;
  }

  @JavascriptInterface
  public String getSettings() {
    try {
      JSONObject out = new JSONObject();
      // The defaults apply when nothing is stored yet: reminder off at 20:00, with ongoing and
      // sound on.
      out.put("reminder", StreakUtils.getReminderPrefs(activity).getBoolean("enabled", false));
      out.put("hour", StreakUtils.getReminderPrefs(activity).getInt("hour", 20));
      out.put("minute", StreakUtils.getReminderPrefs(activity).getInt("minute", 0));
      out.put("ongoing", StreakUtils.getReminderPrefs(activity).getBoolean("ongoing", true));
      out.put("sound", StreakUtils.getReminderPrefs(activity).getBoolean("sound", true));
      out.put("notifPermission", StreakUtils.notificationsAllowed(activity));
      out.put("reminderAllowed", StreakUtils.practiceChannelEnabled(activity));
      out.put("tts", activity.ttsReady);
      out.put("version", "1.10.8");
      out.put("server", StreakUtils.getAccountPrefs(activity).getString("server", "main"));
      return out.toString();
    } catch (Exception e) { return "{}"; }
  }

  @JavascriptInterface
  public boolean isLoggedIn() {
    // Being signed in means only that a non-empty token is stored; it is not checked against the
    // server.
    return !StreakUtils.getAccountPrefs(activity).getString("token", "").isEmpty();
  }

  @JavascriptInterface
  public void logout() {
    StreakUtils.signOut(activity);
    activity.mainHandler.post(activity.refreshTask);
  }

  @JavascriptInterface
  public void setServer(String host) {
    // Any value other than "intl", null included, selects "main".
    String target = "intl".equals(host) ? "intl" : "main";
    // Choosing the current server again returns early, so it does not sign the user out.
    if (target.equals(StreakUtils.getAccountPrefs(activity).getString("server", "main"))) return;
    StreakUtils.signOut(activity); // switching servers signs the user out first
    StreakUtils.getAccountPrefs(activity).edit().putString("server", target).apply();
  }

  // the callback id must be a plain identifier before the request is queued
  @JavascriptInterface
  public void api(String callbackId, String method, String path, String body) {
    // If the callback id is rejected, no task is queued and no answer is sent.
    if (callbackId == null || !callbackId.matches("[A-Za-z0-9_]{1,40}")) return;
    // The request runs off the UI thread, and ApiRequestTask carries the callback id so the reply
    // can be routed back to the page.
    activity.executor.execute(new ApiRequestTask(this, method, path, body, callbackId));
  }

  @JavascriptInterface
  public void setReminder(boolean enabled, int hour, int minute) {
    // Hour and minute are clamped rather than rejected, for example hour 25 becomes 23 and minute
    // -5 becomes 0.
    StreakUtils.getReminderPrefs(activity).edit()
        .putBoolean("enabled", enabled)
        .putInt("hour", Math.max(0, Math.min(23, hour)))
        .putInt("minute", Math.max(0, Math.min(59, minute))).apply();
    // When disabling, notification id 32 is also removed, not just future scheduling.
    if (!enabled) {
      NotificationManager notifications = activity.getSystemService(NotificationManager.class);
      if (notifications != null) notifications.cancel(32);
    }
    StreakUtils.scheduleReminders(activity);
    // The permission request happens only when turning the reminder on, after scheduling is
    // already updated.
    if (enabled) requestNotifications();
  }

  @JavascriptInterface
  public void setOngoing(boolean enabled) {
    StreakUtils.getReminderPrefs(activity).edit().putBoolean("ongoing", enabled).apply();
    activity.mainHandler.post(activity.refreshTask);
    if (enabled) requestNotifications();
  }

  @JavascriptInterface
  public void setSound(boolean enabled) {
    StreakUtils.getReminderPrefs(activity).edit().putBoolean("sound", enabled).apply();
  }

  @JavascriptInterface
  public void requestNotifications() {
    // When notifications are already allowed, only a refresh is needed; otherwise
    // ActivityActionTask with code 1 runs on the main thread.
    if (StreakUtils.notificationsAllowed(activity)) activity.mainHandler.post(activity.refreshTask);
    else activity.mainHandler.post(new ActivityActionTask(this, 1));
  }

  @JavascriptInterface
  public boolean testReminder() {
    // Returns false without posting anything when the practice channel is disabled, so the page
    // can tell the user why nothing appeared.
    if (!StreakUtils.practiceChannelEnabled(activity)) return false;
    StreakUtils.showPracticeReminder(activity);
    return true;
  }

  @JavascriptInterface
  public void openNotificationSettings() {
    activity.mainHandler.post(new ActivityActionTask(this, 0));
  }

  @JavascriptInterface
  public void answerFeedback(boolean correct) {
    activity.mainHandler.post(new SoundFeedbackTask(this, correct));
  }

  @JavascriptInterface
  public boolean copyText(String text) {
    // Text over 300 characters is refused. A missing clipboard service throws on the cast's use,
    // which is caught and returns false.
    if (text == null || text.length() > 300) return false;
    try {
      ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setPrimaryClip(ClipData.newPlainText("Study Companion", text));
      return true;
    } catch (Exception ignored) { return false; }
  }

  @JavascriptInterface
  public boolean ttsReady() { return activity.ttsReady; }

  @JavascriptInterface
  public String getVoices() {
    JSONArray out = new JSONArray();
    try {
      // With no engine yet, the page gets an empty list rather than an error.
      if (activity.tts == null) return "[]";
      Set<Voice> voices = activity.tts.getVoices();
      Voice current = activity.tts.getVoice();
      if (voices == null) return "[]";
      for (Voice v : voices) {
        // Only voices whose locale language is "en" are listed, for any country.
        if (v.getLocale() == null || !"en".equals(v.getLocale().getLanguage())) continue;
        Set<String> f = v.getFeatures();
        // The missing flag marks voices the engine lists but reports as not installed.
        boolean missing = f != null && f.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
        JSONObject item = new JSONObject();
        item.put("name", v.getName());
        item.put("country", v.getLocale().getCountry());
        item.put("quality", v.getQuality());
        item.put("online", v.isNetworkConnectionRequired());
        item.put("missing", missing);
        // The current voice is matched by name, so it needs a non-null current voice.
        item.put("current", current != null && v.getName().equals(current.getName()));
        out.put(item);
      }
    } catch (Exception ignored) {}
    return out.toString();
  }

  @JavascriptInterface
  public void setVoice(String name) {
    // VoiceSelectTask mode 0 selects a voice by name, and share uses the same task with mode 1.
    activity.mainHandler.post(new VoiceSelectTask(this, name, 0));
  }

  @JavascriptInterface
  public void openTtsSettings() {
    activity.mainHandler.post(new ActivityActionTask(this, 9));
  }

  @JavascriptInterface
  public boolean speak(String text, float rate) {
    // A true result means the request was queued, not that speech started. Text over 4000
    // characters is refused.
    if (!activity.ttsReady || text == null || text.length() > 4000) return false;
    activity.mainHandler.post(new VoiceClipTask(this, rate, text));
    return true;
  }

  @JavascriptInterface
  public void stopSpeech() {
    activity.mainHandler.post(new ActivityActionTask(this, 8));
  }

  @JavascriptInterface
  public boolean playClip(String id, float rate) {
    // Accepts ids such as "B2-045", while "D1-045" or "B2-45" are rejected.
    if (id == null || !id.matches("[ABC][12]-[0-9]{3}")) return false;
    activity.mainHandler.post(new VoiceClipTask(this, id, rate));
    return true;
  }

  @JavascriptInterface
  public void stopClip() {
    activity.mainHandler.post(new ActivityActionTask(this, 7));
  }

  @JavascriptInterface
  public String startRecording() {
    // When permission is missing, nothing is recorded; the page gets "permission" while the
    // request is posted and must call again after a grant.
    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      activity.mainHandler.post(new ActivityActionTask(this, 2));
      return "permission";
    }
    activity.mainHandler.post(new ActivityActionTask(this, 3));
    return "ok";
  }

  @JavascriptInterface
  public void stopRecording() {
    activity.mainHandler.post(new ActivityActionTask(this, 4));
  }

  @JavascriptInterface
  public void playRecording() {
    activity.mainHandler.post(new ActivityActionTask(this, 5));
  }

  @JavascriptInterface
  public void stopPlayback() {
    activity.mainHandler.post(new ActivityActionTask(this, 6));
  }

  @JavascriptInterface
  public void exportProgress() {
    activity.mainHandler.post(new ActivityActionTask(this, 10));
  }

  @JavascriptInterface
  public void importProgress() {
    activity.mainHandler.post(new ActivityActionTask(this, 11));
  }

  @JavascriptInterface
  public void share(String payload) {
    // Payloads over 1000 characters are dropped silently, with no result returned to the page.
    if (payload == null || payload.length() > 1000) return;
    activity.mainHandler.post(new VoiceSelectTask(this, payload, 1));
  }

  // only https links to the allowed hosts, or short mailto links, are opened
  @JavascriptInterface
  public void openUrl(String address) {
    try {
      Uri uri = Uri.parse(address);
      // The host is lowercased with Locale.ROOT so the checks below ignore case. A URI without a
      // host gives "", which matches no https entry.
      String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
      String scheme = uri.getScheme();
      // Each https host is allowed either exactly or with a leading-dot suffix, so only true
      // subdomains match: "a.b.example" passes for "b.example", but "ab.example" does not. For
      // mailto, the whole address string must be under 300 characters.
      boolean safe = ("https".equals(scheme) && (host.equals("study-app.example")
              || host.endsWith(".study-app.example") || host.equals("zarinpal.com")
              || host.endsWith(".zarinpal.com") || host.equals("wa.me")
              || host.equals("api.whatsapp.com")))
          || ("mailto".equals(scheme) && address.length() < 300);
      // Anything that fails the check, or a parse exception, is ignored with no result to the
      // page.
      if (safe) activity.mainHandler.post(new JsOrUrlTask(this, uri, 1));
    } catch (Exception ignored) {}
  }

  @JavascriptInterface
  public String takeAction() {
    // The action is read and then cleared, so each pending action is returned once and later calls
    // get "" until a new one is set.
    String action = activity.pendingAction;
    activity.pendingAction = "";
    return action == null ? "" : action;
  }
}
