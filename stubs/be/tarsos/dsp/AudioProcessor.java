// Stand-in for the TarsosDSP audio library: one step of the audio processing chain.
package be.tarsos.dsp;

public interface AudioProcessor {
	/**
	 * Handles one buffer. Returning false stops the chain for this buffer: the processors after
	 * this one do not see it.
	 */
	boolean process(AudioEvent audioEvent);

	/** Called once after the last buffer, when the input has ended or the dispatcher was stopped. */
	void processingFinished();
}
