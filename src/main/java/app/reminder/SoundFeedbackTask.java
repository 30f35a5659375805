/*
 * Gives answer feedback. A correct answer picks the correct-answer sound and a wrong one the
 * wrong-answer sound, played through the activity's SoundPool. A haptic pulse on the WebView
 * follows.
 */
package app.reminder;

import android.view.HapticFeedbackConstants;
import android.view.View;

import com.welmetor.study.MainActivity;

public final class SoundFeedbackTask implements Runnable {
    public final JsBridge bridge;
    public final boolean correct;

    public SoundFeedbackTask(JsBridge bridge, boolean correct) {
        this.bridge = bridge;
        this.correct = correct;
    }

    @Override
    public final void run() {
        JsBridge jsBridge = this.bridge;
        boolean correct = this.correct;
        MainActivity mainActivity = jsBridge.activity;
        // The sound plays only if its sample has loaded and the sound preference, which defaults
        // to true, is on.
        int soundId = correct ? mainActivity.correctSoundId : mainActivity.wrongSoundId;
        // Play only sounds that finished loading, and only if sound is switched on
        if (mainActivity.soundPool != null && mainActivity.loadedSoundIds.contains(soundId) && StreakUtils.getReminderPrefs(jsBridge.activity).getBoolean("sound", true)) {
            jsBridge.activity.soundPool.play(soundId, 0.7f, 0.7f, 1, 0, 1.0f);
        }
        View view = jsBridge.activity.webView;
        // Haptic feedback happens whether or not the sound setting is on or the sample has loaded.
        if (view != null) {
            view.performHapticFeedback(correct ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.REJECT);
        }
    }
}
