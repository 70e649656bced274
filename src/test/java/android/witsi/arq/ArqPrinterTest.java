/*
 * Checks printer control on class 9: setup, text, image data, starting the print and reading
 * status. It maps respond words, which can give different codes per command, to return values. It
 * also checks size limits that send nothing, and the permission check that throws before any
 * frame.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class ArqPrinterTest extends ArqHost {

	@Test
	public void printsTextAndImageOnThePrinter() {
		ArqPrinter printer = new ArqPrinter(app);
		assertEquals(0, printer.initPrinter());
		// initPrinter sends class 9 command 1 with no data.
		assertArrayEquals(bytes(9, 1, 0, 0), arq.lastFrame());
		assertEquals(0, printer.setPrintFont(2, 3));
		assertArrayEquals(bytes(2, 3), arq.lastData());
		assertEquals(0, printer.setGrey(4));
		assertArrayEquals(bytes(4), arq.lastData());
		assertEquals(0, printer.setSpacing(1, 2, 3));
		assertArrayEquals(bytes(1, 2, 3), arq.lastData());
		assertEquals(0, printer.setUnderline(true));
		assertArrayEquals(bytes(9, 8, 0, 1, 1), arq.lastFrame());
		assertEquals(0, printer.printData("金额"));
		// The two characters go out as four bytes behind a two-byte length 4.
		assertArrayEquals(bytes(0, 4, 0xBD, 0xF0, 0xB6, 0xEE), arq.lastData());
		assertEquals(0, printer.printImage(384, 24, 8, 2, bytes(0xFF, 0x00)));
		// Width 384 and height 24 go out as two-byte BCD, 03 84 and 00 24, then the two single
		// bytes, a two-byte length 2 and the image bytes.
		assertArrayEquals(bytes(0x03, 0x84, 0, 0x24, 8, 2, 0, 2, 0xFF, 0), arq.lastData());
		assertEquals(0, printer.printImageContinue(1, bytes(0x81)));
		// The continuation is an index byte, a two-byte length and the data, four bytes in all.
		assertArrayEquals(bytes(9, 0x0A, 0, 4, 1, 0, 1, 0x81), arq.lastFrame());
		assertEquals(0, printer.startPrinter());
		assertEquals(9, arq.lastFrame()[1]);

		arq.reply(9, 3, 0, bytes(2));
		byte[] state = new byte[1];
		assertEquals(0, printer.getStatus(state));
		assertEquals(2, state[0]);
	}

	@Test
	public void respondWordsMapToReturnCodes() {
		ArqPrinter printer = new ArqPrinter(app);
		arq.reply(9, 1, 0x0901);
		// initPrinter maps 0x0901 to -2.
		assertEquals(-2, printer.initPrinter());
		arq.reply(9, 2, 0x0907);
		assertEquals(-3, printer.setPrintFont(1, 1));
		arq.reply(9, 5, 0x0905);
		assertEquals(-3, printer.printData("x"));
		arq.reply(9, 6, 0x0906);
		assertEquals(-3, printer.printImage(8, 1, 0, 1, bytes(1)));
		arq.reply(9, 7, 0x0907);
		// The word 0x0907 gives -2 here but -3 for setPrintFont above.
		assertEquals(-2, printer.setSpacing(0, 0, 0));
		arq.reply(9, 9, 0x0908);
		assertEquals(-2, printer.startPrinter());
		arq.reply(9, 3, 0x0903);
		assertEquals(-3, printer.getStatus(new byte[1]));
		arq.reply(9, 3, 0, bytes(1, 1));
		// A two-byte reply where one status byte is expected gives -4.
		assertEquals(-4, printer.getStatus(new byte[1]));

		int sent = arq.frames.size();
		assertEquals(-2, printer.printData(null));
		// 511 two-byte characters plus one ASCII byte make 1023 bytes, which is rejected.
		assertEquals(-2, printer.printData(new String(new char[511]).replace('\0', '中') + "a"));
		// Image data of 1025 bytes and continuation data of 1001 bytes are rejected before
		// sending.
		assertEquals(-2, printer.printImage(8, 1, 0, 1, new byte[1025]));
		assertEquals(-2, printer.printImageContinue(1, new byte[1001]));
		assertEquals(sent, arq.frames.size());

		arq.setReturnCodes(-1);
		assertEquals(-1, printer.setGrey(1));
	}

	@Test
	public void refusesAnAppWithoutThePrinterPermission() {
		shadowOf(app).denyPermissions("android.permission.ARQ_PRINTER");
		try {
			new ArqPrinter(app).initPrinter();
			fail();
		} catch (SecurityException expected) {
			// The permission check throws before any frame is sent, for printImageContinue as
			// well.
			assertEquals(0, arq.frames.size());
		}
		try {
			new ArqPrinter(app).printImageContinue(1, bytes(0x81));
			fail();
		} catch (SecurityException expected) {
			assertEquals(0, arq.frames.size());
		}
	}
}
