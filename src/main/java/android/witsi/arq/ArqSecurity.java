/*
 * Reads the security module status. getStatus checks the security permission and sends command
 * 0x01 of type 7 with no data through sendRecvMessage. On success it decodes the 8-byte reply as
 * GBK text into stabuf[0], so stabuf needs at least one element.
 */
package android.witsi.arq;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * 安全模块类
 * 
 */

public class ArqSecurity extends ArqServerFunction
{
	private static final byte CMD_TYPE_SECURITY = 7;
	private static final byte CMD_GET_STATUS = (byte) 0x01;
	
    //返回码宏定义
    private static final short SECURITY_SUCCESS = 0x0000; 		//表示数据包发送成功
    private static final short SECURITY_FAILED = 0x0701; 		//安全模块访问失败
    
	//设备权限宏定义
	private static final String ARQ_SECURITY_PERM = "android.permission.ARQ_SECURITY";
    
	public ArqSecurity(Context ctx) {
		super(ctx);
	}

	/**
	 * public int getStatus([OUT]String[] stabuf);
	 * 
	 * stabuf[0]:安全模块返回的8字节状态数据（按GBK解码）
	 * 
	 * @return 	  ==0:	获取成功
	 * @return	  <0:	失败
	 */
	public int getStatus(String[] stabuf) {
		int ret = 0;
		short respond = 0;
		// Only the first 8 of these 16 bytes are filled and decoded.
		byte[] tmp_buf = new byte[16];
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if(stabuf == null){
            Log.e("ArqSecurity.getStatus","Bad args: stabuf == null.");
            return -2;
        }

        checkPermission(ARQ_SECURITY_PERM);
		
		trans.setArqTimeOut();

		ret = sendRecvMessage(CMD_TYPE_SECURITY, CMD_GET_STATUS, trans);
		if (ret < 0) {
			Log.e("ArqSecurity.getStatus", "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond == SECURITY_SUCCESS) {

			// ret is reused for the data length, so the unknown-error log shows it. For example, a
			// 6-byte reply with respond 0 logs ret = 6 and returns -4.
			ret = trans.getFrameDataLen();
			if (ret == 8) {
				ret = trans.getFrameData(tmp_buf, 0, 8);
				if (ret == 8) {
					try {
						stabuf[0] = new String(tmp_buf, 0, 8, "GBK");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return 0;
				}
			} else {
				Log.e("ArqSecurity.getStatus", "Frame data length = " + ret + " != 8");
			}

		}

		// 0x0701 gives -3. Any other code, or a success respond with unusable data, gives -4.
		if (respond == SECURITY_FAILED) {
			Log.e("ArqSecurity.getStatus", "get security status failed.");
			return -3;
		} else {
			Log.e("ArqSecurity.getStatus", "unknown error: respond = " + respond
					+ "; ret = " + ret);
			return -4;
		}
	}
	
}
