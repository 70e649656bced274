/*
 * Keeps a copy of the reply data that follows the two-byte respond word at pos; it stays empty
 * until inEmvReturn runs.
 */
package android.witsi.arq;

import java.util.Arrays;

/**
 * 同步startEmv的返回：前两个字节为应答字（0），其后为应答数据。
 */
public class EmvReturn {
	private byte[] mData = new byte[0];

	public void inEmvReturn(byte[] in, int pos) {
		mData = Arrays.copyOfRange(in, pos + 2, in.length);
	}

	public byte[] getData() {
		return mData;
	}
}
