/*
 * Turns text into display strings. getSmiledText rewrites escapes made of a backslash, a 'u' and
 * hex digits into real characters, building their bytes with unicodeToUtf8, and puts a span in a
 * font loaded from assets over each run of them. The other two public helpers shorten counts and
 * spell out short relative times. Every method is static, and the only state they share is the
 * cached typeface and the hexChars table.
 */
package com.brisatix.utilities.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;

import com.brisatix.utilities.CustomTypefaceSpan;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class TextHelper {
	/**
	 * Loaded once, from the Context given on the first getSmiledText call, and then reused by
	 * every later call.
	 */
	private static Typeface typeface = null;

	/**
	 * Returns the rebuilt text plus one trailing space, so a null text gives a single space.
	 */
	public static Spannable getSmiledText(Context context, CharSequence text) {
		if(typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), "Symbola.ttf");
		}
		
		// Holds span bounds into out as start, end pairs, while from is the start of the run still
		// open, or -1 when none is open.
		List<Integer> indices = new ArrayList<Integer>();
		int from = -1;
		String t = "";
		
		if(text != null) {
			t = text.toString();
		}
		
		StringBuilder out = new StringBuilder();
		// getBytes() uses the platform default charset, and every step below works on those bytes.
		byte[] b = t.getBytes();
		for(int i = 0; i < b.length; i++) {
			// The digits after the 'u' are at most four lowercase hex digits, so an uppercase
			// letter or any other byte ends them early.
			if(i != b.length - 1 && b[i] == '\\' && b[i+1] == 'u') {
				int len = 0;
				for(int j = i + 2; j < b.length && len < 4 && ( ('a' <= b[j] && b[j] <= 'f') || ('0' <= b[j] && b[j] <= '9')); j++, len++);
				String hex = new String(b, i + 2, len, Charset.forName("UTF-8"));
				if(TextHelper.hasAndroidThatCharacter(hex)) {
					byte[] utf8 = unicodeToUtf8(hex);
					String symbol = new String(utf8, 0, utf8.length, Charset.forName("UTF-8"));
					if(from == -1) {
						// Only the first character of a run records a start, so adjacent escapes
						// share one span.
						from = out.length();
						indices.add(from);
					}
					out.append(symbol);
				}
				// Together with the loop's own i++, this skips the backslash, the 'u' and the
				// digits: with len 4 at i = 0, i becomes 5 and then 6.
				i += len + 1;
			} else {
				if(from != -1) {
					// Closes the current run at its exclusive end; indices always alternate start, end.
					indices.add(out.length());
					from = -1;
				}
				// A negative byte belongs to a multi-byte sequence, so the bytes up to the next
				// non-negative one are decoded as one group.
				if(b[i] < 0) {
					int j;
					for(j = i + 1; j < b.length - 1; j++) {
						if(b[j] >= 0) {
							break;
						}
					}
					
					// conv runs from i through j inclusive, so the first ASCII byte after the
					// group, or the last byte, is decoded with it and skipped by moving i to j.
					// For example, C3 A9 'x' at i = 0 gives j = 2, and the scan resumes at 3.
					byte[] conv = new byte[j - i + 1];
					for(int idx = 0; idx < j - i + 1; idx++) {
						conv[idx] = b[idx + i];
					}
					try {
						String decoded = new String(conv, "UTF-8");
						out.append(decoded);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					i += j - i;
				} else {
					out.append((char) b[i]);
				}
			}
		}
		// A run still open at the end gets length minus one as its end, which keeps this space
		// outside the span.
		out.append(' ');
		Spannable toSet = new SpannableString(out.toString());
		while(!indices.isEmpty()) {
			int start = indices.get(0);
			indices.remove(0);
			int end;
			
			if(!indices.isEmpty()) {
				end = indices.get(0);
				indices.remove(0);
			} else {
				end = out.length() - 1;
			}
			
			// Each run gets a span of its own; setting one span again would only move it.
			toSet.setSpan(new CustomTypefaceSpan("", typeface), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return toSet;
		
	}

    /**
     * Shortens counts above 999 to one truncated decimal plus a k or m. 1999 gives "1.9k" and
     * 1234567 gives "1.2m". Values of a billion or more stay in millions, so 2147483647 gives
     * "2147.4m".
     */
    public static String intToStrWithComas(int number) {
        String result = Integer.toString(number);
        int i = result.length();
        if (i > 3) {
            if (i > 6) {
                result = result.substring(0, i-6) + "." + result.substring(i-6,i-5) + "m";
            } else {
                result = result.substring(0, i-3) + "." + result.substring(i-3,i-2) + "k";
            }
        }
        return result;
    }

	/**
	 * "12d ago" becomes "12 days ago" and "1h ago" becomes "1 hour ago". A string containing
	 * "just", or one not ending in "ago", is returned unchanged.
	 */
	public static String makeReadableDate(String date) {
		String result = new String(date);
        if(!date.contains("just") && date.endsWith("ago")) {
			// Expects exactly one unit letter before " ago": "12d ago" has length 7, so the number
			// is its first 2 chars. A prefix that is not an integer makes parseInt throw
			// NumberFormatException.
			int numLength = date.length() -"x ago".length();
			int num = Integer.parseInt(date.substring(0, numLength));
			if(num == 1) {
				// Only the letter right after the number is replaced, so the letters of a word put
				// in are left alone.
				result = result.replaceFirst("(?<=\\d)s", " second").replaceFirst("(?<=\\d)m", " minute").replaceFirst("(?<=\\d)h", " hour").replaceFirst("(?<=\\d)d", " day").replaceFirst("(?<=\\d)w", " week").replaceFirst("(?<=\\d)y", " year");
			} else {
				result = result.replaceFirst("(?<=\\d)s", " seconds").replaceFirst("(?<=\\d)m", " minutes").replaceFirst("(?<=\\d)h", " hours").replaceFirst("(?<=\\d)d", " days").replaceFirst("(?<=\\d)w", " weeks").replaceFirst("(?<=\\d)y", " years");
			}
		}

        return result;
    }

	/**
	 * Each digit's index equals its value, so the match position in unicodeToUtf8 is the nibble.
	 */
	private static byte[] hexChars = new byte[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
												'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	 * Example "263a": it folds to 0x263A, and shifts of 0, 2 and 4 bits move its six-bit groups
	 * 0x3A, 0x18 and 0x02 into bytes 0, 1 and 2. The markers make those bytes 0xBA, 0x98 and 0xE2,
	 * and they are written high byte first as E2 98 BA.
	 */
	private static byte[] unicodeToUtf8(String u) {
		byte[] strByte = u.getBytes();
        // The byte count comes from the digit count: 4 digits give 3 bytes, 2 or 3 give 2, and 0
        // or 1 give 1.
        byte[] result = new byte[strByte.length / 2 + 1];

        // convert trimmed hex to number
        int in = 0;
        // Each digit shifts in four bits, and a char not found in hexChars adds a zero nibble.
        for(int i = 0; i < strByte.length; i++) {
        	in = in << 4;
        	for(int idx = 0; idx < hexChars.length; idx++) {
        		if(strByte[i] == hexChars[idx]) {
        			in = in | idx;
        			break;
        		}
        	}

        }

        // set bits according to UTF-8 standard
        int out = 0;

        int prebits = 0;
        // These are the UTF-8 lead-byte marker bits for the 2, 3 and 4 byte forms, placed in the
        // top byte, and a 1-byte result keeps 0.
        switch (result.length) {
        case 2:
        	prebits = 0xc000;
        	break;
        case 3:
        	prebits = 0xe00000;
        	break;
        case 4:
        	prebits = 0xf0000000;
        	break;
        }

        int window = 0x3f;
        for(int i = 0; i < result.length; i++) {
        	out |= (in & window) << (i * 2);
        	if(i != result.length - 1) {
        		// Every byte but the top one gets the 10xxxxxx continuation marker.
        		out |= 0x80 << (i * 8);
        	} else {
        		out |= prebits;
        	}
        	window <<= 6;
        }

        // fill array with parsed values
        for(int i = 0; i < result.length; i++) {
        	result[result.length - 1 - i] = (byte) ((out >> (8 * i)) & 0xff);
        }
        return result;
	}

	/**
	 * Returns true for any input, so every escape getSmiledText finds is converted.
	 */
	private static boolean hasAndroidThatCharacter(String string) {
		return true;
	}
}
