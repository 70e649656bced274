/*
 * Tests ArqEmvFile's configuration and list services: set and update calls are checked by the
 * bytes they send, get calls by parsing a queued reply. The second test maps respond words to
 * negative codes and shows bad arguments returning -2 before anything is sent.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class ArqEmvFileTest extends ArqHost {

	@Test
	public void configAndListsOnTheSecureProcessor() {
		ArqEmvFile file = new ArqEmvFile(app);
		EmvConfig config = new EmvConfig();
		config.setMerchantName("TEST SHOP");
		config.setTermCountryCode(840);
		assertEquals(0, file.emvConfigSet(config));
		byte[] record = arq.lastData();
		// The record sent for a config is 89 bytes; it is queued straight back as the reply, so
		// emvConfigGet parses what emvConfigSet wrote.
		assertEquals(89, record.length);

		arq.reply(0xE1, 0x02, 0, record);
		EmvConfig read = new EmvConfig();
		assertEquals(0, file.emvConfigGet(read));
		assertEquals("TEST SHOP", read.getMerchantName());
		assertEquals(840, read.getTermCountryCode());

		// Only the first 4 bytes are sent; the trailing 0xFF lies past the length given.
		assertEquals(0, file.emvAidUpdate(bytes(0x9F, 0x06, 0x01, 0xA0, 0xFF), 4));
		assertArrayEquals(bytes(0x9F, 0x06, 0x01, 0xA0), arq.lastData());
		assertEquals(0, file.emvAidOper(ArqEmvFile.RemoveOper.Delete, "A000000003"));
		// Delete goes out as 1, then the AID as a length byte 5 and five hex-decoded bytes.
		assertArrayEquals(bytes(1, 5, 0xA0, 0, 0, 0, 3), arq.lastData());
		// A count of 2, then each AID as a length byte and its bytes: 5 and 7 bytes here.
		arq.reply(0xE1, 0x05, 0, bytes(2, 5, 0xA0, 0, 0, 0, 3, 7, 0xA0, 0, 0, 3, 0x33, 1, 1));
		AidList aids = new AidList();
		assertEquals(0, file.emvAidGetAll(aids));
		assertEquals("[A000000003, A0000003330101]", Arrays.toString(aids.getAidList()));

		assertEquals(0, file.emvCapkOper(ArqEmvFile.CapkOper.DIS_ENABLE, 0x1F5, "A000000003"));
		// DIS_ENABLE goes out as 4 and the RID as 5 bytes; the index 0x1F5 keeps only its low
		// byte, F5.
		assertArrayEquals(bytes(4, 0xA0, 0, 0, 0, 3, 0xF5), arq.lastData());
		arq.reply(0xE1, 0x08, 0, bytes(1, 0xA0, 0, 0, 0, 3, 0x08));
		CapkList capks = new CapkList();
		assertEquals(0, file.emvCapkGetAll(capks));
		assertEquals("A000000003", capks.getCapkRid(0));
		assertEquals(8, capks.getCapkId(0));

		assertEquals(0, file.emvCertBlkUpdate("A000000003", 8, 123456));
		assertArrayEquals(bytes(0xA0, 0, 0, 0, 3, 8, 0x12, 0x34, 0x56), arq.lastData());
		assertEquals(0, file.emvCertBlkDel(ArqEmvFile.RemoveOper.Clear, null, 0, 0));
		// Clear with no RID sends the single byte 0x20.
		assertArrayEquals(bytes(0x20), arq.lastData());
		arq.reply(0xE1, 0x0B, 0, bytes(1, 0xA0, 0, 0, 0, 3, 8, 0x12, 0x34, 0x56));
		CertBlkList certs = new CertBlkList();
		assertEquals(0, file.emvCertBlkGetAll(certs));
		assertEquals(123456, certs.getCertBlkSn(0));

		assertEquals(0, file.emvCardBlkUpdate("6222021234567890"));
		// The 16-digit card number goes out as a length of 8 followed by its digits packed two per
		// byte.
		assertArrayEquals(bytes(8, 0x62, 0x22, 0x02, 0x12, 0x34, 0x56, 0x78, 0x90), arq.lastData());
		assertEquals(0, file.emvCardBlkDel(ArqEmvFile.RemoveOper.Delete, "6222"));
		assertArrayEquals(bytes(1, 2, 0x62, 0x22), arq.lastData());
		arq.reply(0xE1, 0x0E, 0, bytes(1, 2, 0x62, 0x22));
		CardBlkList cards = new CardBlkList();
		assertEquals(0, file.emvCardBlkGetAll(cards));
		assertEquals("6222", cards.getCardBlkCardNo(0));
	}

	@Test
	public void respondWordsAndBadArgumentsMapToReturnCodes() {
		ArqEmvFile file = new ArqEmvFile(app);
		int[] aid = {0xE101, 0xE102, 0xE103, 0xE104, 0xE105};
		for (int i = 0; i < aid.length; i++) {
			arq.reply(0xE1, 0x03, aid[i]);
			assertEquals(-3 - i, file.emvAidUpdate(new byte[1], 1));
		}
		int[] capk = {0xE101, 0xE102, 0xE105, 0xE103};
		for (int i = 0; i < capk.length; i++) {
			arq.reply(0xE1, 0x06, capk[i]);
			assertEquals(-3 - i, file.emvCapkUpdate(new byte[1], 1));
		}
		int[] config = {0xE101, 0xE102, 0xE103};
		for (int i = 0; i < config.length; i++) {
			arq.reply(0xE1, 0x01, config[i]);
			assertEquals(-3 - i, file.emvConfigSet(new EmvConfig()));
		}
		int frames = arq.frames.size();
		// All rejected with -2: a 3-digit AID, a 2-digit RID, a null RID, a 21-digit and a 3-digit
		// card number, and a length of 2 for a 1-byte buffer; the frame count shows nothing went
		// out.
		assertEquals(-2, file.emvAidOper(ArqEmvFile.RemoveOper.Delete, "A00"));
		assertEquals(-2, file.emvCapkOper(ArqEmvFile.CapkOper.DEL_ALL_RID, 1, "A0"));
		assertEquals(-2, file.emvCertBlkUpdate(null, 1, 1));
		assertEquals(-2, file.emvCardBlkUpdate("622202123456789012345"));
		assertEquals(-2, file.emvCardBlkDel(ArqEmvFile.RemoveOper.Delete, "622"));
		assertEquals(-2, file.emvAidUpdate(new byte[1], 2));
		assertEquals(frames, arq.frames.size());
		assertEquals(0, file.emvAidOper(ArqEmvFile.RemoveOper.Clear, null));
		assertArrayEquals(bytes(8), arq.lastData());
		arq.setReturnCodes(-1);
		// When the manager call itself returns -1, that value passes through unchanged.
		assertEquals(-1, file.emvCardBlkGetAll(new CardBlkList()));
	}
}
