/*
 * Checks that the file operations on the secure processor pack each call into a class-0x08 frame
 * and turn the reply back into a return value. Each step queues a reply on the arq manager, calls
 * one operation and compares what went out through lastData or lastFrame. The second test maps
 * respond words, short replies and bad arguments to negative codes, and checks that rejected
 * arguments send nothing.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class ArqFileOpsTest extends ArqHost {

	@Test
	public void secureFileSystem() {
		ArqFileOps files = new ArqFileOps(app);
		// Respond word 0 and a four-byte big-endian handle of 7 are queued for open, class 0x08
		// command 0x01.
		arq.reply(0x08, 0x01, 0, bytes(0, 0, 0, 0x07));
		assertEquals(7, files.open("keys.dat", 2));
		// Open sends the mode byte, then the name length (8), then the name bytes.
		assertArrayEquals(bytes(2, 8, 'k', 'e', 'y', 's', '.', 'd', 'a', 't'), arq.lastData());

		arq.reply(0x08, 0x04, 0, bytes(0x00, 0x03));
		assertEquals(3, files.write(7, bytes(1, 2, 3, 4), 3));
		// Write puts the handle as four big-endian bytes and a two-byte count of 3, then only the
		// first 3 of the 4 buffer bytes.
		assertArrayEquals(bytes(0, 0, 0, 7, 0, 3, 1, 2, 3), arq.lastData());
		arq.reply(0x08, 0x05, 0, bytes(0, 0, 0, 0));
		assertEquals(0, files.lseek(7, 0, 0));
		assertArrayEquals(bytes(0, 0, 0, 7, 0, 0, 0, 0, 0), arq.lastData());
		// The read reply starts with a two-byte count of 2, so read returns 2 and fills only the
		// first two bytes of the four-byte buffer.
		arq.reply(0x08, 0x03, 0, bytes(0x00, 0x02, 1, 2));
		byte[] buf = new byte[4];
		assertEquals(2, files.read(7, buf, 4));
		assertArrayEquals(bytes(0, 0, 0, 7, 0, 4), arq.lastData());
		assertArrayEquals(bytes(1, 2), Arrays.copyOf(buf, 2));
		// No reply is queued for close, and it still returns 0.
		assertEquals(0, files.close(7));

		arq.reply(0x08, 0x07, 0, bytes(0, 0, 0x10, 0x24));
		// The size is read as BCD: bytes 00 00 10 24 give 1024, not 0x1024.
		assertEquals(1024, files.getFileSize("keys.dat"));
		assertEquals(0, files.unlink("keys.dat"));
		// The frame is class, command, a two-byte length (9 = one length byte plus 8 name bytes),
		// then the data.
		assertArrayEquals(bytes(0x08, 0x06, 0, 9, 8, 'k', 'e', 'y', 's', '.', 'd', 'a', 't'),
				arq.lastFrame());
	}

	@Test
	public void respondWordsAndBadArgumentsMapToReturnCodes() {
		ArqFileOps files = new ArqFileOps(app);
		arq.reply(0x08, 0x01, 0x0801);
		// A class-specific respond word 0x0801 maps to -3.
		assertEquals(-3, files.open("a", 0));
		arq.reply(0x08, 0x01, 0, bytes(1, 2));
		// A reply of only two bytes, too short for a four-byte handle, gives -4.
		assertEquals(-4, files.open("a", 0));
		arq.reply(0x08, 0x02, 0x5003);
		// A 0x50xx respond word becomes -(5000 + low byte): 0x5003 gives -5003.
		assertEquals(-5003, files.close(1));
		arq.reply(0x08, 0x03, 0x0803);
		assertEquals(-3, files.read(1, new byte[1], 1));
		arq.reply(0x08, 0x04, 0x0804);
		assertEquals(-3, files.write(1, new byte[1], 1));
		arq.reply(0x08, 0x05, 0x0805);
		assertEquals(-3, files.lseek(1, 0, 0));
		arq.reply(0x08, 0x06, 0x0806);
		assertEquals(-3, files.unlink("a"));
		arq.reply(0x08, 0x07, 0x0801);
		assertEquals(-3, files.getFileSize("a"));

		int frames = arq.frames.size();
		// These argument checks return -2 before any frame is built, which the frame count below
		// confirms.
		assertEquals(-2, files.open("fourteen-chars", 0));
		assertEquals(-2, files.close(-1));
		assertEquals(-2, files.read(1, new byte[1021], 1021));
		assertEquals(-2, files.write(1, new byte[1], 2));
		assertEquals(frames, arq.frames.size());
		// With the exchange itself failing, its -1 is passed through unchanged.
		arq.setReturnCodes(-1);
		assertEquals(-1, files.getFileSize("a"));
	}
}
