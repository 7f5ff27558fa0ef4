/*
 * Text-to-speech hooks handed to native code through Native.registerTextToSpeech.
 */
package com.apple.atve.luna;

public interface LunaTextToSpeechInterface {
	public int androidSay(String text);
	public void androidCancel();
}
