/*
 * Attached to the recorder by ActivityActionTask mode 3, which caps recordings at 60000 ms. When
 * that cap fires it calls stopRecording(true), the same call the page's stop request in mode 4
 * makes.
 */
package app.reminder;

import android.media.MediaRecorder;

import com.welmetor.study.MainActivity;

public final class RecordingLimitListener implements MediaRecorder.OnInfoListener {
    public final MainActivity activity;

    public RecordingLimitListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        // Maximum recording duration reached
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            this.activity.stopRecording(true);
        }
    }
}
