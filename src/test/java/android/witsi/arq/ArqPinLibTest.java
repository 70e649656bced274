/*
 * Checks the PIN library, whose entry calls report through listeners instead of return values. The
 * mpos entries run an exchange and post the PIN block or an error state to their own listener. The
 * process entries register a listener that answers count and finish notices, and an end call sends
 * the confirmation. idle flushes the main looper before the recorded callbacks in heard are
 * compared as one string.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ArqPinLibTest extends ArqHost {
	/**
	 * Records each callback as text, in the order it is made.
	 */
	private final List<String> heard = new ArrayList<>();

	/**
	 * Records PIN data as hex and errors by state name only.
	 */
	private final onPinListener pinListener = new onPinListener() {
		public void onGetPinData(byte[] data) {
			heard.add("pin " + ArqConverts.bytesToHexString(data, 0, data.length));
		}

		public void onError(ERR_STATE state, String data) {
			heard.add(state.name());
		}
	};

	/**
	 * Records errors with their text, and counts as "count n".
	 */
	private final onPinProcessListener processListener = new onPinProcessListener() {
		public void onGetPinData(byte[] data) {
			heard.add("pin " + ArqConverts.bytesToHexString(data, 0, data.length));
		}

		public void onError(onPinListener.ERR_STATE state, String data) {
			heard.add(state.name() + " " + data);
		}

		public void onPinInputReturn(int count) {
			heard.add("count " + count);
		}
	};

	/**
	 * Runs what the main looper holds, so posted listener calls happen before the assertions.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mposPinEntriesReportThePinBlock() throws Exception {
		ArqPinLib lib = new ArqPinLib(app);
		arq.reply(0xE3, 0x03, 0, bytes(1, 2, 3, 4, 5, 6, 7, 8));
		lib.mposStandPinInputExe(10, 20, 1, "6222", pinListener);
		idle();
		// The data is X, Y, 60, the mode 1, the PAN length 4 and the PAN; 60 is not among the
		// arguments.
		assertArrayEquals(bytes(10, 20, 60, 1, 4, '6', '2', '2', '2'), arq.lastData());

		arq.reply(0x06, 0x08, 0, bytes(8, 7, 6, 5, 4, 3, 2, 1));
		lib.mposUnStandPinInputExe(1, 2, 3, 4, null, bytes(0x55), pinListener);
		idle();
		// The third argument comes first, then the first two, 60 and the fourth. A zero stands for
		// the null, and the extra data follows as a two-byte length 1 and 0x55.
		assertArrayEquals(bytes(3, 1, 2, 60, 4, 0, 0x00, 0x01, 0x55), arq.lastData());

		arq.reply(0x06, 0x06, 0, bytes(9, 9, 9, 9, 9, 9, 9, 9));
		byte[] cipher = new byte[8];
		// encryptPinData returns its result directly and adds nothing to heard, which holds only
		// the two PIN blocks.
		assertEquals(0, lib.encryptPinData(2, "1234", null, cipher));
		assertArrayEquals(bytes(2, 4, '1', '2', '3', '4', 0), arq.lastData());
		assertEquals("[pin 0102030405060708, pin 0807060504030201]", heard.toString());
	}

	@Test
	public void mposResultCodesMapToErrors() throws Exception {
		ArqPinLib lib = new ArqPinLib(app);
		// In order these words produce QUIT, TIMEOUT, BYPASS and FAIL, and the failed exchange
		// below gives FAIL too.
		int[] codes = {0x8331, 0x8330, 0x832E, 0x8301};
		for (int code : codes) {
			arq.reply(0xE3, 0x03, code);
			lib.mposStandPinInputExe(0, 0, 1, null, pinListener);
			idle();
		}
		arq.setReturnCodes(-1);
		lib.mposUnStandPinInputExe(0, 0, null, bytes(0), pinListener);
		idle();
		assertEquals("[STATE_PIN_QUIT, STATE_PIN_TIMEOUT, STATE_PIN_BYPASS, STATE_PIN_FAIL,"
				+ " STATE_PIN_FAIL]", heard.toString());
	}

	@Test
	public void eachMposEntryReportsToItsOwnListener() throws Exception {
		List<String> other = new ArrayList<>();
		ArqPinLib lib = new ArqPinLib(app);
		// Two replies are queued in order, so the first entry gets QUIT and the second TIMEOUT,
		// each on its own listener.
		arq.reply(0xE3, 0x03, 0x8331);
		arq.reply(0xE3, 0x03, 0x8330);
		lib.mposStandPinInputExe(0, 0, 1, null, pinListener);
		lib.mposStandPinInputExe(0, 0, 1, null, new onPinListener() {
			public void onGetPinData(byte[] data) {
				other.add("pin");
			}

			public void onError(ERR_STATE state, String data) {
				other.add(state.name());
			}
		});
		idle();
		assertEquals("[STATE_PIN_QUIT]", heard.toString());
		assertEquals("[STATE_PIN_TIMEOUT]", other.toString());
	}

	@Test
	public void pinProcessHearsCountAndFinishNotices() throws Exception {
		ArqPinLib lib = new ArqPinLib(app);
		lib.pinProcessExe(1, "6222", 4, bytes(0xAA), 30, processListener);
		// The data is mode 1, limit 4, PAN length 4, the PAN, and then a two-byte length 1 with
		// 0xAA; the timeout 30 is not in it.
		assertArrayEquals(bytes(1, 4, 4, '6', '2', '2', '2', 0x00, 0x01, 0xAA), arq.lastData());

		arq.notice(0xE3, new ArqMessage("input.provider.pin_input_count", bytes(3)));
		// The count notice is answered with command 0x11 and two zero bytes.
		assertArrayEquals(bytes(0xE3, 0x11, 0, 2, 0, 0), arq.lastFrame());
		arq.notice(0xE3, new ArqMessage("input.provider.pin_finish_notification",
				bytes(1, 1, 2, 3, 4, 5, 6, 7, 8)));
		// The finish notice is answered with command 0x12.
		assertEquals(0x12, arq.lastFrame()[1]);
		idle();
		lib.pinProcessEnd(ArqEmvLib.ConfirmRes.ENTER);
		// ENTER is sent as 0.
		assertArrayEquals(bytes(0xE3, 0x13, 0, 1, 0), arq.lastFrame());
		assertEquals("[count 3, pin 0102030405060708]", heard.toString());
	}

	@Test
	public void emvPinProcessAnswersTheEmvNotices() throws Exception {
		ArqPinLib lib = new ArqPinLib(app);
		lib.emvPinProcessExe(0x81, 12, 30, processListener);
		idle();
		// The start frame on class 0xE0 command 0x0B has five data bytes, and 12 is the fourth.
		assertArrayEquals(bytes(0xE0, 0x0B, 0, 5, 0, 0, 1, 12, 0), arq.lastFrame());

		arq.notice(0xE0, new ArqMessage("emv.provider.pin_input_count", bytes(2)));
		// EMV count and finish notices are answered with 0x0C and 0x0D.
		assertEquals(0x0C, arq.lastFrame()[1]);
		arq.notice(0xE0, new ArqMessage("emv.provider.pin_finish_notification", bytes(2)));
		assertEquals(0x0D, arq.lastFrame()[1]);
		idle();
		lib.emvPinProcessEnd(ArqEmvLib.ConfirmRes.ESC);
		// ESC is sent as 1.
		assertArrayEquals(bytes(0xE0, 0x0E, 0, 1, 1), arq.lastFrame());

		lib.emvPinProcessExe(3, 1, "1234");
		// The string overload sends 0x93, where the byte-array overload below sends 0x80, then the
		// mode 1, a length and the data.
		assertArrayEquals(bytes(0, 0, 0x93, 1, 4, '1', '2', '3', '4'), arq.lastData());
		lib.emvPinProcessExe(1, bytes(0x12, 0x34));
		assertArrayEquals(bytes(0, 0, 0x80, 1, 2, 0x12, 0x34), arq.lastData());
		assertEquals("[count 2, STATE_PIN_BYPASS 跳过PIN输入]", heard.toString());
	}

	@Test
	public void finishResultsMapToCallbacks() throws Exception {
		ArqPinLib lib = new ArqPinLib(app);
		lib.pinProcessExe(1, null, 4, null, 30, processListener);
		// Results 0 and 2 to 8 are sent, and 1, which carries a PIN block, is skipped.
		for (int res = 0; res <= 8; res++) {
			if (res != 1) {
				arq.notice(0xE3, new ArqMessage("input.provider.pin_finish_notification",
						bytes(res)));
				// The listener is registered again after each finish notice so the next one is
				// heard too.
				arq.registerListener(lib.mInputListener, 0xE3);
			}
		}
		idle();
		// 0 gives QUIT, 2 BYPASS, 3 TIMEOUT, and 4 to 8 give FAIL, each with its own text.
		assertEquals("[STATE_PIN_QUIT 取消PIN输入, STATE_PIN_BYPASS 跳过PIN输入, STATE_PIN_TIMEOUT 超时,"
				+ " STATE_PIN_FAIL 密钥未设置, STATE_PIN_FAIL 获取PIN失败, STATE_PIN_FAIL PIN加密次数超限,"
				+ " STATE_PIN_FAIL 获取PIN加密密钥失败, STATE_PIN_FAIL 密码加密失败]", heard.toString());
	}
}
