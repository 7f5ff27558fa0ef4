/*
 * Wraps Android TextToSpeech for native code: each call queues text under an increasing numeric
 * utterance id, and the progress listener parses that id back to an int and reports start, end and
 * engine errors to Native. The engine initialises asynchronously, and on success it sets the
 * device's default locale.
 */
package com.apple.atve.generic;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.apple.atve.logger.Log;
import com.apple.atve.luna.LunaTextToSpeechInterface;
import com.apple.atve.luna.Native;

import java.util.Locale;

public class LunaTextToSpeech implements LunaTextToSpeechInterface {
    /**
     * Starts at 0, so the first utterance gets id 1; ids travel as decimal strings and are parsed
     * back in the listener.
     */
    private int utteranceCount = 0;
    private TextToSpeech m_tts;
    /**
     * The utterance id reported to the listener comes from the last argument to speak, not from
     * this bundle entry.
     */
    private Bundle params = new Bundle();

    public LunaTextToSpeech(Context context) {
        params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "com.apple.atve.luna");
        m_tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit (int status){
                if (status == TextToSpeech.SUCCESS) {
                    int result = m_tts.setLanguage(Locale.getDefault());
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("error", "This Language is not supported");
                    }
                } else {
                    Log.e("error", "Initilization Failed!");
                }
            }
        });

        m_tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                // parseInt depends on the id being one of the decimal strings produced by
                // androidSay.
                Native.ttsUtteranceStarted(Integer.parseInt(utteranceId));
            }

            @Override
            public void onDone(String utteranceId) {
                Native.ttsUtteranceEnded(Integer.parseInt(utteranceId));
            }

            @Override
            public void onError(String utteranceId) {
                // This single-argument form only logs; the two-argument form below also passes the
                // error code to Native.
                Log.e("error", "you are in onError: " + utteranceId);
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                Log.e("error", "you are in onError: " + utteranceId + " errorCode: " + errorCode);
                Native.ttsEngineError(errorCode);
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                super.onStop(utteranceId, interrupted);
            }
        });
    }

    @Override
    public int androidSay(String text) {
        // QUEUE_ADD appends without interrupting current speech; the returned id lets the caller
        // match later start and end callbacks, so the third call returns 3.
        utteranceCount++;
        m_tts.speak(text, TextToSpeech.QUEUE_ADD, params, Integer.toString(utteranceCount));
        return utteranceCount;
    }

    @Override
    public void androidCancel() {
        // Stops current speech and drops the queued utterances.
        m_tts.stop();
    }
}
