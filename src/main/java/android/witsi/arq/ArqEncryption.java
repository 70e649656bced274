/*
 * Sends hashing, DES and triple-DES, MAC, PIN-block, track and data encryption requests to a
 * device through the inherited sendRecvMessage, all under command type 0x06. Each public method
 * checks its arguments, calls checkPermission, appends parameters to its own ArqSimpleTransceiver
 * in a fixed order and sends it. It then reads the reply back from that same transceiver and
 * checks the respond code and data length before copying bytes into the caller's buffer. No field
 * changes after construction, so calls share no mutable state. Negative results mean a failed send
 * (-1), a rejected argument (-2) or a device or reply-format failure (-3 to -5); later methods
 * also pass through a nonzero check83TypeRespond value.
 */
package android.witsi.arq;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ArqEncryption extends ArqServerFunction {

	/**
	 * The context goes only to the parent class, which supplies the checkPermission and
	 * sendRecvMessage calls used by every request below.
	 */
	public ArqEncryption(Context ctx) {
		super(ctx);
	}
	
	/** Command type define start **/
	private static final byte CMD_TYPE_ENCRYPTION = (byte) 0x06;
	/** Command type define end **/
	
	/** Command define start **/
	private static final byte CMD_ENCRYPTION_SHA1		= 0x01;
	/**
	 * Operation codes, sent as the second command byte after CMD_TYPE_ENCRYPTION to pick what the
	 * device does with the parameters.
	 */
	private static final byte CMD_ENCRYPTION_SHA256		= 0x02;
	private static final byte CMD_ENCRYPTION_DES		= 0x03;
	private static final byte CMD_ENCRYPTION_3DES		= 0x04;
	private static final byte CMD_ENCRYPTION_MAC		= 0x05;
	private static final byte CMD_ENCRYPTION_PIN		= 0x06;
	private static final byte CMD_ENCRYPTION_TRACK		= 0x07;
	private static final byte CMD_ENCRYPTION_COMM_PIN	= 0x08;
	private static final byte CMD_ENCRYPTION_COMM_MAC	= 0x09;
	private static final byte CMD_ENCRYPTION_COMM_DATA	= 0x0A;
	private static final byte CMD_ENCRYPTION_COMM_TRACK	= 0x0B;
	/** Command define end **/
	
	/** Respond code start **/
	private static final short ENCRYPTION_SUCCESS				= 0x0000;
	/**
	 * Respond codes that desOperation and des3Operation map to -3 (key could not be set) and -4
	 * (operation failed).
	 */
	private static final short ENCRYPTION_DES_SETKEY_ERROR		= 0x0601;
	private static final short ENCRYPTION_DES_OPERATION_ERROR	= 0x0602;
	private static final short ENCRYPTION_3DES_SETKEY_ERROR		= 0x0603;
	private static final short ENCRYPTION_3DES_OPERATION_ERROR	= 0x0604;
	/**
	 * Has the same value as ENCRYPTION_SUCCESS; the hash methods compare each frame's reply
	 * against it.
	 */
	private static final short MIDLE_FRAME_RECV_SUCCESS			= 0x0000;
	/** Respond code end **/
	
	/** Function-use-permission list **/
	private static final String ARQ_ENCRYPTION_PERM = "android.permission.ARQ_ENCRYPTION";
	
	/**
	 * Hashes the first msglen bytes of msg on the device and writes the 20-byte SHA-1 digest to
	 * sha1buf, returning 0 on success. The message goes out in frames of at most 1023 bytes, and
	 * each reply must report success and a running frame count. Only the reply to the last frame
	 * carries the digest.
	 */
	public int sha1(byte[] msg, int msglen, byte[] sha1buf) {
		final String TAG = "ArqEncryption.sha1";
		int ret = 0;
		int frCount = 0;
		short respond = 0;
		// Holds one frame's payload, so it is sized to the 1023-byte frame limit and reused for
		// every frame.
		byte[] tmp_buf = new byte[1023];
		byte[] bcd2 = new byte[2];
		
		// The do/while(false) block lets each failed check break out to the shared return of ret.
		do {
			ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
			
			/** check params **/
			if (null == msg || msg.length < msglen) {
				if (null == msg)
					Log.e(TAG, "Bad args: msg == null.");
				else
					Log.e(TAG, "Bad args: msg.length = " + msg.length + "; msglen = " + msglen);
				ret = -2;
				break;
			}

			if (null == sha1buf || sha1buf.length < 20) {
				if (null == sha1buf)
					Log.e(TAG, "Bad args: sha1buf == null.");
				else
					Log.e(TAG, "Bad args: sha1buf.length = " + sha1buf.length + " < 20");
				ret = -2;
				break;
			}
			
			/** check permission **/
			checkPermission(ARQ_ENCRYPTION_PERM);
			
			trans.setArqTimeOut();

			/** multi-frame send **/
			boolean isFirst = true;
			// remain counts bytes not yet sent and offset is where the next frame starts in msg;
			// both advance by len after each acknowledged frame.
			int remain = msglen;
			int offset = 0;
			int len;
			int frId;
			
			while (true) {
				/** set current frame data length **/
				len = (remain > 1023) ? 1023 : remain;
				
				/** set current frame id **/
				if (remain - len == 0) {
					frId = 2;
				} else if (isFirst) {
					frId = 0;
					isFirst = false;
				} else {
					frId = 1;
				}
				// The same transceiver carries every frame, so it is reset before the next id and
				// payload are appended.
				trans.reset();
				trans.appendParameter((byte)frId);
				
				/** set data **/
				for (int i = 0; i < len; i++)
					tmp_buf[i] = msg[i + offset];
				trans.appendParameter(tmp_buf, len);
				
				/** send message **/
				ret = sendRecvMessage(CMD_TYPE_ENCRYPTION, CMD_ENCRYPTION_SHA1, trans);
				// A failed send abandons the remaining frames; the device has then received only
				// part of the message.
				if (ret < 0) {
					ret = -1;
					Log.e(TAG, "IO Error!");
					break;
				}
				
				frCount++;
				
				/** parse information **/
				respond = trans.getFrameRespond();
				if (respond != MIDLE_FRAME_RECV_SUCCESS) {
					ret = -4;
					Log.e(TAG, "return frame with respond = " + respond);
					break;
				}
				
				// The first two reply bytes are a BCD frame counter. After the third frame it must
				// decode to 3, or the method stops with -3.
				trans.getFrameData(bcd2, 0, 2);
				int retCount = (int) ArqConverts.bcd2Dec(bcd2, 2);
				if (retCount != frCount) {
					ret = -3;
					Log.e(TAG, "return frame Count = " + retCount + " != " + frCount);
					break;
				}
				
				remain -= len;
				offset += len;
				
				// The check uses <= so that msglen 0 also ends the loop after its single empty
				// frame.
				if (remain <= 0) {
					ret = 0;
					break;
				}
			}
			// Any failure inside the loop has already set a negative ret, so only the
			// all-frames-acknowledged case continues.
			if (0 != ret)
				break;
			
			/** parse returned data **/
			ret = trans.getFrameDataLen();
			if (ret == 22) {
				/** copy sha1 data to user for 20 bytes **/
				ret = trans.getFrameData(sha1buf, 2, 20);
				if (ret == 20)
					return 0;
			} else Log.e(TAG, "Frame data length != 22.");
			// A wrong reply length or a short copy ends up here and is reported as -5.
			Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
			ret = -5;
		} while (false);
		
		return ret;
	}

	/**
	 * Same frame protocol as sha1, for SHA-256: writes 32 digest bytes to sha256buf and returns 0
	 * on success.
	 */
	public int sha256(byte[] msg, int msglen, byte[] sha256buf) {
		final String TAG = "ArqEncryption.sha256";
		int ret = 0;
		int frCount = 0;
		short respond = 0;
		byte[] tmp_buf = new byte[1023];
		byte[] bcd2 = new byte[2];
		
		do {
			ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
			
			/** check params **/
			if (null == msg || msg.length < msglen) {
				if (null == msg)
					Log.e(TAG, "Bad args: msg == null.");
				else
					Log.e(TAG, "Bad args: msg.length = " + msg.length + "; msglen = " + msglen);
				ret = -2;
				break;
			}

			if (null == sha256buf || sha256buf.length < 32) {
				if (null == sha256buf)
					Log.e(TAG, "Bad args: sha256buf == null.");
				else
					Log.e(TAG, "Bad args: sha256buf.length = " + sha256buf.length + " < 32");
				ret = -2;
				break;
			}
			
			/** check permission **/
			checkPermission(ARQ_ENCRYPTION_PERM);
			
			trans.setArqTimeOut();
			
			/** multi-frame send **/
			boolean isFirst = true;
			int remain = msglen;
			int offset = 0;
			int len;
			int frId;
			
			while (true) {
				/** set current frame data length **/
				len = (remain > 1023) ? 1023 : remain;
				
				/** set current frame id **/
				if (remain - len == 0) {
					frId = 2;
				} else if (isFirst) {
					frId = 0;
					isFirst = false;
				} else {
					frId = 1;
				}
				trans.reset();
				trans.appendParameter((byte)frId);
				
				/** set data **/
				for (int i = 0; i < len; i++)
					tmp_buf[i] = msg[i + offset];
				trans.appendParameter(tmp_buf, len);
				
				/** send message **/
				ret = sendRecvMessage(CMD_TYPE_ENCRYPTION, CMD_ENCRYPTION_SHA256, trans);
				if (ret < 0) {
					ret = -1;
					Log.e(TAG, "IO Error!");
					break;
				}
				
				frCount++;
				
				/** parse information **/
				respond = trans.getFrameRespond();
				if (respond != MIDLE_FRAME_RECV_SUCCESS) {
					ret = -4;
					Log.e(TAG, "return frame with respond = " + respond);
					break;
				}
				
				trans.getFrameData(bcd2, 0, 2);
				int retCount = (int) ArqConverts.bcd2Dec(bcd2, 2);
				if (retCount != frCount) {
					ret = -3;
					Log.e(TAG, "return frame Count = " + retCount + " != " + frCount);
					break;
				}
				
				remain -= len;
				offset += len;
				
				if (remain <= 0) {
					ret = 0;
					break;
				}
			}
			if (0 != ret)
				break;
			
			/** parse returned data **/
			ret = trans.getFrameDataLen();
			// The counter plus the 32-byte digest makes 34 data bytes in the final reply.
			if (ret == 34) {
				/** copy sha256 data to user for 32 bytes **/
				ret = trans.getFrameData(sha256buf, 2, 32);
				if (ret == 32)
					return 0;
			} else Log.e(TAG, "Frame data length != 34.");
			Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
			ret = -5;
		} while (false);
		
		return ret;
	}

	/**
	 * Runs a single-DES request in the given mode over datalen bytes of databuf with an 8-byte
	 * key. On success it returns the number of reply bytes copied into recbuf.
	 */
	public int desOperation(int mode, byte[] keybuf, byte[] databuf,
			int datalen, byte[] recbuf) {
		final String TAG = "ArqEncryption.desOperation";
		int ret = 0;
		int msglen = 0;
		short respond = 0;
		
		do {
			ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
			
			/** check params **/
			if (null == keybuf || keybuf.length < 8) {
				if (null == keybuf)
					Log.e(TAG, "Bad args: keybuf == null.");
				else
					Log.e(TAG, "Bad args: keybuf.length = " + keybuf.length + " < 8");
				ret = -2;
				break;
			}

			// datalen must be a whole number of 8-byte blocks. For example, 16 passes and 12 is
			// rejected with -2.
			if (null == databuf || databuf.length < datalen || datalen % 8 != 0) {
				if (null == databuf)
					Log.e(TAG, "Bad args: databuf == null.");
				else if (databuf.length < datalen)
					Log.e(TAG, "Bad args: databuf.length = " + databuf.length + "; datalen = " + datalen);
				else
					Log.e(TAG, "Bad args: datalen % 8 = " + datalen % 8 + " != 0");
				ret = -2;
				break;
			}
			
			if (null == recbuf) {
				Log.e(TAG, "Bad args: recbuf == null.");
				ret = -2;
				break;
			}
			
			/** check permission **/
			checkPermission(ARQ_ENCRYPTION_PERM);
			
			trans.setArqTimeOut();
			
			/** set add parameters **/
			trans.appendParameter((byte)mode);
			trans.appendParameter(keybuf, 8);
			trans.appendParameter(databuf, datalen);
			
			/** send message **/
			ret = sendRecvMessage(CMD_TYPE_ENCRYPTION, CMD_ENCRYPTION_DES, trans);
			if (ret < 0) {
				ret = -1;
				Log.e(TAG, "IO Error!");
				break;
			}
			
			/** parse information **/
			respond = trans.getFrameRespond();
			// The whole reply payload is copied. If the copy count differs from the reported
			// length, respond is still success, so the code falls to the final else and returns
			// -5.
			if (respond == ENCRYPTION_SUCCESS) {
				msglen = trans.getFrameDataLen();
				ret = trans.getFrameData(recbuf, 0, msglen);
				if (ret == msglen)
					return ret;
			}
			// Device respond codes become distinct return values: 0x0601 gives -3 and 0x0602 gives
			// -4. Any other code gives -5.
			if (respond == ENCRYPTION_DES_SETKEY_ERROR) {
				ret = -3;
				Log.e(TAG, "set des key failed.");
			} else if (respond == ENCRYPTION_DES_OPERATION_ERROR) {
				ret = -4;
				Log.e(TAG, "des operation failed.");
			} else {
				Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
				ret = -5;
			}
		} while (false);
		
		return ret;
	}

	/**
	 * Triple-DES version of desOperation. The key length is chosen by the caller and must be 16 or
	 * 24 bytes; the return value is the number of reply bytes copied into recbuf.
	 */
	public int des3Operation(int mode, byte[] keybuf, int keylen, byte[] databuf,
			int datalen, byte[] recbuf) {
		final String TAG = "ArqEncryption.des3Operation";
		int ret = 0;
		int msglen = 0;
		short respond = 0;
		
		do {
			ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
			
			/** check params **/
			if (null == keybuf || keybuf.length < keylen) {
				if (null == keybuf)
					Log.e(TAG, "Bad args: keybuf == null.");
				else
					Log.e(TAG, "Bad args: keybuf.length = " + keybuf.length + " < keylen = " + keylen);
				ret = -2;
				break;
			}
			
			// This check runs after the buffer-size check, so a keylen of 8 with a long enough
			// keybuf is rejected here.
			if (keylen != 16 && keylen != 24) {
				Log.e(TAG, "Only 16/24-Bytes keylen allowed. keylen = " + keylen);
				ret = -2;
				break;
			}

			if (null == databuf || databuf.length < datalen || datalen % 8 != 0) {
				if (null == databuf)
					Log.e(TAG, "Bad args: databuf == null.");
				else if (databuf.length < datalen)
					Log.e(TAG, "Bad args: databuf.length = " + databuf.length + "; datalen = " + datalen);
				else
					Log.e(TAG, "Bad args: datalen % 8 = " + datalen % 8 + " != 0");
				ret = -2;
				break;
			}
			
			if (null == recbuf) {
				Log.e(TAG, "Bad args: recbuf == null.");
				ret = -2;
				break;
			}
			
			/** check permission **/
			checkPermission(ARQ_ENCRYPTION_PERM);
			
			trans.setArqTimeOut();
			
			/** set add parameters **/
			trans.appendParameter((byte)mode);
			// Unlike desOperation, the key length travels as its own byte ahead of the key so the
			// device knows which key size follows.
			trans.appendParameter((byte)keylen);
			trans.appendParameter(keybuf, keylen);
			trans.appendParameter(databuf, datalen);
			
			/** send message **/
			ret = sendRecvMessage(CMD_TYPE_ENCRYPTION, CMD_ENCRYPTION_3DES, trans);
			if (ret < 0) {
				ret = -1;
				Log.e(TAG, "IO Error!");
				break;
			}
			
			/** parse information **/
			respond = trans.getFrameRespond();
			if (respond == ENCRYPTION_SUCCESS) {
				msglen = trans.getFrameDataLen();
				ret = trans.getFrameData(recbuf, 0, msglen);
				if (ret == msglen)
					return ret;
			}
			if (respond == ENCRYPTION_3DES_SETKEY_ERROR) {
				ret = -3;
				Log.e(TAG, "set 3des key failed.");
			} else if (respond == ENCRYPTION_3DES_OPERATION_ERROR) {
				ret = -4;
				Log.e(TAG, "3des operation failed.");
			} else {
				Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
				ret = -5;
			}
		} while (false);
		
		return ret;
	}
	
	/**
	 * Asks the device to compute an 8-byte MAC over maclen bytes of macbuf using the key slot
	 * chosen by index. Optional parabuf bytes are sent too, and the MAC goes to recbuf with a
	 * return of 0.
	 */
	public int macCalculate(int index, byte[] macbuf, int maclen, byte[] parabuf,
			int paralen, byte[] recbuf) {
		final String TAG = "ArqEncryption.macCalculate";
		int ret = 0;
		short respond = 0;

		do {
			ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
			
			/** check params **/
			if (null == macbuf || macbuf.length < maclen) {
				if (null == macbuf)
					Log.e(TAG, "Bad args: macbuf == null.");
				else
					Log.e(TAG, "Bad args: macbuf.length = " + macbuf.length + " < maclen = " + maclen);
				ret = -2;
				break;
			}

			if (null == recbuf || recbuf.length < 8) {
				if (null == recbuf)
					Log.e(TAG, "Bad args: recbuf == null.");
				else
					Log.e(TAG, "Bad args: recbuf.length = " + recbuf.length + " < 8");
				ret = -2;
				break;
			}
			
			/** check permission **/
			checkPermission(ARQ_ENCRYPTION_PERM);
			
			trans.setArqTimeOut();
			
			/** set add parameters **/
			trans.appendParameter((byte)index);
			// Variable-length fields are prefixed by a two-byte BCD length, the same encoding the
			// hash methods decode with bcd2Dec.
			trans.appendParameterDec2Bcd(maclen, 2);
			trans.appendParameter(macbuf, maclen);
			// A null parabuf or a paralen of 0 or less sends a zero length and no bytes. Otherwise
			// paralen must fit in parabuf, or the request is abandoned with -2 before anything is
			// sent.
			if (null == parabuf || paralen <= 0) {
				trans.appendParameterDec2Bcd(0, 2);
			} else {
				if (paralen > parabuf.length) {
					Log.e(TAG, "Bad args: parabuf.length = " + parabuf.length + "; paralen = " + paralen);
					ret = -2;
					break;
				}
				trans.appendParameterDec2Bcd(paralen, 2);
				trans.appendParameter(parabuf, paralen);
			}
			
			/** send message **/
			ret = sendRecvMessage(CMD_TYPE_ENCRYPTION, CMD_ENCRYPTION_MAC, trans);
			if (ret < 0) {
				ret = -1; // IO Error
				Log.e(TAG, "IO Error!");
				break;
			}
			
			/** check frame return code **/
			ret = trans.check83TypeRespond();
			if (ret != 0)
				break;
			
			/** parse information **/
			respond = trans.getFrameRespond();
			if (respond == ENCRYPTION_SUCCESS) {
				ret = trans.getFrameDataLen();
				// Exactly 8 reply bytes are accepted. Any other length, or a non-success respond,
				// returns -3.
				if (ret == 8) {
					ret = trans.getFrameData(recbuf, 0, 8);
					if (ret == 8)
						return 0;
				} else Log.e(TAG, "Frame data length = " + ret + " != 8");
			}
			Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
			return -3;
		} while (false);
		
		return ret;
	}
	
	/**
	 * Requests an 8-byte PIN block for the given password, with an optional pan, using key slot
	 * index, and writes it to retPin. Returns 0 on success.
	 */
	public int pinCipherText(int index, String password, String pan, byte[] retPin) {
		final String TAG = "ArqEncryption.pinCipherText";
		int ret = 0;
		short respond = 0;

		do {
			ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
			
			/** check params **/
			if (null == password || password.length() < 4 || password.length() > 12) {
				if (null == password)
					Log.e(TAG, "Bad args: password == null.");
				else
					Log.e(TAG, "Bad args: password.length = " + password.length());
				ret = -2;
				break;
			}

			if (null == retPin || retPin.length < 8) {
				if (null == retPin)
					Log.e(TAG, "Bad args: retPin == null.");
				else
					Log.e(TAG, "Bad args: retPin.length = " + retPin.length);
				ret = -2;
				break;
			}
			
			/** check permission **/
			checkPermission(ARQ_ENCRYPTION_PERM);
			
			trans.setArqTimeOut();
			
			/** set add parameters **/
			trans.appendParameter((byte)index);
			// The password and pan are each sent as a one-byte length followed by that many bytes
			// from getBytes().
			trans.appendParameter((byte)password.length());
			trans.appendParameter(password.getBytes(), password.length());
			if (null != pan) {
				trans.appendParameter((byte)pan.length());
				trans.appendParameter(pan.getBytes(), pan.length());
			} else {
				// A null pan is sent as a zero length with no digits, so the device receives a
				// shorter request.
				trans.appendParameter((byte)0);
			}
			
			
			/** send message **/
			ret = sendRecvMessage(CMD_TYPE_ENCRYPTION, CMD_ENCRYPTION_PIN, trans);
			if (ret < 0) {
				ret = -1; // IO Error
				Log.e(TAG, "IO Error!");
				break;
			}
			
			/** check frame return code **/
			ret = trans.check83TypeRespond();
			if (ret != 0)
				break;
			
			/** parse information **/
			respond = trans.getFrameRespond();
			if (respond == ENCRYPTION_SUCCESS) {
				ret = trans.getFrameDataLen();
				if (ret == 8) {
					ret = trans.getFrameData(retPin, 0, 8);
					if (ret == 8)
						return 0;
				} else Log.e(TAG, "Frame data length = " + ret + " != 8");
			}
			Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
			return -3;
		} while (false);
		
		return ret;
	}
	
	/**
	 * Encrypts inlen bytes of in with key slot index, plus optional parabuf bytes. On success it
	 * returns how many reply bytes were copied into recbuf.
	 */
	public int trackEncrypt(int index, byte[] in, int inlen,
			 byte[] parabuf, int paralen, byte[] recbuf) {
		final String TAG = "ArqEncryption.trackCalculate";
		int ret = 0;
		short respond = 0;

		do {
			ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

			/** check params **/
			if (null == in || in.length < inlen) {
				if (null == in)
					Log.e(TAG, "Bad args: macbuf == null.");
				else
					Log.e(TAG, "Bad args: macbuf.length = " + in.length + " < maclen = " + inlen);
				ret = -2;
				break;
			}

			// recbuf must hold at least 8 bytes before sending; after the reply its length is
			// checked again against the actual data length.
			if (null == recbuf || recbuf.length < 8) {
				if (null == recbuf)
					Log.e(TAG, "Bad args: recbuf == null.");
				else
					Log.e(TAG, "Bad args: recbuf.length = " + recbuf.length + " < 8");
				ret = -2;
				break;
			}
			
			/** check permission **/
			checkPermission(ARQ_ENCRYPTION_PERM);
			
			trans.setArqTimeOut();
			
			/** set add parameters **/
			trans.appendParameter((byte)index);
			// The layout matches macCalculate: index byte, BCD length and input, then BCD length
			// and optional parabuf.
			trans.appendParameterDec2Bcd(inlen, 2);
			trans.appendParameter(in, inlen);
			if (null == parabuf || paralen <= 0) {
				trans.appendParameterDec2Bcd(0, 2);
			} else {
				if (paralen > parabuf.length) {
					Log.e(TAG, "Bad args: parabuf.length = " + parabuf.length + "; paralen = " + paralen);
					ret = -2;
					break;
				}
				trans.appendParameterDec2Bcd(paralen, 2);
				trans.appendParameter(parabuf, paralen);
			}
			
			/** send message **/
			ret = sendRecvMessage(CMD_TYPE_ENCRYPTION, CMD_ENCRYPTION_TRACK, trans);
			if (ret < 0) {
				ret = -1; // IO Error
				Log.e(TAG, "IO Error!");
				break;
			}
			
			/** check frame return code **/
			ret = trans.check83TypeRespond();
			if (ret != 0)
				break;
			
			/** parse information **/
			respond = trans.getFrameRespond();
			if (respond == ENCRYPTION_SUCCESS) {
				ret = trans.getFrameDataLen();
				// Reply lengths are not fixed here. A reply longer than recbuf returns -2 without
				// copying anything, even though the device has already done the work.
				if (recbuf != null && ret <= recbuf.length) {
					trans.getFrameData(recbuf, 0, ret);
					return ret;
				} else {
					Log.e(TAG, "Bad args: recbuf == null || ret > recbuf.length");
					return -2;
				}
			} else {
				Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
				return -3;
			}
		} while (false);
		
		return ret;
	}	
	
	/**
	 * Starts a PIN entry on the device described by pinInput, with key slot index and optional
	 * para bytes. It waits up to pinInput's timeout and writes the 8-byte result to pin, returning
	 * 0 on success. It returns directly from each step instead of using the break block.
	 */
	public int commPinInput(int index, PinInput_II pinInput, int paraLen, 
			byte[] para, byte[] pin) {
		final String TAG = "ArqEncryption.commPinInput";
		
		int ret = 0;
		short respond = 0;
	
		/** check params **/
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		if (null == pinInput) {
			Log.e(TAG, "Bad args: result = " + pinInput);
			ret = -2;
			return ret;
		}
		checkPermission(ARQ_ENCRYPTION_PERM);
		
		/** milliseconds for receive frame **/
		trans.setArqTimeOut(pinInput.getTimeOutS() * 1000);
		
		/** set add parameters **/
		trans.appendParameter((byte)index);
		// pinInput writes its own settings into this 128-byte buffer and returns how many bytes it
		// used; only those bytes are sent.
		byte[] out = new byte[128];
		int len = pinInput.outParam(out, 0);
		trans.appendParameter(out, len);
		// Here the permission check has already run, so an oversized paraLen is rejected after
		// checkPermission rather than before it.
		if (null == para || paraLen <= 0) {
			trans.appendParameterDec2Bcd(0, 2);
		} else {
			if (paraLen > para.length) {
				Log.e(TAG, "Bad args: parabuf.length = " + para.length + "; paralen = " + paraLen);
				ret = -2;
				return ret;
			}
			else {
				trans.appendParameterDec2Bcd(paraLen, 2);
				trans.appendParameter(para, paraLen);
			}
		}
		
		/** send message **/
		ret = sendRecvMessage(CMD_TYPE_ENCRYPTION, CMD_ENCRYPTION_COMM_PIN, trans);
		if (ret < 0) {
			ret = -1; // IO Error
			Log.e(TAG, "IO Error!");
			return ret;
		}
		
		/** check frame return code **/
		ret = trans.check83TypeRespond();
		if (ret != 0)
			return ret;
		
		/** parse information **/
		respond = trans.getFrameRespond();
		if (respond == ENCRYPTION_SUCCESS) {
			ret = trans.getFrameDataLen();
			if (ret == 8) {
				ret = trans.getFrameData(pin, 0, 8);
				if (ret == 8)
					return 0;
			} else 
				Log.e(TAG, "Frame data length = " + ret + " != 8");
		}
		Log.e(TAG, "serious error: respond = " + respond + "; ret = " + ret);
		return -3;
	}	
	
	/**
	 * Same request shape and checks as macCalculate, but under the COMM_MAC operation code.
	 * Returns 0 with an 8-byte MAC in recbuf.
	 */
	public int commMac(int index, byte[] macbuf, int maclen, byte[] parabuf,
			int paralen, byte[] recbuf) {
		final String TAG = "ArqEncryption.commMac";
		int ret = 0;
		short respond = 0;

		do {
			ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
			
			/** check params **/
			if (null == macbuf || macbuf.length < maclen) {
				if (null == macbuf)
					Log.e(TAG, "Bad args: macbuf == null.");
				else
					Log.e(TAG, "Bad args: macbuf.length = " + macbuf.length + " < maclen = " + maclen);
				ret = -2;
				break;
			}

			if (null == recbuf || recbuf.length < 8) {
				if (null == recbuf)
					Log.e(TAG, "Bad args: recbuf == null.");
				else
					Log.e(TAG, "Bad args: recbuf.length = " + recbuf.length + " < 8");
				ret = -2;
				break;
			}
			
			/** check permission **/
			checkPermission(ARQ_ENCRYPTION_PERM);
			
			trans.setArqTimeOut();
			
			/** set add parameters **/
			trans.appendParameter((byte)index);
			trans.appendParameterDec2Bcd(maclen, 2);
			trans.appendParameter(macbuf, maclen);
			if (null == parabuf || paralen <= 0) {
				trans.appendParameterDec2Bcd(0, 2);
			} else {
				if (paralen > parabuf.length) {
					Log.e(TAG, "Bad args: parabuf.length = " + parabuf.length + "; paralen = " + paralen);
					ret = -2;
					break;
				}
				trans.appendParameterDec2Bcd(paralen, 2);
				trans.appendParameter(parabuf, paralen);
			}
			
			/** send message **/
			ret = sendRecvMessage(CMD_TYPE_ENCRYPTION, CMD_ENCRYPTION_COMM_MAC, trans);
			if (ret < 0) {
				ret = -1; // IO Error
				Log.e(TAG, "IO Error!");
				break;
			}
			
			/** check frame return code **/
			ret = trans.check83TypeRespond();
			
			if (ret != 0)
				break;
			
			/** parse information **/
			respond = trans.getFrameRespond();
			if (respond == ENCRYPTION_SUCCESS) {
				ret = trans.getFrameDataLen();
				// Exactly 8 reply bytes are copied. Any other length, a short copy or a
				// non-success respond returns -3.
				if (ret == 8) {
					ret = trans.getFrameData(recbuf, 0, 8);
					if (ret == 8)
						return 0;
				} else {
					Log.e(TAG, "Frame data length = " + ret + " != 8");
				}
			}
			Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
			return -3;
		} while (false);
		return ret;
	}

	/**
	 * Same request shape as trackEncrypt, under the COMM_DATA operation code. On success it
	 * returns the number of encrypted bytes copied into recbuf.
	 */
	public int commDataEncrypt(int index, byte[] in, int inlen, byte[] parabuf,
			int paralen, byte[] recbuf) {
		final String TAG = "ArqEncryption.commDataEncrypt";
		int ret = 0;
		short respond = 0;

		do {
			ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
			
			/** check params **/
			if (null == in || in.length < inlen) {
				if (null == in)
					Log.e(TAG, "Bad args: macbuf == null.");
				else
					Log.e(TAG, "Bad args: macbuf.length = " + in.length + " < maclen = " + inlen);
				ret = -2;
				break;
			}

			if (null == recbuf || recbuf.length < 8) {
				if (null == recbuf)
					Log.e(TAG, "Bad args: recbuf == null.");
				else
					Log.e(TAG, "Bad args: recbuf.length = " + recbuf.length + " < 8");
				ret = -2;
				break;
			}
			
			/** check permission **/
			checkPermission(ARQ_ENCRYPTION_PERM);
			
			trans.setArqTimeOut();
			
			/** set add parameters **/
			trans.appendParameter((byte)index);
			trans.appendParameterDec2Bcd(inlen, 2);
			trans.appendParameter(in, inlen);
			if (null == parabuf || paralen <= 0) {
				trans.appendParameterDec2Bcd(0, 2);
			} else {
				if (paralen > parabuf.length) {
					Log.e(TAG, "Bad args: parabuf.length = " + parabuf.length + "; paralen = " + paralen);
					ret = -2;
					break;
				}
				trans.appendParameterDec2Bcd(paralen, 2);
				trans.appendParameter(parabuf, paralen);
			}
			
			/** send message **/
			ret = sendRecvMessage(CMD_TYPE_ENCRYPTION, CMD_ENCRYPTION_COMM_DATA, trans);
			if (ret < 0) {
				ret = -1; // IO Error
				Log.e(TAG, "IO Error!");
				break;
			}
			
			/** check frame return code **/
			ret = trans.check83TypeRespond();
			if (ret != 0)
				break;
			
			/** parse information **/
			respond = trans.getFrameRespond();
			if (respond == ENCRYPTION_SUCCESS) {
				ret = trans.getFrameDataLen();
				// The reply must fit in recbuf. For example, a 16-byte reply into an 8-byte recbuf
				// returns -2.
				if (recbuf != null && ret <= recbuf.length) {
					trans.getFrameData(recbuf, 0, ret);
					return ret;
				} else {
					Log.e(TAG, "Bad args: recbuf == null || ret > recbuf.length");
					return -2;
				}
			} else {
				Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
				return -3;
			}
		} while (false);
		
		return ret;
	}	
	
	/**
	 * Encrypts magnetic-track text with key slot index. track2 is required and track3 is optional.
	 * On success it returns the number of reply bytes copied into recbuf.
	 */
	public int commTrackEncrypt(int index, String track2, String track3,
			byte[] parabuf, int paralen, byte[] recbuf) {
		final String TAG = "ArqEncryption.commTrackEncrypt";
		
		int ret = 0;
		short respond = 0;
	
		/** check params **/
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		// A null track2 returns -2 straight away, without logging.
		if (null == track2) {
			return -2;
		}

		if (null == recbuf || recbuf.length < 8) {
			if (null == recbuf)
				Log.e(TAG, "Bad args: recbuf == null.");
			else
				Log.e(TAG, "Bad args: recbuf.length = " + recbuf.length + " < 8");
			return -2;
		}
		
		/** check permission **/
		checkPermission(ARQ_ENCRYPTION_PERM);
		
		trans.setArqTimeOut();
		
		/** set add parameters **/
		trans.appendParameter((byte)index);
		// Both tracks are packed into one block, each as a one-byte length followed by its GBK
		// bytes. A missing track3 becomes a single zero byte.
		ByteArrayOutputStream trackData = null;
		try {
			trackData = new ByteArrayOutputStream();
			
			/** track2 **/
			trackData.write((byte)track2.getBytes("GBK").length);
			trackData.write(track2.getBytes("GBK"));
			
			/** track3 **/
			if(track3 != null) {
				trackData.write((byte)track3.getBytes("GBK").length);
				trackData.write(track3.getBytes("GBK"));
			}
			else
				trackData.write(0);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The packed block gets a two-byte BCD length of its own. A 37-byte track2 with no track3
		// gives 1 + 37 + 1 = 39 bytes, so 39 is sent ahead of the block.
		trans.appendParameterDec2Bcd(trackData.toByteArray().length, 2);
		trans.appendParameter(trackData.toByteArray(), trackData.toByteArray().length);
		
		/** parabuf **/
		if (null == parabuf || paralen <= 0) {
			trans.appendParameterDec2Bcd(0, 2);
		} else {
			if (paralen > parabuf.length) {
				Log.e(TAG, "Bad args: parabuf.length = " + parabuf.length + "; paralen = " + paralen);
				return -2;
			}
			trans.appendParameterDec2Bcd(paralen, 2);
			trans.appendParameter(parabuf, paralen);
		}
		
		/** send message **/
		ret = sendRecvMessage(CMD_TYPE_ENCRYPTION, CMD_ENCRYPTION_COMM_TRACK, trans);
		if (ret < 0) {
			ret = -1; // IO Error
			Log.e(TAG, "IO Error!");
			return ret;
		}
		
		/** check frame return code **/
		ret = trans.check83TypeRespond();
		if (ret != 0)
			return ret;
		
		/** parse information **/
		respond = trans.getFrameRespond();
		if (respond == ENCRYPTION_SUCCESS) {
			ret = trans.getFrameDataLen();
			// As in commDataEncrypt, the reply length must fit recbuf or the call returns -2; a
			// non-success respond returns -3.
			if (recbuf != null && ret <= recbuf.length) {
				trans.getFrameData(recbuf, 0, ret);
				return ret;
			} else {
				Log.e(TAG, "Bad args: recbuf == null || ret > recbuf.length");
				return -2;
			}
		} else {
			Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
			return -3;
		}
	}	
}
