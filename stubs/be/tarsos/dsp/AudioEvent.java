// Stand-in for the TarsosDSP audio library: one buffer of audio passed along the processors.
package be.tarsos.dsp;

/**
 * Holds the samples as floats in [-1, 1]. Processors may change them in place; the byte buffer is
 * made from the floats as they are when it is asked for, as 16-bit little-endian PCM.
 */
public class AudioEvent {

	private final float[] mFloatBuffer;

	public AudioEvent(float[] floatBuffer) {
		mFloatBuffer = floatBuffer;
	}

	public float[] getFloatBuffer() {
		return mFloatBuffer;
	}

	public byte[] getByteBuffer() {
		byte[] bytes = new byte[mFloatBuffer.length * 2];
		for (int i = 0; i < mFloatBuffer.length; i++) {
			int sample = Math.round(mFloatBuffer[i] * 32768f);
			if (sample > Short.MAX_VALUE) {
				sample = Short.MAX_VALUE;
			} else if (sample < Short.MIN_VALUE) {
				sample = Short.MIN_VALUE;
			}
			bytes[2 * i] = (byte) sample;
			bytes[2 * i + 1] = (byte) (sample >> 8);
		}
		return bytes;
	}
}
