/*
 * Checks the shared frame exchange that the other classes go through. A transceiver packs
 * parameters, the server function sends a frame and reads the reply, and the respond word and data
 * are read back from the transceiver. It covers resending after -3 and after respond words 4 to 7,
 * failure and oversize handling, and the getters and respond checks on a hand-built reply.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ArqServerFunctionTest extends ArqHost {

	@Test
	public void exchangesFramesWithTheSecureProcessor() {
		ArqServerFunction fn = new ArqServerFunction(app);
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		trans.appendParameter((byte) 0x7F);
		trans.appendParameter((short) 0x1234);
		trans.appendParameter(0x12345678);
		trans.appendParameterDec2Bcd(300, 2);
		trans.appendParameter("中");
		arq.reply(0x05, 0x02, 0x0C02, bytes(0xAA, 0xBB, 0xCC));

		// The exchange returns 0 even though the respond word is 0x0C02, which getFrameRespond
		// reports instead.
		assertEquals(0, fn.sendRecvMessage((byte) 0x05, (byte) 0x02, trans));
		// Parameters pack little-endian: 0x1234 becomes 34 12, the integer becomes 78 56 34 12,
		// 300 becomes BCD 03 00 and the character two bytes. The 11 data bytes give the BCD length
		// 0x11.
		assertArrayEquals(bytes(0x05, 0x02, 0x00, 0x11, 0x7F, 0x34, 0x12, 0x78, 0x56, 0x34, 0x12,
				0x03, 0x00, 0xD6, 0xD0), arq.lastFrame());
		assertEquals(3, trans.getFrameDataLen());
		assertEquals(0x0C02, trans.getFrameRespond());
		byte[] data = new byte[2];
		// getFrameData copies 2 bytes starting at offset 1 of the reply data.
		assertEquals(2, trans.getFrameData(data, 1, 2));
		assertArrayEquals(bytes(0xBB, 0xCC), data);

		ArqSimpleTransceiver notice = new ArqSimpleTransceiver();
		notice.appendParameter((short) 0);
		assertEquals(0, fn.sendMessage((byte) 0xE3, (byte) 0x11, notice));
		assertArrayEquals(bytes(0xE3, 0x11, 0x00, 0x02, 0, 0), arq.lastFrame());

		byte[] msg = bytes(1, 2);
		assertEquals(0, fn.arqIoctl(7, msg));
		assertEquals(7, arq.ioctlCmd);
		// The ioctl passes the same array object through.
		assertSame(msg, arq.ioctlMsg);
		assertEquals(0, new ArqStatus(app).CloseArqService());
		assertEquals(1, arq.shutDown);
	}

	@Test
	public void resendsOnMinus3AndOnRespond4To7AtMostTwice() {
		ArqServerFunction fn = new ArqServerFunction(app);
		arq.setReturnCodes(-3, 0);
		// A -3 from the exchange causes one resend, so two frames go out.
		assertEquals(0, fn.sendRecvMessage((byte) 1, (byte) 1, new ArqSimpleTransceiver()));
		assertEquals(2, arq.frames.size());

		arq.setReturnCodes(0);
		arq.reply(2, 1, 0x0004);
		arq.reply(2, 1, 0x0000, bytes(9));
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		trans.appendParameter((byte) 0x42);
		assertEquals(0, fn.sendRecvMessage((byte) 2, (byte) 1, trans));
		assertEquals(0, trans.getFrameRespond());
		// After respond word 4 the same frame is sent again, byte for byte.
		assertArrayEquals(arq.frames.get(2), arq.frames.get(3));

		arq.reply(3, 1, 0x0007);
		trans = new ArqSimpleTransceiver();
		assertEquals(0, fn.sendRecvMessage((byte) 3, (byte) 1, trans));
		// Respond word 7 is retried at most twice: the first send plus two resends make frames 4
		// to 6, for 7 in all, and 7 is then reported.
		assertEquals(7, arq.frames.size());
		assertEquals(7, trans.getFrameRespond());
	}

	@Test
	public void failedExchangeOrOversizeFrame() {
		ArqServerFunction fn = new ArqServerFunction(app);
		arq.setReturnCodes(-1);
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		assertEquals(-1, fn.sendRecvMessage((byte) 1, (byte) 1, trans));
		// -1 is not retried: one frame, and the respond word stays -1.
		assertEquals(1, arq.frames.size());
		assertEquals(-1, trans.getFrameRespond());
		assertEquals(-1, fn.sendMessage((byte) 1, (byte) 1, trans));
		assertEquals(-1, new ArqMisc(app).led(1, 1));

		ArqSimpleTransceiver big = new ArqSimpleTransceiver();
		big.appendParameter(new byte[1025], 1025);
		// 1025 bytes of data are too large, so no package is built and both sends return -2.
		assertNull(big.buildSendPackage((byte) 1, (byte) 1));
		assertEquals(-2, fn.sendRecvMessage((byte) 1, (byte) 1, big));
		assertEquals(-2, fn.sendMessage((byte) 1, (byte) 1, big));
	}

	@Test
	public void frameGettersBeforeAndAfterAReply() {
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		byte[] data = new byte[4];
		// Before any reply, the length is 0, the respond word and data read -1, and the 0x83 check
		// passes.
		assertEquals(0, trans.getFrameDataLen());
		assertEquals(-1, trans.getFrameRespond());
		assertEquals(-1, trans.getFrameData(data, 0, 1));
		assertEquals(0, trans.check83TypeRespond());

		byte[] buf = trans.getTransceiverBuffer();
		// A reply is written by hand: BCD length 5 covers the two respond bytes 0x83 0x05 plus
		// three data bytes.
		System.arraycopy(bytes(1, 1, 0x00, 0x05, 0x83, 0x05, 1, 2, 3), 0, buf, 0, 9);
		trans.setReceiveFlag(true);
		assertEquals(3, trans.getFrameDataLen());
		// 0x8305 gives -(3000 + 5) = -3005, and the 0x50 check ignores it.
		assertEquals(-3005, trans.check83TypeRespond());
		assertEquals(0, trans.check50TypeRespond());
		// Reading 2 bytes from offset 2 of 3 runs past the end and gives -2, as do a negative
		// offset and a too-small destination.
		assertEquals(-2, trans.getFrameData(data, 2, 2));
		assertEquals(-2, trans.getFrameData(data, -1, 1));
		assertEquals(-2, trans.getFrameData(new byte[1], 0, 2));
		buf[4] = 0x50;
		buf[5] = 0x01;
		// 0x5001 gives -5001, and now the 0x83 check passes.
		assertEquals(-5001, trans.check50TypeRespond());
		assertEquals(0, trans.check83TypeRespond());

		// A length of 3 beyond the two-byte array is ignored, so nothing is appended.
		trans.appendParameter(bytes(1, 2), 3);
		assertEquals(0, trans.size());
	}
}
