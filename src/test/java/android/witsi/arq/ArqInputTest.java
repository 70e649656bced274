/*
 * Checks PIN and amount entry on class 0xE3, where a start call registers a listener for 0xE3
 * notices and the done exchanges remove it. Each notice reaches the caller's listener and is then
 * answered with a respond command (0x11, 0x12 and 0x21 for example), and the listener is gone once
 * entry finishes. The tests also cover the blocking PIN call that returns the PIN block directly,
 * the return codes, and that a refused permission stops everything before a frame or listener
 * exists.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArqInputTest extends ArqHost {
	/**
	 * Collects every message the listener passed to ArqInput receives, in order.
	 */
	private final List<ArqMessage> heard = new ArrayList<>();

	@Test
	public void pinEntryStartsHearsNoticesAndAnswersThem() {
		ArqInput input = new ArqInput(app, heard::add);
		PinInput pinInput = new PinInput();
		pinInput.setType(1);
		pinInput.setLimitLen((byte) 4);
		pinInput.setPan("6222021234");

		assertEquals(0, input.startPinInput(pinInput, bytes(0xAA)));
		byte[] sent = arq.lastData();
		// The start data is type 1, limit 4, PAN length 10, and then the PAN.
		assertArrayEquals(bytes(1, 4, 10), Arrays.copyOf(sent, 3));
		assertEquals("6222021234", new String(sent, 3, 10));
		// After the 10 PAN bytes at offset 3, the extra data follows at offset 13 as a two-byte
		// length 1 and the byte 0xAA.
		assertArrayEquals(bytes(0x00, 0x01, 0xAA), Arrays.copyOfRange(sent, 13, 16));

		// The pin-count notice reaches the listener, which reads its one data byte as the count 2.
		arq.notice(0xE3, new ArqMessage("input.provider.pin_input_count", bytes(2)));
		assertEquals(2, heard.get(0).RecvPinInputCnt());
		assertEquals(0, input.respNumOfPinNotice());
		// The count is answered with command 0x11 carrying two zero bytes.
		assertArrayEquals(bytes(0xE3, 0x11, 0x00, 0x02, 0, 0), arq.lastFrame());
		assertEquals(0, input.respPinInputDoneNotice());
		// Answering the done notice removes the 0xE3 listener.
		assertTrue(arq.listeners(0xE3).isEmpty());
	}

	@Test
	public void pinDoneSendsOneByteForEnter() {
		assertEquals(0, new ArqInput(app).reqPinInputDone(ArqEmvLib.ConfirmRes.ENTER));
		// ENTER is sent as the single byte 0 for PIN entry; amount entry below sends ENTER as 1.
		assertArrayEquals(bytes(0xE3, 0x13, 0x00, 0x01, 0x00), arq.lastFrame());
		// This exchange waits 200 ms.
		assertEquals(200, (int) arq.timeouts.get(0));
	}

	@Test
	public void blockingPinInputReturnsThePinBlock() {
		byte[] block = bytes(1, 2, 3, 4, 5, 6, 7, 8);
		arq.reply(0xE3, 0x03, 0, block);
		PinInput_II pinInput = new PinInput_II();
		pinInput.setX(10);
		pinInput.setY(20);
		pinInput.setTimeOutS(30);
		byte[] pin = new byte[8];

		assertEquals(0, new ArqInput(app).pinInput(pinInput, pin));
		assertArrayEquals(block, pin);
		// X, Y and the timeout in seconds each go as one byte, followed by two zero bytes.
		assertArrayEquals(bytes(10, 20, 30, 0, 0), arq.lastData());
		// The exchange waits the 30-second entry timeout in milliseconds, 30 × 1000.
		assertEquals(30000, (int) arq.timeouts.get(0));
	}

	@Test
	public void amountEntryStartsHearsTheValueAndConfirms() {
		ArqInput input = new ArqInput(app, heard::add);
		AmtInput amtInput = new AmtInput();
		amtInput.setX(5);

		assertEquals(0, input.startAmtInput(amtInput));
		// Only X is set, yet the third byte is 60.
		assertArrayEquals(bytes(5, 0, 60), arq.lastData());
		arq.notice(0xE3, new ArqMessage("input.provider.amt_value", bytes(0, 0, 0, 0, 0x12, 0x34)));
		assertArrayEquals(bytes(0, 0, 0, 0, 0x12, 0x34), heard.get(0).getData());
		assertEquals(0, input.respValOfAmtNotice());
		// Command 0x21 answers the amount notice.
		assertEquals(0x21, arq.lastFrame()[1]);
		assertEquals(0, input.reqAmtInputDone(ArqEmvLib.ConfirmRes.ENTER));
		assertArrayEquals(bytes(1), arq.lastData());
		// The done request removes the listener.
		assertTrue(arq.listeners(0xE3).isEmpty());
		assertEquals(0, input.respAmtInputDoneNotice());
		// The done-notice answer (0x23) still goes out with no listener left.
		assertEquals(0x23, arq.lastFrame()[1]);
	}

	@Test
	public void failedStartsLeaveNoListenerAndRespondsMapToReturnCodes() {
		ArqInput input = new ArqInput(app, heard::add);
		arq.reply(0xE3, 0x01, 0x0E01);
		assertEquals(-3, input.startPinInput(new PinInput()));
		// A default PinInput packs as five zero bytes.
		assertArrayEquals(bytes(0, 0, 0, 0, 0), arq.lastData());
		// A failed start leaves no listener behind.
		assertTrue(arq.listeners(0xE3).isEmpty());
		arq.reply(0xE3, 0x02, 0x0E01);
		assertEquals(-3, input.startAmtInput(new AmtInput()));
		assertTrue(arq.listeners(0xE3).isEmpty());
		arq.reply(0xE3, 0x03, 0x8330);
		// A 0x83xx word becomes -(3000 + low byte): 0x30 is 48, giving -3048.
		assertEquals(-3048, input.pinInput(new PinInput_II(), new byte[8]));
		arq.reply(0xE3, 0x03, 0, bytes(1, 2));
		// A two-byte reply, short of the eight-byte PIN block, gives -3.
		assertEquals(-3, input.pinInput(new PinInput_II(), new byte[8]));
		arq.reply(0xE3, 0x13, 0x0E01);
		// The same respond word 0x0E01 gives -2 here, not the -3 of a failed start.
		assertEquals(-2, input.reqPinInputDone(ArqEmvLib.ConfirmRes.ESC));

		input.startAmtInput(new AmtInput());
		// A null confirmation gives -2 but still removes the listener that startAmtInput
		// registered.
		assertEquals(-2, input.reqAmtInputDone(null));
		assertTrue(arq.listeners(0xE3).isEmpty());
		assertEquals(-2, input.startPinInput(null));

		arq.setReturnCodes(-1);
		assertEquals(-1, input.startPinInput(new PinInput()));
		assertTrue(arq.listeners(0xE3).isEmpty());
		// With the exchange failing, the notice answer passes on -1.
		assertEquals(-1, input.respNumOfPinNotice());
	}

	@Test
	public void pinEntryRefusesAnAppWithoutTheKeyPermission() {
		shadowOf(app).denyPermissions("android.permission.ARQ_KEY");
		try {
			new ArqInput(app, heard::add).startPinInput(new PinInput());
			fail();
		} catch (SecurityException expected) {
			assertEquals(0, arq.frames.size());
			assertTrue(arq.listeners(0xE3).isEmpty());
		}
	}
}
