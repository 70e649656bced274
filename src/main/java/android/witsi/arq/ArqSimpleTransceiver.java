/*
 * Builds the simple frame layout. Byte 0 is the command type, byte 1 the command ID, and bytes 2
 * and 3 the data length as BCD, with the appended parameters copied from byte 4. All of this is
 * written into the transceiver's own buffer, which is returned whole.
 */
package android.witsi.arq;

import android.util.Log;

/**
 * 只在简易数据包通信时候使用。
 * 
 */
public class ArqSimpleTransceiver extends ArqTransceiver {
	private static final String TAG = "ArqSimpleTransceiver";

	/**
	 * 构造发送数据包。
	 * 
	 * @param cmdType
	 *            命令类型值。
	 * @param cmdId
	 *            命令ID值。
	 */
	@Override
	public byte[] buildSendPackage(byte cmdType, byte cmdId) {
		byte[] bcd2 = new byte[2];
		byte[] buf = getTransceiverBuffer();
		buf[0] = cmdType;
		buf[1] = cmdId;
		
		byte[] tmpbuf = toByteArray();
		
		int dataLen = tmpbuf.length;
		
		// Longer data returns null, which sendRecvMessage and sendMessage turn into -2.
		if (dataLen > ArqServerFunction.FRAME_DATALEN_MAX) {
			Log.e(TAG,
					"Send Package Data Length must <= "
							+ ArqServerFunction.FRAME_DATALEN_MAX
							+ "; len = " + dataLen);
			return null;
		}
		ArqConverts.dec2Bcd(dataLen, bcd2, 2);
		buf[2] = bcd2[0];
		buf[3] = bcd2[1];
		// 数据域紧跟在4字节包头之后
		for(int i=0; i<dataLen; i++){
			buf[i+4] = tmpbuf[i];
		}
		return buf;
	}

}
