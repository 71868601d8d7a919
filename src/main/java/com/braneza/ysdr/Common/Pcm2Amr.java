package com.braneza.ysdr.Common;

import android.media.AmrInputStream;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Encodes a raw recording (16-bit mono PCM at 8000 Hz) into an AMR-NB file with the platform's
 * encoder.
 */
public class Pcm2Amr {

	private static final byte[] AMR_HEADER = new byte[] { '#', '!', 'A', 'M', 'R', '\n' };

	/**
	 * Writes the 6-byte AMR file header, then every encoded frame. The encoder's read may answer
	 * 0 bytes while it waits for input; only -1 ends the stream.
	 */
	public static void pcm2Amr(String pcmPath, String amrPath) throws IOException {
		FileInputStream pcmStream = new FileInputStream(pcmPath);
		AmrInputStream amrStream = null;
		FileOutputStream out = null;
		try {
			amrStream = new AmrInputStream(pcmStream);
			out = new FileOutputStream(amrPath);
			out.write(AMR_HEADER);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = amrStream.read(buffer)) != -1) {
				if (len > 0) {
					out.write(buffer, 0, len);
				}
			}
			out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
			if (amrStream != null) {
				amrStream.close();
			}
			pcmStream.close();
		}
	}
}
