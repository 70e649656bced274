/*
 * Wraps a set of EMV commands as request/response exchanges with a device, each sent through the
 * inherited sendRecvMessage under one command type byte and a per-command code. Every public
 * method builds its own ArqSimpleTransceiver, checks the ARQ_EMV_COMMON permission, sets the
 * timeout and appends its parameters, then sends. Afterwards it reads a 16-bit response code and
 * either maps it to a negative result or parses the frame payload. The methods hold no state of
 * their own between calls. getLogData takes the log type and transaction mode from the PbocLog it
 * is given, while getLogFmt passes its type and mode into that object's setLogFmt.
 */
package android.witsi.arq;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;

public class ArqEmvCommon extends ArqServerFunction {
	/**
	 * Sent as the type byte of every exchange in this class; only the command code that follows it
	 * differs per method.
	 */
	private static final byte CMD_TYPE_EMV_COMMON = (byte) 0xE2;

	// commands
	private static final byte CMD_EMV_INIT = (byte) 0x01;
	private static final byte CMD_EMV_GET_BALANCE = (byte) 0x02;
	private static final byte CMD_EMV_GET_LOG_FMT = (byte) 0x03;
	private static final byte CMD_EMV_GET_LOG_DATA = (byte) 0x04;
	private static final byte CMD_EMV_GO_ONLINE = (byte) 0x05;
	private static final byte CMD_EMV_UPDATE_CAPK = (byte) 0x06;
	private static final byte CMD_EMV_GET_VERSION = (byte) 0x07;
	private static final byte CMD_EMV_CLEAR_TRANSLOG = (byte) 0x08;
	private static final byte CMD_EMV_GET_KEL_CHECKSUM = (byte) 0x09;

	// return error codes
	private static final short EMV_COMMON_SUCCESS = (short) 0x0000;
	/**
	 * The short casts make these values compare equal to the short that getFrameRespond returns;
	 * values at or above 0x8000, such as 0xE201, become negative shorts.
	 */
	private static final short EMV_COMMON_ONLINE_FAIL = (short) 0xE201;
	private static final short EMV_COMMON_UPDATE_CAPK_DENIAL = (short) 0xE202;
	private static final short EMV_COMMON_UPDATE_CAPK_FAIL = (short) 0xE203;
	private static final short EMV_COMMON_EMV_FAIL = (short) 0xE204;
	private static final short EMV_COMMON_GET_BALANCE_FAIL = (short) 0xE205;
	private static final short EMV_COMMON_LOG_FAIL = (short) 0xE206;
	private static final short EMV_COMMON_GET_LOG_FMT_FAIL = (short) 0xE207;
	private static final short EMV_COMMON_GET_LOG_NULL = (short) 0xE208;
	private static final short EMV_COMMON_GET_LOG_RECROD_FAIL = (short) 0xE209;
	private static final short EMV_COMMON_EMVLIB_LOAD_FAIL = (short) 0xE20A;
	private static final short EMV_COMMON_EMV_CAPK_LOAD_FAIL = (short) 0xE20B;
	private static final short EMV_COMMON_EMV_AID_LOAD_FAIL = (short) 0xE20C;
	private static final short EMV_COMMON_READ_KEL_FAIL = (short) 0xE20D;
	private static final short EMV_COMMON_CAPK_AID_FAIL = (short) 0xE20E;

	/**
	 * Checked through checkPermission before each device exchange in this class.
	 */
	private static final String ARQ_EMV_COMMON_PERM = "android.permission.ARQ_EMV_COMMON";

	public ArqEmvCommon(Context ctx) {
		super(ctx);

	}
	/**
	 * EMV PBOC module initialization.
	 * 
	 * @param app_prio
	 *            identifier sent to the device with the init command
	 * @return <ul>
	 *            <li>0 - success
	 *            <li>Negative value indicates failure.
	 *            </ul>
	 */
	public int emvInit(int app_prio) {
		final String TAG = "ArqEmvCommon.emvInit";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		checkPermission(ARQ_EMV_COMMON_PERM);

		trans.setArqTimeOut();

		// The cast keeps only the low 8 bits, so 257 would be sent as 1.
		trans.appendParameter((byte) app_prio);

		// A negative ret means the exchange itself failed, so no response code is read and the
		// result is -1; device-side failures come back through the response code instead.
		ret = sendRecvMessage(CMD_TYPE_EMV_COMMON, CMD_EMV_INIT, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		// Each known failure code gets its own negative result from -2 to -5; any unlisted code,
		// including another error from the same family, ends as -6.
		if (respond == EMV_COMMON_SUCCESS) {
			return 0;
		} else if (respond == EMV_COMMON_EMVLIB_LOAD_FAIL) {
			return -2;
		} else if (respond == EMV_COMMON_EMV_CAPK_LOAD_FAIL) {
			return -3;
		} else if (respond == EMV_COMMON_EMV_AID_LOAD_FAIL) {
			return -4;
		} else if (respond == EMV_COMMON_CAPK_AID_FAIL) {
			return -5;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -6;
		}
	}
	/**
	 * Get PBOC card balance
	 * 
	 * @param type
	 *            to get avaliable offline balance, electric coins balance or
	 *            electric coins balance limit
	 * @param mode
	 *            to get which transaction mode balance
	 * @return <ul>
	 *         <li>Negative value indicates failture.
	 *         <li>Poitive value indicate card balance.
	 *         </ul>
	 */
	public double getBalance(BalanceType type, EmvParam.TransMode mode) {
		final String TAG = "ArqEmvCommon.getBalance";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// Null arguments return -2.0 before the permission check and before anything is sent.
		if (type == null || mode == null) {
			Log.e(TAG, "Bad args: type is null or mode is null");
			return -2.0;
		}

		checkPermission(ARQ_EMV_COMMON_PERM);

		trans.setArqTimeOut();

		// Enum ordinals go on the wire, so reordering the BalanceType or TransMode constants
		// changes the bytes the device receives.
		trans.appendParameter((byte) type.ordinal());
		trans.appendParameter((byte) mode.ordinal());

		ret = sendRecvMessage(CMD_TYPE_EMV_COMMON, CMD_EMV_GET_BALANCE, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1.0;
		}

		respond = trans.getFrameRespond();
		if (respond == EMV_COMMON_SUCCESS) {
			byte[] tmp = new byte[24];
			int len;
			long val;
			String str;
			// Payload layout: one length byte at offset 0, followed by that many BCD value bytes
			// starting at offset 1.
			ret = trans.getFrameData(tmp, 0, 1);
			if (ret == 1) {
				len = tmp[0];
				ret = trans.getFrameData(tmp, 1, len);
				if (ret == len) {
					// BCD value is in cents
					val = ArqConverts.bcd2Dec(tmp, len);
					// The value is in cents, and the remainder is zero-padded to two digits. For
					// example, 12305 becomes "123" + "." + "0" + "5" = 123.05, while 1250 becomes
					// 12.50.
					str = (val / 100) + "." + (val % 100 < 10 ? "0" : "") + (val % 100);
					return Double.parseDouble(str);
				}
			} else {
				Log.e(TAG, "Got 1-Bytes Len failed.");
			}
		} else if (respond == EMV_COMMON_EMVLIB_LOAD_FAIL) {
			Log.e(TAG, "emv load fail.");
			return -3.0;
		} else if (respond == EMV_COMMON_GET_BALANCE_FAIL) {
			Log.e(TAG, "get balanc failed.");
			return -4.0;
		} else if (respond == EMV_COMMON_EMV_FAIL) {
			Log.e(TAG, "emv exec failed.");
			return -5.0;
		}
		// Reached for unknown codes and also for a success code whose length byte or value bytes
		// could not be fully read, so those cases return -6.0 as well.
		Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
		return -6.0;
	}

	/**
	 * Get logs format, one log has the logs of each column of data.
	 * 
	 * @param type
	 *            to get transaction logs or loading logs
	 * @param mode
	 *            to get which transaction mode's format
	 * @param out_log
	 *            formatted transaction log or loading log
	 */
	public int getLogFmt(LogType type, EmvParam.TransMode mode, PbocLog out_log) {
		final String TAG = "ArqEmvCommon.getLogFmt";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// The null check happens before any exchange; a null out_log would otherwise fail only
		// after the device had already answered.
		if (type == null || mode == null || out_log == null) {
			Log.e(TAG, "Bad args: type == null|| mode == null || outLog == null");
			return -2;
		}

		checkPermission(ARQ_EMV_COMMON_PERM);

		trans.setArqTimeOut();

		trans.appendParameter((byte) type.ordinal());
		trans.appendParameter((byte) mode.ordinal());

		ret = sendRecvMessage(CMD_TYPE_EMV_COMMON, CMD_EMV_GET_LOG_FMT, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond == EMV_COMMON_SUCCESS) {
			byte[] log_num = new byte[1];
			byte[] fmt_len = new byte[1];
			byte[] fmt_buf = new byte[256];

			// Payload layout: log count at offset 0, format length at offset 1, and the format
			// bytes from offset 2 onward.
			trans.getFrameData(log_num, 0, 1);
			trans.getFrameData(fmt_len, 1, 1);
			// Masking with 0xff turns the signed byte into 0..255, so a length byte of 0xC8 reads
			// as 200 rather than -56; that maximum of 255 fits the 256-byte buffer.
			trans.getFrameData(fmt_buf, 2, fmt_len[0] & 0x000000ff);
			// out_log records the requested type and mode along with the count and format, and a
			// nonzero result from it is reported as -2, the same value used for bad arguments.
			ret = out_log.setLogFmt(type, mode, log_num[0], fmt_buf,
					fmt_len[0] & 0x000000ff);
			if (ret == 0) {
				return 0;
			} else {
				Log.e(TAG, "set log fmt err.");
				return -2;
			}

		} else if (respond == EMV_COMMON_EMVLIB_LOAD_FAIL) {
			Log.e(TAG, "emv load fail.");
			return -3;
		} else if (respond == EMV_COMMON_LOG_FAIL) {
			Log.e(TAG, "get log failed.");
			return -4;
		} else if (respond == EMV_COMMON_GET_LOG_NULL) {
			Log.e(TAG, "log is null.");
			return -5;
		} else if (respond == EMV_COMMON_GET_LOG_FMT_FAIL) {
			Log.e(TAG, "get log fmt failed.");
			return -6;
		}
		Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
		return -7;
	}
	/**
	 * Get data of one specific log.
	 * 
	 * @param log_index
	 *            indicate which log will be get
	 * @param out_log
	 *            logs data which is accessed and translated by type,
	 *            transaction mode, log index and log format.
	 */
	public int getLogData(int log_index, PbocLog out_log) {
		final String TAG = "ArqEmvCommon.getLogData";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (out_log == null) {
			Log.e(TAG, "Bad args: mode == null || outLog == null");
			return -2;
		}

		checkPermission(ARQ_EMV_COMMON_PERM);

		trans.setArqTimeOut();

		// Type and mode come from out_log rather than from parameters, so out_log must already
		// carry the values this log should be read under.
		trans.appendParameter((byte) out_log.getLogType().ordinal());
		trans.appendParameter((byte) out_log.getTransMode().ordinal());
		// Only the low 8 bits of log_index are sent, so indexes above 255 wrap around.
		trans.appendParameter((byte) log_index);

		ret = sendRecvMessage(CMD_TYPE_EMV_COMMON, CMD_EMV_GET_LOG_DATA, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond == EMV_COMMON_SUCCESS) {
			byte[] fmt_len = new byte[1];
			byte[] fmt_buf = new byte[256];

			// Payload layout: one length byte at offset 0, followed by the record bytes from
			// offset 1.
			trans.getFrameData(fmt_len, 0, 1);
			trans.getFrameData(fmt_buf, 1, fmt_len[0] & 0x000000ff);
			ret = out_log.setLogData(fmt_buf, fmt_len[0]);
			if (ret == 0) {
				return 0;
			} else {
				Log.e(TAG, "set log data err.");
				return -2;
			}

		} else if (respond == EMV_COMMON_EMVLIB_LOAD_FAIL) {
			Log.e(TAG, "emv load fail.");
			return -3;
		} else if (respond == EMV_COMMON_LOG_FAIL) {
			Log.e(TAG, "get log failed.");
			return -4;
		} else if (respond == EMV_COMMON_GET_LOG_RECROD_FAIL) {
			Log.e(TAG, "get log data failed.");
			return -5;
		}
		Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
		return -6;

	}
	/**
	 * Send online data, get the reply data.
	 * 
	 * @param in_buf
	 *            online data to be sent
	 * @param in_len
	 *            length of the sending data
	 * @param out_buf
	 *            reply data
	 * @return <ul>
	 *         <li>Negative value indicates failure.
	 *         <li>Poitive value indicate the lenght of the received data
	 *         </ul>
	 */
	public int online(byte[] in_buf, int in_len, byte[] out_buf) {
		final String TAG = "ArqEmvCommon.online";
		int ret = 0;
		int reclen = 0;
		short respond = 0;
		byte[] bcd = new byte[2];
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// Both argument checks return -2 before the permission check and before anything is sent.
		if (in_len < 0) {
			Log.e(TAG, "Bad args: inLen err.");
			return -2;
		}

		if (in_buf.length < in_len) {
			Log.e(TAG, "Bad args: inBuf.length = " + in_buf.length
					+ "; inLen = " + in_len);
			return -2;
		}

		checkPermission(ARQ_EMV_COMMON_PERM);

		trans.setArqTimeOut();

		// The request body is a two-byte length field followed by exactly in_len bytes of in_buf;
		// any bytes beyond in_len are not sent.
		trans.appendParameterDec2Bcd(in_len, 2);
		trans.appendParameter(in_buf, in_len);

		ret = sendRecvMessage(CMD_TYPE_EMV_COMMON, CMD_EMV_GO_ONLINE, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond == EMV_COMMON_SUCCESS) {
			// The reply mirrors the request: a two-byte length decoded with bcd2Dec, then the data
			// from offset 2.
			ret = trans.getFrameData(bcd, 0, 2);
			if (ret == 2) {
				reclen = (int) ArqConverts.bcd2Dec(bcd, 2);
				// The length is checked against out_buf before copying, so a reply larger than the
				// caller's buffer is reported as -2 and out_buf is left unwritten.
				if (reclen > out_buf.length) {
					Log.e(TAG, "Bad args: outBuf.length = " + out_buf.length
							+ "; reclen = " + reclen);
					return -2;
				}
				ret = trans.getFrameData(out_buf, 2, reclen);
				if (ret == reclen) {
					return reclen;
				}
			} else {
				Log.e(TAG, "Got 2-Bytes BCD failed.");
			}
		}

		// A success code with a short data read also lands here, and since it is not ONLINE_FAIL
		// it returns -4.
		if (respond == EMV_COMMON_ONLINE_FAIL) {
			Log.e(TAG, "online failed.");
			return -3;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -4;
		}
	}
	/**
	 * Update CAPK.
	 * 
	 * @return <ul>
	 *         <li>zero return upon success
	 *         <li>negative return upon error
	 *         </ul>
	 */
	public int capkUpdate() {
		final String TAG = "ArqEmvCommon.capkUpdate";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		checkPermission(ARQ_EMV_COMMON_PERM);

		trans.setArqTimeOut();

		// No parameters are appended; the command code alone starts the update.
		ret = sendRecvMessage(CMD_TYPE_EMV_COMMON, CMD_EMV_UPDATE_CAPK, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		// Here ONLINE_FAIL maps to -2, while online() reports the same code as -3, so callers must
		// interpret each method's results on their own terms.
		if (respond == EMV_COMMON_SUCCESS) {
			return 0;
		} else if (respond == EMV_COMMON_ONLINE_FAIL) {
			return -2;
		} else if (respond == EMV_COMMON_UPDATE_CAPK_DENIAL) {
			return -3;
		} else if (respond == EMV_COMMON_UPDATE_CAPK_FAIL) {
			return -4;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5;
		}
	}
	/**
	 * get pboc version
	 * 
	 * @param out_buf
	 *            outData
	 * @return <ul>
	 *         <li>Negative value indicates failture.
	 *         <li>Poitive value indicate real len of outData.
	 *         </ul>
	 */
	public int getEmvVersion(byte[] out_buf) {
		final String TAG = "ArqEmvCommon.getEmvVersion";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		checkPermission(ARQ_EMV_COMMON_PERM);

		trans.setArqTimeOut();

		ret = sendRecvMessage(CMD_TYPE_EMV_COMMON, CMD_EMV_GET_VERSION, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond == EMV_COMMON_SUCCESS) {
			// The whole frame payload is the version, and its length comes from the frame rather
			// than from a length prefix.
			int len = trans.getFrameDataLen();
			if (len > out_buf.length) {
				Log.e(TAG, "Bad args: outBuf.length = " + out_buf.length
						+ "; reclen = " + len);
				return -2;
			}
			// On success the return value is the number of bytes copied into out_buf from index 0;
			// a zero-length payload therefore returns 0.
			ret = trans.getFrameData(out_buf, 0, len);
			if (ret == len) {
				return ret;
			}
		} else if (respond == EMV_COMMON_EMVLIB_LOAD_FAIL) {
			return -3;
		}

		Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
		return -4;
	}
	/**
	 * clear pboc transactions log
	 * 
	 * @return <ul>
	 *         <li>negative value indicates failture.
	 *         <li>zero indicates success.
	 *         </ul>
	 */
	public int clearTransLog() {
		final String TAG = "ArqEmvCommon.clearTransLog";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		checkPermission(ARQ_EMV_COMMON_PERM);

		trans.setArqTimeOut();

		// No parameters are sent, and every non-success code collapses to -2.
		ret = sendRecvMessage(CMD_TYPE_EMV_COMMON, CMD_EMV_CLEAR_TRANSLOG,
				trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond == EMV_COMMON_SUCCESS) {
			return 0;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -2;
		}
	}

	/**
	 * Get the kernel checksum.
	 * 
	 * @return <ul>
	 *         <li>non-negative checksum upon success
	 *         <li>negative return upon error
	 *         </ul>
	 */
	public long getCheckSum(int type) {
		final String TAG = "ArqEmvCommon.getCheckSum";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		checkPermission(ARQ_EMV_COMMON_PERM);

		trans.setArqTimeOut();

		// The type is sent as a single byte, so only its low 8 bits reach the device.
		trans.appendParameter((byte) type);

		ret = sendRecvMessage(CMD_TYPE_EMV_COMMON, CMD_EMV_GET_KEL_CHECKSUM,
				trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond == EMV_COMMON_SUCCESS) {
			// The payload must be exactly 8 bytes; any other length is rejected as -2 without
			// being read.
			int len = trans.getFrameDataLen();
			if (len != 8) {
				Log.e(TAG, "len != 8");
				return -2;
			}

			// The 8 bytes are decoded by bcd2Dec into the returned long, which the method's doc
			// describes as non-negative on success, keeping it apart from the negative error
			// results.
			byte[] checksum = new byte[8];
			// get the checksum bytes
			trans.getFrameData(checksum, 0, 8);
			// decode 8 BCD bytes to long
			return ArqConverts.bcd2Dec(checksum, 8);
		} else if (respond == EMV_COMMON_EMV_AID_LOAD_FAIL) {
			// AID_LOAD_FAIL and READ_KEL_FAIL are the only failure codes given their own values
			// here; every other code becomes -5.
			return -3;
		} else if (respond == EMV_COMMON_READ_KEL_FAIL) {
			return -4;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5;
		}
	}
	
	/**
	 * Sent to the device by ordinal in getBalance, so the order of these constants is part of the
	 * request format.
	 */
	public enum BalanceType implements Serializable
	{
		AVAIL_OFFLIne_BALANCE, EC_BALANCE, EC_BALANCE_LIMIT
	}

	/**
	 * Sent by ordinal in getLogFmt and getLogData, so TRANS_LOG goes out as 0 and LOAD_LOG as 1.
	 */
	public enum LogType implements Serializable
	{
		TRANS_LOG, LOAD_LOG
	}

}
