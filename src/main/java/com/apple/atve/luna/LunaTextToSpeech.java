/*
 * Speaks text with Android's TextToSpeech engine and reports engine state and utterance progress
 * to Native. The engine starts up asynchronously: onInit sets the default-locale language and
 * reports CREATED. The progress listener turns engine callbacks into state changes and utterance
 * start and end reports. androidSay uses the decimal string of a running counter as each utterance
 * id, which the listener parses back to an int for Native.
 */
package com.apple.atve.luna;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Locale;

/**
 * Class to provide text-to-speech facilities using Android's APIs and resources.
 */
public class LunaTextToSpeech implements LunaTextToSpeechInterface {
    private int utteranceCount = 0;
    /**
     * Starts at CREATED, so the first report from onInit gives CREATED as both the new and the
     * previous state.
     */
    private Native.tts_state_e state = Native.tts_state_e.TTS_STATE_CREATED;
    /**
     * Stays null until changeState first runs; changeState always fills it with the state before
     * the current one.
     */
    private Native.tts_state_e previous = null;
    private Bundle params;
    private TextToSpeech m_tts;

    public LunaTextToSpeech(Context context) {
        params = new Bundle();
        params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "com.apple.atve.luna");

        m_tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // If the language is unsupported, CREATED is never reported.
                    int result = m_tts.setLanguage(Locale.getDefault());
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("error", "This Language is not supported");
                    } else {
                        state = Native.tts_state_e.TTS_STATE_CREATED;
                        changeState(state);
                    }
                } else {
                    Log.e("error", "Initilization Failed!");
                }
            }
        });

        m_tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                changeState(Native.tts_state_e.TTS_STATE_PLAYING);
                // parseInt succeeds because every id comes from Integer.toString in androidSay.
                Native.ttsUtteranceStarted(Integer.parseInt(utteranceId));
            }

            @Override
            public void onDone(String utteranceId) {
                changeState(Native.tts_state_e.TTS_STATE_READY);
                Native.ttsUtteranceEnded(Integer.parseInt(utteranceId));
            }

            @Override
            public void onError(String utteranceId) {
                // The single-argument error callback only logs; there is no state change and no
                // Native report.
                Log.e("error", "you are in onError: " + utteranceId);
            }

            @Override
            public void onError(String utteranceId, int errCode) {
                Log.e("error", "you are in onError: " + utteranceId + " errorCode: " + errCode);
                Native.ttsEngineError(errCode);
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                super.onStop(utteranceId, interrupted);
                // After a stop or interruption, the state goes back to READY, but no
                // utterance-ended report is sent.
                changeState(Native.tts_state_e.TTS_STATE_READY);
            }
        });
    }

    @Override
    public int androidSay(String text) {
        utteranceCount++;
        // QUEUE_ADD appends behind anything still pending; the third call, for example, queues
        // text with id "3" and returns 3.
        m_tts.speak(text, TextToSpeech.QUEUE_ADD, params, Integer.toString(utteranceCount));
        return utteranceCount;
    }

    @Override
    public void androidCancel() {
        // Drops the current and queued utterances; the listener's onStop then reports READY.
        m_tts.stop();
    }

    private void changeState(Native.tts_state_e ttsState) {
        previous = state;
        state = ttsState;
        // Reports the new state and the one before it, in that order, using the values from
        // Native's getValue.
        Native.ttsEngineStatus(state.getValue(), previous.getValue());
    }
}
