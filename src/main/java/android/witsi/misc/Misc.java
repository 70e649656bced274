package android.witsi.misc;

public class Misc {
    private static final String TAG = "WITSI_MISC";

    public int enable_touchscreen()
    {
    	return 0;
    }
    
    public int disable_touchscreen()
    {
    	return 0;
    }
     
    private static native int _touchscreen_enable();
    private static native int _touchscreen_disable();
}
