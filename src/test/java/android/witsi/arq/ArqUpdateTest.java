/*
 * Covers ArqUpdate's upload path: a tag frame with file type, name and hash, data frames, a start
 * frame, and progress notices forwarded to a registered listener until it is removed. The second
 * test maps respond words, notice bytes and bad arguments to return codes. The first test also
 * checks that the update lock handle is taken and given back through ShadowArqUpdate.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import firmware.ShadowArqUpdate;

public class ArqUpdateTest extends ArqHost {

	@Test
	public void updateFileGoesOutAndProgressReachesTheListener() {
		List<Integer> heard = new ArrayList<>();
		ArqUpdate update = new ArqUpdate(app);
		update.registerProgressListener(msg -> heard.add(update.getUpdateResult(msg.getData())));
		byte[] sha256 = new byte[32];
		sha256[31] = 0x55;

		// The tag is type, name length, name bytes, then the 32-byte hash, so with the 7-byte name
		// the hash's last byte lands at 2 + 7 + 31 = 40.
		assertEquals(0, update.sendTag(ArqUpdate.FILE_TYPE_APPLICATION, "app.bin", sha256));
		byte[] tag = arq.lastData();
		assertEquals(2, tag[0]);
		assertEquals(7, tag[1]);
		assertEquals("app.bin", new String(tag, 2, 7));
		assertEquals(0x55, tag[40]);

		arq.reply(0x0c, 0x02, 0, bytes(0x00, 0x12));
		arq.reply(0x0c, 0x02, 0, bytes(0x34, 0x12));
		// The data field is the id, then the length, then the bytes: id 12 goes out as 00 12 and
		// length 3 as 00 03.
		assertEquals(12, update.sendData(12, bytes(1, 2, 3), 3));
		assertArrayEquals(bytes(0x00, 0x12, 0x00, 0x03, 1, 2, 3), arq.lastData());
		assertEquals(0x1234, update.sendData(0xffff, new byte[0], 0));
		assertArrayEquals(bytes(0xff, 0xff, 0x00, 0x00), arq.lastData());

		assertEquals(0, update.startUpdate(ArqUpdate.START_UPDATE_APPLICATION));
		assertArrayEquals(bytes(1), arq.lastData());
		// A type 0x0c notice reaches the listener, which reads the result from its data; after
		// unregistering, the 8 is never heard.
		arq.notice(0x0c, new ArqMessage("update.provider.progress", bytes(0, 0, 7)));
		update.unregisterProgressListener();
		arq.notice(0x0c, new ArqMessage("update.provider.progress", bytes(0, 0, 8)));
		assertEquals(Arrays.asList(7), heard);

		ShadowArqUpdate.reset();
		update.getUpdateLock();
		assertEquals(1, ShadowArqUpdate.held.size());
		update.releaseUpdateLock();
		assertTrue(ShadowArqUpdate.held.isEmpty());
	}

	@Test
	public void respondWordsAndBadArgumentsMapToReturnCodes() {
		ArqUpdate update = new ArqUpdate(app);
		arq.reply(0x0c, 0x02, 0x0c02);
		assertEquals(-4, update.sendData(1, bytes(1), 1));
		arq.reply(0x0c, 0x02, 0, bytes(1));
		assertEquals(-5, update.sendData(1, bytes(1), 1));
		arq.reply(0x0c, 0x01, 0x0c01);
		assertEquals(-3, update.sendTag(1, "a", new byte[32]));
		arq.reply(0x0c, 0x03, 0x0c01);
		assertEquals(-3, update.startUpdate(0));

		// A type 0x0b notice maps its second byte to a RESULT_ constant, a 0x0c notice with 2 maps
		// to -5, and the two-byte notice 0 0 maps to -1.
		assertEquals(ArqUpdate.RESULT_PARTITION_NOT_FOUND, update.getUpdateResult(bytes(0x0b, 3, 0)));
		assertEquals(ArqUpdate.RESULT_WRONG_APPLICATION_TYPE,
				update.getUpdateResult(bytes(0x0b, 4, 0)));
		assertEquals(ArqUpdate.RESULT_APPLICATION_NOT_EXIST,
				update.getUpdateResult(bytes(0x0b, 5, 0)));
		assertEquals(-5, update.getUpdateResult(bytes(0x0c, 2, 0)));
		assertEquals(-1, update.getUpdateResult(bytes(0, 0)));

		// File type 4, a 31-byte hash, 1001 data bytes and START_UPDATE_NORMAL each return -2
		// without sending a frame.
		int frames = arq.frames.size();
		assertEquals(-2, update.sendTag(4, "a", new byte[32]));
		assertEquals(-2, update.sendTag(1, "a", new byte[31]));
		assertEquals(-2, update.sendData(1, new byte[1001], 1001));
		assertEquals(-2, update.startUpdate(ArqUpdate.START_UPDATE_NORMAL));
		assertEquals(frames, arq.frames.size());
		arq.setReturnCodes(-1);
		assertEquals(-1, update.startUpdate(0));
	}
}
