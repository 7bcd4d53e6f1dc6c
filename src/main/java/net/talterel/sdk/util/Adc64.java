package net.talterel.sdk.util;

import java.util.Arrays;

/**
* Base64-style encoder and decoder using a custom alphabet and '.' as padding.
* 
*/
public class Adc64 {

	private final static int[] IA = new int[256];

	private final static char[] CA = "98765aBcDeFgHiJkLmNoPqRsTuVwXyZ43210AbCdEfGhIjKlMnOpQrStUvWxYz-_".toCharArray();

	static {
		Arrays.fill(IA, -1);
		for (int i = 0, iS = CA.length; i < iS; i++) {
			IA[CA[i]] = i;
		}
		// '.' is pad in this alphabet
		IA['.'] = 0;
	}

	public final static byte[] decode(final String s) {
		int sLen = (s == null ? 0 : s.length());
		if (sLen == 0) {
			return new byte[0];
		}
		int sIx;

		// Count illegal characters (including '\r', '\n') to know what size the
		// returned array will be,
		// so we don't have to reallocate & copy it later.
		int sepCnt = 0;
		// count semantically meaningless garbage
		for (sIx = 0; sIx < sLen; sIx++) {
			if (IA[s.charAt(sIx)] < 0) {
				sepCnt++;
			}
		}
		// the valid characters must form complete groups of four
		if ((sLen - sepCnt) % 4 != 0) {
			return null;
		}
		int pad = 0;

		for (int i = sLen; i > 1 && IA[s.charAt(--i)] <= 0;) {
			if (s.charAt(i) == '.') {
				pad++;
			}
		}

		int len = ((sLen - sepCnt) * 6 >> 3) - pad;

		final byte[] dArr = new byte[len]; // Preallocate byte[] of exact length

		for (int s0 = 0, d0 = 0; d0 < len;) {
			// Assemble three bytes into an int from four "valid" characters.
			int i = 0;

			for (int j = 0; j < 4; j++) { // j only increased if a valid char was
				int c = IA[s.charAt(s0++)];
				if (c >= 0) {
					i |= c << (18 - j * 6);
				} else {
					j--; // Throw away non-Base64 characters
				}
			}

			// Add the bytes
			dArr[d0++] = (byte) (i >> 16);
			if (d0 < len) {
				dArr[d0++] = (byte) (i >> 8);
				if (d0 < len) {
					dArr[d0++] = (byte) i;
				}
			}
		}

		return dArr;

	}

	/**
	 * Translates the specified byte array into a string using this alphabet.
	 * 
	 * @param buf
	 *            the byte array (may be null)
	 * @return the translated string (not null)
	 */
	public final static String encode(byte[] buf) {
		int i0 = 0;
		int iEnd = (buf != null ? buf.length : 0);
		final int oDataLen;
		if (iEnd == 0) {
			return new String(new char[0]);
		}
		// output length without padding
		oDataLen = (iEnd + 2) / 3 * 4;

		final boolean addLineBreak = false;
		final int ioffset = 0;
		// output length including padding and lines
		final int oLen = oDataLen + (addLineBreak ? (oDataLen - 1) / 76 << 1 : 0);
		final char out[] = new char[oLen];
		for (int ip = i0, op = ioffset, iAfterGroupOf3Bytes = iEnd - 2; ip < iAfterGroupOf3Bytes;) {
			// one entire group:
			// get 3 bytes
			int i = (buf[ip++] & 0xff) << 16 | (buf[ip++] & 0xff) << 8 | buf[ip++] & 0xff;
			// 1st 6 bits
			out[op++] = CA[i >>> 18 & 0x3f];
			// 2nd 6 bits
			out[op++] = CA[i >>> 12 & 0x3f];
			// 3rd
			out[op++] = CA[i >>> 6 & 0x3f];
			// 4th
			out[op++] = CA[i & 0x3f];
			// don't put a line break exactly at end of input
			if (addLineBreak && (0 == (op - ioffset) % 76) && op < oLen - 2) {
				out[op++] = '\r';
				out[op++] = '\n';
			}
		}
		// Encode the remaining 1 or 2 bytes and pad with '.' as required.
		final int leftOver = iEnd - (iEnd / 3 * 3);
		if (leftOver > 0) {
			int i = ((buf[iEnd - leftOver] & 0xff) << 10) | (leftOver == 2 ? ((buf[iEnd - 1] & 0xff) << 2) : 0);
			out[oLen - 4] = CA[i >> 12];
			out[oLen - 3] = CA[(i >>> 6) & 0x3f];
			out[oLen - 2] = leftOver == 2 ? CA[i & 0x3f] : '.';
			out[oLen - 1] = '.';
		}
		return new String(out);
	}

	/**
	 * program to exercise the other methods.
	 * 
	 * @param args
	 *            .
	 */
	public static void main(String[] args) {
		String orignal = "orignal ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		System.out.println(orignal);
		String encoded = encode(orignal.getBytes());
		System.out.println("encode=" + encoded);
		byte[] decoded = decode(encoded);
		System.out.println("decode=" + new String(decoded));
	}

}
