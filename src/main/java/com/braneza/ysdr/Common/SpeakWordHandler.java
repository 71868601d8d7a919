/*
 * Receives SpeakWordDetector reports: word count, words per minute, whole seconds and scaled
 * amplitude.
 */
package com.braneza.ysdr.Common;

public interface SpeakWordHandler {
	public abstract void handleOnset(int num, double speed, long duration, double average);
}
