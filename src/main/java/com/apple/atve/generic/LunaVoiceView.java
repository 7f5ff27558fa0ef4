/*
 * Speaks text by sending it as an accessibility announcement through the system
 * AccessibilityManager, not through a speech engine. Each androidSay call takes the next utterance
 * number, reports start and end to Native around the announcement, and returns that number.
 */
package com.apple.atve.generic;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.apple.atve.luna.LunaTextToSpeechInterface;
import com.apple.atve.luna.Native;

/**
 * Facilities for the AccessibilityManager
 */
public class LunaVoiceView implements LunaTextToSpeechInterface {
    /**
     * Utterance number shared by androidSay calls; it is pre-incremented, so the first returned id
     * is 1.
     */
    private int utteranceCount = 0;
    private String m_applicationName;
    private AccessibilityManager manager;
    private Bundle params;

    /**
     * @param context context used to obtain the AccessibilityManager
     * @param applicationName String for the calling application that will appear in accessibility events
     */
    public LunaVoiceView(Context context, String applicationName) {
        m_applicationName = applicationName;
        manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        params = new Bundle();
        params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "com.apple.atve.luna");
    }

    @Override
    public int androidSay(String text) {
        utteranceCount++;
        Native.ttsUtteranceStarted(utteranceCount);
        // With accessibility off, no announcement is sent, but the number is still consumed and
        // start and end are still reported.
        if (manager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain();
            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            // Events carry this class's name as their class name and the caller-supplied
            // application name as their package.
            event.setClassName(getClass().getName());
            event.setPackageName(m_applicationName);
            event.getText().add(text);
            manager.sendAccessibilityEvent(event);
        }
        Native.ttsUtteranceEnded(utteranceCount); // reported right away, not when the announcement actually finishes
        return utteranceCount;
    }

    @Override
    public void androidCancel() {
        if (manager.isEnabled()) {
            // Interrupts current accessibility feedback, which stops an announcement still being
            // spoken; with accessibility off it does nothing.
            manager.interrupt();
        }
    }
}
