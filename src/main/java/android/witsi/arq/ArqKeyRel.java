/*
 * Exposes key management commands of a device reached through the inherited sendRecvMessage
 * channel: clearing, importing and selecting key groups, querying group status, DUKPT import, KSN
 * readout and two long-running injection requests. Each public method runs in the same order:
 * validate arguments, call checkPermission with the ARQ_KEYREL permission string, build a new
 * ArqSimpleTransceiver with a timeout and byte parameters, send it under command type 0x0A with a
 * sub-command code, then read the reply. Most methods also run check83TypeRespond and return its
 * non-zero result unchanged before decoding the 16-bit respond code into a small negative error
 * number. No fields hold per-call state, so the client side needs no particular order of calls.
 */
package android.witsi.arq;

import android.content.Context;
import android.util.Log;

/**
 * Each method returns -1 when sendRecvMessage reports an I/O failure, passes through any non-zero
 * check83TypeRespond result, and otherwise picks its own negatives. The same negative can mean
 * different failures in different methods, so results must be read per method.
 */
public class ArqKeyRel extends ArqServerFunction {

	/**
	 * Command type byte sent with every request in this class; the constants below are the
	 * sub-command codes that select the operation.
	 */
	private final static byte CMD_TYPE_KEYREL = 0x0A;
	
	private final static byte CMD_CLEAR_ALL_KEYGRPS = 0x01;
	private final static byte CMD_CLEAR_SPE_KEYGRP = 0x02;
	private final static byte CMD_IMPORT_MAIN_KEYGRP = 0x03;
	private final static byte CMD_IMPORT_WORK_KEYGRP = 0x04;
	private final static byte CMD_SET_CURRENT_KEYGRP = 0x05;
	private final static byte CMD_GET_CURRENT_KEYGRP = 0x06;
	private final static byte CMD_GET_KEYGRP_STATUS = 0x07;
	private final static byte CMD_GET_KEY_INJECTION = 0x08;
	private final static byte CMD_GET_CRL_INJECTION = 0x09;
	private final static byte CMD_IMPORT_DUKPT_KEYGRP = 0x0A;
	private final static byte CMD_GET_KSN = 0x0B;
	
	/**
	 * Respond codes read back with getFrameRespond; each error code below has high byte 0x0A, the
	 * same value as CMD_TYPE_KEYREL.
	 */
	private final static short KEYREL_SUCCESS = 0x0000;

	private final static short KEYREL_INVALID_KEY_TYPE = 0x0A01;
	private final static short KEYREL_INVALID_KEY_GRPID = 0x0A02;
	private final static short KEYREL_INVALID_WKEY_TYPE = 0x0A03;
	private final static short KEYREL_INVALID_KEY_LENGTH = 0x0A04;
	private final static short KEYREL_INVALID_KEY_INJECTION = 0x0A05;
	private final static short KEYREL_INVALID_CRL_INJECTION = 0x0A06;
	private final static short Key_Not_Exist = 0x0A07;
	private final static short Current_KeyGroup_NotSet = 0x0A08;

	/**
	 * Permission string passed to checkPermission before each request is sent.
	 */
	private final static String ARQ_KEYREL_PERM = "android.permission.ARQ_KEYREL";
	
	public ArqKeyRel(Context ctx)
	{
		super(ctx);
	}
	
	/**
	 * Sends the clear-all sub-command with no parameters. Unlike most methods it skips
	 * check83TypeRespond, so any respond other than KEYREL_SUCCESS maps straight to -2.
	 */
	public int clearAllKeyGroups()
	{
		String TAG = "ArqKeyRel.clearAllKeyGroups";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		checkPermission(ARQ_KEYREL_PERM);
		
		trans.setArqTimeOut();
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_CLEAR_ALL_KEYGRPS, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond != KEYREL_SUCCESS) {
			Log.e(TAG, "unknown error: respond = " + respond);
			return -2;
		}
		
		Log.i(TAG, "clear all key group success.");
		
		return 0;
	}
	
	/**
	 * Sends fid and gid to clear one group; respond codes map to -2 for invalid key type, -3 for
	 * invalid group id and -4 for anything else.
	 */
	public int clearSpeKeyGroup(int fid, int gid)
	{
		String TAG = "ArqKeyRel.clearSpeKeyGroup";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		checkPermission(ARQ_KEYREL_PERM);
		
		trans.setArqTimeOut();
		// fid and gid are narrowed to one byte each, so values above 255 wrap: gid 300 is sent as
		// 44 (300 - 256).
		trans.appendParameter((byte)fid);
		trans.appendParameter((byte)gid);
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_CLEAR_SPE_KEYGRP, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		// A non-zero result here is returned as is, before the respond code is examined.
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			Log.i(TAG, "clear specified key group success.");
			return 0;
		} else if (respond == KEYREL_INVALID_KEY_TYPE) {
			Log.e(TAG, "invalid key type.");
			return -2;
		} else if (respond == KEYREL_INVALID_KEY_GRPID) {
			Log.e(TAG, "invalid key group id.");
			return -3;
		}  else {
			Log.e(TAG, "unknown error: respond = " + respond);
			return -4;
		}
	}

	/**
	 * Payload is fid, gid, keylen and keylen key bytes, then either verlen, verlen verification
	 * bytes and exactly 4 bytes of valbuf, or a single 0 byte. Example: keylen 16 with verlen 8
	 * gives 1+1+1+16+1+8+4 = 32 bytes; with verbuf null or verlen 0 it is 1+1+1+16+1 = 20 bytes.
	 * Every argument check returns -2 before the permission check or any I/O.
	 */
	public int importMainKeyGroup(int fid, int gid, byte[] keybuf, int keylen, byte[] verbuf, int verlen, byte[] valbuf)
	{
		String TAG = "ArqKeyRel.importMainKeyGroup";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// Only 8- or 16-byte keys are accepted; keybuf may be longer, and only its first keylen
		// bytes are sent.
		if (keylen != 8 && keylen != 16) {
			Log.e(TAG, "bad args: keylen = " + keylen);
			return -2;
		}
		if (keybuf == null || keybuf.length < keylen) {
			if (keybuf == null) {
				Log.e(TAG, "Bad args: keybuf == null.");
			} else {
				Log.e(TAG, "bad args: keylen = " + keylen + "; keybuf.length = " + keybuf.length);
			}
			return -2;
		}
		if (verbuf != null && verbuf.length < verlen) {
			Log.e(TAG, "bad args: verlen = " + verlen + "; verbuf.length = " + verbuf.length);
			return -2;
		}
		if (valbuf != null && valbuf.length < 4) {
			Log.e(TAG, "Bad args: valbuf.length = " + valbuf.length);
			return -2;
		}
		// valbuf is required only when a verification block will be sent, the same verbuf != null
		// && verlen > 0 test used when building the payload; otherwise valbuf is ignored.
		if (valbuf == null && verbuf != null && verlen > 0) {
			Log.e(TAG, "Bad args: valbuf == null.");
			return -2;
		}		
		checkPermission(ARQ_KEYREL_PERM);
		
		trans.setArqTimeOut();
		trans.appendParameter((byte)fid);
		trans.appendParameter((byte)gid);
		trans.appendParameter((byte)keylen);
		trans.appendParameter(keybuf, keylen);		
		if (verbuf != null && verlen > 0) {
			trans.appendParameter((byte)verlen);
			trans.appendParameter(verbuf, verlen);
			trans.appendParameter(valbuf, 4);
		} else {
			trans.appendParameter((byte)0);
		}
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_IMPORT_MAIN_KEYGRP, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			Log.i(TAG, "import main key group success.");
			return 0;
		} else if (respond == KEYREL_INVALID_KEY_TYPE) {
			Log.e(TAG, "invalid key type.");
			return -3;
		} else if (respond == KEYREL_INVALID_KEY_GRPID) {
			Log.e(TAG, "invalid key group id.");
			return -4;
		} else if (respond == KEYREL_INVALID_KEY_LENGTH) {
			Log.e(TAG, "invalid key length.");
			return -5;
		} else {
			Log.e(TAG, "unknown error: respond = " + respond);
			return -6;
		}
	}
	
	/**
	 * Same checks and layout as importMainKeyGroup, with one extra byte, wktype, placed after gid
	 * and before keylen. The respond mapping adds KEYREL_INVALID_WKEY_TYPE as -5, which moves key
	 * length errors to -6 and unknown codes to -7.
	 */
	public int importWorkKeyGroup(int fid, int gid, int wktype, byte[] keybuf, int keylen, byte[] verbuf, int verlen, byte[] valbuf)
	{
		String TAG = "ArqKeyRel.importWorkKeyGroup";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if (keylen != 8 && keylen != 16) {
			Log.e(TAG, "bad args: keyLen = " + keylen);
			return -2;
		}
		
		if (keybuf == null || keybuf.length < keylen) {
			if (keybuf == null) {
				Log.e(TAG, "Bad args: keybuf == null");
			} else {
				Log.e(TAG, "bad args: keyLen = " + keylen + "; keybuf.length = " + keybuf.length);
			}
			return -2;
		}
		if (verbuf != null && verbuf.length < verlen) {
			Log.e(TAG, "bad args: verlen = " + verlen + "; verbuf.length = " + verbuf.length);
			return -2;
		}
		if (valbuf != null && valbuf.length < 4) {
			Log.e(TAG, "Bad args: valbuf.length = " + valbuf.length);
			return -2;
		}
		if (valbuf == null && verbuf != null && verlen > 0) {
			Log.e(TAG, "Bad args: valbuf == null.");
			return -2;
		}
		checkPermission(ARQ_KEYREL_PERM);
		
		trans.setArqTimeOut();
		trans.appendParameter((byte)fid);
		trans.appendParameter((byte)gid);
		trans.appendParameter((byte)wktype);
		trans.appendParameter((byte)keylen);
		trans.appendParameter(keybuf, keylen);
		if (verbuf != null && verlen > 0) {
			trans.appendParameter((byte)verlen);
			trans.appendParameter(verbuf, verlen);
			trans.appendParameter(valbuf, 4);
		} else {
			trans.appendParameter((byte)0);
		}
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_IMPORT_WORK_KEYGRP, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			Log.i(TAG, "import WORK key group success.");
			return 0;
		} else if (respond == KEYREL_INVALID_KEY_TYPE) {
			Log.e(TAG, "invalid key type.");
			return -3;
		} else if (respond == KEYREL_INVALID_KEY_GRPID) {
			Log.e(TAG, "invalid key group id.");
			return -4;
		} else if (respond == KEYREL_INVALID_WKEY_TYPE) {
			Log.e(TAG, "invalid Work key type.");
			return -5;
		} else if (respond == KEYREL_INVALID_KEY_LENGTH) {
			Log.e(TAG, "invalid key length.");
			return -6;
		} else {
			Log.e(TAG, "unknown error: respond = " + respond);
			return -7;
		}
	}

	/**
	 * Mirrors the payload and result mapping of clearSpeKeyGroup: -2 for invalid key type, -3 for
	 * invalid group id, -4 for any other code.
	 */
	public int setCurKeyGroup(int fid, int gid) {
		String TAG = "ArqKeyRel.setCurKeyGroup";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		checkPermission(ARQ_KEYREL_PERM);
		
		trans.setArqTimeOut();
		trans.appendParameter((byte)fid);
		trans.appendParameter((byte)gid);
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_SET_CURRENT_KEYGRP, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			Log.i(TAG, "set current key group success.");
			return 0;
		} else if (respond == KEYREL_INVALID_KEY_TYPE) {
			Log.e(TAG, "invalid key type.");
			return -2;
		} else if (respond == KEYREL_INVALID_KEY_GRPID) {
			Log.e(TAG, "invalid key group id.");
			return -3;
		}  else {
			Log.e(TAG, "unknown error: respond = " + respond);
			return -4;
		}
	}

	/**
	 * Fills the first two bytes of retbuf from a reply whose data must be exactly 2 bytes. Every
	 * failure after the I/O and check83TypeRespond steps returns -3, including a success respond
	 * that carries the wrong data length.
	 */
	public int getCurKeyGroup(byte[] retbuf)
	{
		String TAG = "ArqKeyRel.getCurKeyGroup";
		int ret = 0;
		int msglen = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if (retbuf == null || retbuf.length < 2) {
			if (retbuf == null) {
				Log.e(TAG, "Bad args: retbuf == null.");
			} else {
				Log.e(TAG, "Bad args: retbuf.length = " + retbuf.length + " < 2");
			}
			return -2;
		}		
		
		checkPermission(ARQ_KEYREL_PERM);
		
		trans.setArqTimeOut();
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_GET_CURRENT_KEYGRP, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			// A data length other than 2 is treated as failure even when respond is
			// KEYREL_SUCCESS, and control falls through to the -3 path.
			msglen = trans.getFrameDataLen();
			if (msglen != 2) {				
				Log.e(TAG, "Got Frame data length failed.");
			} else {
				ret = trans.getFrameData(retbuf, 0, 2);
				if (ret == 2) {
					return 0;
				}
			}
		}
		Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
		
		return -3;	
	}
	
	/**
	 * Copies one status byte into stabuf at offset 0; only null is rejected up front, and the
	 * array length is not tested here.
	 */
	public int getKeyGroupStatus(int fid, int gid, byte[] stabuf)
	{
		String TAG = "ArqKeyRel.getKeyGroupStatus";
		int ret = 0;
		int msglen = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if (stabuf == null) {
			Log.e(TAG, "Bad args: stabuf == null.");
			return -2;
		}						
		
		checkPermission(ARQ_KEYREL_PERM);

		trans.setArqTimeOut();
		trans.appendParameter((byte)fid);
		trans.appendParameter((byte)gid);
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_GET_KEYGRP_STATUS, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			msglen = trans.getFrameDataLen();
			if (msglen != 1) {				
				Log.e(TAG, "Got frame data length = " + msglen + "!= 1");
			} else {
				ret = trans.getFrameData(stabuf, 0, 1);
				if (ret == 1) {
					return 0;
				}
			}
		}

		// Also reached after a success respond with a bad data length. Respond is then
		// KEYREL_SUCCESS, matches neither branch and returns -5, the same as an unknown code.
		// Example: respond 0 with data length 3 logs the length and returns -5.
		if (respond == KEYREL_INVALID_KEY_TYPE) {
			Log.e(TAG, "invalid key type.");
			return -3;
		} else if (respond == KEYREL_INVALID_KEY_GRPID) {
			Log.e(TAG, "invalid key group id.");
			return -4;
		} else {
			Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
			return -5;
		}
	}
	
	/**
	 * Asks the device for a key injection and waits under a longer timeout. On success it returns
	 * the 4 reply data bytes converted by ArqConverts.bcd2Dec, so a success result is that value
	 * rather than 0. No check83TypeRespond step is done.
	 */
	public int keyInjection() {
		String TAG = "ArqKeyRel.keyInjection";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		checkPermission(ARQ_KEYREL_PERM);
		
		// 0xf * 6 * 1000 evaluates to 15 * 6 * 1000 = 90000, passed in place of the default used
		// by the no-argument setArqTimeOut.
		trans.setArqTimeOut(0xf * 6 * 1000);
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_GET_KEY_INJECTION, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			Log.i(TAG, "clear all key group success.");
			byte[] out = new byte[4];
			// out starts zero-filled, as every new Java array does, so any of the 4 bytes that
			// getFrameData leaves unfilled reach bcd2Dec as 0.
			trans.getFrameData(out, 0, 4);
			return (int) ArqConverts.bcd2Dec(out, 0, 4);
		} else if (respond == KEYREL_INVALID_KEY_INJECTION) {
			Log.e(TAG, "Key Inject Fail");
			return -2;
		} else {
			Log.e(TAG, "unknown error: respond = " + respond);
			return -3;
		}
	}
	
	/**
	 * Same flow and timeout as keyInjection but with the CRL sub-command;
	 * KEYREL_INVALID_CRL_INJECTION maps to -2 and any other non-success code to -3.
	 */
	public int crlInjection() {
		String TAG = "ArqKeyRel.crlInjection";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		checkPermission(ARQ_KEYREL_PERM);
		
		trans.setArqTimeOut(0xf * 6 * 1000);
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_GET_CRL_INJECTION, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			Log.i(TAG, "clear all key group success.");
			byte[] out = new byte[4];
			trans.getFrameData(out, 0, 4);
			return (int) ArqConverts.bcd2Dec(out, 0, 4);
		} else if (respond == KEYREL_INVALID_CRL_INJECTION) {
			Log.e(TAG, "Crl Inject Fail");
			return -2;
		} else {
			Log.e(TAG, "unknown error: respond = " + respond);
			return -3;
		}
	}
	
	/**
	 * Takes hex strings rather than byte arrays and sends no fid. The payload is gid, key length
	 * and key bytes, a check block or 0, KSN length and KSN bytes, then a KSN check block or 0.
	 * Each check block is the converted check data prefixed by its length, followed by the first 4
	 * bytes of the converted check value. The respond mapping matches importWorkKeyGroup.
	 */
	public int importDukptKeyGroup(int gid, String keybuf, String checkData, String checkValue, String ksn, String ksnCheckData, String ksnCheckValue)
	{
		String TAG = "ArqKeyRel.importDukptKeyGroup";
		Log.i(TAG, "enter into importDukptKeyGroup");
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if (keybuf == null) {
			Log.e(TAG, "Bad args: keybuf == null");
			return -2;
		}
		// The test counts characters of the string, so the key must be 16 or 32 characters long;
		// the length byte actually sent is the size of the converted array, not keybuf.length().
		if (keybuf.length() != 16 && keybuf.length() != 32) {
			Log.e(TAG, "bad args: keyLen = " + keybuf.length());
			return -2;
		}

		if (ksn == null) {
			Log.e(TAG, "Bad args: ksn == null");
			return -2;
		}
		checkPermission(ARQ_KEYREL_PERM);
		Log.i(TAG, "111111111");
		trans.setArqTimeOut();
		trans.appendParameter((byte)gid);
		byte[] bcd = ArqConverts.hexStr2HexByte(keybuf);
		trans.appendParameter((byte)bcd.length);
		trans.appendParameter(bcd, bcd.length);
		
		if (checkData != null) {
			bcd = ArqConverts.hexStr2HexByte(checkData);
			trans.appendParameter((byte)bcd.length);
			trans.appendParameter(bcd, bcd.length);
			// This check and those below return -2 after parameters have been appended but before
			// sendRecvMessage, so nothing reaches the device and the local transceiver goes out of
			// scope.
			if (checkValue == null) {
				Log.e(TAG, "Bad args: checkValue == null");
				return -2;
			}
			bcd = ArqConverts.hexStr2HexByte(checkValue);
			// Check values shorter than 4 bytes after conversion are rejected; longer ones are cut
			// to their first 4 bytes.
			if(bcd.length < 4 ) {
				Log.e(TAG, "Bad args: checkValue.length < 4");
				return -2;
			}
			trans.appendParameter(bcd, 4);
		} else {
			trans.appendParameter((byte)0);
		}
		Log.i(TAG, "222222");
		// ksn has no length rule; whatever its converted size, that size goes out as a single
		// length byte.
		bcd = ArqConverts.hexStr2HexByte(ksn);
		trans.appendParameter((byte)bcd.length);
		trans.appendParameter(bcd, bcd.length);
		
		// ksnCheckData and ksnCheckValue follow the same rules as checkData and checkValue,
		// including the -2 return when the value is missing or shorter than 4 bytes.
		if(ksnCheckData != null) {
			bcd = ArqConverts.hexStr2HexByte(ksnCheckData);
			trans.appendParameter((byte)bcd.length);
			trans.appendParameter(bcd, bcd.length);
			if (ksnCheckValue == null) {
				Log.e(TAG, "Bad args: checkValue == null");
				return -2;
			}
			bcd = ArqConverts.hexStr2HexByte(ksnCheckValue);
			if(bcd.length < 4 ) {
				Log.e(TAG, "Bad args: checkValue.length < 4");
				return -2;
			}
			trans.appendParameter(bcd, 4);
		} else {
			trans.appendParameter((byte)0);
		}
		Log.i(TAG, "33333");
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_IMPORT_DUKPT_KEYGRP, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			Log.i(TAG, "import WORK key group success.");
			return 0;
		} else if (respond == KEYREL_INVALID_KEY_TYPE) {
			Log.e(TAG, "invalid key type.");
			return -3;
		} else if (respond == KEYREL_INVALID_KEY_GRPID) {
			Log.e(TAG, "invalid key group id.");
			return -4;
		} else if (respond == KEYREL_INVALID_WKEY_TYPE) {
			Log.e(TAG, "invalid Work key type.");
			return -5;
		} else if (respond == KEYREL_INVALID_KEY_LENGTH) {
			Log.e(TAG, "invalid key length.");
			return -6;
		} else {
			Log.e(TAG, "unknown error: respond = " + respond);
			return -7;
		}
	}
	
	/**
	 * Passes offset 1 and length msglen - 1 to getFrameData and returns the count it reports.
	 * Example: a reply data length of 11 asks for 10 bytes at offset 1 and returns 10 when
	 * getFrameData reports 10. A non-success respond or a different count returns -3.
	 */
	public int getCurrKsn(byte[] ksn)
	{
		String TAG = "ArqKeyRel.getCurrKsn";
		int ret = 0;
		int msglen = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// Only a null or empty array is rejected; the size of ksn is compared against 1 and
		// nothing more.
		if (ksn == null || ksn.length < 1) {
			if (ksn == null) {
				Log.e(TAG, "Bad args: retbuf == null.");
			} else {
				Log.e(TAG, "Bad args: retbuf.length = " + ksn.length + " < 1");
			}
			return -2;
		}						
		
		trans.setArqTimeOut();
		
		checkPermission(ARQ_KEYREL_PERM);
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_GET_KSN, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			msglen = trans.getFrameDataLen();
			ret = trans.getFrameData(ksn, 1, msglen - 1);
			if (ret == (msglen - 1)) {
				return ret;
			}
			Log.e(TAG, "Got Frame data length failed.");
		} 

		Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
		return -3;
	}
}
