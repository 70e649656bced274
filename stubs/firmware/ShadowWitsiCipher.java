package firmware;

import android.witsi.misc.WitsiCipher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN, not the terminal's code: the firmware's native cipher behind
 * android.witsi.misc.WitsiCipher, as a Robolectric shadow. It keeps the call and the arrays it was
 * given and returns {@link #result} (0 unless set).
 */
@Implements(value = WitsiCipher.class, isInAndroidSdk = false)
public class ShadowWitsiCipher {
	public static int result;
	public static String call;
	public static byte[][] args;

	/** Forgets what was kept; the host calls it before each run. */
	public static void reset() {
		result = 0;
		call = null;
		args = null;
	}

	private static int keep(String name, byte[]... given) {
		call = name;
		args = given;
		return result;
	}

	@Implementation
	protected static int _3DesEncrypt(byte[] pdwData, byte[] pdwKey, byte[] pdwKey0) {
		return keep("_3DesEncrypt", pdwData, pdwKey, pdwKey0);
	}

	@Implementation
	protected static int _DataEncrypt(byte[] pdwKey, byte[] pdwKey0, byte[] mdwIndex) {
		return keep("_DataEncrypt", pdwKey, pdwKey0, mdwIndex);
	}

	@Implementation
	protected static int _DataDecrypt(byte[] pdwKey, byte[] pdwKey0) {
		return keep("_DataDecrypt", pdwKey, pdwKey0);
	}
}
