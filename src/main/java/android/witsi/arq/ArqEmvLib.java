package android.witsi.arq;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;

/**
 * Client side of the EMV library over the Arq server. Each call builds a fresh
 * ArqSimpleTransceiver. Calls that read a reply use sendRecvMessage and then
 * getFrameRespond/getFrameData. Each method defines its own return codes.
 */
public class ArqEmvLib extends ArqServerFunction {

    /**
     * Every EMV message here uses type 0xE0, except the abort in abortEmv. RSPD_ codes answer a
     * notice from the EMV side and always go out through sendMessage.
     */
    private static final byte CMD_TYPE_EMVLIB = (byte)0xE0;
    private static final byte CMD_START_EMV = (byte)0x01;
    private static final byte CMD_STOP_EMV = (byte)0x02;
    private static final byte CMD_GET_EMV_DATA = (byte)0x03;

    private static final byte RSPD_PWDN_NFC_NOTICE = (byte)0x04;
    private static final byte RSPD_DISP_PROMPT_DIALOG = (byte)0x05;

    private static final byte RSPD_CONFIRM_DIALOG = (byte)0x06;

    private static final byte RSPD_SELECT_ACCOUNT_DIALOG = (byte)0x07;
    private static final byte RSPD_BANK_REFER_DIALOG = (byte)0x08;
    private static final byte RSPD_APPLIST_SELECT_DIALOG = (byte)0x09;
    private static final byte RSPD_CREDENTIALS_CONFIRM_DIALOG = (byte)0x0a;

    private static final byte RSPD_PIN_INPUT_NOTICE = (byte)0x0b;
    private static final byte RSPD_PIN_NUMBER_NOTICE = (byte)0x0c;
    private static final byte RSPD_PIN_INPUT_DONE_NOTICE = (byte)0x0d;
    private static final byte CMD_REQUEST_PIN_INPUT_DONE = (byte)0x0e;

    private static final byte RSPD_INPUT_MONEY_NOTICE = (byte)0x0f;
    private static final byte CMD_REQUEST_INPUT_MONEY_DONE = (byte)0x10;
    private static final byte RSPD_INPUT_MONEY_DONE_NOTICE = (byte)0x11;
    private static final byte RSPD_INPUT_MONEY_VALUE_NOTICE = (byte)0x12;

    private static final byte CMD_EMV_GET_LOG_FMT = (byte)0x13;
    private static final byte CMD_EMV_GET_LOG_DATA = (byte)0x14;

    // EMVLIB error code.
    private static final short EMVLIB_SUCCESS = (short)0x0;
    /**
     * As shorts these codes are negative: 0xE001 is -8191 and 0xE002 is -8190. The "respond =" log
     * lines print these decimal values.
     */
    private static final short EMVLIB_LOAD_FAILED = (short)0xE001;
    private static final short EMVLIB_GET_DATA_FAILED = (short)0xE002;

    // EMVLIB LOG error code.
    private static final short EMVLIB_COMMON_GET_LOG_FMT_FAIL = (short)0xE003;
    private static final short EMVLIB_COMMON_GET_LOG_NULL = (short)0xE004;
    private static final short EMVLIB_COMMON_GET_LOG_RECROD_FAIL = (short)0xE005;

    /**
     * Sent as ordinal(), so declaration order is the wire encoding: TRAN_OTHER=0, TRAN_ACCEPT=1.
     * Reordering or inserting constants changes what the EMV side receives.
     */
    public static enum TransRes implements Serializable {
        TRAN_OTHER,
        TRAN_ACCEPT,
    }

    /**
     * Wire values by ordinal(): CANCEL=0, ACCEPT=1, DENIAL=2.
     */
    public static enum IssReqRes implements Serializable {
        CANCEL,
        ACCEPT,
        DENIAL,
    }

    /**
     * Wire values by ordinal(): ESC=0, ENTER=1, BACKSPACE=2. reqPinInputDone does not use these
     * values; it maps the constants itself.
     */
    public static enum ConfirmRes implements Serializable {
        ESC,
        ENTER,
        BACKSPACE,
    }

    /**
     * Wire values by ordinal(): CANCEL=0, Default=1, Savings=2, Cheque_Debit=3, Credit=4.
     */
    public static enum AccountSelRes implements Serializable {
        CANCEL,
        Default,
        Savings,
        Cheque_Debit,
        Credit,
    }

    private static final String ARQ_EMV_PERM = "android.permission.ARQ_EMV_LIB";

    private ArqReceiverListener mListener = null;

    public ArqEmvLib(Context ctx, ArqReceiverListener cb) {
        super(ctx);
        mListener = cb;
    }

    /**
     * Constructor of ArqEmvLib without a listener.
     * The user has to register an ArqReceiverListener by registerListener() itself.
     *
     * @param ctx The context.
     */
    public ArqEmvLib(Context ctx) {
        super(ctx);
    }


    /**
     * Does nothing when the object was built without a listener, because mListener is set only by
     * the two-argument constructor.
     */
    private void registerAll() {
        if (mListener == null) {
            return;
        }
        // registerInputAmt and registerInputPin register the same listener with the same value,
        // so all three helpers act alike.
        registerListener(mListener, CMD_TYPE_EMVLIB);
    }

    private void registerInputAmt() {
        if (mListener == null) {
            return;
        }
        registerListener(mListener, CMD_TYPE_EMVLIB);
    }

    private void registerInputPin() {
        if (mListener == null) {
            return;
        }
        registerListener(mListener, CMD_TYPE_EMVLIB);
    }

    /**
     * UnRegister every thing.
     */
    public void unRegisterAll() {
        // Only the constructor's listener is removed. With none given this is a no-op, so a
        // listener registered directly through registerListener() stays in place.
        if (mListener == null) {
            return;
        }
        unregisterListener(mListener);
    }


    /**
     * Start EMV process with the parameters outside. After the start message is sent,
     * the listener given to the constructor (if any) is registered for EMV callbacks.
     *
     * @param param The parameters for EMV process.
     * @return 0 for success,
     * -1 Communication failed,
     * -2 param is null.
     */
    public int startEmv(EmvParam param) {
        String TAG = "startEmv";
        int ret = 0;
        byte[] buf = new byte[FRAME_DATALEN_MAX];
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if (param == null) {
            Log.e(TAG, "Bad args: emvTrans == null.");
            return -2;
        }
        checkPermission(ARQ_EMV_PERM);

        // The serialized parameters must fit the 1024-byte buffer. len is the count written from
        // offset 0.
        int len = param.outEmvParam(buf, 0);
        trans.appendParameter(buf, len);

        // firstly, send msg to server to start transaction
        ret = sendMessage(CMD_TYPE_EMVLIB, CMD_START_EMV, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        // register execute
        registerAll();
        return 0;
    }

    /**
     * Start EMV process with the parameters outside and wait synchronously for the
     * result. No callback is registered; the call blocks until the reply arrives or
     * the 120000 ms timeout passes.
     *
     * @param param  The parameters for EMV process.
     * @param emvRet The return values of EMV processing.
     * @return 0 for success,
     * -1 for communication failed,
     * -2 for param is null,
     * -3 for EMV lib load failed,
     * -4 for other error.
     */
    public int startEmv(EmvParam param, EmvReturn emvRet) {
        String TAG = "startEmv";
        int ret = 0;
        byte[] buf = new byte[FRAME_DATALEN_MAX];
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // Only param is checked. emvRet is dereferenced on success, so passing null throws
        // NullPointerException there.
        if (param == null) {
            Log.e(TAG, "Bad args: emvTrans == null.");
            return -2;
        }
        // Blocks for up to 120000 ms (two minutes) waiting for the result of the whole run.
        trans.setArqTimeOut(120000);

        int len = param.outEmvParam(buf, 0);
        trans.appendParameter(buf, len);

        ret = sendRecvMessage(CMD_TYPE_EMVLIB, CMD_START_EMV, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        short respond = trans.getFrameRespond();
        if (respond == EMVLIB_SUCCESS) {
            ret = trans.getFrameDataLen();
            len = trans.getFrameData(buf, 0, ret);
            // If fewer bytes are read than the frame reports, this falls through to -4.
            if (len == ret) {
                // inEmvReturn receives two zero bytes followed by the payload. For example, a
                // 40-byte reply becomes a 42-byte array with the payload starting at index 2.
                byte tmp[] = new byte[len + 2];
                tmp[0] = 0;
                tmp[1] = 0;
                System.arraycopy(buf, 0, tmp, 2, len);
                emvRet.inEmvReturn(tmp, 0);
                return 0;
            }
        } else if (respond == EMVLIB_LOAD_FAILED) {
            return -3;
        }
        return -4;
    }

    /**
     * Force EMV stop.
     * Note: If this function invoked, a message will be sent to underlying, partial
     * states of EMV might be confused and partial values might be set wrongly.It's
     * suggested to invoke this function only when EMV not responds any
     * longer.
     *
     * @return 0 if done
     * -1 if communication failed
     */
    public int abortEmv() {
        String TAG = "abortEmv";
        int ret = 0;

        // Unregistering first means no further EMV callbacks reach the listener, even if the abort
        // send then fails.
        unRegisterAll();

        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
        checkPermission(ARQ_EMV_PERM);
        // Uses type 0 and command 0, not CMD_TYPE_EMVLIB, and goes through sendMessage. No reply
        // frame is read, so 0 only means the send did not fail.
        ret = sendMessage((byte) 0, (byte) 0, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        return 0;
    }

    /**
     * Notice EMV that processing of emvTrans is ended.
     *
     * @param cardType Card type of current process.
     * @param result   TransRes.TRAN_ACCEPT for trans succeed.
     *                 TransRes.TRAN_OTHER for other situations.
     * @return 0 for OK,
     * -1 if communication failed,
     * -2 if cardType or result is null,
     * -3 if other problems.
     */
    public int stopEmv(EmvParam.TransMode cardType, TransRes result) {
        String TAG = "stopEmv";
        int ret = 0;
        short respond = 0;

        // This runs before the argument check, so even a -2 return leaves the listener
        // unregistered.
        unRegisterAll();

        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
        if((cardType == null) || (result == null)){
            Log.e(TAG, "Bad args: (cardType == null) || (result == null)");
            return -2;
        }
        
        checkPermission(ARQ_EMV_PERM);
        trans.setArqTimeOut();
        trans.appendParameter((byte)cardType.ordinal());
        trans.appendParameter((byte)result.ordinal());

        ret = sendRecvMessage(CMD_TYPE_EMVLIB, CMD_STOP_EMV, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        respond = trans.getFrameRespond();
        if (respond == EMVLIB_SUCCESS) {
            Log.e(TAG, "Stop emv Processing success.");
            return 0;
        } else {
            Log.e(TAG, "serious error: respond = " + respond + "; ret = " + ret);
            return -3;
        }
    }

    /**
     * Get value of tags directly, which is defined by EMV specification.
     * Application developer should refer to EMV document for reason of using.
     *
     * @param numOfTag: The number of tag's number which need to get.
     * @param tagBuf:   The tag's buffer which need to get.
     * @param tlvBuf:   The buffer for store TLV.
     * @param ms:       The WaitTimeOut of get emv data.
     * @return                     >=0: Successfully got and return data lens;
     *                             -1: IO Error,
     *                             -2: Bad args,
     *                             -3: getting the emv data failed,
     *                             -4: other error
     */
    public int getEmvData(int numOfTag, int[] tagBuf, byte[] tlvBuf, int ms) {
        String TAG = "getEmvData";
        int ret = 0;
        int msglen = 0;
        short respond = 0;
        byte[] bcd = new byte[2];
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // A null tagBuf is accepted and becomes a zero-tag request below. A tagBuf shorter than
        // numOfTag is rejected before anything is sent.
        if ((tagBuf != null) && (tagBuf.length < numOfTag)) {
            Log.e(TAG, "Bad args: tagBuf.length = " + tagBuf.length + " numOfTag = " + numOfTag);
            return -2;
        }

        if (tlvBuf == null) {
            Log.e(TAG, "Bad args: tlvBuf = null");
            return -2;
        }

        if (tagBuf == null) {
            Log.e(TAG, "Warn: tagBuf == null, set numOfTag to 0");
            numOfTag = 0;
        }

        checkPermission(ARQ_EMV_PERM);
        trans.setArqTimeOut(ms);
        // The count is a single byte, so numOfTag must lie in 0..255 for it to match the number of
        // tag pairs that follow.
        trans.appendParameter((byte)numOfTag);
        for (int i = 0; i < numOfTag; i++) {
            // Each tag goes out as two bytes, high then low, using only the low 16 bits. For
            // example, 0x9F26 becomes 9F 26, and the one-byte tag 0x82 becomes 00 82.
            trans.appendParameter((byte) ((tagBuf[i] & 0xFF00) >> 8));
            trans.appendParameter((byte) (tagBuf[i] & 0xFF));
        }

        ret = sendRecvMessage(CMD_TYPE_EMVLIB, CMD_GET_EMV_DATA, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        respond = trans.getFrameRespond();
        if (respond == EMVLIB_SUCCESS) {
            ret = trans.getFrameData(bcd, 0, 2);
            if (ret == 2) {
                // A two-byte BCD value holds four decimal digits, so msglen is at most 9999. The
                // second argument of getFrameData is a position in the reply data (getLogFmt reads
                // one-byte arrays at positions 1 and 2), so the TLV bytes start right after this
                // length.
                msglen = (int) ArqConverts.bcd2Dec(bcd, 2);
                // A too-small tlvBuf is only found after the server has replied. The reply is then
                // dropped and -2 is returned.
                if (tlvBuf.length < msglen) {
                    Log.e(TAG, "Bad args: tlvBuf.length < msglen");
                    return -2;
                }
                ret = trans.getFrameData(tlvBuf, 2, msglen);
                if (ret == msglen) {
                    return msglen;/* Success get data. */
                }
            } else {
                Log.e(TAG, "Got 2-Bytes BCD failed.");
            }
        }
        // This is also reached from the success branch when the length or TLV read comes up short.
        // respond is then EMVLIB_SUCCESS, so the result is -4.
        if (respond == EMVLIB_GET_DATA_FAILED) {
            Log.i(TAG, "get emv data failed.");
            return -3;
        } else {
            Log.e(TAG, "serious error: respond = " + respond + "; ret = " + ret);
            return -4;
        }
    }

    /**
     * Notice EMV that a NFC power-down notice has been handled.
     * The function only call after application layer receives a NFC power-down notice from
     * EMV.
     *
     * @return 0 for OK,
     * -1 for the failure of communication.
     */
    public int respNfcPwrDnNotice() {
        String TAG = "respNfcPwrDnNotice";
        int ret = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        checkPermission(ARQ_EMV_PERM);

        // Every RSPD_ reply begins with a 16-bit zero ahead of any payload. The CMD_ requests
        // carry no such field.
        trans.appendParameter((short)0);
        ret = sendMessage(CMD_TYPE_EMVLIB, RSPD_PWDN_NFC_NOTICE, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        return 0;
    }

    /**
     * Notice EMV that the message popup had be shown.A receiver who received the
     * corresponding message from EMV, should display the message to the user.
     * After finishing reading the message, this function should be called.
     *
     * @return 0 for OK,
     * -1 for the failure of communication.
     */
    public int respDisplayPromptDialog() {
        String TAG = "respDisplayPromptDialog";
        int ret = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        checkPermission(ARQ_EMV_PERM);

        trans.appendParameter((short)0);
        ret = sendMessage(CMD_TYPE_EMVLIB, RSPD_DISP_PROMPT_DIALOG, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        return 0;
    }

    /**
     * Response a request getting confirmation from user.
     *
     * @param confirm User's confirmation.
     * @return 0 for OK,
     * -1 returned while communication error happen,
     * -2 for bad args.
     */
    public int respConfirmDialog(ConfirmRes confirm) {
        String TAG = "respConfirmDialog";
        int ret = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if (confirm == null) {
            Log.e(TAG, "Bad args: confirm = " + confirm);
            return -2;
        }

        checkPermission(ARQ_EMV_PERM);
        trans.appendParameter((short)0);
        trans.appendParameter((byte)confirm.ordinal());

        ret = sendMessage(CMD_TYPE_EMVLIB, RSPD_CONFIRM_DIALOG, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        return 0;
    }

    /**
     * Response a request getting confirmation from user confirm which account.
     *
     * @param result User's confirmation.
     * @return: 0 for OK,
     * -1 returned while communication error happen,
     * -2 for bad args.
     */
    public int respAccountSelect(AccountSelRes result) {
        String TAG = "respAccountSelectDialog";
        int ret = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if (result == null) {
            Log.e(TAG, "Bad args: result = " + result);
            return -2;
        }

        checkPermission(ARQ_EMV_PERM);
        trans.appendParameter((short)0);
        trans.appendParameter((byte)result.ordinal());

        ret = sendMessage(CMD_TYPE_EMVLIB, RSPD_SELECT_ACCOUNT_DIALOG, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        return 0;
    }


    /**
     * Response the result of refer to issuing bank.
     *
     * @param result The decision of issuing bank.
     * @return 0 for OK,
     * -1 returned while communication error happen,
     * -2 for bad args.
     */
    public int respReferBank(IssReqRes result) {
        String TAG = "respReferBankDialog";
        int ret = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if (result == null) {
            Log.e(TAG, "Bad args: result = " + result);
            return -2;
        }

        checkPermission(ARQ_EMV_PERM);
        trans.appendParameter((short)0);
        trans.appendParameter((byte)result.ordinal());

        ret = sendMessage(CMD_TYPE_EMVLIB, RSPD_BANK_REFER_DIALOG, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        return 0;
    }

    /**
     * Response the result of Select Application.
     *
     * @param result The index of application selected by user. The value ranges from 0 to 255.
     * @return 0 for OK,
     * -1 returned while communication error happen,
     * -2 for bad args.
     */
    public int respAppListSelect(int result) {
        String TAG = "respAppListSelectDialog";
        int ret = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // Sent as a single byte, so the range is 0..255; 255 goes out as 0xFF.
        if (result < 0 || result > 255) {
            Log.e(TAG, "Bad args: result = " + result);
            return -2;
        }

        checkPermission(ARQ_EMV_PERM);
        trans.appendParameter((short)0);
        trans.appendParameter((byte)result);

        ret = sendMessage(CMD_TYPE_EMVLIB, RSPD_APPLIST_SELECT_DIALOG, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        return 0;
    }

    /**
     * Response the confirmation result of ID Credentials.
     *
     * @param result The confirmation information of identity.
     * @return 0 for OK,
     * -1 returned while communication error happen,
     * -2 for bad args.
     */
    public int respCredentialsConfirm(ConfirmRes result) {
        String TAG = "respCredentialsConfirmDialog";
        int ret = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if (result == null) {
            Log.e(TAG, "Bad args: result = " + result);
            return -2;
        }

        checkPermission(ARQ_EMV_PERM);
        trans.appendParameter((short)0);
        trans.appendParameter((byte)result.ordinal());

        ret = sendMessage(CMD_TYPE_EMVLIB, RSPD_CREDENTIALS_CONFIRM_DIALOG, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        return 0;
    }

    /**
     * Notice EMV that PIN module had already been started. If PIN can be input more
     * than once, this notice function will be called one times each.
     *
     * @param id    It shall be requested by previous request.
     * @param resv  Parameter reserved for further using.
     * @return  0 for OK,
     * -1 for communication failed.
     */
    public int respPinInputNotice(int id, int resv) {
        String TAG = "respPinInputNotice";
        int ret = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        trans.appendParameter((short)0);
        trans.appendParameter((byte)(id & 0xFF));
        trans.appendParameter((byte)(resv & 0xFF));
        // This trailing zero sits where the other overloads put the PIN length, so this notice
        // carries no PIN bytes.
        trans.appendParameter((byte)0);
        // Unlike the other overloads, registration comes before the send, and a failed send undoes
        // it with unRegisterAll.
        registerInputPin();
        ret = sendMessage(CMD_TYPE_EMVLIB, RSPD_PIN_INPUT_NOTICE, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            unRegisterAll();
            return -1;
        }

        return 0;
    }

    /**
     * Notice EMV that PIN module had already been started. If PIN can be input of
     * more than once, this notice function will be called one times each.
     *
     * @param id    It shall be requested by previous request.
     * @param state The state of PIN input.
     * @param pin   The PIN text to send, may be null.
     *
     * @return  0 for OK,
     * -1 for communication failed.
     */
    public int respPinInputNotice(int id, int state, String pin) {
        String TAG = "respPinInputNotice";
        int ret = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        trans.appendParameter((short)0);
        // The id is added to 0x90 and cut to one byte, e.g. id 3 gives 0x93. Only ids 0 to 0x6F
        // stay distinct: 0x70 gives 0x100, which is sent as 0x00. The byte[] overload sends 0x80
        // here and no id.
        trans.appendParameter((byte)(0x90 + id)); /* Flag 0x90 plus the PIN id. */
        trans.appendParameter((byte)(state & 0xFF));
        if (pin != null) {
            // The length byte counts chars, while appendParameter takes that many bytes of
            // getBytes() in the default charset. So the PIN must use single-byte characters such
            // as ASCII digits, and be at most 255 long.
            trans.appendParameter((byte)(pin.length() & 0xFF));
            trans.appendParameter(pin.getBytes(), pin.length());
        } else {
            trans.appendParameter((byte) 0);
        }

        ret = sendMessage(CMD_TYPE_EMVLIB, RSPD_PIN_INPUT_NOTICE, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }
        // Registration happens only after a successful send; on -1 nothing is registered.
        registerInputPin();
        return 0;
    }

    /**
     * Notice EMV that PIN module had already been started. If PIN can be input of
     * more than once, this notice function will be called one times each.
     *
     * @param state The state of PIN input.
     * @param pin   The PIN bytes to send, may be null.
     *
     * @return  0 for OK,
     * -1 for communication failed.
     */
    public int respPinInputNotice(int state, byte[] pin) {
        String TAG = "respPinInputNotice";
        int ret = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        trans.appendParameter((short)0);
        trans.appendParameter((byte) 0x80);
        trans.appendParameter((byte)(state & 0xFF));
        if (pin != null) {
            // The length goes in one byte, so pin must be at most 255 bytes.
            trans.appendParameter((byte) (pin.length & 0xFF));
            trans.appendParameter(pin, pin.length);
        } else {
            trans.appendParameter((byte) 0);
        }

        ret = sendMessage(CMD_TYPE_EMVLIB, RSPD_PIN_INPUT_NOTICE, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }
        registerInputPin();
        return 0;
    }
    /**
     * Notice EMV that responding of displaying plaintext PIN character succeeds. If
     * PIN can be input of more than once, this notice function will be called one times
     * each.
     *
     * @return  0 for OK,
     * -1 for communication failed.
     */
    public int respNumOfPinNotice() {
        String TAG = "respNumOfPinNotice";
        int ret = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        checkPermission(ARQ_EMV_PERM);
        trans.appendParameter((short)0);
        ret = sendMessage(CMD_TYPE_EMVLIB, RSPD_PIN_NUMBER_NOTICE, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        return 0;
    }

    /**
     * Notice EMV that responding of ending PIN input succeeds.
     *
     * @return  0 for OK,
     * -1 for communication failed.
     */
    public int respPinInputDoneNotice() {
        String TAG = "respPinInputDoneNotice";
        int ret = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        unRegisterAll();

        checkPermission(ARQ_EMV_PERM);
        trans.appendParameter((short)0);
        ret = sendMessage(CMD_TYPE_EMVLIB, RSPD_PIN_INPUT_DONE_NOTICE, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        return 0;
    }

    /**
     * Request to end PIN input process. This function will be called when user press
     * enter, back or cancel key.
     *
     * @param res The operating result of PIN input action.
     * @return  0 for OK,
     * -1 for communication failed,
     * -2 for an error respond.
     */
    public int reqPinInputDone(ConfirmRes res) {
        String TAG = "reqPinInputDone";
        int ret = 0;
        short respond = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // Waits only 200 ms for the reply. Other requests use setArqTimeOut() with no argument or
        // with a caller value.
        trans.setArqTimeOut(200);
        // The wire code is mapped by hand here, not taken from ordinal(): ENTER=0, ESC=1,
        // BACKSPACE=2. The ordinal() encoding used by respConfirmDialog and reqInputAmountDone
        // gives ESC=0, ENTER=1. A null res matches no branch, so the frame then goes out with no
        // result byte.
        if (ConfirmRes.ENTER == res) {
            trans.appendParameter((byte) 0);
        } else if (ConfirmRes.ESC == res) {
            trans.appendParameter((byte) 1);
        } else if (ConfirmRes.BACKSPACE == res) {
            trans.appendParameter((byte) 2);
        }

        ret = sendRecvMessage(CMD_TYPE_EMVLIB, CMD_REQUEST_PIN_INPUT_DONE, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        respond = trans.getFrameRespond();
        if (respond == EMVLIB_SUCCESS) {
            return 0;
        } else {
            Log.e(TAG, "serious error: respond = " + respond + "; ret = " + ret);
            return -2;
        }
    }

    /**
     * Notice EMV that callback of inputting money is available.
     *
     * @return  0 for OK,
     * -1 for communication failed.
     */
    public int respInputAmountNotice() {
        String TAG = "respInputMoneyNotice";
        int ret = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        checkPermission(ARQ_EMV_PERM);
        trans.appendParameter((short)0);
        ret = sendMessage(CMD_TYPE_EMVLIB, RSPD_INPUT_MONEY_NOTICE, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }
        registerInputAmt();
        return 0;
    }

    /* Invoke this method when operation of inputting money is over.
     *
     * @param  result Operation result if inputting money, shall be enter/cancel.
     * @param  cash The amount of money user inputs.
     * @param  cashBack The amount of cash back money user inputs.
     * @return 0 for OK,
     * -1 for communication failed,
     * -2 for parameters have problem,
     * -3 for an error respond.
     */
    public int reqInputAmountDone(ConfirmRes result, double cash, double cashBack) {
        String TAG = "reqInputMoneyDone";
        int ret = 0;
        short respond = 0;
        byte[] bcd = new byte[6];
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // As in stopEmv, the listener is removed before the argument check, so a -2 return also
        // unregisters it.
        unRegisterAll();

        if (result == null) {
            Log.e(TAG, "Bad args: result = " + result);
            return -2;
        }
        trans.setArqTimeOut();
        trans.appendParameter((byte)result.ordinal());

        // Amounts go out in hundredths, rounded to the nearest, e.g. 12.345 becomes 1235. Six BCD
        // bytes hold 12 digits, so each amount must stay below 10^12 hundredths.
        long amt = Math.round(cash * 100.0);
        ArqConverts.dec2Bcd(amt, bcd, 0, 6);
        trans.appendParameter(bcd, 6);
        amt = Math.round(cashBack * 100.0);
        ArqConverts.dec2Bcd(amt, bcd, 0, 6);
        trans.appendParameter(bcd, 6);

        ret = sendRecvMessage(CMD_TYPE_EMVLIB, CMD_REQUEST_INPUT_MONEY_DONE, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        respond = trans.getFrameRespond();
        if (respond == EMVLIB_SUCCESS) {
            Log.e(TAG, "request Money input done success.");
            return 0;
        } else {
            Log.e(TAG, "serious error: respond = " + respond + "; ret = " + ret);
            return -3;
        }
    }

    /**
     * Notice EMV that request of inputting money have been successfully responded.
     * Called after reqInputAmountDone.
     *
     * @param cash The amounts of money user inputs.
     * @param cashBack The amounts of cash back money user inputs.
     * @return 0 for OK,
     * -1 for communication failed.
     */
    public int respInputAmountDoneNotice(double cash, double cashBack) {
        String TAG = "respInputMoneyDoneNotice";
        int ret = 0;
        byte[] bcd = new byte[6];

        unRegisterAll();

        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
        // Sends the same two 6-byte BCD amounts as reqInputAmountDone, but behind the 16-bit zero
        // of an RSPD_ reply and without a result byte.
        trans.appendParameter((short)0);

        long amt = Math.round(cash * 100.0);
        ArqConverts.dec2Bcd(amt, bcd, 0, 6);
        trans.appendParameter(bcd, 6);
        amt = Math.round(cashBack * 100.0);
        ArqConverts.dec2Bcd(amt, bcd, 0, 6);
        trans.appendParameter(bcd, 6);

        ret = sendMessage(CMD_TYPE_EMVLIB, RSPD_INPUT_MONEY_DONE_NOTICE, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        return 0;
    }

    /**
     * Respond to the input money value notice from EMV.
     *
     * @return 0 for OK,
     * -1 for communication failed.
     */
    public int respInputAmountValue() {
        String TAG = "respInputMoneyValue";
        int ret = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        trans.appendParameter((short)0);

        ret = sendMessage(CMD_TYPE_EMVLIB, RSPD_INPUT_MONEY_VALUE_NOTICE, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        return 0;
    }

    /* Get a log's format.
    * @param type Log type.
    * @param outLog Log content.
    * @return          0: OK.
    *                 -1: IO Error.
    *                 -2: bad args or setting the log format failed.
    *                 -3: emv load error;
    *                 -5: log is null.
    *                 -6: emv get log fmt fail.
    *                 -7: other error.
    */
    public int getLogFmt(ArqEmvCommon.LogType type, PbocLog outLog){
        String TAG = "ArqEmvLib.getLogFmt";
        int ret = 0;
        short respond = 0;

        // Unregisters before the argument check, so a -2 return also unregisters the listener.
        unRegisterAll();
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
        if(type == null || outLog == null){
            Log.e(TAG, "Bad args: type == null|| outLog == null");
            return -2;
        }
        checkPermission(ARQ_EMV_PERM);
        trans.setArqTimeOut();
        trans.appendParameter((byte)type.ordinal());

        ret = sendRecvMessage(CMD_TYPE_EMVLIB, CMD_EMV_GET_LOG_FMT, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        respond = trans.getFrameRespond();
        if (respond == EMVLIB_SUCCESS) {

            byte[] logNum = new byte[1];
            byte[] fmtLen = new byte[1];
            byte[] fmtBuf = new byte[256];
            // Reply layout: byte 0 is the log count, byte 1 the format length, then that many
            // format bytes from position 2. The length is masked to 0..255, which fits the 256
            // bytes of fmtBuf.
            trans.getFrameData(logNum, 0, 1);
            trans.getFrameData(fmtLen, 1, 1);
            trans.getFrameData(fmtBuf, 2, fmtLen[0]&0xFF);

            // outLog's own getTransMode() value is passed in along with the new type, count and
            // format.
            if(outLog.setLogFmt(type, outLog.getTransMode(), logNum[0],fmtBuf, fmtLen[0]&0xFF) == 0){
                return 0;
            } else {
                Log.e(TAG, "set log fmt err.");
                return -2;
            }
        } else if (respond == EMVLIB_LOAD_FAILED) {
            Log.e(TAG, "emv load fail.");
            return -3;
        } else if (respond == EMVLIB_COMMON_GET_LOG_NULL) {
            Log.e(TAG, "log is null.");
            return -5;
        } else if(respond == EMVLIB_COMMON_GET_LOG_FMT_FAIL) {
            Log.e(TAG, "get log fmt failed.");
            return -6;
        } else {
            Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
            return -7;
        }

    }

    /**
     * Get log data,invoked after get log format.
     *
     * @param index of log record.
     * @param outLog log data
     *
     * @return          0: OK.
     *                 -1: IO Error.
     *                 -2: bad args or setting the log data failed.
     *                 -3: emv load error;
     *                 -5: record fail.
     *                 -6: other error.
     */
    public int getLogData(int index, PbocLog outLog){
        String TAG = "ArqEmvLib.getLogData";
        int ret = 0;
        short respond = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if (outLog == null) {
            Log.e(TAG, "Bad args: mode == null || outLog == null");
            return -2;
        }

        checkPermission(ARQ_EMV_PERM);
        trans.setArqTimeOut();
        trans.appendParameter((byte)outLog.getLogType().ordinal());
        // The index is one byte, so only records 0..255 can be addressed. The log type is read
        // from outLog rather than passed in.
        trans.appendParameter((byte)index);

        ret = sendRecvMessage(CMD_TYPE_EMVLIB, CMD_EMV_GET_LOG_DATA, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        respond = trans.getFrameRespond();
        if (respond == EMVLIB_SUCCESS) {

            byte[] fmtLen = new byte[1];
            byte[] fmtBuf = new byte[256];

            // Reply layout: byte 0 is the data length, then that many bytes from position 1.
            trans.getFrameData(fmtLen, 0, 1);
            trans.getFrameData(fmtBuf, 1, fmtLen[0]&0xFF);

            if(outLog.setLogData(fmtBuf,fmtLen[0]) == 0){
                return 0;
            } else {
                Log.e(TAG, "set log data err.");
                return -2;
            }
        } else if (respond == EMVLIB_LOAD_FAILED) {
            Log.e(TAG, "emv load fail.");
            return -3;
        } else if (respond == EMVLIB_COMMON_GET_LOG_RECROD_FAIL) {
            Log.e(TAG, "get log data failed.");
            return -5;
        } else {
            Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
            return -6;
        }
    }

}
