// Stand-in for the TarsosDSP audio library: reads audio in buffers and runs the processors on each.
package be.tarsos.dsp;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads 16-bit mono little-endian PCM from a stream in buffers of audioBufferSize samples, each
 * starting with the last bufferOverlap samples of the one before. Every buffer, converted to floats
 * in [-1, 1], goes through the processors in the order they were added. When the stream ends (a
 * last partial buffer is still processed) or stop() is called, each processor's
 * processingFinished() is called once and the stream is closed.
 */
public class AudioDispatcher implements Runnable {

	private final InputStream mStream;
	private final int mBufferSize;
	private final int mOverlap;
	private final List<AudioProcessor> mProcessors = new CopyOnWriteArrayList<AudioProcessor>();
	/** Held while a buffer goes through the processors and while they are told to finish. */
	private final Object mProcessLock = new Object();
	private volatile boolean mStopped = false;
	private boolean mFinished = false;

	public AudioDispatcher(InputStream stream, int audioBufferSize, int bufferOverlap) {
		if (audioBufferSize <= 0 || bufferOverlap < 0 || bufferOverlap >= audioBufferSize) {
			throw new IllegalArgumentException("buffer size " + audioBufferSize + ", overlap " + bufferOverlap);
		}
		mStream = stream;
		mBufferSize = audioBufferSize;
		mOverlap = bufferOverlap;
	}

	public void addAudioProcessor(AudioProcessor processor) {
		mProcessors.add(processor);
	}

	@Override
	public void run() {
		byte[] bytes = new byte[mBufferSize * 2];
		float[] previous = null;
		try {
			while (!mStopped) {
				// The first buffer is read whole; later ones keep the overlap from the one before.
				int kept = previous == null ? 0 : mOverlap;
				int wanted = (mBufferSize - kept) * 2;
				int got = readFully(bytes, wanted);
				int samples = got / 2;
				if (samples == 0 || mStopped) {
					break;
				}
				float[] buffer = new float[kept + samples];
				if (kept > 0) {
					System.arraycopy(previous, previous.length - kept, buffer, 0, kept);
				}
				for (int i = 0; i < samples; i++) {
					int lo = bytes[2 * i] & 0xFF;
					int hi = bytes[2 * i + 1];
					buffer[kept + i] = (short) ((hi << 8) | lo) / 32768f;
				}
				synchronized (mProcessLock) {
					if (mFinished) {
						break;
					}
					AudioEvent event = new AudioEvent(buffer);
					for (AudioProcessor processor : mProcessors) {
						if (!processor.process(event)) {
							break;
						}
					}
				}
				// A copy, since processors may have changed this buffer in place.
				previous = buffer.clone();
				if (got < wanted) {
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			finish();
			closeStream();
		}
	}

	/** Reads until count bytes are in or the stream ends; returns the number read. */
	private int readFully(byte[] bytes, int count) throws IOException {
		int total = 0;
		while (total < count && !mStopped) {
			int n = mStream.read(bytes, total, count - total);
			if (n <= 0) {
				break;
			}
			total += n;
		}
		return total;
	}

	/**
	 * Stops reading. The processors are told at once, in this thread, once the buffer they may be
	 * working on is done; no buffer reaches them afterwards.
	 */
	public void stop() {
		mStopped = true;
		closeStream();
		finish();
	}

	private void finish() {
		synchronized (mProcessLock) {
			if (mFinished) {
				return;
			}
			mFinished = true;
			for (AudioProcessor processor : mProcessors) {
				processor.processingFinished();
			}
		}
	}

	private void closeStream() {
		try {
			mStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
