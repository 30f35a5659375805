/*
 * Checks the bridge's media and device calls against Robolectric shadows: answer sounds and
 * haptics, clipboard, voice choice, speech, bundled clips, recording, sharing and links. Each test
 * gets an activity whose speech engine has reported a successful start, with six voices registered
 * and every media source given a 1000 ms length. Bridge calls post their work to the main thread,
 * so tests idle the main looper before reading any effect.
 */
package com.welmetor.study;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import app.reminder.JsBridge;

import java.io.File;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    MainActivity activity;
    JsBridge bridge;

    /**
     * The trailing features become the voice's feature set. Passing KEY_FEATURE_NOT_INSTALLED is
     * what makes a voice count as missing.
     */
    static Voice voice(String name, Locale locale, int quality, boolean online, String... features) {
        return new Voice(name, locale, quality, Voice.LATENCY_NORMAL, online, Set.of(features));
    }

    MainActivity start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
        // The shadow engine does not report start-up by itself. Calling the captured listener with
        // SUCCESS runs the activity's TtsInitListener, which the speech and voice tests depend on.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return activity;
    }

    @Before public void setUp() {
        // Every player gets a 1000 ms duration and no preparation delay, so idling the looper by
        // 1000 ms carries a clip or replay to completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Of these six voices, getVoices lists the five English ones and leaves out the French
        // one. Start-up picks us-200 rather than any higher-quality online, not-installed or
        // British voice.
        ShadowTextToSpeech.addVoice(voice("gb-300", Locale.UK, 300, false));
        ShadowTextToSpeech.addVoice(voice("us-200", Locale.US, 200, false));
        ShadowTextToSpeech.addVoice(voice("gb-500", Locale.UK, 500, false));
        ShadowTextToSpeech.addVoice(voice("us-online", Locale.US, 500, true));
        ShadowTextToSpeech.addVoice(voice("us-missing", Locale.US, 400, false, TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED));
        ShadowTextToSpeech.addVoice(voice("fr-500", Locale.FRANCE, 500, false));
        start();
    }

    String lastScript() {
        ShadowLooper.idleMainLooper();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test public void answerPlaysLoadedSampleWhenSoundIsOnAndBuzzesAlways() {
        bridge.answerFeedback(true);
        ShadowLooper.idleMainLooper();
        // Samples load asynchronously. Until notifyResourceLoaded reports them, an answer plays
        // nothing but still triggers haptic feedback 16.
        assertFalse(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.correct));
        assertEquals(16, shadowOf(activity.webView).lastHapticFeedbackPerformed());
        shadowOf(activity.soundPool).notifyResourceLoaded(R.raw.correct, true);
        shadowOf(activity.soundPool).notifyResourceLoaded(R.raw.wrong, true);
        bridge.answerFeedback(true);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.correct));
        // With sound off the loaded wrong-answer sample stays silent. The haptic call still
        // happens and gives 17 for a wrong answer.
        bridge.setSound(false);
        bridge.answerFeedback(false);
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.wrong));
        assertEquals(17, shadowOf(activity.webView).lastHapticFeedbackPerformed());
    }

    @Test public void copyPutsShortTextOnTheClipboard() {
        assertTrue(bridge.copyText("acorn"));
        // The 301-character text is refused and leaves the earlier "acorn" clip on the clipboard.
        assertFalse(bridge.copyText("a".repeat(301)));
        assertEquals("acorn", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test public void voicesListEnglishAndTheChosenOneIsKeptForTheNextStart() throws Exception {
        assertEquals("us-200", activity.tts.getVoice().getName());
        JSONArray voices = new JSONArray(bridge.getVoices());
        assertEquals(5, voices.length());
        bridge.setVoice("gb-500");
        bridge.openTtsSettings();
        ShadowLooper.idleMainLooper();
        assertEquals("gb-500", activity.tts.getVoice().getName());
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // A second start builds a fresh activity that comes up with gb-500, so the choice is
        // stored beyond the activity. getVoices then marks it current and gives its country from
        // the locale.
        start();
        assertEquals("gb-500", activity.tts.getVoice().getName());
        assertTrue(bridge.getVoices().contains("{\"name\":\"gb-500\",\"country\":\"GB\",\"quality\":500,"
                + "\"online\":false,\"missing\":false,\"current\":true}"));
    }

    /**
     * setSpeechRate keeps the rate times 100 in the engine's private params bundle, read here by
     * reflection. 2f arrives as 130 and 0.1f as 50, so rates are clamped to the range 0.5 to 1.3.
     */
    int speechRate() { return ((Bundle) ReflectionHelpers.getField(activity.tts, "mParams")).getInt("rate"); }

    @Test public void speechIsClampedAndRefusedWhenNotReadyOrTooLong() {
        assertTrue(bridge.speak("Hello", 2f));
        ShadowLooper.idleMainLooper();
        assertEquals("Hello", shadowOf(activity.tts).getLastSpokenText());
        assertEquals(130, speechRate());
        bridge.speak("Hi", 0.1f);
        ShadowLooper.idleMainLooper();
        assertEquals(50, speechRate());
        bridge.stopSpeech();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(activity.tts).isStopped());
        // A 4001-character text is refused, as is any text once ttsReady is false.
        assertFalse(bridge.speak("a".repeat(4001), 1f));
        activity.ttsReady = false;
        assertFalse(bridge.speak("Hello", 1f));
    }

    @Test public void bundledClipPlaysAndBadIdIsRefused() {
        // The D1 id is refused, while A1-001 is accepted and starts playing.
        assertFalse(bridge.playClip("D1-001", 1f));
        assertTrue(bridge.playClip("A1-001", 1f));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.voiceClipPlayer.isPlaying());
        bridge.stopClip();
        ShadowLooper.idleMainLooper();
        assertNull(activity.voiceClipPlayer);
        bridge.playClip("A1-001", 1f);
        // Once the 1000 ms length has passed, the clip player is released and the field cleared,
        // just as stopClip does.
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertNull(activity.voiceClipPlayer);
    }

    @Test public void recordingAsksPermissionRecordsAndReplays() throws Exception {
        // Without RECORD_AUDIO the call answers "permission" and asks for it under request code
        // 42. onRequestPermissionsResult turns that code into either a recording start or a
        // failure report.
        assertEquals("permission", bridge.startRecording());
        ShadowLooper.idleMainLooper();
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        // With no clip file on disk, playRecording reports playback done at once.
        bridge.playRecording();
        assertEquals("window.mrtPlayDone&&window.mrtPlayDone()", lastScript());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("ok", bridge.startRecording());
        assertEquals("window.mrtRecStarted&&window.mrtRecStarted()", lastScript());
        File clip = new File(activity.getCacheDir(), "my-voice.m4a");
        assertEquals(clip.getPath(), shadowOf(activity.recorder).getOutputPath());
        // An info event with what 800 ends the recording, reports a kept clip and clears the
        // recorder field.
        shadowOf(activity.recorder).getInfoListener().onInfo(activity.recorder, 800, 0);
        assertEquals("window.mrtRecStopped&&window.mrtRecStopped(true)", lastScript());
        assertNull(activity.recorder);

        // playRecording needs the clip file to exist, and creating an empty one is enough for the
        // replay to start.
        assertTrue(clip.createNewFile());
        bridge.playRecording();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.replayPlayer.isPlaying());
        bridge.stopPlayback();
        ShadowLooper.idleMainLooper();
        assertNull(activity.replayPlayer);
        bridge.playRecording();
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals("window.mrtPlayDone&&window.mrtPlayDone()", lastScript());
        assertNull(activity.replayPlayer);
    }

    @Test public void shareOffersTextToOtherApps() {
        // Only one chooser is started, so the 1001-character text started nothing.
        bridge.share("a".repeat(1001));
        bridge.share("My streak");
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My streak", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void linksOpenOnlyForAllowedHostsAndMail() {
        // The look-alike host is refused while the upper-case subdomain passes, so hosts match
        // case-insensitively and only at a dot boundary. Allowed links carry CATEGORY_BROWSABLE.
        bridge.openUrl("https://notstudy-app.example/x");
        bridge.openUrl("https://EN.study-app.example/help");
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://EN.study-app.example/help", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.openUrl("mailto:help@study-app.example");
        ShadowLooper.idleMainLooper();
        assertEquals("mailto:help@study-app.example", shadowOf(activity).getNextStartedActivity().getDataString());
        // checkActivities(true) makes startActivity fail when nothing resolves the intent. The
        // bridge then reports the failure as a toast in the page.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.openUrl("https://study-app.example/");
        assertEquals("window.mrtToast&&window.mrtToast('No browser found')", lastScript());
    }
}
