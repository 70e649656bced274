/*
 * Checks a data path through a native routine, screening out null or empty paths before the native
 * call is made.
 */
package android.witsi.misc;

public class NativeCheckApkSecurity {
	private String TAG = "NativeCheckApkSecurity";
	
	public static native int CheckDataPathSecurity(int type,String szPath);
	
	/**
	 * A null or zero-length path returns 0 at once without reaching native code; any other path is
	 * checked with type 1.
	 */
	public static int CheckDataSecurity(String szPath) {
		if (szPath == null || szPath.length() == 0) {

			return 0;
        }
		
		return CheckDataPathSecurity(1, szPath);
	}
}
