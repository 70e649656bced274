/*
 * Checks that the security status call returns the eight ASCII status characters in status[0], and
 * maps failures to -1 through -4.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArqSecurityTest extends ArqHost {

	@Test
	public void securityModuleStatus() {
		ArqSecurity security = new ArqSecurity(app);
		arq.reply(0x07, 0x01, 0, "00000001".getBytes());
		String[] status = new String[1];
		assertEquals(0, security.getStatus(status));
		assertEquals("00000001", status[0]);
		assertArrayEquals(bytes(7, 1, 0, 0), arq.lastFrame());

		arq.reply(0x07, 0x01, 0x0701);
		assertEquals(-3, security.getStatus(status));
		arq.reply(0x07, 0x01, 0, bytes(1));
		// A one-byte reply, short of the eight status characters, gives -4.
		assertEquals(-4, security.getStatus(status));
		assertEquals(-2, security.getStatus(null));
		arq.setReturnCodes(-1);
		assertEquals(-1, security.getStatus(status));
	}
}
