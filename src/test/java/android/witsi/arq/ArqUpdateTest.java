package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import firmware.ShadowArqUpdate;

public class ArqUpdateTest extends ArqHost {

	@Test
	public void updateFileGoesOutAndProgressReachesTheListener() {
		List<ArqMessage> heard = new ArrayList<>();
		ArqUpdate update = new ArqUpdate(app);
		update.registerProgressListener(heard::add);
		byte[] sha256 = new byte[32];
		sha256[31] = 0x55;

		assertEquals(0, update.sendTag(ArqUpdate.FILE_TYPE_APPLICATION, "app.bin", sha256));
		byte[] tag = arq.lastData();
		assertEquals(2, tag[0]);
		assertEquals(7, tag[1]);
		assertEquals("app.bin", new String(tag, 2, 7));
		assertEquals(0x55, tag[40]);

		arq.reply(0x0c, 0x02, 0, bytes(0x00, 0x12));
		arq.reply(0x0c, 0x02, 0, bytes(0x34, 0x12));
		assertEquals(12, update.sendData(12, bytes(1, 2, 3), 3));
		assertArrayEquals(bytes(0x00, 0x12, 0x00, 0x03, 1, 2, 3), arq.lastData());
		assertEquals(0x1234, update.sendData(0xffff, new byte[0], 0));
		assertArrayEquals(bytes(0xff, 0xff, 0x00, 0x00), arq.lastData());

		assertEquals(0, update.startUpdate(ArqUpdate.START_UPDATE_APPLICATION));
		assertArrayEquals(bytes(1), arq.lastData());
		arq.notice(0x0c, new ArqMessage("update.provider.progress", bytes(50)));
		update.unregisterProgressListener();
		arq.notice(0x0c, new ArqMessage("update.provider.progress", bytes(100)));
		assertEquals(1, heard.size());

		assertEquals(7, update.getUpdateResult(bytes(0, 0, 7)));

		ShadowArqUpdate.reset();
		update.getUpdateLock();
		assertEquals(1, ShadowArqUpdate.held.size());
		update.releaseUpdateLock();
		assertTrue(ShadowArqUpdate.held.isEmpty());
	}
}
