/*
 * Speaks a JsBridge request either from a bundled MP3 asset or through the TTS engine, with the
 * mode fixed by the constructor used. Both paths stop the bundled-voice player first, and the
 * asset path also stops speech. Each path clamps the requested speed to its own range. The asset
 * player is kept on the activity as voiceClipPlayer and is released by stopVoiceClip on completion
 * or on error.
 */
package app.reminder;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.speech.tts.TextToSpeech;

import com.welmetor.study.MainActivity;

public final class VoiceClipTask implements Runnable {
    public final JsBridge bridge;
    // 0: play a bundled voice clip, otherwise: speak the text with TTS
    public final int mode;
    public final float speed;
    public final String text;

    /**
     * Argument order picks the mode. Speed before text gives TTS (mode 1), and the constructor
     * below with text before speed gives the asset clip (mode 0).
     */
    public VoiceClipTask(JsBridge bridge, float speed, String text) {
        this.mode = 1;
        this.bridge = bridge;
        this.speed = speed;
        this.text = text;
    }

    @Override
    public final void run() {
        AssetFileDescriptor assetFileDescriptor = null;
        String text = this.text;
        float speed = this.speed;
        JsBridge jsBridge = this.bridge;
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = jsBridge.activity;
                mainActivity.stopVoiceClip();
                TextToSpeech textToSpeech = mainActivity.tts;
                if (textToSpeech != null) {
                    textToSpeech.stop();
                }
                try {
                    // The text becomes the asset name, so "hello" plays voice/hello.mp3. A missing
                    // asset throws and ends in stopVoiceClip.
                    assetFileDescriptor = mainActivity.getAssets().openFd("voice/" + text + ".mp3");
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    mainActivity.voiceClipPlayer = mediaPlayer;
                    mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                    mainActivity.voiceClipPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                    mainActivity.voiceClipPlayer.prepare();
                    // Speed is clamped to 0.5 to 1.5, so 2.0 plays at 1.5. A value within 0.01 of
                    // normal, such as 1.005, skips setPlaybackParams entirely.
                    float clampedSpeed = Math.max(0.5f, Math.min(1.5f, speed));
                    if (Math.abs(clampedSpeed - 1.0f) > 0.01f) {
                        mainActivity.voiceClipPlayer.setPlaybackParams(new PlaybackParams().setSpeed(clampedSpeed));
                    }
                    mainActivity.voiceClipPlayer.setOnCompletionListener(new PlaybackCompletionListener(mainActivity, 1));
                    mainActivity.voiceClipPlayer.start();
                } catch (Exception e) {
                    mainActivity.stopVoiceClip();
                } finally {
                    // The asset descriptor is closed on every path, failure included, and an error
                    // from close is ignored.
                    if (assetFileDescriptor != null) {
                        try {
                            assetFileDescriptor.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                return;
            }
            default: {
                MainActivity mainActivity = jsBridge.activity;
                if (mainActivity.tts != null) {
                    mainActivity.stopVoiceClip();
                    // Speech rate is clamped more tightly, to 0.5 to 1.3, so a speed of 1.5 speaks
                    // at 1.3. With no engine the request is ignored.
                    jsBridge.activity.tts.setSpeechRate(Math.max(0.5f, Math.min(1.3f, speed)));
                    jsBridge.activity.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "mrt");
                    return;
                }
                return;
            }
        }
    }

    public VoiceClipTask(JsBridge bridge, String text, float speed) {
        this.mode = 0;
        this.bridge = bridge;
        this.text = text;
        this.speed = speed;
    }
}
