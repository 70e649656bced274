/*
 * Checks the chip-card reader calls: card presence, power-up with ATR, APDU exchange and
 * power-down, all on class 0x04. The second test shows that a failed power-up is followed by a
 * power-down of the same slot. It also covers the respond words, short replies and buffer checks
 * that become -2 or -3.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class ArqIccTest extends ArqHost {

	@Test
	public void cardReaderPowersUpExchangesApdusAndPowersDown() {
		ArqIcc icc = new ArqIcc(app);
		// The presence reply carries five status bytes, and the first is copied to status[0].
		arq.reply(0x04, 0x01, 0, bytes(1, 0, 0, 0, 0));
		byte[] status = new byte[5];
		assertEquals(0, icc.iccPresent(status));
		assertEquals(1, status[0]);

		arq.reply(0x04, 0x02, 0, bytes(0x00, 0x03, 0x3B, 0x02, 0x14));
		byte[] atr = new byte[32];
		// The power-up reply holds a two-byte ATR length (3) and then the ATR, and that length is
		// returned.
		assertEquals(3, icc.iccPowerUp(0, atr));
		assertArrayEquals(bytes(0x3B, 0x02, 0x14), Arrays.copyOf(atr, 3));

		arq.reply(0x04, 0x03, 0, bytes(0x00, 0x02, 0x90, 0x00));
		byte[] resp = new byte[258];
		// Only the given length 4 of the five APDU bytes goes out, after the slot byte and a
		// two-byte length; the trailing 0xFF is dropped.
		assertEquals(2, icc.iccApdu(0, bytes(0x00, 0xA4, 0x04, 0x00, 0xFF), 4, resp));
		assertArrayEquals(bytes(0, 0, 4, 0x00, 0xA4, 0x04, 0x00), arq.lastData());
		assertArrayEquals(bytes(0x90, 0x00), Arrays.copyOf(resp, 2));

		assertEquals(0, icc.iccPowerDown(0));
		assertArrayEquals(bytes(0x04, 0x04, 0, 1, 0), arq.lastFrame());
	}

	@Test
	public void failuresMapToReturnCodesAndSlot4IsPoweredDown() {
		ArqIcc icc = new ArqIcc(app);
		arq.reply(0x04, 0x02, 0x0402);
		assertEquals(-3, icc.iccPowerUp(4, new byte[32]));
		// After the failed power-up, the last frame is a power-down (command 0x04) for slot 4.
		assertArrayEquals(bytes(0x04, 0x04, 0, 1, 4), arq.lastFrame());
		// The second recorded exchange, the power-down, waits 5000 ms.
		assertEquals(5000, (int) arq.timeouts.get(1));
		arq.reply(0x04, 0x03, 0x0403);
		assertEquals(-3, icc.iccApdu(0, new byte[4], 4, new byte[2]));
		// A failed APDU is not followed by a power-down: the last frame is still command 0x03.
		assertEquals(0x03, arq.lastFrame()[1]);
		arq.reply(0x04, 0x03, 0x0401);
		// The respond word 0x0401 maps to -2, not -3.
		assertEquals(-2, icc.iccApdu(0, new byte[4], 4, new byte[2]));
		arq.reply(0x04, 0x04, 0x0499);
		assertEquals(-3, icc.iccPowerDown(1));
		arq.reply(0x04, 0x01, 0, bytes(1));
		// A one-byte presence reply is short of the five status bytes and gives -3.
		assertEquals(-3, icc.iccPresent(new byte[5]));
		// A four-byte status buffer is rejected with -2 before sending.
		assertEquals(-2, icc.iccPresent(new byte[4]));
		assertEquals(-2, icc.iccApdu(0, new byte[2], 4, new byte[2]));
		arq.setReturnCodes(-1);
		assertEquals(-1, icc.iccPowerDown(1));
	}
}
