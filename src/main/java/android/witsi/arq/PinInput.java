/*
 * Holds the PIN-entry settings and writes them into a request buffer; its static PAN helpers are
 * reused by PinInput_II, so both classes encode the card number the same way.
 */
package android.witsi.arq;

import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * 密码键盘输入控制参数（ArqInput.startPinInput）。
 * 输出格式：算法类型、最小长度、卡号长度、卡号（ASCII，最长19位）。
 */
public class PinInput {
	private static final String TAG = "PinInput";
	static final int PAN_LEN_MAX = 19;

	private int mType = 0;
	private byte mLimitLen = 0;
	private byte[] mPan = new byte[0];

	public void setType(int type) {
		mType = type;
	}

	public void setLimitLen(byte len) {
		mLimitLen = len;
	}

	/**
	 * null表示无卡号；超过19位的卡号被拒绝，保留原值。
	 */
	public void setPan(String pan) {
		mPan = toPan(pan, mPan);
	}

	/**
	 * Checks the char count, then encodes as US-ASCII, where any non-ASCII char becomes '?'.
	 */
	static byte[] toPan(String pan, byte[] old) {
		if (pan == null) {
			return new byte[0];
		}
		if (pan.length() > PAN_LEN_MAX) {
			Log.e(TAG, "Bad args: pan.length = " + pan.length() + " > " + PAN_LEN_MAX);
			return old;
		}
		return pan.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Writes a length byte then the bytes and returns the next offset, not a count; "6222" takes 5
	 * bytes.
	 */
	static int outPan(byte[] pan, byte[] out, int offset) {
		out[offset++] = (byte) pan.length;
		System.arraycopy(pan, 0, out, offset, pan.length);
		return offset + pan.length;
	}

	public int outParam(byte[] out, int pos) {
		int offset = pos;
		out[offset++] = (byte) mType;
		out[offset++] = mLimitLen;
		offset = outPan(mPan, out, offset);
		return offset - pos;
	}
}
