/*
 * Collects the transaction mode, type and amounts through setters and packs them into a 14-byte
 * request body.
 */
package android.witsi.arq;

import java.io.Serializable;

/**
 * EMV交易参数（ArqEmvLib.startEmv）。
 * 输出格式：交易模式（序号）、交易类型、金额、返现金额（金额以分为单位，各6字节BCD）。
 */
public class EmvParam {
	/**
	 * 读卡接口，按序号发送：接触式为0，非接触式为1。
	 */
	public enum TransMode implements Serializable {
		CONTACT,
		CONTACTLESS,
	}

	private TransMode mTransMode = TransMode.CONTACT;
	private int mTransType = 0;
	private double mAmount = 0;
	private double mCashBackAmount = 0;

	public void setTransMode(TransMode mode) {
		mTransMode = mode;
	}

	public void setTransType(int type) {
		mTransType = type;
	}

	public void setAmount(double amount) {
		mAmount = amount;
	}

	public void setCashBackAmount(double amount) {
		mCashBackAmount = amount;
	}

	public int outEmvParam(byte[] out, int pos) {
		int offset = pos;
		out[offset++] = (byte) mTransMode.ordinal();
		out[offset++] = (byte) mTransType;
		// Amounts become whole cents by rounding, so 19.99 becomes 1999 and is packed as 00 00 00
		// 00 19 99; with mode and type the body is 14 bytes, which is the value returned.
		ArqConverts.dec2Bcd(Math.round(mAmount * 100.0), out, offset, 6);
		offset += 6;
		ArqConverts.dec2Bcd(Math.round(mCashBackAmount * 100.0), out, offset, 6);
		offset += 6;
		return offset - pos;
	}
}
