/*
 * Maintains EMV data on the remote side reached through ArqServerFunction: the EMV configuration,
 * AID entries, CAPKs, the certificate blacklist and the card-number blacklist. Every public method
 * runs the same sequence. It validates its arguments and returns -2 on failure, checks the EMV
 * file permission, arms the transceiver timeout and appends the request parameters. It then
 * exchanges one frame of command type 0xE1, with a per-operation sub-command, via sendRecvMessage.
 * A negative exchange result becomes -1; otherwise the frame's 16-bit respond code is mapped to 0
 * or a negative result, and read operations fill the caller's object only on success.
 */
package android.witsi.arq;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;

public class ArqEmvFile extends ArqServerFunction {
	/**
	 * Command type sent with every request from this class; the CMD_EMV_* bytes below pick the
	 * operation within it and are passed as the sub-command argument of sendRecvMessage.
	 */
	private static final byte CMD_TYPE_EMV_FILE = (byte) 0xE1;

	// 设置emv配置参数
	private static final byte CMD_EMV_CONFIG_SET = (byte) 0x01;

	// 获取emv配置参数
	private static final byte CMD_EMV_CONFIG_GET = (byte) 0x02;

	// 增加更新AID
	private static final byte CMD_EMV_AID_UPDATE = (byte) 0x03;

	// 删除AID
	private static final byte CMD_EMV_AID_DEL = (byte) 0x04;

	// 获取所有AID配置参数
	private static final byte CMD_EMV_AID_GET_ALL = (byte) 0x05;

	// 增加更新公钥
	private static final byte CMD_EMV_CAPK_UPDATE = (byte) 0x06;

	// 公钥操作
	private static final byte CMD_EMV_CAPK_OPER = (byte) 0x07;

	// 获取所有公钥
	private static final byte CMD_EMV_CAPK_GET_ALL = (byte) 0x08;

	// 更新证书黑名单
	private static final byte CMD_EMV_CERTBLK_UPDATE = (byte) 0x09;

	// 删除证书黑名单或清空证书黑名单
	private static final byte CMD_EMV_CERTBLK_OPER = (byte) 0x0A;

	// 获取所有证书黑名单
	private static final byte CMD_EMV_CERTBLK_GET_ALL = (byte) 0x0B;

	// 更新卡号黑名单
	private static final byte CMD_EMV_CARDBLK_UPDATE = (byte) 0x0C;

	// 删除卡号黑名单或清空卡号黑名单
	private static final byte CMD_EMV_CARDBLK_OPER = (byte) 0x0D;

	// 获取所有卡号黑名单
	private static final byte CMD_EMV_CARDBLK_GET_ALL = (byte) 0x0E;

	/**
	 * Respond codes read from the reply frame. They are shorts, so 0xE101 and the others are
	 * stored as negative values; the comparisons below still match because the respond variable is
	 * a short as well.
	 */
	private static final short EMV_FILE_SUCCESS = (short) (0);

	/**
	 * EMV库加载失败
	 */
	private static final short EMV_LIB_LOAD_FAIL = (short) 0xE101;

	/**
	 * EMV文件操作失败
	 */
	private static final short EMV_FILE_OPER_FAIL = (short) 0xE102;

	/**
	 * AID解析失败
	 */
	private static final short EMV_FILE_AID_PARSE_FAIL = (short) 0xE103;

	/**
	 * AID必需元素缺失
	 */
	private static final short EMV_FILE_AID_MUST_ELEM_MISS = (short) 0xE104;

	/**
	 * CAPK解析失败
	 */
	private static final short EMV_FILE_CAPK_PARSE_FAIL = (short) 0xE105;

	/**
	 * Permission name passed to checkPermission by every public method, after its argument checks
	 * and before any frame is sent.
	 */
	private static final String ARQ_EMV_FILE_PERM = "android.permission.ARQ_EMV_FILE";

	/**
	 * 删除方法
	 */
	public enum RemoveOper implements Serializable {
		/**
		 * 删除指定的条目
		 */
		Delete,

		/**
		 * 删除所有的条目
		 */
		Clear;
	};

	/**
	 * Capk操作
	 */
	public enum CapkOper implements Serializable {
		/**
		 * 删除指定索引的Capk
		 */
		DELETE,

		/**
		 * 该索引的capk被设为不可用
		 */
		DIS_ENABLE,

		/**
		 * 该索引的capk被设为可用
		 */
		ENABLE,

		/**
		 * 删除所有RID所有索引
		 */
		CLEAR,

		/**
		 * 删除指定RID所有索引
		 */
		DEL_ALL_RID
	};

	/**
	 * Only forwards the context to ArqServerFunction; the class declares no instance fields, so
	 * one object can serve any sequence of calls.
	 */
	public ArqEmvFile(Context ctx) {
		super(ctx);
	}

	/**
	 * 设置EMV的配置参数
	 * 
	 * @param config
	 *            从EmvConfig类获取相应的emv配置
	 * 
	 * @return 0: 成功<br>
	 *         -1：IO error;<br>
	 *         -2：error args;<br>
	 *         -3: EMV库加载失败;<br>
	 *         -4: 文件操作失败;<br>
	 *         -5: 其它错误
	 */
	public int emvConfigSet(EmvConfig config) {
		final String TAG = "ArqEmvFile.emvConfigSet";
		int ret = 0;
		short respond = 0;

		// Each call builds its own transceiver, which holds the request parameters and, after the
		// exchange, the reply's respond code and data.
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// A null config returns -2 before the permission check, so nothing is built or sent.
		if (config == null) {
			Log.e(TAG, "Bad args: config is NULL ");
			return -2;
		}

		checkPermission(ArqEmvFile.ARQ_EMV_FILE_PERM);

		trans.setArqTimeOut();
		// config serializes itself into a buffer sized to the largest frame payload, starting at
		// offset 0; the returned len is how many of those bytes become the request parameter.
		byte[] buf = new byte[FRAME_DATALEN_MAX];
		int len = config.outEmvConfig(buf, 0);

		trans.appendParameter(buf, len);

		// Sends one frame with type 0xE1 and sub-command 0x01 and waits for the reply in trans; a
		// negative ret means the exchange itself failed, before any respond code exists.
		ret = sendRecvMessage(ArqEmvFile.CMD_TYPE_EMV_FILE,
				ArqEmvFile.CMD_EMV_CONFIG_SET, trans);

		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		// Only the three codes this method knows are mapped; any other code, including the AID and
		// CAPK parse codes, is logged with ret and returns -5.
		respond = trans.getFrameRespond();

		if (respond == ArqEmvFile.EMV_FILE_SUCCESS) {
			return 0;
		} else if (respond == ArqEmvFile.EMV_LIB_LOAD_FAIL) {
			return -3;
		} else if (respond == ArqEmvFile.EMV_FILE_OPER_FAIL) {
			return -4;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5;
		}
	}

	/**
	 * 从emv层获取EMV配置参数
	 * 
	 * @param config
	 *            接收emv配置的EmvConfig对象
	 * 
	 * @return 0: 成功<br>
	 *         -1：IO error;<br>
	 *         -2：error args;<br>
	 *         -3: EMV库加载失败;<br>
	 *         -4: 文件操作失败;<br>
	 *         -5: 其它错误
	 */
	public int emvConfigGet(EmvConfig config) {
		final String TAG = "ArqEmvFile.emvConfigGet";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (config == null) {
			Log.e(TAG, "Bad args: config is NULL ");
			return -2;
		}

		checkPermission(ArqEmvFile.ARQ_EMV_FILE_PERM);

		// No parameters are appended: the request carries only the command type and sub-command.
		trans.setArqTimeOut();

		ret = sendRecvMessage(ArqEmvFile.CMD_TYPE_EMV_FILE,
				ArqEmvFile.CMD_EMV_CONFIG_GET, trans);

		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();

		// On success getFrameDataLen bytes of reply payload are copied into a new buffer of
		// maximum payload size, and config parses them from offset 0; on any error result config
		// is left untouched.
		if (respond == ArqEmvFile.EMV_FILE_SUCCESS) {
			byte[] buf = new byte[FRAME_DATALEN_MAX];

			int len = trans.getFrameDataLen();
			trans.getFrameData(buf, 0, len);
			config.inEmvConfig(buf, 0);

			return 0;
		} else if (respond == ArqEmvFile.EMV_LIB_LOAD_FAIL) {
			return -3;
		} else if (respond == ArqEmvFile.EMV_FILE_OPER_FAIL) {
			return -4;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5;
		}
	}

	/**
	 * 增加或更新EMV AID
	 * 
	 * @param inbuf
	 *            bytes buffer
	 * @param len
	 *            要发送的数据长度
	 * 
	 * @return 0: 成功<br>
	 *         -1：IO error;<br>
	 *         -2：error args;<br>
	 *         -3: EMV库加载失败;<br>
	 *         -4: 文件操作失败;<br>
	 *         -5: 解析错误;<br>
	 *         -6: 必需元素缺失;<br>
	 *         -7: 其它错误
	 */
	public int emvAidUpdate(byte[] inbuf, int len) {
		final String TAG = "ArqEmvFile.emvAidUpdate";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// inbuf is sent as is; only len is checked to lie within 0..inbuf.length. For example len
		// 0 passes and sends a frame with no parameter bytes, while len 300 with a 256-byte buffer
		// returns -2.
		if ((len < 0) || (inbuf.length < len)) {
			if (len < 0) {
				Log.e(TAG, "Bad args: inLen err.");
			} else {
				Log.e(TAG, "Bad args: inBuf.length = " + inbuf.length
						+ "; inLen = " + len);
			}

			return -2;
		}

		checkPermission(ArqEmvFile.ARQ_EMV_FILE_PERM);

		trans.setArqTimeOut();
		trans.appendParameter(inbuf, len);

		// The caller's bytes go out unchanged; problems with their content come back only through
		// the respond codes mapped below.
		ret = sendRecvMessage(ArqEmvFile.CMD_TYPE_EMV_FILE,
				ArqEmvFile.CMD_EMV_AID_UPDATE, trans);

		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();

		// This method alone maps the AID parse and mandatory-element codes, so its catch-all
		// result is -7 rather than -5.
		if (respond == ArqEmvFile.EMV_FILE_SUCCESS) {
			return 0;
		} else if (respond == ArqEmvFile.EMV_LIB_LOAD_FAIL) {
			return -3;
		} else if (respond == ArqEmvFile.EMV_FILE_OPER_FAIL) {
			return -4;
		} else if (respond == ArqEmvFile.EMV_FILE_AID_PARSE_FAIL) {
			return -5;
		} else if (respond == ArqEmvFile.EMV_FILE_AID_MUST_ELEM_MISS) {
			return -6;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -7;
		}

	}

	/**
	 * 删除AID
	 * 
	 * @param oper
	 *            操作类型
	 * @param aid
	 *            删除的AID，操作方法为Clear时，该参数无效
	 * 
	 * @return 0: 成功<br>
	 *         -1：IO error;<br>
	 *         -2：error args;<br>
	 *         -3: EMV库加载失败;<br>
	 *         -4: 文件操作失败;<br>
	 *         -5: 其它错误
	 */
	public int emvAidOper(ArqEmvFile.RemoveOper oper, String aid) {
		final String TAG = "ArqEmvFile.emvAidOper";
		int ret = 0;
		short respond = 0;
		int mode;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (oper == null) {
			Log.e(TAG, "Bad args: oper is null ");
			return -2;
		}

		// The mode byte is the first parameter byte; Delete sends 1, and Clear, the only other
		// RemoveOper value, sends 8.
		if (oper == ArqEmvFile.RemoveOper.Delete) {
			mode = 1;
		} else {
			mode = 8;
		}

		// The aid is checked only for Delete: it must be a hex string of 2 to 32 characters with
		// an even count, that is 1 to 16 bytes. For Clear it may be null.
		if (mode == 1) {
			if (aid == null) {
				Log.e(TAG, "Bad args: aid == null");
				return -2;
			}
			if (aid.length() == 0) {
				Log.e(TAG, "Bad args: aid.length() == 0");
				return -2;
			}
			if (aid.length() > 32) {
				Log.e(TAG, "Bad args: aid.length() > 32");
				return -2;
			}
			if ((aid.length() % 2) != 0) {
				Log.e(TAG, "Bad args: aid.length()%2 != 0");
				return -2;
			}
		}

		checkPermission(ArqEmvFile.ARQ_EMV_FILE_PERM);

		trans.setArqTimeOut();
		// Delete payload is mode, byte count, then the bytes; for aid "A1B2C3D4" (8 characters)
		// that is 01 04 followed by 4 bytes. Clear sends the single byte 08.
		trans.appendParameter((byte) mode);
		if (mode == 1) {
			trans.appendParameter((byte) (aid.length() / 2));
			trans.appendParameter(ArqConverts.hexStringToBytes(aid),
					aid.length() / 2);
		}

		ret = sendRecvMessage(ArqEmvFile.CMD_TYPE_EMV_FILE,
				ArqEmvFile.CMD_EMV_AID_DEL, trans);

		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();

		if (respond == ArqEmvFile.EMV_FILE_SUCCESS) {
			return 0;
		} else if (respond == ArqEmvFile.EMV_LIB_LOAD_FAIL) {
			return -3;
		} else if (respond == ArqEmvFile.EMV_FILE_OPER_FAIL) {
			return -4;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5;
		}
	}

	/**
	 * 获取emv aid列表
	 * 
	 * @param aidList
	 *            返回的AID列表对象
	 * 
	 * @return 0: 成功<br>
	 *         -1：IO error;<br>
	 *         -2：error args;<br>
	 *         -3: EMV库加载失败;<br>
	 *         -4: 文件操作失败;<br>
	 *         -5: 其它错误
	 */
	public int emvAidGetAll(AidList aidList) {
		final String TAG = "ArqEmvFile.emvAidGetAll";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// Permission is checked after the null test, so a null aidList returns -2 without reaching
		// checkPermission.
		if (aidList == null) {
			Log.e(TAG, "Bad args: AidList is NULL ");
			return -2;
		}
		checkPermission(ArqEmvFile.ARQ_EMV_FILE_PERM);

		trans.setArqTimeOut();

		ret = sendRecvMessage(ArqEmvFile.CMD_TYPE_EMV_FILE,
				ArqEmvFile.CMD_EMV_AID_GET_ALL, trans);

		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();

		// setAidList is given the buffer and offset 0 but not len; bytes past len stay zero
		// because the buffer is freshly allocated.
		if (respond == ArqEmvFile.EMV_FILE_SUCCESS) {
			byte[] buf = new byte[FRAME_DATALEN_MAX];

			int len = trans.getFrameDataLen();

			trans.getFrameData(buf, 0, len);

			aidList.setAidList(buf, 0);

			return 0;
		} else if (respond == ArqEmvFile.EMV_LIB_LOAD_FAIL) {
			return -3;
		} else if (respond == ArqEmvFile.EMV_FILE_OPER_FAIL) {
			return -4;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5;
		}
	}

	/**
	 * CAPK的更新
	 * 
	 * @param inbuf
	 *            bytes buffer
	 * @param len
	 *            要发送的数据长度
	 * 
	 * @return 0: 成功<br>
	 *         -1：IO error;<br>
	 *         -2：error args;<br>
	 *         -3: EMV库加载失败;<br>
	 *         -4: 文件操作失败;<br>
	 *         -5: 解析错误;<br>
	 *         -6: 其它错误
	 */
	public int emvCapkUpdate(byte[] inbuf, int len) {
		final String TAG = "ArqEmvFile.emvCapkUpdate";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// Same bounds check as emvAidUpdate: len must lie within 0..inbuf.length, and len 0 sends
		// an empty parameter.
		if ((len < 0) || (inbuf.length < len)) {
			if (len < 0) {
				Log.e(TAG, "Bad args: inLen err.");
			} else {
				Log.e(TAG, "Bad args: inBuf.length = " + inbuf.length
						+ "; inLen = " + len);
			}

			return -2;
		}

		checkPermission(ArqEmvFile.ARQ_EMV_FILE_PERM);

		trans.setArqTimeOut();
		trans.appendParameter(inbuf, len);

		ret = sendRecvMessage(ArqEmvFile.CMD_TYPE_EMV_FILE,
				ArqEmvFile.CMD_EMV_CAPK_UPDATE, trans);

		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();

		// CAPK update has its own parse code, mapped to -5, so unknown codes here return -6
		// instead of -5.
		if (respond == ArqEmvFile.EMV_FILE_SUCCESS) {
			return 0;
		} else if (respond == ArqEmvFile.EMV_LIB_LOAD_FAIL) {
			return -3;
		} else if (respond == ArqEmvFile.EMV_FILE_OPER_FAIL) {
			return -4;
		} else if (respond == ArqEmvFile.EMV_FILE_CAPK_PARSE_FAIL) {
			return -5;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -6;
		}
	}

	/**
	 * Capk操作,可以删除、失效、生效单个CAPK，删除指定RID的CAPK以及删除所有的CAPK
	 * 
	 * @param oper
	 *            操作方式
	 * @param index
	 *            传入待操作的capk索引
	 * @param Rid
	 *            传入待操作的capk RID，操作方式为CLEAR时，该参数无效
	 * 
	 * @return 0: 成功<br>
	 *         -1：IO error;<br>
	 *         -2：error args;<br>
	 *         -3: EMV库加载失败;<br>
	 *         -4: 文件操作失败;<br>
	 *         -5: 其它错误
	 */
	public int emvCapkOper(ArqEmvFile.CapkOper oper, int index, String Rid) {
		final String TAG = "ArqEmvFile.emvCapkOper";
		int ret = 0;
		short respond = 0;
		int mode;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (oper == null) {
			Log.e(TAG, "Bad args: oper err ");
			return -2;
		}

		// Each CapkOper value maps to a mode byte: DELETE 1, DIS_ENABLE 4, ENABLE 8, CLEAR 32, and
		// DEL_ALL_RID, the remaining value, 64.
		if (oper == ArqEmvFile.CapkOper.DELETE) {
			mode = 1;
		} else if (oper == ArqEmvFile.CapkOper.DIS_ENABLE) {
			mode = 4;
		} else if (oper == ArqEmvFile.CapkOper.ENABLE) {
			mode = 8;
		} else if (oper == ArqEmvFile.CapkOper.CLEAR) {
			mode = 32;
		} else {
			mode = 64;
		}

		// Every mode except CLEAR needs a RID of exactly 10 hex characters, which is sent as 5
		// bytes; for CLEAR, Rid may be null.
		if (mode != 32) {
			if (Rid == null) {
				Log.e(TAG, "Bad args: Rid == null");
				return -2;
			}

			if (Rid.length() != 10) {
				Log.e(TAG, "Bad args: Rid.length != 10");
				return -2;
			}
		}

		checkPermission(ArqEmvFile.ARQ_EMV_FILE_PERM);

		trans.setArqTimeOut();
		// Payload by mode: CLEAR sends only 20 (hex of 32); DEL_ALL_RID sends 40 and the 5 RID
		// bytes; DELETE, DIS_ENABLE and ENABLE add the index byte. So ENABLE of index 3 sends 7
		// bytes: 08, five RID bytes, 03.
		trans.appendParameter((byte) mode);
		if (mode != 32) {
			trans.appendParameter(ArqConverts.hexStringToBytes(Rid), 5);
		}
		if (mode != 32 && mode != 64) {
			// index is cast to a byte, so only its low 8 bits travel: 255 is sent as FF and 256 as
			// 00. It is not sent at all for CLEAR and DEL_ALL_RID.
			trans.appendParameter((byte) index);
		}

		ret = sendRecvMessage(ArqEmvFile.CMD_TYPE_EMV_FILE,
				ArqEmvFile.CMD_EMV_CAPK_OPER, trans);

		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();

		if (respond == ArqEmvFile.EMV_FILE_SUCCESS) {
			return 0;
		} else if (respond == ArqEmvFile.EMV_LIB_LOAD_FAIL) {
			return -3;
		} else if (respond == ArqEmvFile.EMV_FILE_OPER_FAIL) {
			return -4;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5;
		}

	}

	/**
	 * 获取CAPK列表
	 * 
	 * @param capkList
	 *            返回的条目列表对象
	 * 
	 * @return 0: 成功<br>
	 *         -1：IO error;<br>
	 *         -2：error args;<br>
	 *         -3: EMV库加载失败;<br>
	 *         -4: 文件操作失败;<br>
	 *         -5: 其它错误
	 */
	public int emvCapkGetAll(CapkList capkList) {
		final String TAG = "ArqEmvFile.emvCapkGetAll";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (capkList == null) {
			Log.e(TAG, "Bad args: capkList is NULL ");
			return -2;
		}

		checkPermission(ArqEmvFile.ARQ_EMV_FILE_PERM);

		trans.setArqTimeOut();

		ret = sendRecvMessage(ArqEmvFile.CMD_TYPE_EMV_FILE,
				ArqEmvFile.CMD_EMV_CAPK_GET_ALL, trans);

		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();

		// As in the other get-all methods, the payload is copied into a zeroed buffer of maximum
		// size and parsed by capkList from offset 0; capkList is only touched on success.
		if (respond == ArqEmvFile.EMV_FILE_SUCCESS) {
			byte[] buf = new byte[FRAME_DATALEN_MAX];

			int len = trans.getFrameDataLen();

			trans.getFrameData(buf, 0, len);

			capkList.setCapkList(buf, 0);

			return 0;
		} else if (respond == ArqEmvFile.EMV_LIB_LOAD_FAIL) {
			return -3;
		} else if (respond == ArqEmvFile.EMV_FILE_OPER_FAIL) {
			return -4;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5;
		}
	}

	/**
	 * 更新证书黑名单条目
	 * 
	 * @param rid
	 *            RID（五字节），以十六进制字符串格式输入
	 * @param index
	 *            公钥索引值
	 * @param sn
	 *            证书序列号，按3字节BCD码发送
	 * 
	 * @return 0: 成功<br>
	 *         -1：IO error;<br>
	 *         -2：error args;<br>
	 *         -3: EMV库加载失败;<br>
	 *         -4: 文件操作失败;<br>
	 *         -5：其它错误
	 */
	public int emvCertBlkUpdate(String rid, int index, int sn) {
		final String TAG = "ArqEmvFile.emvCertBlkUpdate";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// The RID is required and must be 10 hex characters, sent as 5 bytes. Unlike the delete
		// calls, this command carries no mode byte.
		if (rid == null) {
			Log.e(TAG, "Bad args: Rid == null");
			return -2;
		}

		if (rid.length() != 10) {
			Log.e(TAG, "Bad args: Rid.length != 10");
			return -2;
		}

		checkPermission(ArqEmvFile.ARQ_EMV_FILE_PERM);

		trans.setArqTimeOut();
		// Payload is 9 bytes: 5 RID bytes, the index as one byte (low 8 bits only), then sn as 3
		// bytes of BCD.
		trans.appendParameter(ArqConverts.hexStringToBytes(rid), 5);
		trans.appendParameter((byte) index);
		// Three BCD bytes hold six decimal digits, so sn fits only in 0..999999; dec2Bcd fills SN
		// from offset 0 across all 3 bytes.
		byte[] SN = new byte[3];
		ArqConverts.dec2Bcd(sn, SN, 0, 3);
		trans.appendParameter(SN, 3);

		ret = sendRecvMessage(ArqEmvFile.CMD_TYPE_EMV_FILE,
				ArqEmvFile.CMD_EMV_CERTBLK_UPDATE, trans);

		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();

		if (respond == ArqEmvFile.EMV_FILE_SUCCESS) {
			return 0;
		} else if (respond == ArqEmvFile.EMV_LIB_LOAD_FAIL) {
			return -3;
		} else if (respond == ArqEmvFile.EMV_FILE_OPER_FAIL) {
			return -4;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5;
		}
	}

	/**
	 * 删除证书黑名单条目：操作方法为按条件删除（Delete）时，删除RID、索引值和序列值相同的条目，RID为空时返回错误；操作方法为Clear时清空证书黑名单
	 * 
	 * @param oper
	 *            删除或清空的选择枚举
	 * @param rid
	 *            RID（五字节），以十六进制字符串格式输入
	 * @param index
	 *            公钥索引值
	 * @param sn
	 *            证书序列号，按3字节BCD码发送
	 * 
	 * @return 0: 成功<br>
	 *         -1：IO error;<br>
	 *         -2：error args;<br>
	 *         -3: EMV库加载失败;<br>
	 *         -4: 文件操作失败;<br>
	 *         -5：其它错误
	 */
	public int emvCertBlkDel(ArqEmvFile.RemoveOper oper, String rid, int index,
			int sn) {
		final String TAG = "ArqEmvFile.emvCertBlkDel";
		int ret = 0;
		short respond = 0;
		int mode;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (oper == null) {
			Log.e(TAG, "Bad args: oper is null ");
			return -2;
		}

		// Delete sends mode 1 with the full entry. Clear sends mode 32 alone, and then rid, index
		// and sn are neither checked nor sent.
		if (oper == ArqEmvFile.RemoveOper.Delete) {
			mode = 1;
		} else {
			mode = 32;
		}

		if (mode == 1) {
			if (rid == null) {
				Log.e(TAG, "Bad args: Rid == null");
				return -2;
			}

			if (rid.length() != 10) {
				Log.e(TAG, "Bad args: Rid.length != 10");
				return -2;
			}
		}

		checkPermission(ArqEmvFile.ARQ_EMV_FILE_PERM);

		trans.setArqTimeOut();
		// For Delete the payload is 10 bytes: mode 01 followed by the same RID, index and BCD
		// serial layout that emvCertBlkUpdate sends.
		trans.appendParameter((byte) mode);
		if (mode == 1) {
			trans.appendParameter(ArqConverts.hexStringToBytes(rid), 5);
			trans.appendParameter((byte) index);
			byte[] SN = new byte[3];
			ArqConverts.dec2Bcd(sn, SN, 0, 3);
			trans.appendParameter(SN, 3);
		}

		ret = sendRecvMessage(ArqEmvFile.CMD_TYPE_EMV_FILE,
				ArqEmvFile.CMD_EMV_CERTBLK_OPER, trans);

		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();

		if (respond == ArqEmvFile.EMV_FILE_SUCCESS) {
			return 0;
		} else if (respond == ArqEmvFile.EMV_LIB_LOAD_FAIL) {
			return -3;
		} else if (respond == ArqEmvFile.EMV_FILE_OPER_FAIL) {
			return -4;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5;
		}
	}

	/**
	 * 获取证书黑名单中的所有条目
	 * 
	 * @param certBlkList
	 *            返回的条目列表对象
	 * 
	 * @return 0: 成功<br>
	 *         -1：IO error;<br>
	 *         -2：error args;<br>
	 *         -3: EMV库加载失败;<br>
	 *         -4: 文件操作失败;<br>
	 *         -5, 其它错误;<br>
	 */
	public int emvCertBlkGetAll(CertBlkList certBlkList) {
		final String TAG = "ArqEmvFile.emvCertBlkGetAll";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// A null list returns -2 before the permission check or any exchange.
		if (certBlkList == null) {
			Log.e(TAG, "Bad args: certBlkList is NULL ");
			return -2;
		}

		checkPermission(ArqEmvFile.ARQ_EMV_FILE_PERM);

		trans.setArqTimeOut();

		ret = sendRecvMessage(ArqEmvFile.CMD_TYPE_EMV_FILE,
				ArqEmvFile.CMD_EMV_CERTBLK_GET_ALL, trans);

		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();

		// The list is filled from offset 0 of a buffer sized FRAME_DATALEN_MAX; on any error
		// result it is left as the caller passed it.
		if (respond == ArqEmvFile.EMV_FILE_SUCCESS) {
			byte[] buf = new byte[FRAME_DATALEN_MAX];

			int len = trans.getFrameDataLen();

			trans.getFrameData(buf, 0, len);

			certBlkList.setCertBlkList(buf, 0);

			return 0;
		} else if (respond == ArqEmvFile.EMV_LIB_LOAD_FAIL) {
			return -3;
		} else if (respond == ArqEmvFile.EMV_FILE_OPER_FAIL) {
			return -4;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5;
		}
	}

	/**
	 * 更新卡号黑名单
	 * 
	 * @param cardNo
	 *            要添加的黑名单卡号
	 * 
	 * @return 0: 成功<br>
	 *         -1：IO error;<br>
	 *         -2：error args;<br>
	 *         -3: EMV库加载失败;<br>
	 *         -4: 文件操作失败;<br>
	 *         -5：其它错误;<br>
	 */
	public int emvCardBlkUpdate(String cardNo) {
		final String TAG = "ArqEmvFile.emvCardBlkUpdate";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// cardNo must be a hex string of 2 to 20 characters with an even count, that is 1 to 10
		// bytes. The checks run in order (null, empty, too long, odd), and each returns -2.
		if (cardNo == null) {
			Log.e(TAG, "Bad args: cardNo == null");
			return -2;
		}
		if (cardNo.length() == 0) {
			Log.e(TAG, "Bad args: cardNo.length() == 0");
			return -2;
		}
		if (cardNo.length() > 20) {
			Log.e(TAG, "Bad args: cardNo.length() > 20");
			return -2;
		}
		if ((cardNo.length() % 2) != 0) {
			Log.e(TAG, "Bad args: cardNo.length()%2 != 0");
			return -2;
		}

		checkPermission(ArqEmvFile.ARQ_EMV_FILE_PERM);

		trans.setArqTimeOut();
		// Payload is a byte count followed by the bytes; cardNo "12345678" (8 characters) gives 04
		// and then 4 bytes. No mode byte is sent for an update.
		trans.appendParameter((byte) (cardNo.length() / 2));
		trans.appendParameter(ArqConverts.hexStringToBytes(cardNo),
				cardNo.length() / 2);
		ret = sendRecvMessage(ArqEmvFile.CMD_TYPE_EMV_FILE,
				ArqEmvFile.CMD_EMV_CARDBLK_UPDATE, trans);

		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();

		if (respond == ArqEmvFile.EMV_FILE_SUCCESS) {
			return 0;
		} else if (respond == ArqEmvFile.EMV_LIB_LOAD_FAIL) {
			return -3;
		} else if (respond == ArqEmvFile.EMV_FILE_OPER_FAIL) {
			return -4;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5;
		}
	}

	/**
	 * 删除卡号黑名单函数
	 * 
	 * @param oper
	 *            删除或清空的选择枚举
	 * @param cardNo
	 *            待删除的卡号，操作方法为Clear时，该参数无效
	 * 
	 * @return 0: 成功<br>
	 *         -1：IO error;<br>
	 *         -2：error args;<br>
	 *         -3: EMV库加载失败;<br>
	 *         -4: 文件操作失败;<br>
	 *         -5：其它错误;<br>
	 */
	public int emvCardBlkDel(ArqEmvFile.RemoveOper oper, String cardNo) {
		final String TAG = "ArqEmvFile.emvCardBlkDel";
		int ret = 0;
		short respond = 0;
		int mode;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (oper == null) {
			Log.e(TAG, "Bad args: oper == null");
			return -2;
		}

		// Delete sends mode 1 and needs the same cardNo rules as emvCardBlkUpdate. Clear sends
		// mode 32 alone and ignores cardNo, which may then be null.
		if (oper == ArqEmvFile.RemoveOper.Delete) {
			mode = 1;
		} else {
			mode = 32;
		}

		if (mode == 1) {
			if (cardNo == null) {
				Log.e(TAG, "Bad args: cardNo == null");
				return -2;
			}

			if (cardNo.length() == 0) {
				Log.e(TAG, "Bad args: cardNo.length() == 0");
				return -2;
			}

			if (cardNo.length() > 20) {
				Log.e(TAG, "Bad args: cardNo.length() > 20");
				return -2;
			}

			if ((cardNo.length() % 2) != 0) {
				Log.e(TAG, "Bad args: cardNo.length()%2 != 0");
				return -2;
			}
		}

		checkPermission(ArqEmvFile.ARQ_EMV_FILE_PERM);

		trans.setArqTimeOut();
		// Delete payload is mode, count, bytes; for cardNo "1234" that is 01 02 and then 2 bytes.
		trans.appendParameter((byte) mode);
		if (mode == 1) {
			trans.appendParameter((byte) (cardNo.length() / 2));
			trans.appendParameter(ArqConverts.hexStringToBytes(cardNo),
					cardNo.length() / 2);
		}

		// Sub-command 0x0D uses the same Delete/Clear mode values, 1 and 32, as the certificate
		// blacklist call 0x0A.
		ret = sendRecvMessage(ArqEmvFile.CMD_TYPE_EMV_FILE,
				ArqEmvFile.CMD_EMV_CARDBLK_OPER, trans);

		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();

		if (respond == ArqEmvFile.EMV_FILE_SUCCESS) {
			return 0;
		} else if (respond == ArqEmvFile.EMV_LIB_LOAD_FAIL) {
			return -3;
		} else if (respond == ArqEmvFile.EMV_FILE_OPER_FAIL) {
			return -4;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5;
		}

	}

	/**
	 * 获取卡号黑名单中所有的条目
	 * 
	 * @param cardBlkList
	 *            返回的条目列表对象
	 * 
	 * @return 0: 成功<br>
	 *         -1：IO error;<br>
	 *         -2：error args;<br>
	 *         -3: EMV库加载失败;<br>
	 *         -4: 文件操作失败;<br>
	 *         -5: 其它错误;<br>
	 */
	public int emvCardBlkGetAll(CardBlkList cardBlkList) {
		final String TAG = "ArqEmvFile.emvCardBlkGetAll";
		int ret = 0;
		short respond = 0;

		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (cardBlkList == null) {
			Log.e(TAG, "Bad args: certBlkList is NULL ");
			return -2;
		}

		checkPermission(ArqEmvFile.ARQ_EMV_FILE_PERM);

		trans.setArqTimeOut();

		ret = sendRecvMessage(ArqEmvFile.CMD_TYPE_EMV_FILE,
				ArqEmvFile.CMD_EMV_CARDBLK_GET_ALL, trans);

		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();

		// Result mapping matches the other blacklist calls: 0 on success with cardBlkList filled
		// from the reply, -3 or -4 for the two known failures, and -5 for any other code.
		if (respond == ArqEmvFile.EMV_FILE_SUCCESS) {
			byte[] buf = new byte[FRAME_DATALEN_MAX];

			int len = trans.getFrameDataLen();

			trans.getFrameData(buf, 0, len);

			cardBlkList.setCardBlkList(buf, 0);

			return 0;
		} else if (respond == ArqEmvFile.EMV_LIB_LOAD_FAIL) {
			return -3;
		} else if (respond == ArqEmvFile.EMV_FILE_OPER_FAIL) {
			return -4;
		} else {
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5;
		}
	}
}
