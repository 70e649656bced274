/*
 * Runs WtPrint jobs against the arq service and checks the type 9 frames they send. Command 1
 * comes first in each job, text goes on command 5, image headers on 6, grey on 4 and image pieces
 * on 0x0A. Status is polled with command 3, and its reply decides the state given to the listener.
 * Jobs finish asynchronously, so each test waits with idleUntil until the listener has fired.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WtPrintTest extends ArqHost {
	/**
	 * Tests reset this to null before each job so idleUntil waits for that job's state.
	 */
	private onPrintListener.PRINT_STATE state;

	private String printedText() {
		StringBuilder sb = new StringBuilder();
		for (byte[] f : arq.frames) {
			if (f[0] == 9 && f[1] == 5) {
				// Text starts six bytes in, after the four-byte frame header and two more data
				// bytes, and is decoded as GBK.
				sb.append(new String(f, 6, f.length - 6, Charset.forName("GBK")));
			}
		}
		return sb.toString();
	}

	@Test
	public void receiptReachesPrinterAndListenerHearsSuccess() throws Exception {
		// Status is answered 1 then 0, the last reply kept, and the job must still end in success.
		arq.reply(9, 3, 0, bytes(1));
		arq.reply(9, 3, 0, bytes(0));
		WtPrintStringSet line1 = new WtPrintStringSet();
		line1.setData("商户名称: 测试\n");
		WtPrintStringSet line2 = new WtPrintStringSet();
		line2.setData("AMOUNT 12.00\n");
		line2.setIsUnderline(true);

		new WtPrint(app).printString(3, Arrays.asList(line1, line2), (s, err) -> state = s);
		idleUntil(() -> state != null);

		assertEquals(onPrintListener.PRINT_STATE.STATE_PRINT_SUCC, state);
		assertEquals("商户名称: 测试\nAMOUNT 12.00\n", printedText());
		assertEquals(9, arq.frames.get(0)[0]);
		assertEquals(1, arq.frames.get(0)[1]);
	}

	private List<byte[]> sent(int cmd) {
		List<byte[]> list = new ArrayList<>();
		for (byte[] f : arq.frames) {
			if (f[0] == 9 && f[1] == cmd) {
				list.add(Arrays.copyOfRange(f, 4, f.length));
			}
		}
		return list;
	}

	private static WtPrintStringSet line(String data) {
		WtPrintStringSet line = new WtPrintStringSet();
		line.setData(data);
		return line;
	}

	@Test
	public void imageIsPackedOneBitAPixelAndPrinted() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		// Black pixels at (0,0) and (9,1) in a 10-wide image pack high bit first into two bytes a
		// row: 80 00 for row 0 and 00 40 for row 1.
		bitmap.setPixel(0, 0, Color.BLACK);
		bitmap.setPixel(9, 1, Color.BLACK);
		WtPrintImageSet image = new WtPrintImageSet();
		image.imageSet(4, bitmap);
		assertArrayEquals(bytes(0x80, 0x00, 0x00, 0x40), image.getBitmap());
		arq.reply(9, 3, 0, bytes(0));

		new WtPrint(app).printImage(2, image, (s, err) -> state = s);
		idleUntil(() -> state != null);

		assertEquals(onPrintListener.PRINT_STATE.STATE_PRINT_SUCC, state);
		// The command 6 frame starts with width 16, ten pixels rounded up to whole bytes, and
		// height 2, and ends with the four packed bytes.
		assertArrayEquals(bytes(0, 0x10, 0, 0x02, 4, 1, 0, 4, 0x80, 0, 0, 0x40), sent(6).get(0));
		assertArrayEquals(bytes(2), sent(4).get(0));
	}

	@Test
	public void mixedJobSplitsLongTextAndLargeImages() throws Exception {
		WtPrintImageSet image = new WtPrintImageSet();
		image.imageSet(0, Bitmap.createBitmap(384, 42, Bitmap.Config.ARGB_8888));
		char[] text = new char[1200];
		Arrays.fill(text, 'a');
		List<WtPrintContent> list = new ArrayList<>();
		list.add(line(new String(text)));
		list.add(image);
		list.add(line(new String(text, 0, 511)));
		arq.reply(9, 3, 0, bytes(0));

		new WtPrint(app).print(0, list, (s, err) -> state = s);
		idleUntil(() -> state != null);

		assertEquals(onPrintListener.PRINT_STATE.STATE_PRINT_SUCC, state);
		List<byte[]> strings = sent(5);
		// 1200 characters go out as 511 + 511 + 178 after their two-byte prefixes, and the
		// 511-character line fits a single frame.
		assertEquals(4, strings.size());
		assertEquals(2 + 511, strings.get(0).length);
		assertEquals(2 + 178, strings.get(2).length);
		assertEquals(2 + 511, strings.get(3).length);
		// A 384 by 42 image is 48 bytes a row, 2016 in all, sent as 1600 bytes and then the 416
		// left, each after a three-byte prefix.
		assertEquals(3, sent(6).get(0)[5]);
		List<byte[]> pieces = sent(0x0A);
		assertEquals(2, pieces.size());
		assertEquals(2, pieces.get(1)[0]);
		assertEquals(3 + 2016 - 1600, pieces.get(1).length);
	}

	@Test
	public void longChineseTextFitsTheFramesAndPrintsWhole() throws Exception {
		// Once encoded, each of the 600 characters is two bytes, so splitting the text must not
		// cut a character for it to come back whole.
		String text = new String(new char[600]).replace('\0', '中');
		arq.reply(9, 3, 0, bytes(0));

		new WtPrint(app).printString(1, Arrays.asList(line(text)), (s, err) -> state = s);
		idleUntil(() -> state != null);

		assertEquals(onPrintListener.PRINT_STATE.STATE_PRINT_SUCC, state);
		assertEquals(text, printedText());
	}

	@Test
	public void statusPollingEndsInThePrintersState() throws Exception {
		int[] status = {2, 3, 4};
		onPrintListener.PRINT_STATE[] states = {onPrintListener.PRINT_STATE.STATE_NO_PAPER,
				onPrintListener.PRINT_STATE.STATE_OVER_HEAT,
				onPrintListener.PRINT_STATE.STATE_VOLTAGE_ANOMALY};
		for (int i = 0; i < status.length; i++) {
			arq.reply(9, 3, 0, bytes(status[i]));
			state = null;
			new WtPrint(app).printString(0, Arrays.asList(line("x")), (s, err) -> state = s);
			idleUntil(() -> state != null);
			assertEquals(states[i], state);
		}

		arq.reply(9, 3, 0x0903);
		state = null;
		new WtPrint(app).printString(0, Arrays.asList(line("x")), (s, err) -> state = s);
		idleUntil(() -> state != null);
		assertEquals(onPrintListener.PRINT_STATE.STATE_GET_STATUS_ERR, state);

		arq.reply(9, 4, 0x0904);
		state = null;
		new WtPrint(app).printImage(0, new WtPrintImageSet(), (s, err) -> state = s);
		idleUntil(() -> state != null);
		assertEquals(onPrintListener.PRINT_STATE.STATE_SET_GREY_ERR, state);
	}

	@Test
	public void aSecondJobWaitsForTheFirstAndEachListenerHearsItsOwn() throws Exception {
		List<Runnable> queued = new ArrayList<>();
		// The executor becomes a list, so both jobs are queued before either runs and then run in
		// submit order.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		arq.reply(9, 3, 0, bytes(0));
		List<String> heard = new ArrayList<>();
		WtPrint printer = new WtPrint(app);
		printer.printString(0, Arrays.asList(line("first")), (s, err) -> heard.add("first " + s));
		printer.printString(0, Arrays.asList(line("other")), (s, err) -> heard.add("other " + s));
		queued.forEach(Runnable::run);
		idleUntil(() -> heard.size() == 2);

		assertEquals("[first STATE_PRINT_SUCC, other STATE_PRINT_SUCC]", heard.toString());
		// each job sends the same frames, and the second resets the printer only after the first
		List<Integer> cmds = new ArrayList<>();
		for (byte[] f : arq.frames) {
			cmds.add((int) f[1]);
		}
		// With two equal jobs, index size/2 is the first frame of the second job.
		assertEquals(cmds.size() / 2, cmds.lastIndexOf(1));
	}
}
