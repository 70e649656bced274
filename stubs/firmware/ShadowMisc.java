package firmware;

import android.witsi.misc.Misc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN, not the terminal's code: the firmware's native touchscreen switch behind
 * android.witsi.misc.Misc, as a Robolectric shadow. It keeps the state last asked for and returns
 * {@link #result} (0 unless set).
 */
@Implements(value = Misc.class, isInAndroidSdk = false)
public class ShadowMisc {
	public static int result;
	public static Boolean touchscreen;

	/** Forgets what was kept; the host calls it before each run. */
	public static void reset() {
		result = 0;
		touchscreen = null;
	}

	@Implementation
	protected static int _touchscreen_enable() {
		touchscreen = true;
		return result;
	}

	@Implementation
	protected static int _touchscreen_disable() {
		touchscreen = false;
		return result;
	}
}
