/*
 * Finishes text-to-speech setup once the engine reports its init result. It sets US English, picks
 * a voice and records in the activity's ttsReady flag whether speech can be used. A voice name
 * saved under the key voice, which VoiceSelectTask writes, wins over the automatic pick. Any
 * exception during setup leaves ttsReady false, and a non-zero init status leaves the flag
 * untouched.
 */
package app.reminder;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.welmetor.study.MainActivity;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MainActivity activity;

    public TtsInitListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onInit(int status) {
        MainActivity mainActivity = this.activity;
        if (status == TextToSpeech.SUCCESS) {
            TextToSpeech textToSpeech = mainActivity.tts;
            if (textToSpeech != null) {
                try {
                    int language = textToSpeech.setLanguage(Locale.US);
                    // Any result other than missing data or not supported counts as usable. This
                    // flag only decides readiness when no voice could be set.
                    boolean languageSupported = language != TextToSpeech.LANG_MISSING_DATA && language != TextToSpeech.LANG_NOT_SUPPORTED;
                    Set<Voice> voices = mainActivity.tts.getVoices();
                    Voice voice = null;
                    if (voices != null) {
                        // Prefer installed offline English voices, US ones first, then higher quality
                        for (Voice next : voices) {
                            if (!next.isNetworkConnectionRequired() && next.getLocale() != null && "en".equals(next.getLocale().getLanguage())) {
                                if (next.getFeatures() == null || !next.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
                                    boolean isUs = "US".equals(next.getLocale().getCountry());
                                    // The current pick is replaced when there is none yet, when a
                                    // US voice meets a non-US pick, or when both match on US-ness
                                    // and the new one has higher quality. Example: with en-GB 300
                                    // as the pick, en-US 200 replaces it because US wins. A later
                                    // en-GB 500 then loses to that en-US pick.
                                    if (voice == null || (isUs && !"US".equals(voice.getLocale().getCountry())) || (isUs == "US".equals(voice.getLocale().getCountry()) && next.getQuality() > voice.getQuality())) {
                                        voice = next;
                                    }
                                }
                            }
                        }
                    }
                    // A voice saved by the user overrides the automatic choice
                    String savedVoice = mainActivity.getSharedPreferences("reminders", Context.MODE_PRIVATE).getString("voice", "");
                    // The saved name is matched against every voice, without the offline, English
                    // or installed checks used above.
                    if (!savedVoice.isEmpty() && voices != null) {
                        Iterator<Voice> it = voices.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            Voice saved = it.next();
                            if (savedVoice.equals(saved.getName())) {
                                voice = saved;
                                break;
                            }
                        }
                    }
                    // A setVoice result of SUCCESS makes speech ready outright. With no voice, or a
                    // setVoice that returned anything else, readiness falls back to
                    // languageSupported.
                    mainActivity.ttsReady = voice == null || mainActivity.tts.setVoice(voice) != TextToSpeech.SUCCESS ? languageSupported : true;
                } catch (Exception e) {
                    mainActivity.ttsReady = false;
                }
            }
        }
    }
}
