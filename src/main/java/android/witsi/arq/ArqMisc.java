package android.witsi.arq;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ArqMisc extends ArqServerFunction{
	
 	private static final byte CMD_TYPE_MISC      = 0x0b ; //misc service
	private static final byte CMD_MISC_BUZZER    = 0x01; //buzzer ctl
	private static final byte CMD_MISC_LED       = 0x02; //light ctl
	private static final byte CMD_SET_DATE       = 0x03; //set system date
	private static final byte CMD_GET_DATE       = 0x04; //get system date
	private static final byte CMD_GET_RNG        = 0x05; //get random number
	private static final byte CMD_READ_NVSRAM    = 0x06; //read nvsram
	private static final byte CMD_WRITE_NVSRAM   = 0x07; //write nvsram
	private static final byte CMD_GET_SYSTEM_MSG = 0x08; //get system msg
	private static final byte CMD_SET_SYSTEM_MSG = 0x09; //set system msg
	private static final byte CMD_ENTER_SYS_CMD  = 0x0a; //enter config mode
	private static final byte CMD_GET_RDP_VER    = 0x0b; //get rdp version
	private static final byte CMD_TYPE_ECHO      = 0x00; //echo service
	private static final byte CMD_ID_ECHO        = 0x01; //ping process
	
	private static final short MISC_SUCCESS = 0x0000; //指令执行成功
	private static final short MISC_TIME_FORMAT_ERROR = 0x0b01; //日期格式错误
	private static final short MISC_NVSRAM_READ_FAILED = 0x0b02; //读NVSRAM失败
	private static final short MISC_NVSRAM_WRITE_FAILED = 0x0b03; //写NVSRAM失败
	private static final short MISC_SYSPARA_TYPE_ERROR = 0x0b04; //无效的系统参数类别
	
	private static final String ARQ_MISC_PERM = "android.permission.ARQ_MISC";
	

	public ArqMisc(Context ctx){
		super(ctx);
	}

	/*
	 * buzzerCtl
	 * Ctl Buzzer 
	 * @param repeat  int(>=1)		times of repetitive
	 * @param ontime  int(>=0)		buzzer on time
	 * @param offtime int(>=0)		buzzer off time
	 * @return int 0 on success; error code otherwise
	 */
	public int  buzzerCtl(int repeat, int ontime, int offtime){
		
		final String TAG = "ArqMisc.buzzerCtl";
		
		int ret = 0;
		short status = 0;
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		if(ontime < 0 || offtime < 0 || repeat <1){
			Log.e(TAG, "Bad args: ontime/offtime < 0 or repeat < 1");
			return -2;
		}
		
		int ms = (ontime+offtime)*repeat;
		if(ms < 1000)
			ms = 1500;
		else
			ms += 500;
		
		this.checkPermission(ARQ_MISC_PERM);
		
		trans.setArqTimeOut(ms);
		
		trans.appendParameter((byte)repeat);
		trans.appendParameterDec2Bcd(ontime, 4);
		trans.appendParameterDec2Bcd(offtime, 4);

		ret = this.sendRecvMessage(CMD_TYPE_MISC, CMD_MISC_BUZZER, trans);
		
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		status = trans.getFrameRespond();
		if(status == MISC_SUCCESS)
			return 0;
		
		Log.e(TAG, "unknown error: respond = " +  status);
		return -3;
		
	}
	 
	/*
	 * Light Control
	 * Control and get light status
	 * @param id int[1~4]
	 * @param onoff int[0/1] 0 - light off; 1- light on
	 * @return int 0 on success; error code otherwise
	 */
	public int  led(int id, int onoff){
		
		final String TAG = "ArqMisc.led";
		
		int ret = 0;
		short status = 0;
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		
		if(id < 1 || id > 4){
			Log.e(TAG, "Bad args: id = " + id);
			return -2;
		}
		
		this.checkPermission(ARQ_MISC_PERM);
		
		trans.setArqTimeOut();
		
		trans.appendParameter((byte)id);
		trans.appendParameter((byte)onoff);

		ret = this.sendRecvMessage(CMD_TYPE_MISC, CMD_MISC_LED, trans);
		
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		status = trans.getFrameRespond();
		if(status == MISC_SUCCESS){
			Log.i(TAG, "led control success.");
			return 0;
		}
		
		Log.e(TAG, "unknown error: respond = " +  status + "; ret = " + ret);
		return -3;
	}
	
	/*
	 * setDate
	 * Set CPU System Date 
	 * @param date 已字符串型表示的日期(YYYYMMDDhhmmss)
	 * @return int 0 on success; error code otherwise
	 */
	public int  setDate(String date){
		
		final String TAG = "ArqMisc.setDate";
		
		int ret = 0;
		short status = 0;
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if(date.length() != 14){
			Log.e(TAG, "Bad Args: date = " + date);
			return -2;
		}
		
		this.checkPermission(ARQ_MISC_PERM);
		
		trans.setArqTimeOut();
		
		
		try {
			byte[] buf=date.getBytes("US-ASCII");
			trans.appendParameter(buf, buf.length);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Unsupported character set, bad args");
			return -2;
		}

		ret = this.sendRecvMessage(CMD_TYPE_MISC, CMD_SET_DATE, trans);
		
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		status = trans.getFrameRespond();
		if(status == MISC_SUCCESS)
			return 0;
		else if(status == MISC_TIME_FORMAT_ERROR){
			Log.e(TAG, "Wrong date format.");
			return -3;
		}
		Log.e(TAG, "unknown error: respond = " +  status);
		return -4;
		
	}
	
	
	public int  setDateWithOutPermission(String date){
		
		final String TAG = "ArqMisc.setDateWithOutPermission";
		
		int ret = 0;
		short status = 0;
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if(date.length() != 14){
			Log.e(TAG, "Bad Args: date = " + date);
			return -2;
		}
		trans.setArqTimeOut();
		
		try {
			byte[] buf=date.getBytes("US-ASCII");
			trans.appendParameter(buf, buf.length);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Unsupported character set, bad args");
			return -2;
		}

		ret = this.sendRecvMessage(CMD_TYPE_MISC, CMD_SET_DATE, trans);
		
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		status = trans.getFrameRespond();
		if(status == MISC_SUCCESS)
			return 0;
		else if(status == MISC_TIME_FORMAT_ERROR){
			Log.e(TAG, "Wrong date format.");
			return -3;
		}
		Log.e(TAG, "unknown error: respond = " +  status);
		return -4;
		
	}
	
	
	
	/*
	 * Read CPU System Date 
	 * @return string 
	 */
	public String  getDate(){
		final String TAG = "ArqMisc.getDate";
		
		int ret = 0;
		short status = 0;
		byte[] date = new byte[14];
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		this.checkPermission(ARQ_MISC_PERM);
		
		trans.setArqTimeOut();
		
		
		ret = this.sendRecvMessage(CMD_TYPE_MISC, CMD_GET_DATE, trans);
		
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return null;
		}
		
		status = trans.getFrameRespond();
		if(status == MISC_SUCCESS){
			ret = trans.getFrameDataLen();
			if(ret == 14){
				ret = trans.getFrameData(date, 0, 14);
				if(ret == 14)
					return ArqConverts.asciiBytesToString(date);
				
			}else{
				Log.e(TAG, "Got frame data length = " + ret + " != 14");
			}
		}
		
		Log.e(TAG, "unknown error: respond = " +  status);
		return null;
		
	}	
	
	
	/*
	 *  Get Random Number
	 *  @param rng buffer to receive the generated random bytes
	 *  @param len number of bytes to generate, must not exceed the buffer length
	 *  @return int 0-success, error code < 0 otherwise
	 */
	public int  getRng(byte[] rng, int len){
		
		final String TAG = "ArqMisc.getRng";
		int ret = 0;
		int msglen = 0;
		short status = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if(rng == null || rng.length < len){
			
			if(rng == null)
				Log.e(TAG, "Bad args: rng == null.");
			else
				Log.e(TAG, "Bad args: rng.length = " + rng.length + "; len = " + len);
			return -2;
			
		}
		
		this.checkPermission(ARQ_MISC_PERM);
		
		trans.setArqTimeOut();
		trans.appendParameter((byte)len);
		ret = this.sendRecvMessage(CMD_TYPE_MISC, CMD_GET_RNG, trans);
		
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		status = trans.getFrameRespond();
		
		if(status == MISC_SUCCESS){
			msglen = trans.getFrameDataLen();
			if(msglen == len){
				ret = trans.getFrameData(rng, 0, len); //return byte length
				if(ret == len)
					return 0;
			}else{
				Log.e(TAG, "Got frame data length = " + msglen + " != " + len);
			}
		}
		
		Log.e(TAG, "unknown error: respond = " +  status + "; ret = " + ret);
		return -3;
		
	}
	
	/*
	 * Read Non-Volotile SRAM
	 * Read NVSRAM data.
	 * Args:
	 *   offset => int, 4-bytes or less in BCD format, offset in number
	 *   len    => int, 2-bytes or less in BCD format, bytes to read in number
	 *   rbuf   => destination to save received msg, must hold at least len bytes.
	 * @return: int 
	 * 		Actual bytes received;
	 *   	error code < 0 on error
	 */
	public int  readNvSram(int offset, int len, byte[] rbuf){
		
		final String TAG = "ArqMisc.readNvSram";
		int ret = 0;
		short status = 0;
		byte[] bcd = new byte[2];
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if(rbuf == null || rbuf.length < len){
			
			if(rbuf == null)
				Log.e(TAG, "Bad args: rbuf == null.");
			else
				Log.e(TAG, "Bad args: rbuf.length = " + rbuf.length + " < " + len);
			return -2;
			
		}
		
		this.checkPermission(ARQ_MISC_PERM);
		trans.setArqTimeOut();
		trans.appendParameterDec2Bcd(offset, 4);
		trans.appendParameterDec2Bcd(len, 2);
		
		ret = this.sendRecvMessage(CMD_TYPE_MISC, CMD_READ_NVSRAM, trans);
		
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		status = trans.getFrameRespond();
		if(status == MISC_SUCCESS){
			
			ret = trans.getFrameData(bcd, 0, 2);
			if(ret == 2){
				int msgLen = (int)ArqConverts.bcd2Dec(bcd, 2);
				if(msgLen < 0 || msgLen > rbuf.length){
					Log.e(TAG, "Got frame data length = " + msgLen + " > rbuf.length = " + rbuf.length);
					return -4;
				}
				ret = trans.getFrameData(rbuf, 2, msgLen);
				if(ret == msgLen)
					return msgLen;
			}
		}
		
		if(status == MISC_NVSRAM_READ_FAILED){
			Log.e(TAG, "Read nvsram failed." );
			return -3;
		}
		
		Log.e(TAG, "unknown error: respond = " +  status + "; ret = " + ret);
		return -4;
		
	}
	
	/*
	 * Write Non-Volotile SRAM
	 * Write NVSRAM data.
	 * @params 
	 *  offset 4-bytes or less in BCD format, offset in number
	 *  len    2-bytes or less in BCD format, bytes to write in number
	 *  wbuf   data to write into nvsram
	 *  데이터구역의 첫단어는 데이터의 길이를 나타내는 2BCD 데이터이다.
	 * @return  int
	 *         on success Actual bytes sent in number
	 *         error code < 0 otherwise
	 */
	public int  writeNvSram(int offset, int len, byte[] wbuf){
		
		final String TAG = "ArqMisc.writeNvSram";
		
		int ret = 0;
		int msgLen = 0;
		short status = 0;
		byte[] bcd = new byte[2];
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if(wbuf == null || wbuf.length < len){
			
			if(wbuf == null)
				Log.e(TAG, "Bad args: wbuf == null.");
			else
				Log.e(TAG, "Bad args: wbuf.length = " + wbuf.length + " < " + len);
			return -2;
			
		}
		this.checkPermission(ARQ_MISC_PERM);
		trans.setArqTimeOut();
		trans.appendParameterDec2Bcd(offset, 4);
		trans.appendParameterDec2Bcd(len, 2);
		trans.appendParameter(wbuf, len);

		ret = this.sendRecvMessage(CMD_TYPE_MISC, CMD_WRITE_NVSRAM, trans);
		
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		status = trans.getFrameRespond();
		if(status == MISC_SUCCESS){
			ret = trans.getFrameData(bcd, 0, 2);
			if(ret == 2){
				msgLen = (int)ArqConverts.bcd2Dec(bcd, 2);
				return msgLen;
			}
		}
		
		if(status == MISC_NVSRAM_WRITE_FAILED){
			Log.e(TAG, "Write nvsram failed." );
			return -3;
		}
		
		Log.e(TAG, "unknown error: respond = " +  status + "; ret = " + ret);
		return -4;
		
	}
	
	/*
	 * Get System Params
	 * 부분적인 시스템파라메터들을 읽는다。
	 * @param index 读取参数类型(>=1)
	 *  @param rbuf 收到的参数值,含长度。
	 *  @return int  大于等于0成功(参数长度)，小于0失败
	 */
	public int  getSystemInfo(int index, byte[] rbuf){
		
		final String TAG = "ArqMisc.getSystemMsg";
		
		int ret = 0;
		int msgLen = 0;
		short status = 0;
		byte[] num = new byte[1];
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if(rbuf == null || index < 1 ){
		
			Log.e(TAG, "Bad args: rbuf == null or index = " + index);
			return -2;
			
		}
		
		this.checkPermission(ARQ_MISC_PERM);
		trans.setArqTimeOut();
		trans.appendParameter((byte)index);
		
		ret = this.sendRecvMessage(CMD_TYPE_MISC, CMD_GET_SYSTEM_MSG, trans);
		
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		status = trans.getFrameRespond();
		if(status == MISC_SUCCESS){
			ret = trans.getFrameData(num, 0, 1);
			if(ret == 1){
				msgLen = num[0] & 0xff;
				if(msgLen > rbuf.length){
					Log.e(TAG, "Got frame data length = " + msgLen + " > rbuf.length = " + rbuf.length);
					return -4;
				}
				ret = trans.getFrameData(rbuf, 1, msgLen);
				if(ret == msgLen)
					return msgLen;
			}
		}
		
		if(status == MISC_SYSPARA_TYPE_ERROR){
			Log.e(TAG, "parameter type error." );
			return -3;
		}
		
		Log.e(TAG, "unknown error: respond = " +  status + "; ret = " + ret);
		return -4;
		
	}
	
	/*
	 * setSystemInfo
	 * 部分修改系统参数
	 * @param key 需修改的数据区域编号(>=1)
	 * @param value 新参数值
	 * @return int 0成功，小于0失败
	 */
	public int  setSystemInfo(int key, int value){
		
		final String TAG = "ArqMisc.setSystemMsg";
		
		int ret = 0;
		short status = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if(key < 1 ){
		
			Log.e(TAG, "Bad args: key = " + key);
			return -2;
			
		}
		this.checkPermission(ARQ_MISC_PERM);
		trans.setArqTimeOut();
		trans.appendParameter((byte)key);
		trans.appendParameter((byte)value);
		
		ret = this.sendRecvMessage(CMD_TYPE_MISC, CMD_SET_SYSTEM_MSG, trans);
		
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		status = trans.getFrameRespond();
		if(status == MISC_SUCCESS)
			return 0;
	
		if(status == MISC_SYSPARA_TYPE_ERROR){
			Log.e(TAG, "parameter type error." );
			return -3;
		}
		
		Log.e(TAG, "unknown error: respond = " +  status);
		return -4;
		
	}
	
	 /*
	  * 此命令要求底端进入与PC机交互AT指令状态
	  * @return int 0 -success; error code otherwise
	  */
	public int enterCmdMode(){
		
		final String TAG = "ArqMisc.enterCmdMode";
		int ret = 0;
		short status = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		this.checkPermission(ARQ_MISC_PERM);
		trans.setArqTimeOut(24*60*60*1000);//following communication with pc tools, 24 hours timeout
		
		ret = this.sendRecvMessage(CMD_TYPE_MISC, CMD_ENTER_SYS_CMD, trans);
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		
		status = trans.getFrameRespond();
		if(status == MISC_SUCCESS)
			return 0;
	
		Log.e(TAG, "unknown error: respond = " +  status);
		return -2;
		
	}
	 
	/*
	 * get the radio data processing version
	 * @param ver buffer to receive the version string from radio
	 *  byte0 -- 版本长度
	 *  byte1-byte_x -- 版本
	 * @return int version length on success; error code < 0 otherwise
	 */
	public int getRdpVer(byte[] ver){
		
		final String TAG = "ArqMisc.getRdpVer";
		
		int ret = 0;
		short status = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		trans.setArqTimeOut();
		ret = this.sendRecvMessage(CMD_TYPE_MISC, CMD_GET_RDP_VER, trans);
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		
		status = trans.getFrameRespond();
		if(status == MISC_SUCCESS){
			byte[] len = new byte[1];
			trans.getFrameData(len, 0, 1);
			int verLen = len[0] & 0xff;
			if(ver == null || verLen > ver.length){
				Log.e(TAG, "Got version length = " + verLen + " exceeds ver buffer");
				return -2;
			}
			trans.getFrameData(ver, 1, verLen);
			
			return verLen;
		}
	
		Log.e(TAG, "unknown error: respond = " +  status);
		return -2;
		
	}
	
	
	public int echoWithOutPermission(int timeout){
		
		final String TAG = "ArqMisc.echoWithOutPermission";
		
		int ret = 0;
		short status = 0;
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		trans.setArqTimeOut(timeout);
		
		ret = this.sendRecvMessage(CMD_TYPE_ECHO, CMD_ID_ECHO, trans);
		if(ret < 0){
			Log.e(TAG, "IO Error! ret = " + ret);
			return -1;
		}
		
		
		status = trans.getFrameRespond();
		Log.e(TAG, "status  = " + status);
		
	
		return 0;
	}
}
