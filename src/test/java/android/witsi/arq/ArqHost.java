package android.witsi.arq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Callable;

/**
 * The host's part for the tests: the stand-in registered as the "arq" service, the ARQ
 * permissions granted, AsyncTasks run on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ArqHost {
	protected Application app;
	protected ArqManager arq;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		arq = new ArqManager();
		((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("arq", arq);
		for (String p : new String[] {"PRINTER", "SECURITY", "KEY", "EMV_LIB", "EMV_COMMON",
				"EMV_FILE", "ENCRYPTION", "KEYREL", "ICC", "FILEOPS", "MISC", "UPDATE"}) {
			shadowOf(app).grantPermissions("android.permission.ARQ_" + p);
		}
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Runs what the main looper holds until the condition holds. */
	protected static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}
}
