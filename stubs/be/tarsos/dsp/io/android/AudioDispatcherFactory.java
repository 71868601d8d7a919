// Stand-in for the TarsosDSP audio library: a dispatcher fed by the device microphone.
package be.tarsos.dsp.io.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import be.tarsos.dsp.AudioDispatcher;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioDispatcherFactory {

	/**
	 * Opens the microphone (16-bit mono PCM at sampleRate), starts recording and returns a
	 * dispatcher reading it in buffers of audioBufferSize samples. The recorder is stopped and
	 * released when the dispatcher stops or its input ends.
	 *
	 * @throws IllegalStateException when the recorder cannot be opened
	 */
	public static AudioDispatcher fromDefaultMicrophone(int sampleRate, int audioBufferSize, int bufferOverlap) {
		int minBytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		int bufferBytes = Math.max(minBytes, audioBufferSize * 2);
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			recorder.release();
			throw new IllegalStateException("The microphone could not be opened at " + sampleRate + " Hz");
		}
		recorder.startRecording();
		return new AudioDispatcher(new RecorderStream(recorder, sampleRate), audioBufferSize, bufferOverlap);
	}

	/**
	 * The recorder's bytes as a stream. It ends when a read gives nothing or after close(). Reads
	 * never run ahead of real time: a source that answers at once (as on a host without a
	 * microphone) is delivered at sampleRate samples per second, as a microphone would be.
	 */
	private static class RecorderStream extends InputStream {

		private final AudioRecord mRecorder;
		private final int mSampleRate;
		private final Object mReadLock = new Object();
		private final AtomicBoolean mClosed = new AtomicBoolean(false);
		private long mStartNanos = -1;
		private long mBytesDelivered = 0;

		RecorderStream(AudioRecord recorder, int sampleRate) {
			mRecorder = recorder;
			mSampleRate = sampleRate;
		}

		@Override
		public int read() {
			byte[] one = new byte[1];
			return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) {
			if (length == 0) {
				return 0;
			}
			int n;
			synchronized (mReadLock) {
				if (mClosed.get()) {
					return -1;
				}
				if (mStartNanos < 0) {
					mStartNanos = System.nanoTime();
				}
				n = mRecorder.read(buffer, offset, length);
			}
			if (n <= 0 || mClosed.get()) {
				return -1;
			}
			mBytesDelivered += n;
			keepToRealTime();
			return n;
		}

		private void keepToRealTime() {
			long dueNanos = mStartNanos + mBytesDelivered * 500000000L / mSampleRate;
			long waitMillis = (dueNanos - System.nanoTime()) / 1000000L;
			while (waitMillis > 0 && !mClosed.get()) {
				try {
					Thread.sleep(Math.min(waitMillis, 20));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
				waitMillis = (dueNanos - System.nanoTime()) / 1000000L;
			}
		}

		/** Stops the recorder (which ends a read in progress), then releases it. */
		@Override
		public void close() {
			if (!mClosed.compareAndSet(false, true)) {
				return;
			}
			if (mRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				mRecorder.stop();
			}
			synchronized (mReadLock) {
				mRecorder.release();
			}
		}
	}
}
