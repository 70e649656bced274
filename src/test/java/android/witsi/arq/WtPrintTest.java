package android.witsi.arq;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WtPrintTest extends ArqHost {
	private onPrintListener.PRINT_STATE state;

	private String printedText() {
		StringBuilder sb = new StringBuilder();
		for (byte[] f : arq.frames) {
			if (f[0] == 9 && f[1] == 5) {
				sb.append(new String(f, 6, f.length - 6, Charset.forName("GBK")));
			}
		}
		return sb.toString();
	}

	@Test
	public void receiptReachesPrinterAndListenerHearsSuccess() throws Exception {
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
}
