package android.witsi.arq;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * @ingroup  ArqCreateIntro
 * @fn public ArqTransceiver()
 * @brief Construct an instance of ArqTransceiver with default 
 * buffer size.
 */

/**
 * @ingroup  ArqCreateIntro
 * @fn public ArqTransceiver(final int len)
 * @brief Construct an instance of ArqTransceiver with specified
 * buffer size.
 */

/**
 * @ingroup  ArqUnpackIntro
 * @fn public byte[] getTransceiverBuffer()
 * @brief Get the reference of received package.
 * @return The reference of received application data package,
 * a byte[1028].
 */

/**
 * @ingroup ArqUnpackIntro
 * @fn public int getFrameDataLen()
 * @brief Get the application data length in the received package.
 * @return The length of application data;<br>
 *   0 - if there is no received package.
 */

/**
 * @ingroup ArqUnpackIntro
 * @fn public short getFrameRespond()
 * @brief Get the frame respond word in the received package.
 */

/**
 * @ingroup ArqUnpackIntro
 * @fn public int check83TypeRespond()
 * @brief Check if the respond is a 83xx format.<br>
 * @return 0 - The respond is not a 83xx format;<br>
 *   -(3000 + cc) - the respond is 83xx format, and the second 
 *   byte is cc;
 */

/**
 * @ingroup ArqUnpackIntro 
 * @fn public int check50TypeRespond()
 * @brief Check if the respond is a 50xx format.<br>
 * @return 0 - The respond is not a 50xx format;<br>
 *   -(5000 + cc) - the respond is 50xx format, and the second 
 *   byte is cc;
 */

/**
 * @ingroup ArqUnpackIntro 
 * @fn public void setArqTimeOut(final int ms)
 * @brief Set the ARQ time out.
 */

/**
 * @ingroup ArqUnpackIntro
 * @fn public void setArqTimeOut()
 * @brief Set the ARQ time out to default value 3000.
 */

/**
 * @ingroup ArqUnpackIntro 
 * @fn public int getArqTimeOut()
 * @brief Get the ARQ time out value.
 */

public abstract class ArqTransceiver extends ByteArrayOutputStream {
	
	/**
	 * Request parameters build up in the inherited ByteArrayOutputStream. The reply frame is read
	 * from arqbuf once the receive flag is set.
	 */
	private static final String TAG = "ArqTransceiver";
	
	private static final int BUFFER_LEN_DEFAULT = 1028;
	
	/* receive buffer of the returned frame */
	private byte[] arqbuf = new byte[BUFFER_LEN_DEFAULT];
	/**
	 * Until this is true, every frame getter returns its default: 0 for lengths and checks, -1 for
	 * the respond word and from getFrameData.
	 */
	private boolean mRetFrameReceived = false;
	private int mTimeOut = 3000;	//ms
		
	public ArqTransceiver() {
		super();
	}
	public ArqTransceiver(final int len) {
		super(len);
	}

    /**
     * @ingroup  ArqAppendIntro
     * @fn public void appendParameter(byte val)
     * @brief Append an application command parameter of a byte.
     * @param val byte value.
     */
	public void appendParameter(byte val) {
		write(val);
	}
	
	public void appendParameter(short val) {
		byte[] buf = new byte[2];
		
		// Little-endian: 0x1234 appends 0x34, then 0x12.
		buf[0] = (byte)(val & 0xff);
		buf[1] = (byte)((val>>8) & 0xff);
		write(buf, 0, 2);
	}
	
	public void appendParameter(int val) {
		byte[] buf = new byte[4];
		
		// Little-endian: 0x12345678 appends 78 56 34 12.
		buf[0] = (byte)(val & 0xff);
		buf[1] = (byte)((val>>8) & 0xff);
		buf[2] = (byte)((val>>16) & 0xff);
		buf[3] = (byte)((val>>24) & 0xff);
		write(buf, 0, 4);
	}
	
	/**
	 * Exactly len bytes are appended; the digit layout comes from ArqConverts.dec2Bcd.
	 */
	public void appendParameterDec2Bcd(int val, final int len) {
		byte[] bcd = new byte[len];
		
		ArqConverts.dec2Bcd(val, bcd, len);
		write(bcd, 0, len);
	}
	
	/**
	 * Put a Parameter to the package according to type GB2312. 
	 * @param msg Input String
	 */
	public void appendParameter(String msg) {
		// If GB2312 is unsupported, buf stays empty, so nothing is appended and the failure is
		// only logged.
		byte[] buf = new byte[0];
		try {
			buf = msg.getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Unsupported character set");
		}
		write(buf, 0, buf.length);
	}
	
	/**
	 * Put a Parameter to the package according with type. 
	 * @param msg Input String
	 * @param mode Character set name.
	 */
	public void appendParameter(String msg, String mode) {
		byte[] buf = new byte[0];
		try {
			buf = msg.getBytes(mode);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Unsupported character set");
		}
		write(buf, 0, buf.length);
	}
	
	/**
	 * Put a Parameter to the package according with type. 
	 * @param msg array of Bytes.
	 * @param len Length of Bytes.
	 */
	public void appendParameter(final byte[] msg, final int len) {
		// When len exceeds the array, nothing is appended and the call only logs.
		if (msg.length < len) {
			Log.e(TAG, "out of array boundary!");
			return;
		}
		write(msg, 0, len);
	}
	
	/* 请求数据域和应答数据域的数据包装和分解交给用户自定义 */
	public abstract byte[] buildSendPackage(byte Type, byte Ctl);
	
	/**
	 *  Set the ArqTimeOut of requesting, unit milliseconds.
	 * @param ms int, milliseconds of calling time out
	 */
	public void setArqTimeOut(final int ms) {
		// Negative values are ignored and the previous timeout is kept.
		if (ms >= 0) {
			mTimeOut = ms;
		}
	}

	
	/**
	 *  Set the ArqTimeOut of requesting to 3000ms.
	 */
	public void setArqTimeOut() {
		mTimeOut = 3000;
	}
	
	/**
	 *  Get the ArqTimeOut.
	 * @return The time out value.
	 */
	public int getArqTimeOut() {
		return mTimeOut;
	}
	
	/**
	 *  Set Receive frame ok flag.
	 * @param flag The received flag.
	 */
	public void setReceiveFlag(boolean flag) {
		mRetFrameReceived = flag;
	}
	
	/**
	 *  Get Receive frame ok flag.
	 * @return The received flag.
	 */
	public boolean getReceiveFlag() {
		return  mRetFrameReceived;
	}
	
	/**
	 *  Get The returned frame data len.
	 * @return The Data length.
	 */
	public int	getFrameDataLen() {
		// Frame layout: bytes 2-3 hold the BCD length, bytes 4-5 the respond word, and data starts
		// at byte 6. A length field of decimal 12 gives 10 data bytes.
		int len = 0;
		if (mRetFrameReceived) {
			byte[] bcd = new byte[2];
			/* BCD length field at bytes 2 and 3 */
			bcd[0] = arqbuf[2];
			bcd[1] = arqbuf[3];
			/* After bcd to dec conversation, the length of frame data also contain
			 * the respond field.
			 */
			len = (int)ArqConverts.bcd2Dec(bcd, 2) - 2;
		}
		return len;
	}
	
	/**
	 *  Get The returned frame state word.
	 * @return The Data word.
	 */
	public short getFrameRespond() {
		// Big-endian: bytes 0x0C 0x02 give 0x0C02.
		short respond = -1;
		if (mRetFrameReceived) {
			/* respond word at bytes 4 and 5 */
			respond = (short) ((arqbuf[4] & 0x0ff)<<8);
			respond |= (short) (arqbuf[5] & 0x0ff);
		}
		return respond;
	}
	
	/**
	 * Check the format of status word.
	 * @return -(3000 + second byte) if the status word is 83xx, else 0.
	 */
	public int check83TypeRespond() {
		if (mRetFrameReceived) {
			// Bytes 0x83 0x05 give -3005. Any other first byte gives 0.
			if (arqbuf[4] == (byte)0x83) {
				return -(3000 + (arqbuf[5] & 0x0ff));
			} else {
				return 0;
			}
		}
		return 0;
	}
	
	public int check50TypeRespond() {
		if (mRetFrameReceived) {
			if (arqbuf[4] == (byte)0x50) {
				return -(5000 + (arqbuf[5] & 0x0ff));
			} else {
				return 0;
			}
		}
		return 0;
	}
	
	/**
	 *  Get the frame data of the returned package.
	 * @param msg msg buffer.
	 * @param offset offset in the frame data.
	 * @param len expected data length
	 * @return Length data copied if as expected, or <0 if not enough.
	 */
	public int getFrameData(byte[] msg, final int offset, final int len) {
		int datalen = 0;
		// msg is filled from index 0. offset only picks the start within the frame data. Returns
		// -2 for a short msg or a bad range, and -1 when no frame was received.
		if (msg.length < len) {
			Log.e(TAG, "msg buffer not enought for data");
			return -2;
		}
		if (mRetFrameReceived) {
			datalen = getFrameDataLen();
		} else {
			return -1;
		}
		// The range must fit both the reported data length and the physical buffer. With offset 0
		// and len 2, datalen must be at least 2 and 8 must not exceed 1028.
		if ((offset < 0) || (len < 0) || ((offset+len) > datalen)
				|| ((6+offset+len) > arqbuf.length)) {
			Log.e(TAG, "request data len is out of receive data area");
			return -2;
		}
		/* frame data starts at byte 6 */
		for (int i=0; i<len; ++i) {
			msg[i] = arqbuf[i+6+offset];
		}

		return len;
	}
	
	
	/**
	 *  Get The returned bytes Buffer.
	 * @return The Reference of Buffer.
	 */
	public byte[] getTransceiverBuffer() {
		// This is the internal array itself, so writes through it change what the frame getters
		// report.
		return arqbuf;
	}
}
