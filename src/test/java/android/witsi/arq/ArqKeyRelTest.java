/*
 * Checks the key-group operations on class 0x0A: clearing, importing main, work and DUKPT keys,
 * selecting and reading the current group, status, injections and reading the KSN. Each step
 * compares the packed data with the bytes expected. The second test maps each respond word to its
 * return code per operation, and checks that rejected arguments send no frame.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class ArqKeyRelTest extends ArqHost {

	@Test
	public void keyGroupsOnTheSecureProcessor() {
		ArqKeyRel keys = new ArqKeyRel(app);
		byte[] key = bytes(1, 2, 3, 4, 5, 6, 7, 8);
		assertEquals(0, keys.clearAllKeyGroups());
		assertArrayEquals(bytes(0x0A, 0x01, 0, 0), arq.lastFrame());
		assertEquals(0, keys.clearSpeKeyGroup(1, 2));
		assertArrayEquals(bytes(1, 2), arq.lastData());
		// The first argument 256 goes out as the byte 0. The key and the two-byte value each get a
		// length prefix, while the last four bytes follow without one.
		assertEquals(0, keys.importMainKeyGroup(256, 3, key, 8, bytes(9, 9), 2, bytes(4, 3, 2, 1)));
		assertArrayEquals(bytes(0, 3, 8, 1, 2, 3, 4, 5, 6, 7, 8, 2, 9, 9, 4, 3, 2, 1),
				arq.lastData());
		assertEquals(0, keys.importWorkKeyGroup(1, 3, 2, key, 8, null, 0, null));
		// A null value with length 0 becomes a single zero byte, and the trailing null adds
		// nothing.
		assertArrayEquals(bytes(1, 3, 2, 8, 1, 2, 3, 4, 5, 6, 7, 8, 0), arq.lastData());
		assertEquals(0, keys.setCurKeyGroup(1, 3));
		assertArrayEquals(bytes(0x0A, 0x05, 0, 2, 1, 3), arq.lastFrame());

		arq.reply(0x0A, 0x06, 0, bytes(1, 3));
		byte[] group = new byte[2];
		assertEquals(0, keys.getCurKeyGroup(group));
		assertArrayEquals(bytes(1, 3), group);
		arq.reply(0x0A, 0x07, 0, bytes(0x0F));
		byte[] status = new byte[1];
		assertEquals(0, keys.getKeyGroupStatus(1, 3, status));
		assertEquals(0x0F, status[0]);

		arq.reply(0x0A, 0x08, 0, bytes(0, 0, 0x01, 0x23));
		// The count is read as BCD: 00 00 01 23 gives 123.
		assertEquals(123, keys.keyInjection());
		// Key injection waits 90000 ms.
		assertEquals(90000, (int) arq.timeouts.get(arq.timeouts.size() - 1));
		arq.reply(0x0A, 0x09, 0, bytes(0, 0, 0, 0x02));
		assertEquals(2, keys.crlInjection());

		assertEquals(0, keys.importDukptKeyGroup(4, "0123456789ABCDEF", null, null,
				"FFFF9876543210E00000", "AABB", "11223344"));
		// Hex strings are packed two digits per byte behind a byte count: 16 digits give 8 bytes
		// and 20 give 10. The two null arguments add a single zero byte, and the last string
		// follows without a count.
		assertArrayEquals(bytes(4, 8, 0x01, 0x23, 0x45, 0x67, 0x89, 0xAB, 0xCD, 0xEF, 0,
				10, 0xFF, 0xFF, 0x98, 0x76, 0x54, 0x32, 0x10, 0xE0, 0, 0,
				2, 0xAA, 0xBB, 0x11, 0x22, 0x33, 0x44), arq.lastData());
		arq.reply(0x0A, 0x0B, 0, bytes(10, 0xFF, 0xFF, 0x98));
		byte[] ksn = new byte[10];
		// The returned 3 matches the bytes after the first reply byte, although that first byte
		// reads 10.
		assertEquals(3, keys.getCurrKsn(ksn));
		assertArrayEquals(bytes(0xFF, 0xFF, 0x98), Arrays.copyOf(ksn, 3));
	}

	@Test
	public void respondWordsAndBadArgumentsMapToReturnCodes() {
		ArqKeyRel keys = new ArqKeyRel(app);
		byte[] key = new byte[16];
		// For work-key import these words map in order to -3, -4, -5, -6 and -7.
		int[] work = {0x0A01, 0x0A02, 0x0A03, 0x0A04, 0x0A07};
		for (int i = 0; i < work.length; i++) {
			arq.reply(0x0A, 0x04, work[i]);
			assertEquals(-3 - i, keys.importWorkKeyGroup(1, 1, 1, key, 16, null, 0, null));
		}
		arq.reply(0x0A, 0x03, 0x0A04);
		// For main-key import 0x0A04 gives -5, where work-key import gave -6.
		assertEquals(-5, keys.importMainKeyGroup(1, 1, key, 16, null, 0, null));
		arq.reply(0x0A, 0x02, 0x0A02);
		assertEquals(-3, keys.clearSpeKeyGroup(1, 1));
		arq.reply(0x0A, 0x05, 0x8302);
		assertEquals(-3002, keys.setCurKeyGroup(1, 1));
		arq.reply(0x0A, 0x01, 0x0A08);
		// A word this operation does not list, 0x0A08, maps to -2.
		assertEquals(-2, keys.clearAllKeyGroups());
		arq.reply(0x0A, 0x07, 0, bytes(1, 2));
		// A two-byte reply where one status byte is expected gives -5.
		assertEquals(-5, keys.getKeyGroupStatus(1, 1, new byte[1]));
		arq.reply(0x0A, 0x08, 0x0A05);
		assertEquals(-2, keys.keyInjection());
		arq.reply(0x0A, 0x09, 0x0A06);
		assertEquals(-2, keys.crlInjection());
		arq.reply(0x0A, 0x0B, 0);
		// Respond 0 with no KSN data still fails with -3.
		assertEquals(-3, keys.getCurrKsn(new byte[10]));

		int frames = arq.frames.size();
		// Each of these rejected argument sets returns -2 before a frame is built.
		assertEquals(-2, keys.importMainKeyGroup(1, 1, key, 12, null, 0, null));
		assertEquals(-2, keys.importWorkKeyGroup(1, 1, 1, key, 8, null, 0, new byte[3]));
		assertEquals(-2, keys.getCurKeyGroup(new byte[1]));
		assertEquals(-2, keys.importDukptKeyGroup(1, "0123", null, null, "00", null, null));
		assertEquals(-2, keys.importDukptKeyGroup(1, "0123456789ABCDEF", "00", "0011", "00",
				null, null));
		assertEquals(frames, arq.frames.size());
		arq.setReturnCodes(-1);
		assertEquals(-1, keys.getCurKeyGroup(new byte[2]));
	}
}
