/*
 * Stand-in for the game's server: the files it serves that the seed only names, made at start
 * (solid-colour PNG pictures, a WAV tone for the expert voice, the new version's package).
 */
package com.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {
    static final Charset UTF8 = Charset.forName("UTF-8");

    private Media() {
    }

    /** A size x size PNG of one colour given as "rrggbb". */
    static byte[] png(String rgb, int size) {
        int c = rgb.isEmpty() ? 0x808080 : Integer.parseInt(rgb, 16);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0);
                for (int x = 0; x < size; x++) {
                    raw.write(c >> 16);
                    raw.write(c >> 8);
                    raw.write(c);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            DeflaterOutputStream d = new DeflaterOutputStream(z);
            d.write(raw.toByteArray());
            d.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(data.length);
        byte[] t = type.getBytes(UTF8);
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt((int) crc.getValue());
    }

    /** 16-bit mono 8 kHz PCM WAV of a tone that fades in and out. */
    static byte[] wav(int hz, double seconds) {
        int rate = 8000, n = (int) (rate * seconds);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, 0x46464952, 4);
        le(out, 36 + n * 2, 4);
        le(out, 0x45564157, 4);
        le(out, 0x20746d66, 4);
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        le(out, rate * 2, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        le(out, 0x61746164, 4);
        le(out, n * 2, 4);
        for (int k = 0; k < n; k++) {
            double envelope = Math.min(1, Math.min(k, n - k) / (rate * 0.1));
            le(out, (int) (Math.sin(2 * Math.PI * hz * k / rate) * 12000 * envelope), 2);
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int k = 0; k < bytes; k++) out.write(v >> (8 * k));
    }

    /** A file that ships with the server in stubs/files (the new version's package). */
    static byte[] shipped(String name) {
        try {
            return java.nio.file.Files.readAllBytes(new java.io.File("stubs/files", name).toPath());
        } catch (IOException e) {
            throw new IllegalStateException("stubs/files/" + name + " is missing", e);
        }
    }
}
