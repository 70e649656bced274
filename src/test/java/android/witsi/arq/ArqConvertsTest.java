/*
 * Checks the conversion helpers against fixed byte arrays built with the inherited bytes helper.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArqConvertsTest extends ArqHost {

	@Test
	public void bcdIsPackedRightAlignedAndZeroPadded() {
		byte[] out = new byte[3];
		ArqConverts.dec2Bcd(300, out, 1, 2);
		assertArrayEquals(bytes(0, 0x03, 0x00), out);
		ArqConverts.dec2Bcd(123456L, out, 3);
		assertArrayEquals(bytes(0x12, 0x34, 0x56), out);
		// Reuses out from the previous call, so 12345 overwrites only the first two bytes and the
		// 0x56 left there stays.
		ArqConverts.dec2Bcd(12345, out, 2);
		assertArrayEquals(bytes(0x23, 0x45, 0x56), out);
		assertEquals(2345, ArqConverts.bcd2Dec(out, 2));
		// Reads bytes 1 and 2, 45 and 56, giving 4556.
		assertEquals(4556, ArqConverts.bcd2Dec(out, 1, 2));
		assertEquals(99999999L, ArqConverts.bcd2Dec(bytes(0x99, 0x99, 0x99, 0x99), 4));
	}

	@Test
	public void hexStringsAndByteHelpers() {
		assertArrayEquals(bytes(0xA0, 0, 0, 0, 0x03), ArqConverts.hexStringToBytes("A000000003"));
		assertArrayEquals(bytes(0xAB, 0xCD), ArqConverts.hexStr2HexByte("abcd"));
		assertEquals("0A0BFF", ArqConverts.bytesToHexString(bytes(9, 0x0A, 0x0B, 0xFF), 1, 3));

		assertEquals(2, ArqConverts.strlen(bytes('A', 'B', 0, 'C')));
		assertEquals(3, ArqConverts.strlen(bytes('A', 'B', 'C')));
		// A count past the end is clipped, so only the last two bytes come back, and an empty
		// source gives an empty array.
		assertArrayEquals(bytes(3, 4), ArqConverts.subBytes(bytes(1, 2, 3, 4), 2, 800));
		assertEquals(0, ArqConverts.subBytes(new byte[0], 0, 800).length);
		byte[] buf = new byte[4];
		ArqConverts.memset(buf, 1, (byte) 7, 2);
		assertArrayEquals(bytes(0, 7, 7, 0), buf);
		assertEquals("20261216", ArqConverts.asciiBytesToString("20261216".getBytes()));
	}
}
