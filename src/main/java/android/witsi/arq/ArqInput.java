/*
 * Drives PIN and amount entry on the connected device by exchanging messages under command type
 * CMD_TYPE_INPUT through the inherited ArqServerFunction send methods. The start methods serialize
 * the caller's control parameters and register mListener for that command type before waiting for
 * the server's reply. The listener stays registered while the server sends asynchronous notices,
 * and the resp methods answer those notices with one-way acknowledgements. The done-notice
 * handlers and reqAmtInputDone remove the listener again, and so do the start methods when they
 * fail. pinInput is a separate single request/response that returns 8 bytes of PIN ciphertext
 * without using the listener.
 */
package android.witsi.arq;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;

public class ArqInput extends ArqServerFunction {

    /**
     * The same instance is registered and unregistered with the base across a whole PIN or amount
     * session, so it should be set (constructor or registerListener) before a start method runs.
     */
    private ArqReceiverListener mListener;

    /**
     * Every request in this class uses this command type; the constants below are its
     * sub-commands, 0x1x for the PIN flow and 0x2x for the amount flow.
     */
    private final static byte CMD_TYPE_INPUT = (byte)0xE3;
    private final static byte CMD_INPUT_START_PIN = 1;
    private final static byte CMD_INPUT_PIN_NUM = 0x11;
    private final static byte CMD_INPUT_PIN_FINISH_NOTIFICATION = 0x12;
    private final static byte CMD_INPUT_PIN_FINISH_REQUEST = 0x13;
    private final static byte CMD_INPUT_START_AMT = 2;
    private final static byte CMD_INPUT_AMT_VAL = 0x21;
    private final static byte CMD_INPUT_AMT_FINISH_REQUEST = 0x22;
    private final static byte CMD_INPUT_AMT_FINISH_NOTIFICATION = 0x23;
    private final static byte CMD_INPUT_START_PIN_II = 3;
    
    /**
     * Compared against trans.getFrameRespond(); any other code counts as failure.
     */
    private final static short INPUT_SUCCESS = 0;

    private static final String ARQ_INPUT_PERM = "android.permission.ARQ_KEY";

    public enum PinInputRes implements Serializable {

        PIN_CANCEL,

        PIN_ENTER,

        PIN_BYPASS,

        PIN_TIMEOUT,

        PIN_KEY_NOT_SET,

        PIN_GET_FAIL,

        PIN_ENCRYPT_TIMES_EXCEED,

        PIN_ENCRYPT_KEY_FAIL,

        PIN_ENCRYPT_FAIL,
    }

    public ArqInput(Context ctx, ArqReceiverListener cb)
    {
        super(ctx);
        mListener = cb;
    }

    public ArqInput(Context ctx)
    {
        super(ctx);
    }
    
    /**
     * register listener.
     * @param[in] cb - callback
     */
    public void registerListener(ArqReceiverListener cb)
    {
        // Only assigns the field; the start methods hand whatever the field holds to the base's
        // two-argument registerListener at call time.
        mListener = cb;
    }

    public int startPinInput(PinInput pinInput)
    {
    // Delegates with no extension block, so the request still carries a zero length for it.
    return startPinInput(pinInput, null);
    }

    /**
     * 启动密码键盘输入流程
     * @param[in] pinInput - 密码输入控制参数
     * @param[in] param - 扩展参数
     * @return 0表示成功，否则出错
     * @retval common errno
     * - -2  - 参数错误
     */

    public int startPinInput(PinInput pinInput, byte[] param)
    {
        String TAG = "startPinInput";
        int ret = 0;
        short respond = INPUT_SUCCESS;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // Checked before the permission check, so a null argument returns -2 without any I/O.
        if(pinInput == null)
        {
            Log.e(TAG, "Bad args: result = " + pinInput);
            return -2;
        }

        checkPermission(ARQ_INPUT_PERM);
        
        // set timeout
        trans.setArqTimeOut();

        // set arq data
        byte[] out = new byte[24];
        // outParam writes the control parameters from offset 0 and returns how many bytes it used,
        // so only those len bytes of the 24-byte buffer go on the wire.
        int len = pinInput.outParam(out, 0);
        trans.appendParameter(out, len);
        // The extension is sent length-prefixed, with the length BCD-encoded at width 2, e.g. a
        // 5-byte param is sent as length 5 followed by the 5 bytes. With no param a zero length is
        // still written, so the frame layout stays the same.
        if (param != null) {
            trans.appendParameterDec2Bcd(param.length, 2);
            trans.appendParameter(param, param.length);
         }
         else {
            trans.appendParameterDec2Bcd(0, 2);
         }
       
        //modify listener filter
        registerListener(mListener, CMD_TYPE_INPUT);
        
        // exchange message with server
        ret = sendRecvMessage(CMD_TYPE_INPUT, CMD_INPUT_START_PIN, trans);
        // The listener was registered before the exchange so that notices sent during entry reach
        // it; on an I/O failure it is removed and -1 is returned.
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            unregisterListener(mListener);
            return -1;
        }
        
        // On success the listener stays registered until a done notice ends the session; a
        // non-zero response removes it and returns -3.
        respond = trans.getFrameRespond();   
        if (respond == INPUT_SUCCESS)
            return 0;

        Log.e(TAG, "serious error: respond = " + respond + "; ret = " + ret);
        unregisterListener(mListener);
        return -3;
    }

    /**
     * 接收Server发送的密码键盘按键数量
     * @return 0表示成功，否则出错
     */
    public int respNumOfPinNotice()
    {
        // Acknowledges the server's key-count notice with a short zero via sendMessage, which does
        // not read a response frame; the listener stays registered.
        String TAG = "respNumOfPinNotice";
        int ret = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
        
        checkPermission(ARQ_INPUT_PERM);
        
        // set parameter to ArqTransceiver
        trans.appendParameter((short)0);

        // exchange message with server
        ret = sendMessage(CMD_TYPE_INPUT, CMD_INPUT_PIN_NUM, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }
        return 0;
    }

    /**
     * 接收Server发送的密码键盘输入完成通知
     * @return 0表示成功，否则出错
     */
    public int respPinInputDoneNotice()
    {
        String TAG = "respPinInputDoneNotice";
        int ret = 0;
        
        // Removed before the acknowledgement is built, so the session's listener is gone even if
        // the send fails with -1.
        unregisterListener(mListener);
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
        
        checkPermission(ARQ_INPUT_PERM);
        
        // set parameter to ArqTransceiver
        trans.appendParameter((short)0);

        // exchange message with server
        ret = sendMessage(CMD_TYPE_INPUT, CMD_INPUT_PIN_FINISH_NOTIFICATION, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }
        return 0;
    }

    /**
     * 通知Server密码输入完成
     * @param[in] res - 确认结果
     * @return 0表示成功，否则出错
     */ 
    public int reqPinInputDone(ArqEmvLib.ConfirmRes res)
    {
        // Unlike the start methods, this uses a fixed timeout of 200 rather than the default, and
        // it returns -2 for a non-zero response instead of for a bad argument.
        String TAG = "reqPinInputDone";
        int ret = 0;
        short respond = INPUT_SUCCESS;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // set timeout
        trans.setArqTimeOut(200);
        
        // set parameter to ArqTransceiver
        if (ArqEmvLib.ConfirmRes.ENTER == res) {
            // The wire value is mapped explicitly, ENTER to 0, ESC to 1, BACKSPACE to 2, rather
            // than taken from the enum ordinal as reqAmtInputDone does.
            trans.appendParameter((byte)0x00);
        }
        else if (ArqEmvLib.ConfirmRes.ESC == res) {
            trans.appendParameter((byte)0x01);
        }
        else if (ArqEmvLib.ConfirmRes.BACKSPACE == res) {
            trans.appendParameter((byte)0x02);
        }

        // exchange message with server
        ret = sendRecvMessage(CMD_TYPE_INPUT, CMD_INPUT_PIN_FINISH_REQUEST, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }
        
        respond = trans.getFrameRespond(); 
        if (respond == INPUT_SUCCESS)
            return 0;

        Log.e(TAG, "serious error: respond = " + respond + "; ret = " + ret);
        return -2;

    }

    /**
     * 启动金额输入流程
     * @param[in] amtInput - 钱输入控制参数
     * @return 0表示成功，否则出错
    */
    public int startAmtInput(AmtInput amtInput)
    {
        String TAG = "startAmtInput";
        int ret = 0;
        short respond = INPUT_SUCCESS;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // Same flow as startPinInput without the extension block: -2 for null, -1 for I/O failure,
        // -3 for a non-zero response, and the listener is removed in both failure cases.
        if(amtInput == null)
        {
            Log.e(TAG, "Bad args: result = " + amtInput);
            return -2;
        }

        checkPermission(ARQ_INPUT_PERM);
        
        // set timeout
        trans.setArqTimeOut();

        // set arq data
        byte[] out = new byte[24];
        int len = amtInput.outParam(out, 0);
        trans.appendParameter(out, len);
        // Registered only after the parameters are built, so the null-argument return leaves the
        // listener untouched.
        registerListener(mListener, CMD_TYPE_INPUT);

        // exchange message with device
        ret = sendRecvMessage(CMD_TYPE_INPUT, CMD_INPUT_START_AMT, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            unregisterListener(mListener);
            return -1;
        }

        respond = trans.getFrameRespond();
        if (respond == INPUT_SUCCESS)
            return 0;

        unregisterListener(mListener);
        Log.e(TAG, "serious error: respond = " + respond + "; ret = " + ret);
        return -3;
    }

    /**
     * 接收Server发送的输入的金额数
     * @return 0表示成功，否则出错
     */
    public int respValOfAmtNotice()
    {
        String TAG = "respValOfAmtNotice";
        int ret = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        checkPermission(ARQ_INPUT_PERM);
        
        // set parameter to ArqTransceiver
        trans.appendParameter((short)0);

        // exchange message with server
        ret = sendMessage(CMD_TYPE_INPUT, CMD_INPUT_AMT_VAL, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }
        return 0;
    }

    /**
     * 交易确认
     * @param result - 确认结果
     * @return 0表示成功，否则出错
    */
    public int reqAmtInputDone(ArqEmvLib.ConfirmRes result)
    {
        String TAG = "reqAmtInputDone";
        int ret = 0;
        short respond = INPUT_SUCCESS;
        // Removed before the argument check, so even a -2 return ends the listener's subscription
        // for the amount session.
        unregisterListener(mListener);
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if(result == null)
        {
            Log.e(TAG, "Bad args: result = " + result);
            return -2;
        }

        checkPermission(ARQ_INPUT_PERM);
        
        // set timeout
        trans.setArqTimeOut();

        // set parameter to ArqTransceiver
        trans.appendParameter((byte)result.ordinal());

        // exchange message with device
        ret = sendRecvMessage(CMD_TYPE_INPUT, CMD_INPUT_AMT_FINISH_REQUEST, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        respond = trans.getFrameRespond();
        if (respond == INPUT_SUCCESS)
            return 0;

        Log.e(TAG, "serious error: respond = " + respond + "; ret = " + ret);
        return -3;

    }

    /**
     * 接收Server发送的金额输入工作结束通知
     * @return 0表示成功，否则出错
     */
    public int respAmtInputDoneNotice()
    {
        String TAG = "respAmtInputDoneNotice";
        int ret = 0;
        // Unregisters first, as respPinInputDoneNotice does, then sends a one-way short zero
        // acknowledgement.
        unregisterListener(mListener);
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        checkPermission(ARQ_INPUT_PERM);
        
        // set parameter to ArqTransceiver
        trans.appendParameter((short)0);

        // exchange message with device
        ret = sendMessage(CMD_TYPE_INPUT, CMD_INPUT_AMT_FINISH_NOTIFICATION, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }
        return 0;
    }

    /**
     * 启动密码键盘输入流程
     * @param[in] pinInput - 密码输入控制参数
     * @param[out] pin - PIN密文
     * @return 0表示成功，否则出错
     * @retval common errno
     * - -2  - 参数错误
     */
    public int pinInput(PinInput_II pinInput, byte[] pin)
    {
        // A synchronous PIN entry with no listener: the timeout comes from the parameters, e.g.
        // getTimeOutS() of 30 gives setArqTimeOut(30000), and the parameter buffer is 128 bytes.
        String TAG = "pinInput";
        int ret = 0;
        short respond = INPUT_SUCCESS;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if(pinInput == null)
        {
            Log.e(TAG, "Bad args: result = " + pinInput);
            return -2;
        }
        
        checkPermission(ARQ_INPUT_PERM);
        
        // set timeout
        trans.setArqTimeOut(pinInput.getTimeOutS()*1000);

        // set arq data
        byte[] out = new byte[128];
        int len = pinInput.outParam(out, 0);
        trans.appendParameter(out, len);

        // exchange message with server
        ret = sendRecvMessage(CMD_TYPE_INPUT, CMD_INPUT_START_PIN_II, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        // check for a 0x83 type respond first
        ret = trans.check83TypeRespond();
        // Any non-zero result from check83TypeRespond is returned unchanged, so callers can see
        // codes other than 0, -1, -2 and -3.
        if (ret != 0)
            return ret;
        
        // get respond code
        respond = trans.getFrameRespond();  
        // Success requires exactly 8 data bytes copied into pin from offset 0, so pin must hold at
        // least 8 bytes. Any other length, or a shorter copy, falls through to -3, and ret then
        // holds the length or the count that is logged.
        if (respond == INPUT_SUCCESS) {
            ret = trans.getFrameDataLen();
            if (ret == 8) {
                ret = trans.getFrameData(pin, 0, 8);
                if (ret == 8)
                    return 0;
            }
            else {
                Log.e(TAG, "Frame data length = " + ret + " != 8");
            }
        }
        Log.e(TAG, "serious error: respond = " + respond + "; ret = " + ret);
        
        return -3;
    }
}
