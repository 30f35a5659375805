/*
 * Acts for a JsBridge in one of two modes. Mode 0 switches speech to the TTS voice whose name is
 * given in text and remembers it. Any other mode offers text to other apps through a share
 * chooser.
 */
package app.reminder;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Iterator;

public final class VoiceSelectTask implements Runnable {
    public final JsBridge bridge;
    // 0: select the named TTS voice, otherwise: share the text
    public final int mode;
    public final String text;

    public VoiceSelectTask(JsBridge bridge, String text, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                TextToSpeech textToSpeech = this.bridge.activity.tts;
                String voiceName = this.text;
                // Without an engine or a name nothing happens and nothing is reported.
                if (textToSpeech != null && voiceName != null) {
                    try {
                        // getVoices can return null. The resulting exception is caught below and
                        // the request is dropped without notice.
                        Iterator<Voice> it = textToSpeech.getVoices().iterator();
                        while (true) {
                            if (it.hasNext()) {
                                Voice next = it.next();
                                if (voiceName.equals(next.getName())) {
                                    // Only a setVoice result of SUCCESS marks speech ready and saves
                                    // the name under the key voice, which TtsInitListener reads on
                                    // its next init. A failed set changes neither.
                                    if (this.bridge.activity.tts.setVoice(next) == TextToSpeech.SUCCESS) {
                                        this.bridge.activity.ttsReady = true;
                                        StreakUtils.getReminderPrefs(this.bridge.activity).edit().putString("voice", voiceName).apply();
                                    }
                                    // The first voice with a matching name ends the search,
                                    // whether or not it could be set.
                                    return;
                                }
                            } else {
                                return;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                return;
            }
            default: {
                JsBridge jsBridge = this.bridge;
                String shareText = this.text;
                jsBridge.activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText), "Share"));
                return;
            }
        }
    }
}
