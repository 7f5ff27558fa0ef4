package com.apple.atve.lifecycle;

import android.view.KeyEvent;

import androidx.core.app.ComponentActivity;

import com.apple.atve.luna.Native;

/**
 * The activity's base: a lifecycle owner whose remote key presses go to the engine, but for the
 * keys the system keeps.
 */
public class BaseActivity extends ComponentActivity {

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_POWER:
                return super.dispatchKeyEvent(event);
            default:
                break;
        }
        Native.keyInput(event.getKeyCode(), event.getUnicodeChar(), event.getAction() == KeyEvent.ACTION_DOWN);
        return true;
    }

    /**
     * Sends the engine a press of the given key, down then up.
     */
    public static void injectKeyPress(int keyCode) {
        Native.keyInput(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode).getUnicodeChar(), true);
        Native.keyInput(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode).getUnicodeChar(), false);
    }

    public void injectPlayEvent() {
        injectKeyPress(KeyEvent.KEYCODE_MEDIA_PLAY);
    }

    public void injectPauseEvent() {
        injectKeyPress(KeyEvent.KEYCODE_MEDIA_PAUSE);
    }
}
