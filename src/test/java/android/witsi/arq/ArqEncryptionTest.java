/*
 * Tests ArqEncryption's hashing, DES, MAC, PIN and track services against queued replies, checking
 * the request bytes and where reply data lands. The last test covers respond words mapped to
 * negative codes and arguments rejected with -2 before any frame is sent.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class ArqEncryptionTest extends ArqHost {

	@Test
	public void sha1SendsALongMessageInThreeFrames() {
		// 2500 bytes need three frames of at most 1023 bytes: 1023, 1023 and 454.
		byte[] msg = new byte[2500];
		for (int i = 0; i < msg.length; i++) {
			msg[i] = (byte) i;
		}
		byte[] digest = new byte[20];
		Arrays.fill(digest, (byte) 0xAB);
		byte[] last = new byte[22];
		last[1] = 0x03;
		System.arraycopy(digest, 0, last, 2, 20);
		// Replies 00 01 and 00 02 answer the first two frames; the third, 00 03 followed by the
		// digest, ends the hash.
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
			// The BCD length counts one leading byte, numbered 0, 1, 2, plus the chunk, and each
			// chunk starts at msg offset 1023 times the frame index.
			assertEquals(1 + lens[f], ArqConverts.bcd2Dec(frame, 2, 2));
			assertEquals(ids[f], frame[4]);
			assertEquals(msg[1023 * f], frame[5]);
		}
	}

	@Test
	public void cryptographyOnTheSecureProcessor() {
		ArqEncryption enc = new ArqEncryption(app);
		byte[] digest = new byte[34];
		digest[1] = 1;
		digest[33] = 0x77;
		arq.reply(0x06, 0x02, 0, digest);
		byte[] sha256 = new byte[32];
		assertEquals(0, enc.sha256(bytes(0x61), 1, sha256));
		assertArrayEquals(bytes(2, 0x61), arq.lastData());
		assertEquals(0x77, sha256[31]);

		byte[] key = bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
		byte[] block = bytes(0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88);
		byte[] rec = new byte[16];
		arq.reply(0x06, 0x03, 0, block);
		// Only 8 of the 16 key bytes are sent: 1 + 8 + 8 = 17 bytes.
		assertEquals(8, enc.desOperation(1, key, new byte[8], 8, rec));
		assertEquals(1 + 8 + 8, arq.lastData().length);
		arq.reply(0x06, 0x04, 0, block);
		assertEquals(8, enc.des3Operation(0, key, 16, new byte[8], 8, rec));
		assertArrayEquals(bytes(0, 16, 1, 2), Arrays.copyOf(arq.lastData(), 4));

		arq.reply(0x06, 0x05, 0, block);
		assertEquals(0, enc.macCalculate(3, bytes(0xAA, 0xBB), 2, bytes(9), 1, rec));
		// Each buffer is sent as a 2-byte length then its bytes.
		assertArrayEquals(bytes(3, 0, 2, 0xAA, 0xBB, 0, 1, 9), arq.lastData());
		arq.reply(0x06, 0x06, 0, block);
		assertEquals(0, enc.pinCipherText(1, "123456", "6222", rec));
		// PIN and PAN each go out as a length byte then ASCII digits.
		assertArrayEquals(bytes(1, 6, '1', '2', '3', '4', '5', '6', 4, '6', '2', '2', '2'),
				arq.lastData());
		arq.reply(0x06, 0x07, 0, bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
		assertEquals(10, enc.trackEncrypt(2, bytes(0x37), 1, null, 0, rec));
		assertArrayEquals(bytes(2, 0, 1, 0x37, 0, 0), arq.lastData());

		arq.reply(0x06, 0x08, 0, block);
		PinInput_II pinInput = new PinInput_II();
		pinInput.setTimeOutS(20);
		assertEquals(0, enc.commPinInput(5, pinInput, 0, null, rec));
		// The PinInput_II block, 0 0 20 0 0, follows the leading 5, and 00 00 covers the empty
		// buffer.
		assertArrayEquals(bytes(5, 0, 0, 20, 0, 0, 0, 0), arq.lastData());
		// The wait for this reply follows the PIN timeout: 20 s gives 20000 ms.
		assertEquals(20000, (int) arq.timeouts.get(arq.timeouts.size() - 1));
		arq.reply(0x06, 0x09, 0, block);
		assertEquals(0, enc.commMac(1, bytes(1), 1, null, 0, rec));
		assertEquals(0x09, arq.lastFrame()[1]);
		arq.reply(0x06, 0x0A, 0, bytes(1, 2, 3));
		assertEquals(3, enc.commDataEncrypt(1, bytes(1), 1, bytes(7, 7), 2, rec));
		assertArrayEquals(bytes(1, 0, 1, 1, 0, 2, 7, 7), arq.lastData());
		arq.reply(0x06, 0x0B, 0, bytes(4, 5));
		assertEquals(2, enc.commTrackEncrypt(1, "62=12", null, null, 0, rec));
		// The tracks sit inside a 2-byte length 00 07: 5 and "62=12", then 0 for the null second
		// track; 00 00 covers the empty buffer.
		assertArrayEquals(bytes(1, 0, 7, 5, '6', '2', '=', '1', '2', 0, 0, 0), arq.lastData());
	}

	@Test
	public void respondWordsAndBadArgumentsMapToReturnCodes() {
		ArqEncryption enc = new ArqEncryption(app);
		byte[] key = new byte[16], rec = new byte[8];
		arq.reply(0x06, 0x03, 0x0601);
		assertEquals(-3, enc.desOperation(0, key, new byte[8], 8, rec));
		arq.reply(0x06, 0x03, 0x0602);
		assertEquals(-4, enc.desOperation(0, key, new byte[8], 8, rec));
		arq.reply(0x06, 0x04, 0x0603);
		assertEquals(-3, enc.des3Operation(0, key, 16, new byte[8], 8, rec));
		arq.reply(0x06, 0x04, 0x0699);
		assertEquals(-5, enc.des3Operation(0, key, 16, new byte[8], 8, rec));
		arq.reply(0x06, 0x06, 0x8331);
		assertEquals(-3049, enc.pinCipherText(1, "1234", null, rec));
		arq.reply(0x06, 0x05, 0, bytes(1, 2));
		assertEquals(-3, enc.macCalculate(1, bytes(1), 1, null, 0, rec));
		arq.reply(0x06, 0x0A, 0, new byte[9]);
		assertEquals(-2, enc.commDataEncrypt(1, bytes(1), 1, null, 0, rec));
		arq.reply(0x06, 0x0B, 0x0601);
		assertEquals(-3, enc.commTrackEncrypt(1, "1", "2", null, 0, rec));

		arq.reply(0x06, 0x01, 0, bytes(0x00, 0x02));
		// For a one-frame message, a 00 02 reply gives -3, a non-zero respond word -4, and 00 01
		// without a digest -5.
		assertEquals(-3, enc.sha1(bytes(1), 1, new byte[20]));
		arq.reply(0x06, 0x01, 0x0601);
		assertEquals(-4, enc.sha1(bytes(1), 1, new byte[20]));
		arq.reply(0x06, 0x01, 0, bytes(0x00, 0x01));
		assertEquals(-5, enc.sha1(bytes(1), 1, new byte[20]));

		int frames = arq.frames.size();
		// Rejected before sending: a 31-byte digest buffer, a DES length of 7, an 8-byte triple
		// DES key, a 3-digit PIN, a length past its buffer, and no track at all.
		assertEquals(-2, enc.sha256(bytes(1), 1, new byte[31]));
		assertEquals(-2, enc.desOperation(0, key, new byte[8], 7, rec));
		assertEquals(-2, enc.des3Operation(0, key, 8, new byte[8], 8, rec));
		assertEquals(-2, enc.pinCipherText(1, "123", null, rec));
		assertEquals(-2, enc.trackEncrypt(1, bytes(1), 1, bytes(1), 2, rec));
		assertEquals(-2, enc.commTrackEncrypt(1, null, null, null, 0, rec));
		assertEquals(frames, arq.frames.size());
		arq.setReturnCodes(-1);
		// With the manager returning -1, the call returns -1 unchanged.
		assertEquals(-1, enc.commMac(1, bytes(1), 1, null, 0, rec));
	}
}
