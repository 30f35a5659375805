/*
 * Runs one of several activity actions chosen by mode. These are opening settings screens,
 * requesting permissions, recording and replaying a voice clip, stopping audio, opening document
 * pickers and refreshing widgets. Every mode except the default casts the target to JsBridge and
 * works through its activity, while the default expects the MainActivity itself. Recording and
 * replay share the file my-voice.m4a in the cache directory. Their outcomes reach the page through
 * runJs calls to window functions that are guarded by existence checks.
 */
package app.reminder;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.welmetor.study.MainActivity;

import java.io.File;

public final class ActivityActionTask implements Runnable {
    public final int mode;
    public final Object target;

    public ActivityActionTask(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        Object obj = this.target;
        switch (this.mode) {
            case 0: {
                JsBridge jsBridge = (JsBridge) obj;
                // Opens this app's own notification settings by passing the package name as the
                // app-package extra.
                jsBridge.activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, jsBridge.activity.getPackageName()));
                return;
            }
            // Request code 41 comes back with the permission result and tells it apart from the
            // microphone request, which uses 42.
            case 1:
                ((JsBridge) obj).activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 41);
                return;
            case 2:
                ((JsBridge) obj).activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 42);
                return;
            case 3: {
                MainActivity mainActivity = ((JsBridge) obj).activity;
                // Clip playback and speech stop first. An unfinished recording ends with
                // stopRecording(false), not the true that mode 4 passes, before the file is
                // reused.
                mainActivity.stopReplay();
                TextToSpeech textToSpeech = mainActivity.tts;
                if (textToSpeech != null) {
                    textToSpeech.stop();
                }
                if (mainActivity.recorder != null) {
                    mainActivity.stopRecording(false);
                }
                try {
                    // The old recording is deleted first. If the new start fails, mode 5 then
                    // finds no file and reports done at once instead of replaying a stale clip.
                    File file = new File(mainActivity.getCacheDir(), "my-voice.m4a");
                    if (file.exists()) {
                        file.delete();
                    }
                    MediaRecorder mediaRecorder = new MediaRecorder();
                    // The recorder is stored before it is configured, so the catch can release an
                    // instance that was only partly set up.
                    mainActivity.recorder = mediaRecorder;
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mainActivity.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mainActivity.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    mainActivity.recorder.setAudioSamplingRate(44100);
                    mainActivity.recorder.setAudioEncodingBitRate(96000);
                    // RecordingLimitListener stops recording when this 60000 ms limit is reached.
                    mainActivity.recorder.setMaxDuration(60000);
                    mainActivity.recorder.setOutputFile(file.getAbsolutePath());
                    mainActivity.recorder.setOnInfoListener(new RecordingLimitListener(mainActivity));
                    // MediaRecorder needs these setters before prepare, and prepare before start.
                    // Putting the calls in another order makes them throw.
                    mainActivity.recorder.prepare();
                    mainActivity.recorder.start();
                    // The start time is stored only after start succeeded, so a failed start keeps
                    // the earlier value.
                    mainActivity.recordStartMillis = System.currentTimeMillis();
                    mainActivity.runJs("window.mrtRecStarted&&window.mrtRecStarted()");
                    return;
                } catch (Exception e) {
                    // On any failure the recorder is released, with release errors ignored, and
                    // then cleared so later stops skip it. The page then receives
                    // mrtRecStopped(false).
                    MediaRecorder failedRecorder = mainActivity.recorder;
                    if (failedRecorder != null) {
                        try {
                            failedRecorder.release();
                        } catch (Exception ignored) {
                        }
                        mainActivity.recorder = null;
                    }
                    mainActivity.runJs("window.mrtRecStopped&&window.mrtRecStopped(false)");
                    return;
                }
            }
            case 4: {
                MainActivity mainActivity = ((JsBridge) obj).activity;
                // This is a stop requested by the page, and it is the same call the duration limit
                // makes.
                mainActivity.stopRecording(true);
                return;
            }
            case 5: {
                MainActivity mainActivity = ((JsBridge) obj).activity;
                mainActivity.stopReplay();
                TextToSpeech textToSpeech = mainActivity.tts;
                if (textToSpeech != null) {
                    textToSpeech.stop();
                }
                File file = new File(mainActivity.getCacheDir(), "my-voice.m4a");
                // With no recording on disk the page hears at once that playback is done, so it
                // never waits for a completion that cannot come.
                if (!file.exists()) {
                    mainActivity.runJs("window.mrtPlayDone&&window.mrtPlayDone()");
                    return;
                }
                try {
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    // The player is stored before setDataSource, so stopReplay in the catch can
                    // release it if a later step throws. PlaybackCompletionListener mode 0 reports
                    // the normal end.
                    mainActivity.replayPlayer = mediaPlayer;
                    mediaPlayer.setDataSource(file.getAbsolutePath());
                    mainActivity.replayPlayer.setOnCompletionListener(new PlaybackCompletionListener(mainActivity, 0));
                    mainActivity.replayPlayer.prepare();
                    mainActivity.replayPlayer.start();
                    return;
                } catch (Exception e) {
                    mainActivity.stopReplay();
                    mainActivity.runJs("window.mrtPlayDone&&window.mrtPlayDone()");
                    return;
                }
            }
            case 6: {
                MainActivity mainActivity = ((JsBridge) obj).activity;
                mainActivity.stopReplay();
                return;
            }
            case 7: {
                MainActivity mainActivity = ((JsBridge) obj).activity;
                mainActivity.stopVoiceClip();
                return;
            }
            case 8: {
                JsBridge jsBridge = (JsBridge) obj;
                // Stops both speech and the bundled-voice player, while modes 6 and 7 each stop
                // only one player.
                TextToSpeech textToSpeech = jsBridge.activity.tts;
                if (textToSpeech != null) {
                    textToSpeech.stop();
                }
                jsBridge.activity.stopVoiceClip();
                return;
            }
            case 9: {
                JsBridge jsBridge = (JsBridge) obj;
                try {
                    // Some devices lack the TTS settings screen. When starting it throws, the
                    // general settings screen opens instead.
                    jsBridge.activity.startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                } catch (Exception e) {
                    jsBridge.activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
                return;
            }
            // Lets the user choose where to save a JSON file, with study-progress.json as the
            // suggested name. Request code 51 comes back with the result.
            case 10:
                ((JsBridge) obj).activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json").putExtra(Intent.EXTRA_TITLE, "study-progress.json"), 51);
                return;
            // Opens any file type for import under request code 52.
            case 11:
                ((JsBridge) obj).activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 52);
                return;
            default:
                // This is the only mode whose target is the MainActivity itself rather than a
                // JsBridge.
                StreakUtils.refreshAll((MainActivity) obj);
                return;
        }
    }
}
