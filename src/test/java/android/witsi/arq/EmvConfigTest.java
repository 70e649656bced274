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
	private static final int ADD_CAP_AT = 69;

	@Test
	public void cashDepositIsBit8OfAdditionalCapabilitiesByte2() {
		EmvConfig config = new EmvConfig();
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
}
