/*
 * Reads keypad input from the device under function group 0x02: a single key, a bounded ASCII
 * string, or a 6-byte transaction amount. Each method rejects a missing or too-small output buffer
 * with -2 before its permission check. It then sets the transceiver timeout one second past the
 * caller's ms, sends ms BCD-encoded at width 4, and performs one sendRecvMessage. The response
 * code is mapped to a negative return: -1 for an I/O failure, -3 for a failure, -4 for a timeout,
 * and then ESC or unknown codes. No state is kept between calls.
 */
package android.witsi.arq;

import android.content.Context;
import android.util.Log;

// Function Group: 0x02 Key
public class ArqKey extends ArqServerFunction {

    private final static byte CMD_TYPE_KEY = 0x02;
    private final static byte CMD_GET_KEY = 0x01;
    private final static byte CMD_GET_KEY_STR = 0x02;
    private final static byte CMD_GET_TRANS_MONEY = 0x03;

    /**
     * Response codes read from trans.getFrameRespond(); only these four are told apart, and any
     * other code becomes the method's final unknown-error return.
     */
    private final static short KEY_SUCCESS = 0;
    private final static short KEY_FAILED = 0x0201;
    private final static short KEY_TIMEOUT = 0x0202;
    private final static short KEY_ESCQUIT = 0x0203;

    private static final String ARQ_KEY_PERM = "android.permission.ARQ_KEY";
    
    public ArqKey(Context ctx)
    {
        super(ctx);
    }

    /* 获取按键值 */
    public int getKey(byte[] keyval, int ms)
    {
        String TAG = "ArqKey.getKey";
        int ret = 0;
        short respond = KEY_SUCCESS;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if(keyval == null)
        {
            Log.e(TAG, "Bad args: keyval == null");
            return -2; 
        }

        checkPermission(ARQ_KEY_PERM); 

        // set timeout
        trans.setArqTimeOut(ms + 1000);
        // append milliseconds
        trans.appendParameterDec2Bcd(ms, 4);
       
        // The transceiver waits ms + 1000 while the device is told ms, e.g. ms 5000 gives a 6000
        // transport wait, which leaves time for the reply after the device-side timeout.
        ret = sendRecvMessage(CMD_TYPE_KEY, CMD_GET_KEY, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        } 
       
        // get respond code
        respond = trans.getFrameRespond();  
        // On success one key byte is copied into keyval[0]. If that copy returns anything but 1,
        // no failure code matches and -5 is returned. KEY_ESCQUIT is not checked here and also
        // ends in -5.
        if (respond == KEY_SUCCESS) {
            ret = trans.getFrameData(keyval, 0, 1);
            if (ret == 1) {
                return 0;
            }
        }

        if (respond == KEY_FAILED) {
            Log.i(TAG, "get key failed.");
           return -3;
        }
        
        if (respond == KEY_TIMEOUT) {
            Log.i(TAG, "TimeOut: No Key Pressed.");
            return -4;
        }
        
        Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
        return -5;
    }

    /* 获取ASCII键盘值 */
    public int getAsciiStr(int x, int y, int minlen, int maxlen, int dis, int mode, int ms, byte[] keystr)
    {
        String TAG = "ArqKey.getAsciiStr";
        int ret = 0;
        int strlen = 0;
        short respond = KEY_SUCCESS;
        byte[] num = new byte[1];
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if(keystr == null)
        {
            Log.e(TAG, "Bad args: keystr == null");
            return -2; 
        }

        checkPermission(ARQ_KEY_PERM);
        
        // set timeout
        trans.setArqTimeOut(ms + 1000);

        // set parameter
        trans.appendParameter((byte) x);
        // Each of these is truncated to one byte, so values above 255 wrap, e.g. 300 is sent as
        // 44.
        trans.appendParameter((byte) y);
        trans.appendParameter((byte) minlen);
        trans.appendParameter((byte) maxlen);
        trans.appendParameter((byte) dis);
        trans.appendParameter((byte) mode);
        trans.appendParameterDec2Bcd(ms, 4);
   
        ret = sendRecvMessage(CMD_TYPE_KEY, CMD_GET_KEY_STR, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        // get respond code
        respond = trans.getFrameRespond();
        if (respond == KEY_SUCCESS) {
            ret = trans.getFrameData(num, 0, 1);
            if (ret == 1) {
                // The first data byte is the string length, masked to 0..255, so 0xC8 reads as
                // 200, not -56. The string is copied into keystr starting at index 1, so keystr
                // needs at least strlen + 1 bytes. The length is the return value on success.
                strlen = 0xff & num[0];
                ret = trans.getFrameData(keystr, 0 + 1, strlen);
                if (ret == strlen) {
                    return strlen;
            }
        }
    }

        if (respond == KEY_FAILED) {
            Log.i(TAG, "get key failed.");
            return -3;
        }
        if (respond == KEY_TIMEOUT) {
            Log.i(TAG, "TimeOut: No Key Pressed.");
            return -4;
        }
        if (respond == KEY_ESCQUIT) {
            Log.i(TAG, "user press ESC to quit.");
            return -5;
        }

        // Also reached on KEY_SUCCESS when the length byte or the string could not be fully read.
        Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
        return -6;
    }

    /* 获取交易金额，用一个长度至少为6的buffer作为输入参数 */
    public int getTransAmount(int x, int y, int ms, byte[] buf)
    {
        String TAG = "ArqKey.getTransMoney";
        int ret = 0;
        int strlen = 0;
        short respond = KEY_SUCCESS;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if(buf == null) {
             Log.e(TAG, "Bad args: buf == null");
             return -2;
        }
       
        // The device returns exactly 6 amount bytes, so smaller buffers are rejected before any
        // permission check or I/O.
        if (buf.length < 6) {
            Log.e(TAG, "Bad args: buf.length = " + buf.length + " < 6");
            return -2;
        }

        checkPermission(ARQ_KEY_PERM);
        
        // set timeout
        trans.setArqTimeOut(ms + 1000);

        // set parameter
        trans.appendParameter((byte) x);
        trans.appendParameter((byte) y);
        trans.appendParameterDec2Bcd(ms, 4);
    
        ret = sendRecvMessage(CMD_TYPE_KEY, CMD_GET_TRANS_MONEY, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }
    
        // get respond code
        respond = trans.getFrameRespond();   
        if (respond == KEY_SUCCESS) {
            // Any data length other than 6, or a short copy, is logged. Because respond is
            // KEY_SUCCESS, it then skips the failure checks and returns -6.
            strlen = trans.getFrameDataLen();
            if (strlen == 6) {
                ret = trans.getFrameData(buf, 0, strlen);
                if (ret == strlen) {
                    return 0;
                }
            }
            else {
                Log.e(TAG, "Frame data length != 6");
            }
        }
       
        if (respond == KEY_FAILED) {
           Log.i(TAG, "get key failed.");
           return -3;
        }
        if (respond == KEY_TIMEOUT) {
           Log.i(TAG, "TimeOut: No Key Pressed.");
           return -4;
        }
        if (respond == KEY_ESCQUIT) {
            Log.i(TAG, "user press ESC to quit.");
            return -5;
        }

        Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
        return -6; 
    }
}
