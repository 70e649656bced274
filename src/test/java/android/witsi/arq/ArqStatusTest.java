/*
 * Drives ArqStatus against the arq service and checks that each call sends its command frame. Each
 * call must return the service's respond word, or the failing return code unchanged.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArqStatusTest extends ArqHost {

	@Test
	public void deviceStateAndServiceControl() {
		ArqStatus status = new ArqStatus(app);
		arq.reply(0x00, 0x01, 0x0003);
		assertEquals(3, status.echoWithOutPermission(800));
		assertEquals(800, (int) arq.timeouts.get(0));
		assertEquals(0, status.Sleep());
		assertEquals(0, status.Reset());
		assertEquals(0, status.Close());
		assertEquals(0, status.LeavingFactory());
		// Sleep, Reset, Close and LeavingFactory follow echo as commands 2 to 5 of type 0, each
		// frame empty, so frame cmd sits at index cmd minus one.
		for (int cmd = 1; cmd <= 5; cmd++) {
			assertArrayEquals(bytes(0, cmd, 0, 0), arq.frames.get(cmd - 1));
		}
		assertEquals(0, status.OpenArqService());
		assertEquals(0, arq.shutDown);

		arq.setReturnCodes(-1);
		assertEquals(-1, status.Sleep());
		assertEquals(-1, status.echoWithOutPermission(800));
		assertEquals(-1, status.CloseArqService());
	}
}
