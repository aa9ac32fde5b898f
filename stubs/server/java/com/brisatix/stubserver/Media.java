// Stand-in: part of the replacement of the backend server (and Instagram), which cannot be reached here.
package com.brisatix.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Makes the media the stand-in server points to: tone WAVs of a given length and one-colour PNGs.
 */
public final class Media {

    /** 8000 Hz, mono, 8-bit: 8000 bytes a second. */
    public static final int SAMPLE_RATE = 8000;

    private Media() {
    }

    /** Size in bytes of the WAV that {@link #wav} makes. */
    public static long wavSize(int seconds) {
        return 44L + (long) seconds * SAMPLE_RATE;
    }

    /** A WAV of the given length holding a soft tone whose pitch depends on the seed. */
    public static byte[] wav(int seconds, int seed) {
        int samples = Math.max(0, seconds) * SAMPLE_RATE;
        byte[] out = new byte[44 + samples];
        writeAscii(out, 0, "RIFF");
        writeInt(out, 4, 36 + samples);
        writeAscii(out, 8, "WAVEfmt ");
        writeInt(out, 16, 16);            // fmt chunk size
        writeShort(out, 20, 1);           // PCM
        writeShort(out, 22, 1);           // mono
        writeInt(out, 24, SAMPLE_RATE);
        writeInt(out, 28, SAMPLE_RATE);   // byte rate
        writeShort(out, 32, 1);           // block align
        writeShort(out, 34, 8);           // bits per sample
        writeAscii(out, 36, "data");
        writeInt(out, 40, samples);
        double hz = 220 + (Math.abs(seed) % 12) * 40;
        for (int i = 0; i < samples; i++) {
            out[44 + i] = (byte) (128 + 40 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE));
        }
        return out;
    }

    /** A square PNG of one colour, "#rrggbb": 8-bit RGB rows, each with filter byte 0. */
    public static byte[] png(String color, int size) {
        int rgb = Integer.parseInt((color == null ? "#888888" : color).substring(1), 16);
        byte[] row = new byte[1 + 3 * size];
        for (int x = 1; x < row.length; x++) row[x] = (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
        byte[] raw = new byte[size * row.length];
        for (int y = 0; y < size; y++) System.arraycopy(row, 0, raw, y * row.length, row.length);
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] ihdr = new byte[13];
        writeIntBigEndian(ihdr, 0, size);
        writeIntBigEndian(ihdr, 4, size);
        ihdr[8] = 8; // bit depth
        ihdr[9] = 2; // colour type RGB
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] b = new byte[12 + data.length];
        writeIntBigEndian(b, 0, data.length);
        writeAscii(b, 4, type);
        System.arraycopy(data, 0, b, 8, data.length);
        CRC32 crc = new CRC32();
        crc.update(b, 4, 4 + data.length);
        writeIntBigEndian(b, 8 + data.length, (int) crc.getValue());
        out.write(b, 0, b.length);
    }

    private static void writeIntBigEndian(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >>> (24 - 8 * i));
    }

    private static void writeAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) b[at + i] = (byte) s.charAt(i);
    }

    private static void writeInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >>> (8 * i));
    }

    private static void writeShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >>> 8);
    }
}
