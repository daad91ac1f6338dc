/*
 * Wraps Android TextToSpeech for US English: the constructor starts the engine, onInitStatus sets
 * the language once the engine reports ready, speak reads text aloud, and shutdown releases the
 * engine. Errors are printed and never thrown to callers.
 */
package app.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public class TtsHelper {
    private TextToSpeech tts;

    public TtsHelper(Context context) {
        try {
            // The engine starts asynchronously; its status arrives later through onInitStatus.
            tts = new TextToSpeech(context, status -> onInitStatus(status));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onInitStatus(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                // A missing or unsupported language is only logged.
                int result = tts.setLanguage(Locale.US);
                if (result == TextToSpeech.LANG_MISSING_DATA ||
                        result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("error", "This Language is not supported");
                }
            } else
                Log.e("error", "Initialization Failed!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shutdown() {
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void speak(String text) {
        try {
            if (!StringUtils.isBlank(text)) {
                // QUEUE_FLUSH drops anything still playing or queued, so each call replaces the
                // previous utterance; blank text is skipped.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
