/*
 * Holds an action string with the notice bytes and decodes PIN-entry notices: a running digit
 * count or a final result.
 */
package android.witsi.arq;

import android.util.Log;

/**
 * 服务根据安全处理器的通知构造的消息：动作字符串和通知的数据。
 */
public class ArqMessage {
	private static final String TAG = "ArqMessage";

	private String mAction;
	private byte[] mData;

	public ArqMessage(String action, byte[] data) {
		mAction = action;
		mData = data;
	}

	public String getAction() {
		return mAction;
	}

	public byte[] getData() {
		return mData;
	}

	/**
	 * 已输入的密码位数，数据第0字节。
	 */
	public int RecvPinInputCnt() {
		return mData[0] & 0xff;
	}

	/**
	 * 数据第0字节为ArqInput.PinInputRes的序号；PIN_ENTER时其后的8字节PIN块写入pin。
	 */
	public ArqInput.PinInputRes RecvPinFinishNotification(byte[] pin) {
		// Read unsigned, so a value past the last constant is logged and gives null; for
		// PIN_ENTER, pin must have room for 8 bytes, and other results leave it untouched.
		ArqInput.PinInputRes[] results = ArqInput.PinInputRes.values();
		int res = mData[0] & 0xff;
		if (res >= results.length) {
			Log.e(TAG, "unknown pin input result: " + res);
			return null;
		}
		if (results[res] == ArqInput.PinInputRes.PIN_ENTER) {
			System.arraycopy(mData, 1, pin, 0, 8);
		}
		return results[res];
	}
}
