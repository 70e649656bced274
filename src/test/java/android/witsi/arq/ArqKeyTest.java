/*
 * Checks keypad input on class 0x02: reading one key, an ASCII string and a transaction amount.
 * The timeouts are packed as BCD, and each respond word is mapped to a return code per operation.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArqKeyTest extends ArqHost {

	@Test
	public void keypadInput() {
		ArqKey key = new ArqKey(app);
		arq.reply(0x02, 0x01, 0, bytes(0x35));
		byte[] val = new byte[1];
		assertEquals(0, key.getKey(val, 5000));
		assertEquals(0x35, val[0]);
		// The 5000 ms timeout is packed as four BCD bytes, 00 00 50 00.
		assertArrayEquals(bytes(0x02, 0x01, 0, 4, 0, 0, 0x50, 0), arq.lastFrame());
		// The exchange waits 1000 ms longer than the key timeout: 5000 + 1000.
		assertEquals(6000, (int) arq.timeouts.get(0));

		arq.reply(0x02, 0x02, 0, bytes(3, 'a', 'b', 'c'));
		byte[] str = new byte[8];
		assertEquals(3, key.getAsciiStr(300, 2, 1, 8, 1, 0, 10000, str));
		// 300 goes out as its low byte 44 (300 - 256), and 10000 as the BCD bytes 00 01 00 00.
		assertArrayEquals(bytes(44, 2, 1, 8, 1, 0, 0, 1, 0, 0), arq.lastData());
		// The reply's first byte is the count 3, returned, and the string follows it.
		assertEquals("abc", new String(str, 0, 3));

		arq.reply(0x02, 0x03, 0, bytes(0, 0, 0, 0, 0x12, 0x50));
		byte[] amount = new byte[6];
		assertEquals(0, key.getTransAmount(1, 2, 3000, amount));
		assertArrayEquals(bytes(0, 0, 0, 0, 0x12, 0x50), amount);
	}

	@Test
	public void respondWordsAndBadArgumentsMapToReturnCodes() {
		ArqKey key = new ArqKey(app);
		int[] codes = {0x0201, 0x0202, 0x0203, 0x0299};
		for (int i = 0; i < codes.length; i++) {
			// One reply is queued for each of the three commands, so each call below consumes its
			// own.
			arq.reply(0x02, 0x01, codes[i]);
			arq.reply(0x02, 0x02, codes[i]);
			arq.reply(0x02, 0x03, codes[i]);
			// getKey maps only the first two words to -3 and -4, and both 0x0203 and 0x0299 give
			// -5.
			assertEquals(i < 2 ? -3 - i : -5, key.getKey(new byte[1], 0));
			assertEquals(-3 - i, key.getAsciiStr(0, 0, 0, 0, 0, 0, 0, new byte[1]));
			assertEquals(-3 - i, key.getTransAmount(0, 0, 0, new byte[6]));
		}
		arq.reply(0x02, 0x03, 0, bytes(1, 2));
		// A two-byte amount reply, short of six bytes, gives -6.
		assertEquals(-6, key.getTransAmount(0, 0, 0, new byte[6]));
		assertEquals(-2, key.getTransAmount(0, 0, 0, new byte[5]));
		assertEquals(-2, key.getKey(null, 0));
		arq.setReturnCodes(-1);
		assertEquals(-1, key.getKey(new byte[1], 0));
	}
}
