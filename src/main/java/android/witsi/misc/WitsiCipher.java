package android.witsi.misc;

/**
 * Each method passes its arrays straight to the matching native call and returns its result
 * unchanged. No argument checks happen here.
 */
public class WitsiCipher {
	private String TAG = "WitsiCipher";

	public int DesEncrypt(byte[] pdwData, byte[] pdwKey, byte[] pdwKey0) {
		
		int ret = _3DesEncrypt(pdwData, pdwKey, pdwKey0);
		return ret;
	}

	public int DataEncrypt(byte[] pdwKey, byte[] pdwKey0, byte[] mdwIndex) {
		
		int ret = _DataEncrypt(pdwKey, pdwKey0, mdwIndex);
		return ret;
	}
	
	public int DataDecrypt(byte[] pdwKey, byte[] pdwKey0) {
		
		int ret = _DataDecrypt(pdwKey, pdwKey0);
		return ret;
	}
	
	private static native int _3DesEncrypt(byte[] pdwData, byte[] pdwKey, byte[] pdwKey0);
	private static native int _DataEncrypt(byte[] pdwKey, byte[] pdwKey0, byte[] mdwIndex);
	private static native int _DataDecrypt(byte[] pdwKey, byte[] pdwKey0);
}
