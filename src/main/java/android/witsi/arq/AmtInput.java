/*
 * Holds the position and timeout for amount entry and packs them into a request buffer.
 */
package android.witsi.arq;

/**
 * 金额输入控制参数（ArqInput.startAmtInput）。
 * 输出格式：输入框横坐标、纵坐标（各1字节）、超时秒数。
 */
public class AmtInput {
	private int mX = 0;
	private int mY = 0;
	private int mTimeOutS = 60;

	public void setX(int x) {
		mX = x;
	}

	public void setY(int y) {
		mY = y;
	}

	public void setTimeOutS(int s) {
		mTimeOutS = s;
	}

	/**
	 * Each value is cast to a byte, so only its low 8 bits go out; the return is always 3.
	 */
	public int outParam(byte[] out, int pos) {
		int offset = pos;
		out[offset++] = (byte) mX;
		out[offset++] = (byte) mY;
		out[offset++] = (byte) mTimeOutS;
		return offset - pos;
	}
}
