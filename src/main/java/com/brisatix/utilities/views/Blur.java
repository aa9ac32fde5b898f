package com.brisatix.utilities.views;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap in plain Java (no RenderScript, so it also runs under Robolectric): three passes
 * of a horizontal and vertical box blur, which together come close to a Gaussian blur.
 */
public class Blur {
    /**
     * Each pass is two full sweeps over the image; three box passes together approximate a
     * Gaussian.
     */
    private static final int PASSES = 3;

    /**
     * Returns a new ARGB_8888 bitmap, a blurred copy of the source; the source is not changed.
     * A radius below 1 gives an unblurred copy.
     */
    public static Bitmap fastblur(Context context, Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        // One int per pixel: a 1000 x 1000 bitmap needs 4 MB here and another 4 MB for the buffer.
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        if (radius >= 1) {
            int[] buffer = new int[width * height];
            for (int pass = 0; pass < PASSES; pass++) {
                // Horizontal into the buffer, then vertical back into pixels.
                boxBlur(pixels, buffer, width, height, radius, 1, width);
                // Swapping length with lines and step with lineStep reuses the routine for
                // columns, which are height long with pixels width apart.
                boxBlur(buffer, pixels, height, width, radius, width, 1);
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * One box blur along lines of the image. A line has length pixels spaced step apart, and
     * consecutive lines start lineStep apart. Each output pixel is the average of the 2 * radius + 1
     * pixels around it, with the edge pixels repeated past the ends.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        // Channel sums stay within int: at most 255 * window, e.g. radius 10 gives 255 * 21 =
        // 5355.
        int window = 2 * radius + 1;
        int last = length - 1;

        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int sumA = 0, sumR = 0, sumG = 0, sumB = 0;

            for (int i = -radius; i <= radius; i++) {
                // Primes the window for pixel 0; indices before the edge repeat pixel 0, so radius
                // 2 starts with p0 + p0 + p0 + p1 + p2.
                int p = in[start + clamp(i, last) * step];
                // >>> keeps alpha unsigned; >> would turn alpha above 127 negative.
                sumA += (p >>> 24);
                sumR += (p >> 16) & 0xff;
                sumG += (p >> 8) & 0xff;
                sumB += p & 0xff;
            }

            for (int i = 0; i < length; i++) {
                // Integer division rounds down, so each pass can lower a channel by up to one
                // step.
                out[start + i * step] = ((sumA / window) << 24) | ((sumR / window) << 16)
                        | ((sumG / window) << 8) | (sumB / window);

                // Slides the window one pixel: drops the leftmost, adds the next one.
                int removed = in[start + clamp(i - radius, last) * step];
                // Indices past the end clamp to the last pixel, matching the priming, so reads
                // never leave the line.
                int added = in[start + clamp(i + radius + 1, last) * step];
                sumA += (added >>> 24) - (removed >>> 24);
                sumR += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
                sumG += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
                sumB += (added & 0xff) - (removed & 0xff);
            }
        }
    }

    private static int clamp(int index, int last) {
        return index < 0 ? 0 : (index > last ? last : index);
    }
}
