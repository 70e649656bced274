/*
 * Runs a file update on the device over the ARQ channel using command type 0x0c. sendTag announces
 * the file type, name and a 32-byte hash; sendData then sends numbered chunks of at most 1000
 * bytes, with index 0xffff as the end marker; startUpdate starts the install. Each request builds
 * a fresh ArqSimpleTransceiver, exchanges it through sendRecvMessage and turns the device's
 * two-byte status word into a negative error code. A listener can be registered for the update
 * command type, and getUpdateResult decodes a three-byte status-plus-result buffer without
 * contacting the device. getUpdateLock and releaseUpdateLock wrap a native lock whose handle is
 * kept in updateFdLock.
 */
package android.witsi.arq;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ArqUpdate extends ArqServerFunction {
	// Command
	private static final byte CMD_TYPE_UPDATE = (byte) 0x0c;
	private static final byte CMD_SEND_TAG = (byte) 0x01;
	private static final byte CMD_SEND_DATA = (byte) 0x02;
	private static final byte CMD_START_UPDATE = (byte) 0x03;
	private static final byte CMD_GET_PROGRESS = (byte) 0x04;
	
	// Error
	private static final short ERR_DONE_SUCCESS = (short) 0x000;
	/**
	 * Status words compared against the device reply: ERR_VERIFY_FAILURE is checked only in
	 * sendData, and the three 0x0b codes only in getUpdateResult.
	 */
	private static final short ERR_VERIFY_FAILURE = (short) 0x0c02;
	private static final short ERR_PARTITION_NOT_FOUND = (short) 0x0b03;
	private static final short ERR_WRONG_APP_TYPE = (short) 0x0b04;
	private static final short ERR_APP_NOT_EXIST = (short) 0x0b05;
	
	/**
	 * Kept so that unregisterProgressListener can pass back the same listener; it is null until
	 * registerProgressListener runs.
	 */
	private ArqReceiverListener mProgressListener = null;
	private static final String ARQ_UPDATE_PERM = "android.permission.ARQ_UPDATE";
	
	/**
	 * Upper bound on sendData's length argument; adding the 2-byte index and the 2-byte length
	 * gives at most 1004 parameter bytes per data frame.
	 */
	public static final int MAX_FRAME_DATA_LEN = 	(1000);	// bytes
	
	/**
	 * Handle returned by the native lock call; it is -1 until getUpdateLock runs, and
	 * releaseUpdateLock passes whatever value is held here.
	 */
	private int updateFdLock = -1;
	
	/*********************************************************************************************
	 * update file types definition
	 */
	public static final int FILE_TYPE_SYSTEM = 1;
	public static final int FILE_TYPE_APPLICATION = 2;
	public static final int FILE_TYPE_NORMAL = 3;
	
	/**********************************************************************************************
	 * update target definition
	 */
	public static final int START_UPDATE_SYSTEM = 0;
	public static final int START_UPDATE_APPLICATION = 1;
	public static final int START_UPDATE_NORMAL = 2;
	
	/**********************************************************************************************
	 * update error return definition
	 */
	public static final int RESULT_PARTITION_NOT_FOUND = -2;
	/**
	 * Negative codes that getUpdateResult returns for the matching device status words; any other
	 * non-zero status gives -5.
	 */
	public static final int RESULT_WRONG_APPLICATION_TYPE = -3;
	public static final int RESULT_APPLICATION_NOT_EXIST = -4;
	public ArqUpdate(Context context) {
		super(context);
	}
	
	/**
	 * Stores the listener and registers it for command type 0x0c.
	 */
	public void registerProgressListener(ArqReceiverListener listener) {
		mProgressListener = listener;
		registerListener(listener, CMD_TYPE_UPDATE);
	}
	
	public void unregisterProgressListener() {
		unregisterListener(mProgressListener);
	}
	/**************************************************************************************************
	 * Function Name: sendTag
	 * Description  : 发送更新文件的文件名和完整性校验码
	 * Parameters   : type		:文件类型： 1 系统升级包， 2 应用升级包， 3 普通文件
	 * 				: name		:文件名
	 * 				: sha256 	:完整性校验码
	 * Return Value : 发送成功则返回0， 否则返回错误码
	 *************************************************************************************************/
	public int sendTag(int type, String name, byte[] sha256) {
		String TAG = "ArqUpdate.sendTag";

		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// Only types 1 to 3 are sent; any other type, a null name or a hash shorter than 32 bytes
		// returns -2 before any I/O.
		if ((type <= 0) || type > 3) {
			Log.e(TAG, "Bad args: type must be: 1 <= type <= 3");
			return -2;
		}
		
		if (name == null) {
			Log.e(TAG, "Bad args: file name is needed.");
			return -2;			
		}
		
		if (sha256.length < 32) {
			Log.e(TAG, "Bad args: file sha256 must have 32 bytes.");
			return -2;			
		}
		
		/* check permission */
		checkPermission(ARQ_UPDATE_PERM);
		
		trans.setArqTimeOut();
		try {
            // The name goes out as US-ASCII bytes after a one-byte length, followed by exactly the
            // first 32 hash bytes; a name such as "a.bin" gives 1 + 1 + 5 + 32 = 39 parameter
            // bytes.
            byte[] fileName = name.getBytes("US-ASCII");
            
            /* convert String to byte and get the length of name */
            int fileNameLen = fileName.length;

			/* Construct the input parameter */
			trans.appendParameter((byte)type);
			trans.appendParameter((byte)fileNameLen);
			trans.appendParameter(fileName, fileNameLen);
			trans.appendParameter(sha256, 32);
        } catch (java.io.UnsupportedEncodingException e) {
        	Log.e(TAG, "Unsupported character set, bad args");
        	return -2;
        }

		/* Send the send tag Sub command and receive response */
		ret = sendRecvMessage(CMD_TYPE_UPDATE, CMD_SEND_TAG, trans);
		// A failed exchange returns -1; after that, any non-zero status returns -3, since this
		// reply carries no data to read.
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		/* No info, just check respond */
		respond = trans.getFrameRespond();
		if (respond == ERR_DONE_SUCCESS) {
			return 0;
		}
		else {
			Log.e(TAG, "unknown error: respond = " +
						respond);
			return -3;
		}
	}

	/**************************************************************************************************
	 * Function Name: sendData
	 * Description  : 发送更新文件的数据包
	 * Parameters   : index		:数据包序号， 0xffff 表示发送结束
	 * 				: data 		:发送数据包内容
	 * 				: length 	:数据包的长度， 最长为1000
	 * Return Value : 发送成功则返回设备应答的数据包序号， 否则返回错误码
	 *************************************************************************************************/
	public int sendData(int index, byte[] data, int length){
		String TAG = "ArqUpdate.sendData";

		int ret = 0;
		int msglen = 0;
		short respond = 0;
		byte[] bcd2 = new byte[2];
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// The buffer must hold at least length bytes; a null buffer, or a length above
		// MAX_FRAME_DATA_LEN, returns -2 without sending.
		if ((data == null) || (data.length < length)) {
			Log.e(TAG, "Bad args: invalid data buffer pass in.");
			return -2;
		}
		
		if (length > MAX_FRAME_DATA_LEN) {
			Log.e(TAG, "Bad args: data length must be <= " +
					MAX_FRAME_DATA_LEN);
			return -2;
		}

		/* check permission */
		checkPermission(ARQ_UPDATE_PERM);
		
		// Data frames wait 8000 ms, instead of the 3000 ms default that the other requests set.
		trans.setArqTimeOut(8000);
		// The end marker is sent as raw 0xff 0xff because 0xffff cannot be written as four BCD
		// digits; every other index goes out as two BCD bytes, which can only hold values up to
		// 9999.
		if (index == 0xffff) {	// send the complete indicate, so send 0xff, 0xff
			byte[] ffff = new byte[]{(byte)0xff, (byte)0xff};
			trans.appendParameter(ffff, 2);
		} else {
			trans.appendParameterDec2Bcd(index, 2);
		}
		// The chunk length also travels as two BCD bytes, ahead of the data itself.
		trans.appendParameterDec2Bcd(length, 2);
		trans.appendParameter(data, length);

		/* Send the send data Sub command and receive response */
		ret = sendRecvMessage(CMD_TYPE_UPDATE, CMD_SEND_DATA, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		// On success the device echoes a two-byte index. For the end marker it is read low byte
		// first as plain binary, so bytes 0x34 0x12 give 0x1234 = 4660; otherwise it is decoded as
		// BCD.
		if (respond == ERR_DONE_SUCCESS) {
			msglen = trans.getFrameDataLen();
			if (msglen == 2) {
				ret = trans.getFrameData(bcd2, 0, 2);
				if (ret == 2) {
					if (index == 0xffff) {
						return (bcd2[1] & 0xff) << 8 | bcd2[0] & 0xff;
					} else {
						return (int)ArqConverts.bcd2Dec(bcd2, 2);
					}
				}
				Log.e(TAG, "get frame data failed. ret = " + ret);
				
			}
			else {
				Log.e(TAG, "Got frame data length = " +
						msglen + " != 2");
			}
		}
		// A success reply with the wrong data length, or with a failed read, also reaches this
		// check; its status 0 is not ERR_VERIFY_FAILURE, so it ends as -5.
		if (respond == ERR_VERIFY_FAILURE){
			Log.e(TAG, "Download file verify failed.");
			return -4;
		}
		else {
			Log.e(TAG, "unknown error: respond = " + respond +
					"; ret = " + ret);
			return -5;
		}		
	}

	/**************************************************************************************************
	 * Function Name: startUpdate 
	 * Description  : 开始进行更新操作
	 * Parameters   : flag		:0  更新系统软件	1 更新其他应用软件
	 * Return Value : 成功返回0， 失败返回错误码
	 * Notice: 可以通过注册回调函数得到更新进度
	 *************************************************************************************************/
	public int startUpdate(int flag) {
		String TAG = "ArqUpdate.startUpdate";

		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// Only flags 0 and 1 pass, and the flag is the only parameter byte of the request.
		if ((flag < 0) || (flag > 1)) {
			Log.e(TAG, "Bad args: 0 <= id <= 1; id = " + flag);
			return -2;
		}

		/* check permission */
		checkPermission(ARQ_UPDATE_PERM);
		
		trans.setArqTimeOut();
		
		trans.appendParameter((byte)flag);

		/* Send the start update Sub command and receive response */
		ret = sendRecvMessage(CMD_TYPE_UPDATE, CMD_START_UPDATE, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		// The method only checks the status word of this reply and returns 0 when it is zero.
		respond = trans.getFrameRespond();
		if (respond == ERR_DONE_SUCCESS) {
			return 0;
		}
		else {
			Log.e(TAG, "unknown error: respond = " + respond);
			return -3;
		}
	}

	/**************************************************************************************************
	 * Function Name: getUpdateResult
	 * Description  : 获取更新结果
	 * Return Value : 成功返回结果字节	-1 参数错误  -2 分区出错  -3 应用类型错误	-4 应用不存在   -5 未知错误
	 *************************************************************************************************/
	public int getUpdateResult(byte[] updateReturn) {
		String TAG = "ArqUpdate.getUpdateResult";

		short respond = 0;
		
		// Decodes a buffer the caller already holds, without talking to the device; a buffer
		// shorter than 3 bytes returns -1.
		if (updateReturn.length < 3) {
			Log.e(TAG, "Bad args: updateReturn length = " +
					updateReturn.length + " != 3");
			return -1;
		}
		// Bytes 0 and 1 form the status word, high byte first, and byte 2 is the result. For
		// example 00 00 07 returns 7, while 0b 03 xx gives 0x0b03 and returns -2.
		respond = (short) ((updateReturn[0] & 0x0ff)<<8);
		respond |= (short) (updateReturn[1] & 0x0ff);

		if (respond == ERR_DONE_SUCCESS) {
			return updateReturn[2] & 0xff;
		}
		else if (respond == ERR_PARTITION_NOT_FOUND) {
			Log.e(TAG, "partition not found.");
			return RESULT_PARTITION_NOT_FOUND;
		}
		else if (respond == ERR_WRONG_APP_TYPE) {
			Log.e(TAG, "wrong application type.");
			return RESULT_WRONG_APPLICATION_TYPE;
		}
		else if (respond == ERR_APP_NOT_EXIST) {
			Log.e(TAG, "application not exist.");
			return RESULT_APPLICATION_NOT_EXIST;
		}
		else {
			Log.e(TAG, "unknown error: respond = " + respond);
			return -5;
		}
	}
	
	/**************************************************************************************************
	 * Function Name: getUpdateLock
	 * Description  : acquire the update lock
	 * Parameters   : none
	 *************************************************************************************************/
	public void getUpdateLock() {
		// Overwrites any handle held from an earlier call.
		updateFdLock =  _get_rdp_update_lock();
	}

	/**************************************************************************************************
	 * Function Name: releaseUpdateLock
	 * Description  : release update lock
	 * Parameters   : none
	 *************************************************************************************************/
	public void releaseUpdateLock() {
		// The native return value is dropped and the stored handle is left as it is, so a second
		// call passes the same value again.
		_release_rdp_update_lock(updateFdLock);
	}
	
    // native function
	
	/**************************************************************************************************
	 * Function Name: _get_rdp_update_lock
	 * Description  : acquire the update lock
	 * Parameters   : none
	 * Return Value : lock handle
	 *************************************************************************************************/
	private static native int _get_rdp_update_lock();
	
	
	/**************************************************************************************************
	 * Function Name: _release_rdp_update_lock
	 * Description  : release the update lock
	 * Parameters   : updateFd	:lock handle
	 *************************************************************************************************/
	private static native int _release_rdp_update_lock(int updateFd);

}
