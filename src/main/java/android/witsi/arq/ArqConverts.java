/*
 * Static helpers shared by the request and reply code: BCD and hex packing, byte-array copies and
 * fills, C-style string length, and a sleep that logs instead of throwing. None of them keeps
 * state.
 */
package android.witsi.arq;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 数据转换工具：BCD、十六进制字符串与字节数组之间的转换。
 * BCD为压缩BCD，高位在前，右对齐，不足补零：300 用两个字节表示为 03 00。
 */
public class ArqConverts {
	private static final String TAG = "ArqConverts";

	public static long bcd2Dec(byte[] bcd, int len) {
		return bcd2Dec(bcd, 0, len);
	}

	/**
	 * Each byte adds two decimal digits: the running value is multiplied by 100, then the high
	 * nibble counts tens and the low nibble units, so 23 45 gives 2345.
	 */
	public static long bcd2Dec(byte[] bcd, int off, int len) {
		long val = 0;
		for (int i = off; i < off + len; i++) {
			val = val * 100 + ((bcd[i] >> 4) & 0x0f) * 10 + (bcd[i] & 0x0f);
		}
		return val;
	}

	public static void dec2Bcd(long val, byte[] out, int len) {
		dec2Bcd(val, out, 0, len);
	}

	/**
	 * 写入恰好len个字节；超出len个字节的高位数字被舍弃。
	 */
	public static void dec2Bcd(long val, byte[] out, int off, int len) {
		// Fills from the last byte backwards, two digits per byte with the tens digit in the high
		// nibble, so 12345 in two bytes becomes 23 45.
		for (int i = off + len - 1; i >= off; i--) {
			out[i] = (byte) (((val / 10 % 10) << 4) | (val % 10));
			val /= 100;
		}
	}

	public static String bytesToHexString(byte[] src, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len; i++) {
			// Upper-case, two digits per byte; masking with 0xff keeps a negative byte such as
			// 0xFF from printing as FFFFFFFF.
			sb.append(String.format("%02X", src[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * "A000000003" 转换为 A0 00 00 00 03。
	 */
	public static byte[] hexStringToBytes(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Character.digit accepts both cases, so "abcd" gives AB CD.
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				Log.e(TAG, "Bad args: not a hex string: " + hex);
			}
			out[i] = (byte) ((hi << 4) | (lo & 0x0f));
		}
		return out;
	}

	public static byte[] hexStr2HexByte(String hex) {
		return hexStringToBytes(hex);
	}

	public static void memset(byte[] buf, int off, byte val, int len) {
		Arrays.fill(buf, off, off + len, val);
	}

	/**
	 * 第一个0之前的字节数，没有0时为整个数组长度。
	 */
	public static int strlen(byte[] buf) {
		for (int i = 0; i < buf.length; i++) {
			if (buf[i] == 0) {
				return i;
			}
		}
		return buf.length;
	}

	/**
	 * 从begin开始复制最多count个字节，到数组末尾为止。
	 */
	public static byte[] subBytes(byte[] src, int begin, int count) {
		return Arrays.copyOfRange(src, begin, Math.min(src.length, begin + count));
	}

	public static void ProgramSleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Log.e(TAG, "sleep interrupted");
		}
	}

	public static String asciiBytesToString(byte[] buf) {
		return new String(buf, StandardCharsets.US_ASCII);
	}
}
