/*
 * Builds MainActivity under Robolectric with reminders switched on and one high-quality US English
 * voice registered. It then checks that creation loads the bundled page, exposes the bridge to
 * page scripts as "Android", picks that voice once speech starts, records the correct-answer sound
 * once it loads and sets alarms. Both settings are made before setupActivity so that the activity
 * sees them while it is created.
 */
package com.welmetor.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import app.reminder.JsBridge;
import app.reminder.StreakUtils;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startShowsPageAndSetsUpSpeechSoundsAndReminders() {
        StreakUtils.getReminderPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("enabled", true).apply();
        ShadowTextToSpeech.addVoice(new Voice("en-us-x", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Android") instanceof JsBridge);
        // The shadow does not report speech start on its own, so the test calls the stored
        // listener with SUCCESS itself.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(activity.ttsReady);
        assertEquals("en-us-x", activity.tts.getVoice().getName());
        // Reports the correct-answer sound as loaded, so the activity's load listener runs.
        shadowOf(activity.soundPool).notifyResourceLoaded(R.raw.correct, true);
        assertTrue(activity.loadedSoundIds.contains(activity.correctSoundId));
        // With "enabled" set to true in the first step, creation leaves exactly two alarms
        // scheduled.
        assertEquals(2, shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }
}
