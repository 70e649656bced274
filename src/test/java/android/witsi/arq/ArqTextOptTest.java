/*
 * Checks ArqTextOpt's OTA sequence: start, then a write that copies the reply's two-byte frame id
 * into the caller's buffer, then an end frame carrying that id. It also checks how respond words,
 * a short id buffer, bad data sizes and transport failures become negative return codes.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArqTextOptTest extends ArqHost {

	@Test
	public void otaDownload() {
		ArqTextOpt ota = new ArqTextOpt(app);
		assertEquals(0, ota.OTADownload());
		assertArrayEquals(bytes(0x0C, 0x05, 0, 0), arq.lastFrame());
		arq.reply(0x0C, 0x06, 0, bytes(0x00, 0x12));
		byte[] frameId = new byte[2];
		assertEquals(0, ota.OTAWrite(12, bytes(0xDE, 0xAD), frameId));
		assertArrayEquals(bytes(0x00, 0x12, 0xDE, 0xAD), arq.lastData());
		assertArrayEquals(bytes(0x00, 0x12), frameId);
		assertEquals(0, ota.OTADownloadEnd(12));
		assertArrayEquals(bytes(0x0C, 0x07, 0, 2, 0x00, 0x12), arq.lastFrame());
	}

	@Test
	public void respondWordsAndBadArgumentsMapToReturnCodes() {
		ArqTextOpt ota = new ArqTextOpt(app);
		// Replies for one command are served in queue order, so the first OTADownload sees 0x0003
		// and the second sees 0x0C02.
		arq.reply(0x0C, 0x05, 0x0003);
		arq.reply(0x0C, 0x05, 0x0C02);
		assertEquals(-2, ota.OTADownload());
		assertEquals(-3, ota.OTADownload());
		arq.reply(0x0C, 0x06, 0x0001);
		assertEquals(-3, ota.OTAWrite(1, bytes(1), new byte[2]));
		arq.reply(0x0C, 0x06, 0, bytes(1, 2));
		assertEquals(-4, ota.OTAWrite(1, bytes(1), new byte[1]));
		// Data of 1025 and of 1023 bytes are both refused before any frame goes out, as the
		// unchanged frame count shows.
		int sent = arq.frames.size();
		assertEquals(-1, ota.OTAWrite(1, new byte[1025], new byte[2]));
		assertEquals(-1, ota.OTAWrite(1, new byte[1023], new byte[2]));
		assertEquals(sent, arq.frames.size());
		arq.reply(0x0C, 0x07, 0x0003);
		assertEquals(-2, ota.OTADownloadEnd(1));
		arq.setReturnCodes(-1);
		assertEquals(-2, ota.OTAWrite(1, bytes(1), new byte[2]));
		assertEquals(-1, ota.OTADownloadEnd(1));
	}
}
