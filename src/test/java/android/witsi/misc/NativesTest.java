/*
 * Checks that Printer, WitsiCipher, NativeCheckApkSecurity and Misc pass their arguments to their
 * native calls and return the native result. Robolectric shadows record each call.
 */
package android.witsi.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import firmware.ShadowMisc;
import firmware.ShadowNativeCheckApkSecurity;
import firmware.ShadowPrinter;
import firmware.ShadowWitsiCipher;

@RunWith(RobolectricTestRunner.class)
public class NativesTest {

	/**
	 * Shadow fields are static, so without this a result or count set in one test would carry into
	 * the next.
	 */
	@Before
	public void forgetNatives() {
		ShadowPrinter.reset();
		ShadowWitsiCipher.reset();
		ShadowNativeCheckApkSecurity.reset();
		ShadowMisc.reset();
	}

	@Test
	public void printerPassesEachCallToItsNative() {
		Printer printer = new Printer();
		byte[] image = {(byte) 0xF0, 0x0F};

		assertEquals(0, printer.init());
		assertEquals(0, printer.setFont(2, 3));
		assertEquals(0, printer.setGrey(4));
		assertEquals(0, printer.setSpace(1, 2, 3));
		assertEquals(0, printer.setUnderLine(1));
		// The shadow decodes with GB2312, so this text must be encoded compatibly to come back
		// unchanged.
		assertEquals(0, printer.printString("商户 ABC\n"));
		assertEquals(0, printer.printImage(16, 1, 2, image));
		assertEquals(0, printer.start());
		assertEquals(0, printer.exit());

		assertEquals("商户 ABC\n", ShadowPrinter.text.toString());
		assertEquals(1, ShadowPrinter.inits);
		assertEquals(2, ShadowPrinter.hzFont);
		assertEquals(3, ShadowPrinter.zmFont);
		assertEquals(4, ShadowPrinter.grey);
		// setSpace's third argument is the word space; 1 and 2 go to blank and line space.
		assertEquals(3, ShadowPrinter.wordSpace);
		assertEquals(1, ShadowPrinter.underline);
		assertEquals(16, ShadowPrinter.images.get(0).xsize);
		assertEquals(2, ShadowPrinter.images.get(0).alignment);
		assertArrayEquals(image, ShadowPrinter.images.get(0).data);
		assertEquals(1, ShadowPrinter.starts);
		assertEquals(1, ShadowPrinter.exits);

		// A failing native result passes through: -3 set in the shadow comes back from init.
		ShadowPrinter.result = -3;
		assertEquals(-3, printer.init());
	}

	@Test
	public void printerStatusBitsAndFailure() {
		Printer printer = new Printer();
		// Status 5 has bits 0 and 2 set, which noPaper and isBusy report, while overHeat stays
		// false.
		ShadowPrinter.status = 5;
		assertEquals(5, printer.getStatus());
		assertTrue(printer.noPaper());
		assertTrue(printer.isBusy());
		assertFalse(printer.overHeat());

		// A negative native status is returned as -1 and also reads as no paper.
		ShadowPrinter.status = -2;
		assertEquals(-1, printer.getStatus());
		assertTrue(printer.noPaper());
	}

	@Test
	public void cipherPassesItsArraysToTheNative() {
		byte[] data = new byte[8], key = new byte[16], key0 = new byte[16];
		ShadowWitsiCipher.result = 7;
		assertEquals(7, new WitsiCipher().DesEncrypt(data, key, key0));
		assertEquals("_3DesEncrypt", ShadowWitsiCipher.call);
		// assertSame shows that the very key array reaches the native.
		assertSame(key, ShadowWitsiCipher.args[1]);

		assertEquals(7, new WitsiCipher().DataDecrypt(key, key0));
		assertEquals("_DataDecrypt", ShadowWitsiCipher.call);
	}

	@Test
	public void dataSecurityChecksThePathAndSkipsAnEmptyOne() {
		ShadowNativeCheckApkSecurity.result = -1;
		// CheckDataSecurity calls the path check with type 1.
		assertEquals(-1, NativeCheckApkSecurity.CheckDataSecurity("/data/app/pay"));
		assertEquals(1, ShadowNativeCheckApkSecurity.type);
		assertEquals("/data/app/pay", ShadowNativeCheckApkSecurity.path);

		// An empty path returns 0 without reaching the native, as the still-null path shows.
		ShadowNativeCheckApkSecurity.path = null;
		assertEquals(0, NativeCheckApkSecurity.CheckDataSecurity(""));
		assertNull(ShadowNativeCheckApkSecurity.path);
	}

	@Test
	public void touchscreenReturnsTheNativesResult() {
		ShadowMisc.result = -5;
		assertEquals(-5, new Misc().disable_touchscreen());
		// The switch state is recorded even when the native returns an error.
		assertFalse(ShadowMisc.touchscreen);
		ShadowMisc.result = 0;
		assertEquals(0, new Misc().enable_touchscreen());
		assertTrue(ShadowMisc.touchscreen);
	}
}
