/*
 * Records each SoundPool sample that loaded with status 0 in the activity's loadedSoundIds set.
 * SoundFeedbackTask checks that set before playing, so a sample that failed to load is never
 * played.
 */
package app.reminder;

import android.media.SoundPool;

import com.welmetor.study.MainActivity;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final MainActivity activity;

    public SoundLoadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        if (status == 0) {
            this.activity.loadedSoundIds.add(sampleId);
        }
    }
}
