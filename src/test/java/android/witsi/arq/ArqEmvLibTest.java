/*
 * Tests ArqEmvLib's transaction flow: starting with a listener or synchronously, the answers sent
 * during a transaction, stopping or aborting, and reading PBOC logs. heard collects messages
 * delivered to the listener, and arq.listeners(0xE0) checks that stopping, aborting or a failed
 * start leaves none registered.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArqEmvLibTest extends ArqHost {
	private final List<ArqMessage> heard = new ArrayList<>();

	private EmvParam param() {
		EmvParam param = new EmvParam();
		param.setTransMode(EmvParam.TransMode.CONTACTLESS);
		param.setTransType(0x31);
		param.setAmount(19.99);
		return param;
	}

	@Test
	public void startWithListenerReturnsZeroAndHearsNotices() {
		ArqEmvLib emv = new ArqEmvLib(app, heard::add);

		assertEquals(0, emv.startEmv(param()));
		// The length 00 14 is BCD 14: mode 01, type 31 and two 6-byte amounts, 19.99 as 00 00 00
		// 00 19 99 and zero cash back.
		assertArrayEquals(bytes(0xE0, 0x01, 0x00, 0x14, 1, 0x31, 0, 0, 0, 0, 0x19, 0x99, 0, 0, 0, 0,
				0, 0), arq.lastFrame());
		// A notice posted under 0xE0 reaches the listener given to the constructor.
		arq.notice(0xE0, new ArqMessage("emv.provider.confirm_dialog", bytes(0)));
		assertEquals("emv.provider.confirm_dialog", heard.get(0).getAction());
	}

	@Test
	public void synchronousStartKeepsTheReply() {
		arq.reply(0xE0, 0x01, 0, bytes(0x8A, 0x02, 0x30, 0x30));
		EmvReturn ret = new EmvReturn();

		assertEquals(0, new ArqEmvLib(app).startEmv(param(), ret));
		assertArrayEquals(bytes(0x8A, 0x02, 0x30, 0x30), ret.getData());
		// The synchronous start waited 120000 ms for its reply.
		assertEquals(120000, (int) arq.timeouts.get(0));
	}

	@Test
	public void transactionDataAnswersAndEnd() {
		ArqEmvLib emv = new ArqEmvLib(app, heard::add);
		arq.reply(0xE0, 0x03, 0, bytes(0x00, 0x03, 0x82, 0x01, 0x7C));
		byte[] tlv = new byte[16];

		// Two tags go out as a count then two bytes each, 0x82 padded to 00 82; the return is the
		// length of TLV data copied, 3 here.
		assertEquals(3, emv.getEmvData(2, new int[] {0x9F26, 0x82}, tlv, 1000));
		assertArrayEquals(bytes(2, 0x9F, 0x26, 0x00, 0x82), arq.lastData());
		assertArrayEquals(bytes(0x82, 0x01, 0x7C), Arrays.copyOf(tlv, 3));

		assertEquals(0, emv.respConfirmDialog(ArqEmvLib.ConfirmRes.ENTER));
		assertArrayEquals(bytes(0xE0, 0x06, 0x00, 0x03, 0, 0, 1), arq.lastFrame());
		assertEquals(0, emv.respAppListSelect(2));
		assertArrayEquals(bytes(0, 0, 2), arq.lastData());
		assertEquals(0, emv.respPinInputNotice(1, bytes(0x12, 0x34)));
		// Sent as 00 00 80, then the 1, then the block length 2 and its bytes.
		assertArrayEquals(bytes(0, 0, 0x80, 1, 2, 0x12, 0x34), arq.lastData());
		assertEquals(0, emv.reqPinInputDone(ArqEmvLib.ConfirmRes.ENTER));
		assertArrayEquals(bytes(0), arq.lastData());

		assertEquals(0, emv.respInputAmountNotice());
		assertEquals(0, emv.respInputAmountValue());
		assertEquals(0x12, arq.lastFrame()[1]);
		assertEquals(0, emv.reqInputAmountDone(ArqEmvLib.ConfirmRes.ENTER, 8.20, 1));
		// ENTER as 1, then 8.20 and 1 as 6-byte BCD cents: 00 00 00 00 08 20 and 00 00 00 00 01
		// 00.
		assertArrayEquals(bytes(1, 0, 0, 0, 0, 0x08, 0x20, 0, 0, 0, 0, 0x01, 0x00), arq.lastData());
		assertEquals(0, emv.respInputAmountDoneNotice(0.29, 1));
		assertEquals(0x11, arq.lastFrame()[1]);
		// Here two zero bytes lead, then 0.29 as 29 cents and 1 as 100 cents.
		assertArrayEquals(bytes(0, 0, 0, 0, 0, 0, 0, 0x29, 0, 0, 0, 0, 0x01, 0x00), arq.lastData());

		emv.respInputAmountNotice();
		assertEquals(0, emv.stopEmv(EmvParam.TransMode.CONTACT, ArqEmvLib.TransRes.TRAN_ACCEPT));
		assertArrayEquals(bytes(0, 1), arq.lastData());
		// After stopEmv no listener remains under 0xE0, and the same holds after abortEmv, whose
		// frame is four zero bytes.
		assertTrue(arq.listeners(0xE0).isEmpty());
		emv.respInputAmountNotice();
		assertEquals(0, emv.abortEmv());
		assertArrayEquals(bytes(0, 0, 0, 0), arq.lastFrame());
		assertTrue(arq.listeners(0xE0).isEmpty());
	}

	@Test
	public void logFormatThenRecordSplitByIt() {
		// Format reply: 3 as the log count, then a 5-byte format holding 9A with length 3 and 9F02
		// with length 6; the record reply starts with its length 9.
		arq.reply(0xE0, 0x13, 0, bytes(3, 5, 0x9A, 0x03, 0x9F, 0x02, 0x06));
		arq.reply(0xE0, 0x14, 0, bytes(9, 0x26, 0x12, 0x16, 0, 0, 0, 0, 0x10, 0x00));
		ArqEmvLib emv = new ArqEmvLib(app);
		PbocLog log = new PbocLog();

		assertEquals(0, emv.getLogFmt(ArqEmvCommon.LogType.LOAD_LOG, log));
		assertEquals(3, log.getLogNum());
		assertEquals(0, emv.getLogData(2, log));
		assertArrayEquals(bytes(1, 2), arq.lastData());
		assertArrayEquals(bytes(0x26, 0x12, 0x16), log.getTagValue(0x9A));
		assertArrayEquals(bytes(0, 0, 0, 0, 0x10, 0x00), log.getTagValue(0x9F02));
	}

	@Test
	public void respondWordsAndBadArgumentsMapToReturnCodes() {
		ArqEmvLib emv = new ArqEmvLib(app, heard::add);
		arq.reply(0xE0, 0x01, 0xE001);
		assertEquals(-3, emv.startEmv(param(), new EmvReturn()));
		arq.reply(0xE0, 0x01, 0xE009);
		assertEquals(-4, emv.startEmv(param(), new EmvReturn()));
		arq.reply(0xE0, 0x02, 0xE001);
		assertEquals(-3, emv.stopEmv(EmvParam.TransMode.CONTACT, ArqEmvLib.TransRes.TRAN_OTHER));
		arq.reply(0xE0, 0x03, 0xE002);
		assertEquals(-3, emv.getEmvData(0, null, new byte[4], 100));
		arq.reply(0xE0, 0x03, 0, bytes(0x00, 0x09));
		assertEquals(-2, emv.getEmvData(0, null, new byte[4], 100));
		arq.reply(0xE0, 0x03, 0, bytes(0x00, 0x09));
		assertEquals(-4, emv.getEmvData(0, null, new byte[16], 100));
		arq.reply(0xE0, 0x0E, 0xE001);
		assertEquals(-2, emv.reqPinInputDone(ArqEmvLib.ConfirmRes.ESC));
		arq.reply(0xE0, 0x10, 0xE001);
		assertEquals(-3, emv.reqInputAmountDone(ArqEmvLib.ConfirmRes.ESC, 1, 0));

		int[] fmt = {0xE001, 0xE004, 0xE003, 0xE005};
		for (int i = 0; i < fmt.length; i++) {
			arq.reply(0xE0, 0x13, fmt[i]);
			// E001 maps to -3, and the other three to -5, -6 and -7.
			assertEquals(i == 0 ? -3 : -4 - i, emv.getLogFmt(ArqEmvCommon.LogType.TRANS_LOG,
					new PbocLog()));
		}
		arq.reply(0xE0, 0x13, 0, bytes(1, 1, 0x9A));
		// A 1-byte format has a tag with no length, so PbocLog rejects it and getLogFmt gives -2.
		assertEquals(-2, emv.getLogFmt(ArqEmvCommon.LogType.TRANS_LOG, new PbocLog()));
		PbocLog log = new PbocLog();
		arq.reply(0xE0, 0x13, 0, bytes(1, 3, 0x9F, 0x21, 0x03));
		assertEquals(0, emv.getLogFmt(ArqEmvCommon.LogType.TRANS_LOG, log));
		arq.reply(0xE0, 0x14, 0, bytes(2, 0x12, 0x30));
		// The format asks for 3 bytes for 9F21, so a 2-byte record is refused and a 3-byte one
		// accepted.
		assertEquals(-2, emv.getLogData(0, log));
		arq.reply(0xE0, 0x14, 0, bytes(3, 0x12, 0x30, 0x45));
		assertEquals(0, emv.getLogData(0, log));
		assertArrayEquals(bytes(0x12, 0x30, 0x45), log.getTagValue(0x9F21));
		arq.reply(0xE0, 0x14, 0xE005);
		assertEquals(-5, emv.getLogData(0, log));
		arq.reply(0xE0, 0x14, 0xE001);
		assertEquals(-3, emv.getLogData(0, log));

		int frames = arq.frames.size();
		// Rejected before sending: a null param, an index over 255, a null answer, and a tag count
		// larger than the tag array; the frame count stays the same.
		assertEquals(-2, emv.startEmv(null));
		assertEquals(-2, emv.respAppListSelect(256));
		assertEquals(-2, emv.respConfirmDialog(null));
		assertEquals(-2, emv.getEmvData(3, new int[2], new byte[4], 100));
		assertEquals(frames, arq.frames.size());
		arq.setReturnCodes(-1);
		assertEquals(-1, emv.startEmv(param()));
		// A start that fails at the manager leaves no listener registered.
		assertTrue(arq.listeners(0xE0).isEmpty());
		assertEquals(-1, emv.respPinInputNotice(1, 2));
		assertTrue(arq.listeners(0xE0).isEmpty());
	}
}
