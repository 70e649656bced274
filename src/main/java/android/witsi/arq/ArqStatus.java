/*
 * Sends status-control commands of type 0x00 to the device. These are an echo that returns the
 * device's respond code as the status, plus sleep, reset, shutdown and leaving-factory commands
 * that carry no data. None of its methods checks a permission. Sleep, Reset, Close and
 * LeavingFactory report only whether the exchange worked and ignore the respond code.
 * CloseArqService and OpenArqService skip the frame path entirely and call the manager's shutdown
 * with 1 or 0.
 */
package android.witsi.arq;

import android.content.Context;
import android.util.Log;

/**
 * 设备状态类。
 * 
 */
public class ArqStatus extends ArqServerFunction {
	//ARQ状态服务数据包协议定义
	private static final byte CMD_TYPE_STATUS = 0x00;
	private static final byte CMD_STATUS_MODE = (byte) 0x01;
	private static final byte CMD_STATUS_SLEEP = (byte) 0x02;
	private static final byte CMD_STATUS_RESET = (byte) 0x03;
	private static final byte CMD_STATUS_CLOSE = (byte) 0x04;
	private static final byte CMD_STATUS_LEAVING = (byte) 0x05;

    //返回码宏定义
    private static final short STATUS_SUCCESS = 0x0000; 		//表示数据包发送成功
	
	public ArqStatus(Context ctx) {
		super(ctx);
	}

	/***************************************************************************
	 * public int echoWithOutPermission(int timeout);
	 * 获取当前设备状态，不检查权限
	 * 
	 * @return >=  0        :设备返回的状态码；
	 * @return <  0        :失败。
	 **************************************************************************/
	public int echoWithOutPermission(int timeout) {
		String TAG = "ArqStatus.echoWithOutPermission"; 
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// The caller's timeout replaces the default that the other methods set.
		trans.setArqTimeOut(timeout);

		ret = sendRecvMessage(CMD_TYPE_STATUS, CMD_STATUS_MODE, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error! ret = " + ret);
			return -1;
		}
		
		// Whatever respond code came back becomes the result, so 0 means success and a device code
		// is returned as it is, while a failed exchange gives -1 instead.
		ret = trans.getFrameRespond();
		
		Log.e(TAG, "status  = " + ret);
		
		return ret;
	}
	
	/***************************************************************************
	 * public int Sleep();
	 * 使设备进入休眠状态
	 *  
	 * @return ==  0        :成功；
	 * @return <  0        :失败。
	 **************************************************************************/
	public int Sleep() {
		String TAG = "ArqStatus.gotoSleep"; 
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut();

		// Only a negative exchange result fails. The respond code is never read, so a reply that
		// reports an error still gives 0.
		ret = sendRecvMessage(CMD_TYPE_STATUS, CMD_STATUS_SLEEP, trans);
		if (ret < 0) {
			Log.e(TAG, "Sleep Error! ret = " + ret);
			return -1;
		}
		
		return 0;
	}
	
	/***************************************************************************
	 * public int Reset();
	 * 使设备进入重启过程
	 *  
	 * @return ==  0        :成功；
	 * @return <  0        :失败。
	 **************************************************************************/
	public int Reset() {
		String TAG = "ArqStatus.reset"; 
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut();

		// As with Sleep, 0 here only means the exchange itself worked.
		ret = sendRecvMessage(CMD_TYPE_STATUS, CMD_STATUS_RESET, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error! ret = " + ret);
			return -1;
		}
		
		return 0;
	}
	
	/***************************************************************************
	 * public int Close();
	 * 使设备进入关机
	 *  
	 * @return ==  0        :成功；
	 * @return <  0        :失败。
	 **************************************************************************/
	public int Close() {
		String TAG = "ArqStatus.Close"; 
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut();

		// The device's respond code is ignored, so only a failed exchange returns -1.
		ret = sendRecvMessage(CMD_TYPE_STATUS, CMD_STATUS_CLOSE, trans);
		if (ret < 0) {
			Log.e(TAG, "ArqStatus.Close Error! ret = " + ret);
			return -1;
		}
		
		return 0;
	}
	
	/***************************************************************************
	 * public int LeavingFactory();
	 * 向设备发送出厂命令
	 *  
	 * @return ==  0        :成功；
	 * @return <  0        :失败。
	 **************************************************************************/
	public int LeavingFactory() {
		String TAG = "ArqStatus.LeavingFactory"; 
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut();

		// Again, only a failed exchange returns -1, whatever code the device answers with.
		ret = sendRecvMessage(CMD_TYPE_STATUS, CMD_STATUS_LEAVING, trans);
		if (ret < 0) {
			Log.e(TAG, "ArqStatus.Close Error! ret = " + ret);
			return -1;
		}
		
		return 0;
	}
	
	/***************************************************************************
	 * public int CloseArqService();
	 * 禁用所有服务
	 * 
	 *  
	 * @return 服务模块关闭命令的返回值。
	 **************************************************************************/
	public int CloseArqService()
	{
		// Passes 1 to the manager's shutdown, while OpenArqService passes 0.
		return arqShutDown(1);
	}
	
	/***************************************************************************
	 * public int OpenArqService();
	 * 开启所有服务
	 * 
	 *  
	 * @return 服务模块开启命令的返回值。
	 **************************************************************************/
	public int OpenArqService()
	{
		return arqShutDown(0);
	}
}
