/*
 * Exercises EmvConfig's fixed-layout record: outEmvConfig writes 80 bytes at a given offset, and
 * inEmvConfig reads them back and returns the length it consumed. The tests set bits through the
 * capability enums, compare default bytes at fixed offsets, round-trip a filled config byte for
 * byte, and check which setter arguments return -1.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EmvConfigTest {
	/**
	 * Offset of the five additional terminal capability bytes within the record, the same range 69
	 * to 73 that the default dump checks.
	 */
	private static final int ADD_CAP_AT = 69;

	@Test
	public void cashDepositIsBit8OfAdditionalCapabilitiesByte2() {
		EmvConfig config = new EmvConfig();
		// Clearing every ADD_CAP first leaves ATC_Cash_Deposit as the only set bit, so the five
		// bytes read 00 80 00 00 00, bit 8 of byte 2.
		for (EmvConfig.ADD_CAP cap : EmvConfig.ADD_CAP.values()) {
			config.addTerminalCapUnSet(cap);
		}
		config.addTerminalCapSet(EmvConfig.ADD_CAP.ATC_Cash_Deposit);
		byte[] out = new byte[400];

		assertEquals(80, config.outEmvConfig(out, 0));
		assertArrayEquals(new byte[] {0, (byte) 0x80, 0, 0, 0},
				Arrays.copyOfRange(out, ADD_CAP_AT, ADD_CAP_AT + 5));
		assertTrue(config.addTerminalCapGet(EmvConfig.ADD_CAP.ATC_Cash_Deposit));
		assertFalse(config.addTerminalCapGet(EmvConfig.ADD_CAP.ATC_Cashback));
	}

	@Test
	public void recordReadBackGivesTheSameConfig() {
		EmvConfig config = new EmvConfig();
		config.setStatus(EmvConfig.Status.VISA_ENB);
		config.setEcIndicator(false);
		config.setTransRefConv(1234);
		config.setTransCurrCode(978);
		assertEquals(0, config.setDefaultDdol("9F3704"));
		assertEquals(0, config.setDefaultTdol("9F0206"));
		config.setAcqId(123456789012L);
		config.setTerminalId("T1");
		config.setMerCategoryCode(5411);
		config.setMerchantId("M0001");
		config.setMerchantName("商店");
		config.setIfdSerialNum("SN01");
		config.icsOptUnSet(EmvConfig.ICS.AS_Support_PSE);
		config.terminalCapSet(EmvConfig.CAP.TC_Card_Capture);
		config.transPropSet(EmvConfig.TRANS_PROP.EMV_PROP_CVM);
		config.setFallbackPosentry(0x92);
		byte[] out = new byte[400];
		// Writing at offset 5 checks that both directions honour the offset; the reserialised copy
		// must match out byte for byte, zeros before the offset included.
		int len = config.outEmvConfig(out, 5);

		EmvConfig read = new EmvConfig();
		assertEquals(len, read.inEmvConfig(out, 5));
		byte[] again = new byte[400];
		read.outEmvConfig(again, 5);
		assertArrayEquals(out, again);
		assertEquals(EmvConfig.Status.VISA_ENB, read.getStatus());
		assertEquals("9F3704", read.getDefaultDdol());
		assertEquals(123456789012L, read.getAcqId());
		assertEquals("M0001", read.getMerchantId());
		assertEquals("商店", read.getMerchantName());
		assertFalse(read.icsOptGet(EmvConfig.ICS.AS_Support_PSE));
		assertTrue(read.terminalCapGet(EmvConfig.CAP.TC_Card_Capture));
		assertTrue(read.transPropGet(EmvConfig.TRANS_PROP.EMV_PROP_CVM));
		assertEquals(0x92, read.getFallbackPosentry());
	}

	@Test
	public void bitTablesAndSetterRules() {
		EmvConfig config = new EmvConfig();
		byte[] out = new byte[400];
		config.outEmvConfig(out, 0);
		// Default bytes of a fresh config across offsets 59 to 77; changing any enum default
		// changes these.
		assertArrayEquals(new byte[] {(byte) 0xF4, (byte) 0xF0, (byte) 0xF0, (byte) 0xF8,
				(byte) 0xAF, 0x3E, 0x60}, Arrays.copyOfRange(out, 59, 66));
		assertArrayEquals(new byte[] {(byte) 0xE0, (byte) 0xD9, (byte) 0xC8},
				Arrays.copyOfRange(out, 66, 69));
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0x80, (byte) 0xF0, 0x20, 0x01},
				Arrays.copyOfRange(out, 69, 74));
		assertArrayEquals(new byte[] {0x36, 0, 0, (byte) 0x80}, Arrays.copyOfRange(out, 74, 78));

		// Odd-length and empty hex DOLs are refused; four Chinese characters fit the terminal id,
		// five do not.
		assertEquals(-1, config.setDefaultDdol("9F3"));
		assertEquals(-1, config.setDefaultDdol(""));
		assertEquals(-1, config.setTerminalId("终端号码五"));
		assertEquals(0, config.setTerminalId("终端号码"));
		assertEquals(-1, config.setStatus(null));
		assertEquals(-1, config.icsOptSet(null));

		// Byte 50 is read as a count of extra bytes after the fixed 80, so 25 there makes
		// inEmvConfig consume 105.
		out[50] = 25;
		EmvConfig read = new EmvConfig();
		assertEquals(80 + 25, read.inEmvConfig(out, 0));
	}
}
