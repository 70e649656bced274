/*
 * Tests ArqEmvCommon against the ArqManager from ArqHost: replies queued with arq.reply are
 * consumed in order by the calls, and lastFrame or lastData shows what a call sent. The first test
 * walks the successful path of the services; the second queues non-zero respond words and checks
 * the negative code each maps to.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class ArqEmvCommonTest extends ArqHost {

	@Test
	public void emvCommonServices() {
		ArqEmvCommon emv = new ArqEmvCommon(app);
		assertEquals(0, emv.emvInit(2));
		// Two command bytes, a two-digit BCD length 00 01, then the single data byte 2.
		assertArrayEquals(bytes(0xE2, 0x01, 0, 1, 2), arq.lastFrame());

		arq.reply(0xE2, 0x02, 0, bytes(3, 0x01, 0x20, 0x05));
		// The three bytes after the first, 01 20 05, decode as BCD 12005 and come back divided by
		// 100.
		assertEquals(120.05, emv.getBalance(ArqEmvCommon.BalanceType.EC_BALANCE,
				EmvParam.TransMode.CONTACTLESS), 0.001);
		assertArrayEquals(bytes(1, 1), arq.lastData());

		arq.reply(0xE2, 0x03, 0, bytes(10, 2, 0x9A, 0x03));
		arq.reply(0xE2, 0x04, 0, bytes(3, 0x26, 0x12, 0x16));
		PbocLog log = new PbocLog();
		assertEquals(0, emv.getLogFmt(ArqEmvCommon.LogType.TRANS_LOG, EmvParam.TransMode.CONTACT,
				log));
		assertEquals(10, log.getLogNum());
		// Asks for record 4 and reads 26 12 16 back as tag 9A, the 3-byte entry of the format just
		// fetched.
		assertEquals(0, emv.getLogData(4, log));
		assertArrayEquals(bytes(0, 0, 4), arq.lastData());
		assertArrayEquals(bytes(0x26, 0x12, 0x16), log.getTagValue(0x9A));

		arq.reply(0xE2, 0x05, 0, bytes(0x00, 0x02, 0x8A, 0x30));
		byte[] out = new byte[8];
		// Only 2 of the 3 input bytes are sent, after a 00 02 length, and the 2 reply bytes after
		// their own length land in out.
		assertEquals(2, emv.online(bytes(0x91, 0x08, 0xFF), 2, out));
		assertArrayEquals(bytes(0x00, 0x02, 0x91, 0x08), arq.lastData());
		assertArrayEquals(bytes(0x8A, 0x30), Arrays.copyOf(out, 2));

		assertEquals(0, emv.capkUpdate());
		arq.reply(0xE2, 0x07, 0, "PBOC3.0".getBytes());
		byte[] version = new byte[16];
		assertEquals(7, emv.getEmvVersion(version));
		assertEquals("PBOC3.0", new String(version, 0, 7));
		assertEquals(0, emv.clearTransLog());
		arq.reply(0xE2, 0x09, 0, bytes(0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78));
		// The eight reply bytes read as BCD, so 00 00 00 00 12 34 56 78 gives 12345678.
		assertEquals(12345678L, emv.getCheckSum(1));
		assertArrayEquals(bytes(1), arq.lastData());
	}

	@Test
	public void respondWordsMapToReturnCodes() {
		ArqEmvCommon emv = new ArqEmvCommon(app);
		int[] init = {0xE20A, 0xE20B, 0xE20C, 0xE20E, 0xE201};
		for (int i = 0; i < init.length; i++) {
			arq.reply(0xE2, 0x01, init[i]);
			// Respond words are tried in order and map to -2, -3 and onward.
			assertEquals(-2 - i, emv.emvInit(1));
		}
		int[] balance = {0xE20A, 0xE205, 0xE204, 0xE201};
		for (int i = 0; i < balance.length; i++) {
			arq.reply(0xE2, 0x02, balance[i]);
			assertEquals(-3.0 - i, emv.getBalance(ArqEmvCommon.BalanceType.EC_BALANCE,
					EmvParam.TransMode.CONTACT), 0);
		}
		int[] logFmt = {0xE20A, 0xE206, 0xE208, 0xE207, 0xE201};
		for (int i = 0; i < logFmt.length; i++) {
			arq.reply(0xE2, 0x03, logFmt[i]);
			assertEquals(-3 - i, emv.getLogFmt(ArqEmvCommon.LogType.TRANS_LOG,
					EmvParam.TransMode.CONTACT, new PbocLog()));
		}
		arq.reply(0xE2, 0x05, 0xE201);
		assertEquals(-3, emv.online(new byte[1], 1, new byte[1]));
		arq.reply(0xE2, 0x05, 0, bytes(0x00, 0x05, 1, 2, 3, 4, 5));
		assertEquals(-2, emv.online(new byte[1], 1, new byte[4]));
		assertEquals(-2, emv.online(new byte[1], 2, new byte[4]));
		int[] capk = {0xE201, 0xE202, 0xE203, 0xE204};
		for (int i = 0; i < capk.length; i++) {
			arq.reply(0xE2, 0x06, capk[i]);
			assertEquals(-2 - i, emv.capkUpdate());
		}
		arq.reply(0xE2, 0x08, 0xE206);
		assertEquals(-2, emv.clearTransLog());
		arq.reply(0xE2, 0x09, 0, bytes(1, 2));
		assertEquals(-2, emv.getCheckSum(1));
		arq.reply(0xE2, 0x09, 0xE20D);
		assertEquals(-4, emv.getCheckSum(1));
		arq.setReturnCodes(-1);
		// With the manager returning -1, the call returns -1 unchanged.
		assertEquals(-1, emv.capkUpdate());
	}
}
