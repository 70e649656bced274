/*
 * Checks the miscellaneous terminal calls on class 0x0b: buzzer, LED, date, random bytes, NV SRAM,
 * system info, command mode, version and echo. It compares the packed data and the waits, then
 * maps respond words, short or inconsistent replies and bad arguments to return codes.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class ArqMiscTest extends ArqHost {

	@Test
	public void terminalUtilities() {
		ArqMisc misc = new ArqMisc(app);
		assertEquals(0, misc.buzzerCtl(2, 100, 50));
		// 100 and 50 go out as four-byte BCD, 00 00 01 00 and 00 00 00 50, after the mode byte.
		assertArrayEquals(bytes(2, 0, 0, 1, 0, 0, 0, 0, 0x50), arq.lastData());
		// The buzzer exchange waits 1500 ms.
		assertEquals(1500, (int) arq.timeouts.get(0));
		assertEquals(0, misc.led(3, 1));
		assertArrayEquals(bytes(3, 1), arq.lastData());
		// The 14-digit date string goes out as its ASCII bytes.
		assertEquals(0, misc.setDate("20261216183000"));
		assertEquals("20261216183000", new String(arq.lastData()));
		assertEquals(0, misc.setDateWithOutPermission("20261216183001"));
		// The call without permission uses the same command 0x03 as setDate.
		assertEquals(0x03, arq.lastFrame()[1]);
		arq.reply(0x0b, 0x04, 0, "20261216183002".getBytes());
		assertEquals("20261216183002", misc.getDate());

		arq.reply(0x0b, 0x05, 0, bytes(9, 8, 7, 6));
		byte[] rng = new byte[4];
		assertEquals(0, misc.getRng(rng, 4));
		assertArrayEquals(bytes(9, 8, 7, 6), rng);
		arq.reply(0x0b, 0x06, 0, bytes(0x00, 0x02, 0xAB, 0xCD));
		byte[] nv = new byte[2];
		assertEquals(2, misc.readNvSram(100, 2, nv));
		// The address 100 is four-byte BCD, followed by a two-byte length 2.
		assertArrayEquals(bytes(0, 0, 1, 0, 0, 2), arq.lastData());
		assertArrayEquals(bytes(0xAB, 0xCD), nv);
		arq.reply(0x0b, 0x07, 0, bytes(0x00, 0x02));
		assertEquals(2, misc.writeNvSram(100, 2, nv));
		// Write sends the same header as read, then the data bytes.
		assertArrayEquals(bytes(0, 0, 1, 0, 0, 2, 0xAB, 0xCD), arq.lastData());

		arq.reply(0x0b, 0x08, 0, bytes(3, 'V', '1', '2'));
		byte[] info = new byte[8];
		// The first reply byte is the length 3, returned, and the text follows it.
		assertEquals(3, misc.getSystemInfo(1, info));
		assertEquals("V12", new String(info, 0, 3));
		assertEquals(0, misc.setSystemInfo(2, 5));
		assertArrayEquals(bytes(2, 5), arq.lastData());
		assertEquals(0, misc.enterCmdMode());
		// Command mode waits a full day, 24 × 60 × 60 × 1000 = 86400000 ms.
		assertEquals(24 * 60 * 60 * 1000, (int) arq.timeouts.get(arq.timeouts.size() - 1));
		arq.reply(0x0b, 0x0b, 0, bytes(2, '1', '0'));
		byte[] ver = new byte[4];
		assertEquals(2, misc.getRdpVer(ver));
		assertArrayEquals(bytes('1', '0'), Arrays.copyOf(ver, 2));
		assertEquals(0, misc.echoWithOutPermission(500));
		// Echo uses class 0 command 1 with no data.
		assertArrayEquals(bytes(0, 1, 0, 0), arq.lastFrame());
	}

	@Test
	public void respondWordsAndBadArgumentsMapToReturnCodes() {
		ArqMisc misc = new ArqMisc(app);
		arq.reply(0x0b, 0x03, 0x0b01);
		assertEquals(-3, misc.setDate("20261216183000"));
		arq.reply(0x0b, 0x03, 0x0b99);
		// An unlisted word gives -4 where 0x0b01 gives -3.
		assertEquals(-4, misc.setDate("20261216183000"));
		arq.reply(0x0b, 0x06, 0x0b02);
		assertEquals(-3, misc.readNvSram(0, 1, new byte[1]));
		arq.reply(0x0b, 0x06, 0, bytes(0x00, 0x05));
		// A reply count of 5 for a one-byte read gives -4.
		assertEquals(-4, misc.readNvSram(0, 1, new byte[1]));
		arq.reply(0x0b, 0x07, 0x0b03);
		assertEquals(-3, misc.writeNvSram(0, 1, new byte[1]));
		arq.reply(0x0b, 0x08, 0x0b04);
		assertEquals(-3, misc.getSystemInfo(1, new byte[1]));
		arq.reply(0x0b, 0x09, 0x0b04);
		assertEquals(-3, misc.setSystemInfo(1, 1));
		arq.reply(0x0b, 0x05, 0, bytes(1));
		// One random byte for two requested gives -3.
		assertEquals(-3, misc.getRng(new byte[2], 2));
		arq.reply(0x0b, 0x04, 0, bytes(1));
		// A one-byte date reply makes getDate return null.
		assertNull(misc.getDate());
		arq.reply(0x0b, 0x0b, 0, bytes(5));
		// A length byte of 5 with nothing behind it and a four-byte buffer gives -2.
		assertEquals(-2, misc.getRdpVer(new byte[4]));

		int frames = arq.frames.size();
		// These rejected arguments return -2 without sending a frame.
		assertEquals(-2, misc.buzzerCtl(0, 1, 1));
		assertEquals(-2, misc.led(5, 1));
		assertEquals(-2, misc.setDate("2026"));
		assertEquals(-2, misc.getSystemInfo(0, new byte[1]));
		assertEquals(frames, arq.frames.size());
		arq.setReturnCodes(-1);
		assertEquals(-1, misc.enterCmdMode());
		assertEquals(-1, misc.echoWithOutPermission(500));
	}
}
