package firmware;

import android.witsi.misc.NativeCheckApkSecurity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN, not the terminal's code: the firmware's native data path check behind
 * android.witsi.misc.NativeCheckApkSecurity, as a Robolectric shadow. It keeps the type and path
 * it was given and returns {@link #result} (0 unless set).
 */
@Implements(value = NativeCheckApkSecurity.class, isInAndroidSdk = false)
public class ShadowNativeCheckApkSecurity {
	public static int result;
	public static int type = -1;
	public static String path;

	/** Forgets what was kept; the host calls it before each run. */
	public static void reset() {
		result = 0;
		type = -1;
		path = null;
	}

	@Implementation
	protected static int CheckDataPathSecurity(int t, String szPath) {
		type = t;
		path = szPath;
		return result;
	}
}
