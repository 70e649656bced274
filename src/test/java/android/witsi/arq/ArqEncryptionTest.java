package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class ArqEncryptionTest extends ArqHost {

	@Test
	public void sha1SendsALongMessageInThreeFrames() {
		byte[] msg = new byte[2500];
		for (int i = 0; i < msg.length; i++) {
			msg[i] = (byte) i;
		}
		byte[] digest = new byte[20];
		Arrays.fill(digest, (byte) 0xAB);
		byte[] last = new byte[22];
		last[1] = 0x03;
		System.arraycopy(digest, 0, last, 2, 20);
		arq.reply(0x06, 0x01, 0, bytes(0x00, 0x01));
		arq.reply(0x06, 0x01, 0, bytes(0x00, 0x02));
		arq.reply(0x06, 0x01, 0, last);

		byte[] out = new byte[20];
		assertEquals(0, new ArqEncryption(app).sha1(msg, msg.length, out));

		assertArrayEquals(digest, out);
		assertEquals(3, arq.frames.size());
		int[] ids = {0, 1, 2}, lens = {1023, 1023, 454};
		for (int f = 0; f < 3; f++) {
			byte[] frame = arq.frames.get(f);
			assertEquals(1 + lens[f], ArqConverts.bcd2Dec(frame, 2, 2));
			assertEquals(ids[f], frame[4]);
			assertEquals(msg[1023 * f], frame[5]);
		}
	}
}
