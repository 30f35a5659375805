package com.welmetor.study;

import app.reminder.ActivityActionTask;
import app.reminder.JsBridge;
import app.reminder.JsOrUrlTask;
import app.reminder.ReturnToBackCallback;
import app.reminder.SoundLoadListener;
import app.reminder.StreakUtils;
import app.reminder.TtsInitListener;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shows the bundled study page in a WebView that holds the JsBridge, and owns the speech engine,
 *  answer sounds, players and recorder that the bridge's tasks work through. */
public class MainActivity extends Activity {
    /** A sound id that has not loaded, and the mode of refreshTask (the default refresh). */
    public static final int UNSET = -1;

    public WebView webView;
    public TextToSpeech tts;
    public volatile boolean ttsReady;
    public MediaRecorder recorder;
    public MediaPlayer replayPlayer;      // replays the recorded clip
    public MediaPlayer voiceClipPlayer;  // plays the bundled voice clips
    public long recordStartMillis;
    public SoundPool soundPool;
    public final Set<Integer> loadedSoundIds = new HashSet<>(); // sample ids that finished loading
    public int correctSoundId = UNSET;
    public int wrongSoundId = UNSET;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ActivityActionTask refreshTask = new ActivityActionTask(this, UNSET);
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile String pendingAction;
    private JsBridge bridge;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new JsBridge(this);
        webView.addJavascriptInterface(bridge, "Android");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
        tts = new TextToSpeech(this, new TtsInitListener(this));
        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build()).build();
        soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
        correctSoundId = soundPool.load(this, R.raw.correct, 1);
        wrongSoundId = soundPool.load(this, R.raw.wrong, 1);
        keepAction(getIntent());
        StreakUtils.scheduleReminders(this);
    }

    /** A widget or notification tap re-enters here (SINGLE_TOP | CLEAR_TOP). */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        keepAction(intent);
    }

    /** Keeps the intent's action for the page's takeAction() and tells the page it waits. */
    private void keepAction(Intent intent) {
        pendingAction = intent.getStringExtra("mrt_action");
        if (pendingAction != null) runJs("window.mrtActionWaiting&&window.mrtActionWaiting()");
    }

    /** The page answers "true" when it handled back itself. */
    @Override public void onBackPressed() {
        webView.evaluateJavascript("window.mrtBack&&window.mrtBack()", new ReturnToBackCallback(this));
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 41 && StreakUtils.notificationsAllowed(this)) mainHandler.post(refreshTask);
        else if (requestCode == 42 && granted) mainHandler.post(new ActivityActionTask(bridge, 3));
        else if (requestCode == 42) runJs("window.mrtRecStopped&&window.mrtRecStopped(false)");
    }

    /** 51: the export document chosen; 52: the document to import, checked by saveState. */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        boolean ok = false;
        if (requestCode == 51) {
            try (OutputStream out = getContentResolver().openOutputStream(data.getData(), "wt")) {
                out.write(StreakUtils.readLearningState(this).getBytes(StandardCharsets.UTF_8));
                ok = true;
            } catch (Exception ignored) {}
            runJs("window.mrtExportDone&&window.mrtExportDone(" + ok + ")");
        } else if (requestCode == 52) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                ok = bridge.saveState(bytes.toString("UTF-8"));
            } catch (Exception ignored) {}
            runJs("window.mrtImportDone&&window.mrtImportDone(" + ok + ")");
        }
    }

    @Override protected void onDestroy() {
        stopRecording(false);
        stopReplay();
        stopVoiceClip();
        ttsReady = false;
        tts.shutdown();
        tts = null;
        soundPool.release();
        soundPool = null;
        executor.shutdown();
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    /** Evaluates the script in the page on the main thread; callable from any thread. */
    public void runJs(String script) { mainHandler.post(new JsOrUrlTask(this, script, 0)); }

    public void stopReplay() { release(replayPlayer); replayPlayer = null; }

    public void stopVoiceClip() { release(voiceClipPlayer); voiceClipPlayer = null; }

    private static void release(MediaPlayer player) {
        if (player == null) return;
        try { player.stop(); } catch (Exception ignored) {} // not started yet
        player.release();
    }

    /** Ends a recording; with report, tells the page whether a clip was kept. */
    public void stopRecording(boolean report) {
        boolean kept = false;
        if (recorder != null) {
            try { recorder.stop(); kept = true; } catch (Exception ignored) {} // nothing was recorded
            recorder.release();
            recorder = null;
        }
        if (report) runJs("window.mrtRecStopped&&window.mrtRecStopped(" + kept + ")");
    }
}
