/*
 * Drives a printer through static native calls. Each instance method forwards its arguments, logs
 * any nonzero result as a failure and returns the code unchanged. The only state an instance keeps
 * is three flags decoded by getStatus; the accessors read those flags without querying the device.
 */
package android.witsi.misc;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class Printer {
	private boolean isBusy = false;
    private boolean noPaper = false;
    private boolean overHeat = false;

    /**
     * Single-bit masks tested against the status word; they can combine, so a status of 5 means no
     * paper and busy but not overheated.
     */
    private static final int PRN_NOPAPER_BIT = 0x00000001;
    private static final int PRN_OVERHEAT_BIT = 0x00000002;
    private static final int PRN_BUSY_BIT = 0x00000004;

    public static final int PRN_HZ_FONT_24x24 = 0;
    public static final int PRN_ZM_FONT_12x24 = 0;

	public int init() {
		String TAG = "Printer.init";
		int res = 0;
		
		res = _prn_init();
		if (res!=0)
		{
			Log.e(TAG, "init failed.\n");
		}
		
		return res;
	}
	
	public int printString(String s) {
		String TAG = "Printer.printString";
		int res = 0;
		
		try {
			// Text is encoded as GB2312 before it reaches native code, and the byte count is
			// passed with it. A null string throws NullPointerException here.
			byte[] byte_array = s.getBytes("GB2312");
			
			res = _prn_string(byte_array, byte_array.length);
			if (res!=0)
			{
				Log.e(TAG, "print string failed.\n");
			}	
			
		} catch(UnsupportedEncodingException e){
			Log.e(TAG, "Unsupported character set");
		}

		return res;		
	}
	
	public int start() {
		String TAG = "Printer.start";
		int res = 0;
		
		res = _prn_start();
		if (res != 0)
		{
			Log.e(TAG, "start failed.\n");
		}
		
		return res;		
	}
	
	public int printImage(int xsize, int ysize, int alignment, byte[] data) {
		String TAG = "Printer.printImage";
		int res = 0;
		
		res = _prn_image(xsize, ysize, alignment, data);
		if (res!=0)
		{
			Log.e(TAG, "print image failed.\n");
		}
		
		return res;
	}
	
	public int setFont(int hzfont, int zmfont) {
		String TAG = "Printer.setFont";
		int res = 0;
		
		res = _prn_set_font(hzfont, zmfont);
		if (res!=0)
		{
			Log.e(TAG, "set font failed.\n");
		}		
		
		return res;
	}

    public int getStatus() {
    	String TAG = "Printer.getStatus";
        // A negative status is the only failure case: it returns -1 and leaves all three flags as
        // they were.
        int status = _prn_get_status();
        if (status < 0) {
            Log.e(TAG, "get status failed.\n");
            return -1;
        } else {
            // Each flag is set from its own bit, so one call refreshes all three at once.
            noPaper = (status & PRN_NOPAPER_BIT) != 0;
            overHeat = (status & PRN_OVERHEAT_BIT) != 0;
            isBusy = (status & PRN_BUSY_BIT) != 0;
        }

        return status;
    }
    
	/**
	 * Returns the value cached by the last successful getStatus, which is false until getStatus
	 * has succeeded once; isBusy, noPaper and overHeat all work this way.
	 */
	public boolean isBusy() {
        return isBusy;
    }

    public boolean noPaper() {
        return noPaper;
    }

    public boolean overHeat() {
        return overHeat;
    }
	
	public int setGrey(int value) {
		String TAG = "Printer.setGrey";
		int res = 0;
		
		res = _prn_set_grey(value);
		if (res!=0)
		{
			Log.e(TAG, "set grey failed.\n");
		}
		
		return res;
	}
	
	public int setSpace(int blank, int linespace, int wordspace) {
		String TAG = "Printer.setSpace";
		int res = 0;
		
		res = _prn_set_space(blank, linespace, wordspace);
		if (res!=0)
		{
			Log.e(TAG, "set space failed.\n");
		}
		
		return res;
	}
	

	public int setUnderLine(int flag) {
		String TAG = "Printer.setUnderLine";
		int res = 0;
		
		res = _prn_set_underline(flag);
		if (res!=0)
		{
			Log.e(TAG, "set underline failed.\n");
		}
		
		return res;
	}

	public int exit(){
		String TAG = "Printer.prnExit";
		int res = 0;
		
		res = _prn_exit();
		if (res!=0)
		{
			Log.e(TAG, "printer exit failed.\n");
		}
		
		return res;
	}
	
	private static native int _prn_init();
	private static native int _prn_string(byte[] s, int len);
	private static native int _prn_start();
	private static native int _prn_image(int xsize, int ysize, int alignment, byte[] data);
	private static native int _prn_set_font(int hzfont, int zmfont);
	private static native int _prn_get_status();
	private static native int _prn_set_grey(int value);
	private static native int _prn_set_space(int blank, int linespace, int wordspace);
	private static native int _prn_set_underline(int flag);
	
	private static native int _prn_exit();
}
