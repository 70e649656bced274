/*
 * Runs one print job under Robolectric: an ArqManager is registered as the "arq" system service,
 * the printer permission is granted and one reply is queued, then two text lines go to
 * WtPrint.printString. The listener's state is polled while the main looper idles. Afterwards
 * every recorded frame starting 0x09 0x05 is decoded from offset 6 as GBK and printed. If no
 * callback comes, the state prints as null.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.witsi.arq.ArqManager;
import android.witsi.arq.WtPrint;
import android.witsi.arq.WtPrintStringSet;
import android.witsi.arq.onPrintListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Prints a two-line receipt with WtPrint on the terminal stand-in, then shows what the printer
 * received. Run it with: mvn -B -q test -Dtest=PrintReceiptExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintReceiptExample {
	/**
	 * Set only by the listener callback; it stays null until onComplete runs, and that is what
	 * ends the wait loop.
	 */
	private onPrintListener.PRINT_STATE state;

	@Test
	public void printReceipt() throws Exception {
		// the host's part: the "arq" service, the printer permission, a printer that is done
		Application app = RuntimeEnvironment.getApplication();
		ArqManager arq = new ArqManager();
		((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("arq", arq);
		shadowOf(app).grantPermissions("android.permission.ARQ_PRINTER");
		arq.reply(0x09, 0x03, 0x0000, new byte[] {0});

		WtPrintStringSet title = new WtPrintStringSet();
		title.setData("WITSI TERMINAL RECEIPT\n");
		WtPrintStringSet amount = new WtPrintStringSet();
		amount.setData("AMOUNT: CNY 12.50\n");
		new WtPrint(app).printString(3, Arrays.asList(title, amount),
				new onPrintListener() {
					public void onComplete(PRINT_STATE s, int errCode) {
						state = s;
					}
				});
		// At most 100 rounds of 50 ms, so the wait ends after roughly five seconds even if no
		// callback ever arrives.
		for (int i = 0; i < 100 && state == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		StringBuilder text = new StringBuilder();
		for (byte[] frame : arq.frames) {
			if (frame[0] == 0x09 && frame[1] == 0x05) {
				text.append(new String(frame, 6, frame.length - 6, Charset.forName("GBK")));
			}
		}
		System.out.println("print state: " + state);
		System.out.print("printer received:\n" + text);
	}
}
