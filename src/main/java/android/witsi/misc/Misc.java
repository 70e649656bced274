/*
 * Wraps two static native calls that switch the touchscreen on and off; each public method returns
 * the native result code unchanged.
 */
package android.witsi.misc;

public class Misc {
    private static final String TAG = "WITSI_MISC";

    public int enable_touchscreen()
    {
    	return _touchscreen_enable();
    }
    
    public int disable_touchscreen()
    {
    	return _touchscreen_disable();
    }
     
    private static native int _touchscreen_enable();
    private static native int _touchscreen_disable();
}
