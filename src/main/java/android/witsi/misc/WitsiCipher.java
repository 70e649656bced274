/*
 * Forwards byte arrays to three static native cipher routines and returns each native result code
 * as given. No checks are done in Java, and nothing is held between calls.
 */
package android.witsi.misc;

public class WitsiCipher {
	private String TAG = "WitsiCipher";

	public int DesEncrypt(byte[] pdwData, byte[] pdwKey, byte[] pdwKey0) {
		return _3DesEncrypt(pdwData, pdwKey, pdwKey0);
	}

	public int DataEncrypt(byte[] pdwKey, byte[] pdwKey0, byte[] mdwIndex) {
		return _DataEncrypt(pdwKey, pdwKey0, mdwIndex);
	}
	
	public int DataDecrypt(byte[] pdwKey, byte[] pdwKey0) {
		return _DataDecrypt(pdwKey, pdwKey0);
	}
	
	private static native int _3DesEncrypt(byte[] pdwData, byte[] pdwKey, byte[] pdwKey0);
	private static native int _DataEncrypt(byte[] pdwKey, byte[] pdwKey0, byte[] mdwIndex);
	private static native int _DataDecrypt(byte[] pdwKey, byte[] pdwKey0);
}
