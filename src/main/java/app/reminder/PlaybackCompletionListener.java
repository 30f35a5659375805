/*
 * Ends a MediaPlayer run when it reaches the end of its audio. Mode 0 is the recorded-clip player
 * set up by ActivityActionTask mode 5: it releases the clip and tells the page through
 * mrtPlayDone. Any other mode is the bundled-voice player from VoiceClipTask, which is only
 * stopped and sends the page no notice.
 */
package app.reminder;

import android.media.MediaPlayer;

import com.welmetor.study.MainActivity;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    // 0: recorded clip finished, otherwise: voice asset finished
    public final int mode;
    public final MainActivity activity;

    public PlaybackCompletionListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        switch (this.mode) {
            case 0: {
                this.activity.stopReplay();
                this.activity.runJs("window.mrtPlayDone&&window.mrtPlayDone()");
                return;
            }
            default: {
                this.activity.stopVoiceClip();
                return;
            }
        }
    }
}
