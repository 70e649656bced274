/*
 * Runs PIN entry on the device through ArqInput and ArqEncryption and reports each outcome to a
 * caller's listener. The mpos methods start an AsyncTask that makes one blocking input call on a
 * background thread, then turn its return code into an onPinListener callback in onPostExecute.
 * pinProcessExe and the EMV methods instead start input and receive ArqMessage notifications
 * through the two Stub listeners. Those listeners post numbered messages to mHandler, which calls
 * mPinProcessListener. mPinProcessListener, mArqEmvLib and mPinBuf are shared instance state, so a
 * new call replaces what later handler callbacks use.
 */
package android.witsi.arq;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ArqPinLib {
    String		TAG 			= "ArqPinLib";
    private Context				mContext 		= null;
    private onPinListener		mPinListener	= null;
    private ArqEncryption 		mArqEncryption	= null;
    private ArqInput			mArqInput 		= null;
    
    private AsyncTask<String, Integer, Drawable[]> itask = null;
    public ArqPinLib(Context ctx)
    {
    	mContext = ctx;
    	mArqEncryption = new ArqEncryption(mContext);
    	mArqInput = new ArqInput(mContext);
    }
    
    /*
     * 函数名:int encryptPinData(int SlotId, String PinKeyHash, String Pan, byte[] CipherText)
     * 加密PIN数据, 结果写入 CipherText
     * 返回参数:
     * 		pinCipherText 的返回值
     */
    public int encryptPinData(int SlotId, String PinKeyHash, String Pan, byte[] CipherText)
    {
    	return mArqEncryption.pinCipherText(SlotId, PinKeyHash, Pan, CipherText);
    }
    
    /*
     * mposStandPinInputExe(int x, int y, int inputType, String Pan, onPinListener listener)
     * 输入参数: x 输入框横坐标
     *	y 输入框纵坐标
     *	inputType 算法类型
     *	Pan 卡号
     *	listener PIN回调函数
     * 返回参数:
     *	无
     */
    
    public void mposStandPinInputExe(int x, int y, int inputType, String Pan, onPinListener listener)
    {
    	// Each task keeps the listener passed with its own call.
    	mPinListener = listener;
    	// A new task is built for every call because an AsyncTask instance can execute only once;
    	// execute() passes no parameters, and doInBackground reads only the fields set in the
    	// constructor.
    	itask = new MposPinTask(x, y, inputType, Pan);
    	itask.execute();
    }
    
    private class MposPinTask extends AsyncTask<String, Integer, Drawable[]>
	{
		/**
		 * pinRet and pin are written in doInBackground and read in onPostExecute; AsyncTask runs
		 * these two in order, so the values written on the worker thread are visible on the main
		 * thread.
		 */
		int 		pinRet = 0;
		byte[]		pin	= new byte[8];
		/**
		 * Copied when the task is constructed, so the outer field must already hold the new
		 * listener by then.
		 */
		final onPinListener mPinListener = ArqPinLib.this.mPinListener;
		int			mX = 0;
		int			mY = 0;
		int			mType = 1;
		String		mPan;
		public MposPinTask(int x, int y, int type, String Pan)
		{
			this.mX = x;
			this.mY = y;
			this.mPan = Pan;
			this.mType = type;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected Drawable[] doInBackground(String... params) {
			PinInput_II pinInputII = new PinInput_II();
			pinInputII.setX(mX);
			pinInputII.setY(mY);
			// The input box uses a fixed 60-second timeout; position, type and PAN come from the
			// caller.
			pinInputII.setTimeOutS(60);
			pinInputII.setType(mType);
			pinInputII.setPan(mPan);
			
			// Blocks the background thread until input ends, filling the 8-byte pin buffer and
			// returning the status code used in onPostExecute.
			pinRet = mArqInput.pinInput(pinInputII,  pin);	
			return null;
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	
		@Override
		protected void onPostExecute(Drawable[] result) {
			// Runs on the main thread. For example, pinRet -3048 becomes STATE_PIN_TIMEOUT with
			// "超时", and any unlisted nonzero code such as -1 becomes STATE_PIN_FAIL with the
			// message "PIN输入失败,返回码:-1".
			switch(pinRet)
			{
			case 0:
				mPinListener.onGetPinData(pin);
				break;
			case -3049:
				mPinListener.onError(onPinListener.ERR_STATE.STATE_PIN_QUIT, "取消PIN输入");
				break;
			case -3048:
				mPinListener.onError(onPinListener.ERR_STATE.STATE_PIN_TIMEOUT, "超时");
				break;
			case -3046:
				mPinListener.onError(onPinListener.ERR_STATE.STATE_PIN_BYPASS, "跳过PIN输入");
				break;
			default:
				mPinListener.onError(onPinListener.ERR_STATE.STATE_PIN_FAIL, "PIN输入失败,返回码:"+pinRet);
				break;
			}
	    }
    }
    
    /*
     * mposUnStandPinInputExe(int x, int y, [int index, int type,] String Pan, byte[] param, onPinListener listener)
     * 输入参数: x 输入框横坐标
     *	y 输入框纵坐标
     *	index 密钥索引
     *	type 算法类型
     *	Pan 卡号
     *	param 参数数组
     *	listener PIN回调函数
     * 返回参数:
     *	无
     */
    
    public void mposUnStandPinInputExe(int x, int y, String Pan, byte[] param, onPinListener listener)
    {
    	// The outer field is set before the task is built because the task's field initializer
    	// copies it.
    	mPinListener = listener;
    	itask = new MposPinTaskII(x, y, Pan, param);
    	itask.execute();
    }
    
    public void mposUnStandPinInputExe(int x, int y, int index, int type, String Pan, byte[] param, onPinListener listener)
    {
    	// Same order as the shorter overload; index and type are also handed to the task.
    	mPinListener = listener;
    	itask = new MposPinTaskII(x, y, index, type, Pan, param);
    	itask.execute();
    }
    
    private class MposPinTaskII extends AsyncTask<String, Integer, Drawable[]>
	{
		int 		pinRet = 0;
		byte[]		pin	= new byte[8];
		final onPinListener mPinListener = ArqPinLib.this.mPinListener;
		int			mX = 0;
		int			mY = 0;
		int			mIndex = 1;
		int			mType = 1;
		String		mPan;
		byte[] 		mParam;
		public MposPinTaskII(int x, int y, int index, int type, String Pan, byte[] param)
		{
			this.mX = x;
			this.mY = y;
			this.mPan = Pan;
			this.mIndex = index;
			this.mType = type;
			this.mParam = param;
		}
		
		/**
		 * This constructor leaves mIndex and mType at their initial value of 1.
		 */
		public MposPinTaskII(int x, int y, String Pan, byte[] param)
		{
			this.mX = x;
			this.mY = y;
			this.mPan = Pan;
			this.mParam = param;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected Drawable[] doInBackground(String... params) {
			PinInput_II pinInputII = new PinInput_II();
			pinInputII.setX(mX);
			pinInputII.setY(mY);
			// As in MposPinTask, the timeout is fixed at 60 seconds.
			pinInputII.setTimeOutS(60);
			pinInputII.setType(mType);
			pinInputII.setPan(mPan);
			
			// mParam must not be null, since its length is read here; the key index goes to
			// commPinInput alongside the input settings.
			pinRet = mArqEncryption.commPinInput(mIndex,pinInputII, mParam.length, mParam, pin);
			return null;
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	
		@Override
		protected void onPostExecute(Drawable[] result) {
			// Uses the same return-code mapping as MposPinTask.
			switch(pinRet)
			{
			case 0:
				mPinListener.onGetPinData(pin);
				break;
			case -3049:
				mPinListener.onError(onPinListener.ERR_STATE.STATE_PIN_QUIT, "取消PIN输入");
				break;
			case -3048:
				mPinListener.onError(onPinListener.ERR_STATE.STATE_PIN_TIMEOUT, "超时");
				break;
			case -3046:
				mPinListener.onError(onPinListener.ERR_STATE.STATE_PIN_BYPASS, "跳过PIN输入");
				break;
			default:
				mPinListener.onError(onPinListener.ERR_STATE.STATE_PIN_FAIL, "PIN输入失败,返回码:"+pinRet);
				break;
			}
	    }
    }
    
    /**
     * Shared by both notification listeners: RecvPinFinishNotification writes into it, and message
     * 1 hands this same array to the listener, so a later finish notification overwrites it.
     */
    byte[] mPinBuf = new byte[8];
    public void pinProcessExe(int flag, String Pan, int minLen, byte[] isoData, int timeout, final onPinProcessListener listener) 
    {
    	mPinProcessListener = listener;
    	PinInput pinInput = new PinInput();
		pinInput.setType(flag);
		pinInput.setPan(Pan);
		// minLen is narrowed to a byte, so values above 127 wrap; for example, 200 becomes -56.
		pinInput.setLimitLen((byte)minLen);
		// The listener is registered before input starts so that the count and finish
		// notifications reach mInputListener.
		mArqInput.registerListener(mInputListener);
		// isoData is passed through unchanged; results arrive later as notifications, not as a
		// return value.
		mArqInput.startPinInput(pinInput, isoData);
    }
    
    public void pinProcessEnd(ArqEmvLib.ConfirmRes res)
    {
    	// Completes the pinProcessExe path by sending the caller's confirmation to ArqInput.
    	mArqInput.reqPinInputDone(res);
    }
    

	/**
	 * Read when each message is dispatched, so it must be set before notifications arrive;
	 * pinProcessExe and the four-argument emvPinProcessExe set it.
	 */
	private onPinProcessListener mPinProcessListener = null;
	// 消息码: 0 输入计数, 1 PIN数据, 2-9 输入结果, 10 EMV PIN请求
    @SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Codes 5 to 9 all report STATE_PIN_FAIL and differ only in their text; case order has
            // no effect, so 7 can follow 9.
            switch (msg.what) {
                case 0: {
                    mPinProcessListener.onPinInputReturn(msg.arg1);
                    break;
                }
                case 1: {
                    mPinProcessListener.onGetPinData(mPinBuf);
                    break;
                }
                case 2: {
                	mPinProcessListener.onError(onPinListener.ERR_STATE.STATE_PIN_BYPASS, "跳过PIN输入");
                    break;
                }
                case 3: {                 
                	mPinProcessListener.onError(onPinListener.ERR_STATE.STATE_PIN_QUIT, "取消PIN输入");
                    break;
                }
                case 4: {
                	mPinProcessListener.onError(onPinListener.ERR_STATE.STATE_PIN_TIMEOUT, "超时");
                    break;
                }
                case 5: {
                	mPinProcessListener.onError(onPinListener.ERR_STATE.STATE_PIN_FAIL, "密码加密失败");
                    break;
                }
                case 6: {
                	mPinProcessListener.onError(onPinListener.ERR_STATE.STATE_PIN_FAIL, "获取PIN加密密钥失败");
                    break;
                }
                case 8: {
                	mPinProcessListener.onError(onPinListener.ERR_STATE.STATE_PIN_FAIL, "获取PIN失败");
                    break;
                }
                case 9: {
                	mPinProcessListener.onError(onPinListener.ERR_STATE.STATE_PIN_FAIL, "密钥未设置");
                    break;
                }
                case 7: {
                	mPinProcessListener.onError(onPinListener.ERR_STATE.STATE_PIN_FAIL, "PIN加密次数超限");
                    break;
                }
                // arg1 carries the masked flag and arg2 the maximum length, both set in
                // emvPinProcessExe.
                case 10: {                	
                	// A fresh ArqEmvLib is built on every code 10 with mEmvListener, so EMV count
                	// and finish notifications come back through this same handler.
                	mArqEmvLib = new ArqEmvLib(mContext, mEmvListener);
                	Log.i(ArqPinLib.class.getName(), "respPinInputNotice()");
                	mArqEmvLib.respPinInputNotice(msg.arg1, msg.arg2);
                    break;
                }
                default:
					mPinProcessListener.onError(onPinListener.ERR_STATE.STATE_PIN_FAIL, "加密错误");						
            }
        }
    };
    /**
     * Each notification is first acknowledged to ArqInput and then posted to mHandler, which moves
     * listener work off the calling thread.
     */
    ArqReceiverListener.Stub mInputListener = new ArqReceiverListener.Stub() {

		@Override
		public void actionPerformed(ArqMessage msg) {
			Log.i(ArqPinLib.class.getName(), "msg getAction() equals:" + msg.getAction());
			if (msg.getAction().equals("input.provider.pin_input_count")) {
				mArqInput.respNumOfPinNotice();
                // arg1 carries the count read from the message; arg2 is unused (-1).
                mHandler.obtainMessage(0, msg.RecvPinInputCnt(), -1).sendToTarget();
            }else if (msg.getAction().equals("input.provider.pin_finish_notification")) {
            	mArqInput.respPinInputDoneNotice();
            	// Decodes the result and fills mPinBuf in one call; a result that matches none of
            	// the branches below posts no message.
            	ArqInput.PinInputRes res = msg.RecvPinFinishNotification(mPinBuf);
            	if (res == ArqInput.PinInputRes.PIN_ENTER) {
            		mHandler.obtainMessage(1, -1, -1).sendToTarget();
            	}else if (res == ArqInput.PinInputRes.PIN_BYPASS) {
            		mHandler.obtainMessage(2, -1, -1).sendToTarget();
            	}else if (res == ArqInput.PinInputRes.PIN_CANCEL) {
            		mHandler.obtainMessage(3, -1, -1).sendToTarget();
            	}else if (res == ArqInput.PinInputRes.PIN_TIMEOUT) {
            		mHandler.obtainMessage(4, -1, -1).sendToTarget();
            	}else if (res == ArqInput.PinInputRes.PIN_ENCRYPT_FAIL) {
            		mHandler.obtainMessage(5, -1, -1).sendToTarget();
            	}else if (res == ArqInput.PinInputRes.PIN_ENCRYPT_KEY_FAIL) {
            		mHandler.obtainMessage(6, -1, -1).sendToTarget();
            	}else if (res == ArqInput.PinInputRes.PIN_ENCRYPT_TIMES_EXCEED) {
            		mHandler.obtainMessage(7, -1, -1).sendToTarget();
            	}else if (res == ArqInput.PinInputRes.PIN_GET_FAIL) {
            		mHandler.obtainMessage(8, -1, -1).sendToTarget();
            	}else if (res == ArqInput.PinInputRes.PIN_KEY_NOT_SET) {
            		mHandler.obtainMessage(9, -1, -1).sendToTarget();
            	}
            }
	    }
    };
    ArqEmvLib mArqEmvLib;
    /**
     * Posting code 10 makes ArqEmvLib creation and respPinInputNotice run on the handler's thread.
     * Flag&0x7f keeps the low seven bits; for example, 0x85 becomes 0x05. The timeout argument is
     * not passed on.
     */
    public void emvPinProcessExe(int Flag, int maxlen, int timeout, final onPinProcessListener listener) {
    	Log.i(ArqPinLib.class.getName(), "emvPinProcessExe()");
    	mPinProcessListener = listener;
    	mHandler.obtainMessage(10, Flag&0x7f, maxlen).sendToTarget();
    }
    public void emvPinProcessExe(int resNum, int resPin, String IccPin) {
    	// Uses a null listener, so replies sent this way produce no notifications through
    	// mEmvListener; this also replaces mArqEmvLib.
    	mArqEmvLib = new ArqEmvLib(mContext, null);
    	mArqEmvLib.respPinInputNotice(resNum, resPin, IccPin);
    }
    public void emvPinProcessExe(int resNum, byte[] IccPin) {
    	mArqEmvLib = new ArqEmvLib(mContext, null);
    	mArqEmvLib.respPinInputNotice(resNum, IccPin);
    }
    /**
     * Uses the ArqEmvLib created most recently, so one of the emvPinProcessExe calls must run
     * first or mArqEmvLib is still null.
     */
    public void emvPinProcessEnd(ArqEmvLib.ConfirmRes res) {
    	mArqEmvLib.reqPinInputDone(res);
    }

    /**
     * Mirrors mInputListener for the EMV actions and acknowledges through mArqEmvLib, the instance
     * created when code 10 was handled.
     */
    ArqReceiverListener.Stub mEmvListener = new ArqReceiverListener.Stub() {

		@Override
		public void actionPerformed(ArqMessage msg) {
			Log.i(ArqPinLib.class.getName(), "msg getAction() equals:" + msg.getAction());
			if (msg.getAction().equals("emv.provider.pin_input_count")) {
				mArqEmvLib.respNumOfPinNotice();
                mHandler.obtainMessage(0, msg.RecvPinInputCnt(), -1).sendToTarget();
            }else if (msg.getAction().equals("emv.provider.pin_finish_notification")) {
            	mArqEmvLib.respPinInputDoneNotice();
            	ArqInput.PinInputRes res = msg.RecvPinFinishNotification(mPinBuf);
            	if (res == ArqInput.PinInputRes.PIN_ENTER) {
            		mHandler.obtainMessage(1, -1, -1).sendToTarget();
            	}else if (res == ArqInput.PinInputRes.PIN_BYPASS) {
            		mHandler.obtainMessage(2, -1, -1).sendToTarget();
            	}else if (res == ArqInput.PinInputRes.PIN_CANCEL) {
            		mHandler.obtainMessage(3, -1, -1).sendToTarget();
            	}else if (res == ArqInput.PinInputRes.PIN_TIMEOUT) {
            		mHandler.obtainMessage(4, -1, -1).sendToTarget();
            	}else if (res == ArqInput.PinInputRes.PIN_ENCRYPT_FAIL) {
            		mHandler.obtainMessage(5, -1, -1).sendToTarget();
            	}else if (res == ArqInput.PinInputRes.PIN_ENCRYPT_KEY_FAIL) {
            		mHandler.obtainMessage(6, -1, -1).sendToTarget();
            	}else if (res == ArqInput.PinInputRes.PIN_ENCRYPT_TIMES_EXCEED) {
            		mHandler.obtainMessage(7, -1, -1).sendToTarget();
            	}else if (res == ArqInput.PinInputRes.PIN_GET_FAIL) {
            		mHandler.obtainMessage(8, -1, -1).sendToTarget();
            	}else if (res == ArqInput.PinInputRes.PIN_KEY_NOT_SET) {
            		mHandler.obtainMessage(9, -1, -1).sendToTarget();
            	}
            }
	    }
    };
}
