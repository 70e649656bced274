/*
 * Holds position, timeout, type and PAN for PIN entry and packs them with the same PAN encoding as
 * PinInput.
 */
package android.witsi.arq;

/**
 * 密码输入控制参数（ArqInput.pinInput、ArqEncryption.commPinInput）。
 * 输出格式：输入框横坐标、纵坐标（各1字节）、超时秒数、算法类型、卡号长度、卡号。
 */
public class PinInput_II {
	private int mX = 0;
	private int mY = 0;
	private int mTimeOutS = 60;
	private int mType = 0;
	private byte[] mPan = new byte[0];

	public void setX(int x) {
		mX = x;
	}

	public void setY(int y) {
		mY = y;
	}

	public void setTimeOutS(int s) {
		mTimeOutS = s;
	}

	public int getTimeOutS() {
		return mTimeOutS;
	}

	public void setType(int type) {
		mType = type;
	}

	public void setPan(String pan) {
		mPan = PinInput.toPan(pan, mPan);
	}

	/**
	 * Returns the bytes written: five fixed bytes plus the PAN, so no PAN gives 5 and a 16-digit
	 * one gives 21.
	 */
	public int outParam(byte[] out, int pos) {
		int offset = pos;
		out[offset++] = (byte) mX;
		out[offset++] = (byte) mY;
		out[offset++] = (byte) mTimeOutS;
		out[offset++] = (byte) mType;
		offset = PinInput.outPan(mPan, out, offset);
		return offset - pos;
	}
}
