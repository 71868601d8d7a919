// Stand-in for the TarsosDSP audio library: a band-pass filter step.
package be.tarsos.dsp.filters;

import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.AudioProcessor;

/**
 * A second-order IIR band-pass (biquad with 0 dB gain at the centre frequency) applied in place to
 * each buffer's floats. Its state carries over from buffer to buffer, so the output is continuous.
 */
public class BandPass implements AudioProcessor {

	private final float mB0;
	private final float mB2;
	private final float mA1;
	private final float mA2;
	private float mX1;
	private float mX2;
	private float mY1;
	private float mY2;

	/**
	 * @param centerFrequency centre of the pass band, in Hz
	 * @param bandWidth width of the pass band, in Hz
	 * @param sampleRate sample rate of the audio, in Hz
	 */
	public BandPass(float centerFrequency, float bandWidth, float sampleRate) {
		if (centerFrequency <= 0 || bandWidth <= 0 || sampleRate <= 0 || centerFrequency >= sampleRate / 2) {
			throw new IllegalArgumentException("centre " + centerFrequency + ", width " + bandWidth
					+ ", rate " + sampleRate);
		}
		double w0 = 2 * Math.PI * centerFrequency / sampleRate;
		double q = centerFrequency / bandWidth;
		double alpha = Math.sin(w0) / (2 * q);
		double a0 = 1 + alpha;
		mB0 = (float) (alpha / a0);
		mB2 = (float) (-alpha / a0);
		mA1 = (float) (-2 * Math.cos(w0) / a0);
		mA2 = (float) ((1 - alpha) / a0);
	}

	@Override
	public boolean process(AudioEvent audioEvent) {
		float[] buffer = audioEvent.getFloatBuffer();
		for (int i = 0; i < buffer.length; i++) {
			float x = buffer[i];
			float y = mB0 * x + mB2 * mX2 - mA1 * mY1 - mA2 * mY2;
			mX2 = mX1;
			mX1 = x;
			mY2 = mY1;
			mY1 = y;
			buffer[i] = y;
		}
		return true;
	}

	@Override
	public void processingFinished() {
		mX1 = mX2 = mY1 = mY2 = 0f;
	}
}
