/*
 * Holds the shared plumbing that ArqPrinter, ArqSecurity and ArqStatus build on. The constructor
 * looks up the "arq" system service, and checkPermission gates device calls. sendRecvMessage turns
 * a transceiver into a frame, exchanges it through the manager with resends, and marks the
 * transceiver as holding a reply. The remaining methods pass listener registration, shutdown,
 * one-way sends and ioctl straight to the manager.
 */
package android.witsi.arq;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 *
 * 设备功能类，提供服务框架的公共方法，该类的派生类实现具体的设备权限接口。
 * 
 */
public class ArqServerFunction {
	private static final String TAG = "ArqServerFunction";
	
	/** 数据包数据域的最大长度 */
    public static final int FRAME_DATALEN_MAX = 1024;
    /** Decimal 转BCD时候一般两位字节大小的数据的最大值*/
    public static final int BCD_2BYTES_MAX   =  9999;
    
    private Context mContext;
    private ArqManager mArqManager;

    public ArqServerFunction(Context ctx) {
        mContext = ctx;
        // A missing service is only logged, so construction still succeeds and later manager calls
        // depend on it being there.
        mArqManager = (ArqManager)mContext.getSystemService("arq");
        
        if (mArqManager == null) {
        	Log.e(TAG, "request ArqManager failed.");
        }
    }
   

    /**
     * 检查设备的权限，未授权时抛出SecurityException
     * 
     * @param permission:  权限
     */
    public void checkPermission(String permission) {
    	
    	Log.i(TAG, "checkCallingOrSelfPermission: " + permission);
    	
        // checkCallingOrSelfPermission passes if either the calling process of a binder call or
        // this process holds the permission.
        if (mContext.checkCallingOrSelfPermission(permission)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("ArqServerFunction: Requires permission: "
            		+ permission);
        }
    }
    
    
	/**
	 * 注册监听事件，这里把该函数写独立了出来，便于设备类直接调用。
	 * 
	 * @param cb
	 *            监听器
	 * @param value
	 *            监听的类型（只取低8位）。
	 */
    public void registerListener(ArqReceiverListener cb, int value) {
    	// Only the low 8 bits reach the manager, so 0x1FF becomes 0xFF.
    	value = value & 0xFF;
    	
    	mArqManager.registerListener(cb, value);
    }

    /**
     * 注销之前注册的监听器
     */
    public void unregisterListener(ArqReceiverListener cb)
    {
    	mArqManager.unregisterListener(cb);
    }
    
    /**
     * 该函数直接对应服务模块的关闭命令。
     */
    public int arqShutDown(int on)
    {
    	return mArqManager.arqShutDown(on);
    }
    

    /**
     *          发送数据包并在超时时间内接收数据包，如果收发成功，则返回0，
     * 上层可以通过ArqTransceiver的getFrameRespond()、getFrameData()等方法获得
     * 收到的数据包的信息。
     * 
     * @param cmdType:   发送数据包类型
     * @param cmdId:	             发送数据包命令
     * @param trans:	             数据包
     * @return	==0:    通信成功
     * @return	<0:     失败
     */
    public int sendRecvMessage(byte cmdType, byte cmdId, ArqTransceiver trans) {
    	// For ArqSimpleTransceiver a null frame means the data domain exceeded FRAME_DATALEN_MAX.
    	// It is returned as -2 before anything is sent.
    	byte[] arqbuf = trans.buildSendPackage(cmdType, cmdId);
    	
    	if(arqbuf == null) {
    		Log.e(TAG, "sendRecvMessage arqbuf == null.");
    		return -2;
    	}

    	// tmp keeps the built frame so that arqbuf can be restored to it before each resend.
    	byte[] tmp = new byte[arqbuf.length];
    	System.arraycopy(arqbuf, 0, tmp, 0, tmp.length);
    	
    	int timeout = trans.getArqTimeOut();
    	// The receive flag stays false until an exchange returns 0.
    	trans.setReceiveFlag(false);
        int ret = mArqManager.arqSendReceive(arqbuf, arqbuf.length,	timeout);
        
        /* 最多重发2次，每次重发前恢复原始数据包。
         */
    	for (int i=0; i<2; i++){
            if (ret != 0) {
            	Log.e(TAG, "Send or receive frame error, Code: " + ret);
            }else{
            	Log.i(TAG, "send and receive a frame success.");
            	trans.setReceiveFlag(true);
            }
            
        	int respond = trans.getFrameRespond();
        	
        	/* 响应码在[4,7]之间或返回-3时重发 */
        	if((respond >= 4 && respond <= 7) || ret == -3) {
        		trans.setReceiveFlag(false);
        		System.arraycopy(tmp, 0, arqbuf, 0, tmp.length);
        		ArqConverts.ProgramSleep(5);   //5ms  sleep
        		Log.e(TAG, "repeat sendRecvMessage arqbuf");
        		ret = mArqManager.arqSendReceive(arqbuf, arqbuf.length,	timeout);
        	}else{
        		break;
        	}
        }
    	
        // The result of the last exchange is returned unchanged, and on success the flag is set
        // again.
        if (ret != 0) {
        	Log.e(TAG, "Send or receive frame error, Code: " + ret);
        }else{
        	Log.i(TAG, "send and receive a frame success.");
        	trans.setReceiveFlag(true);
        }
    	
    	return ret;
    }
    
	/**
	 * 发送数据包并不等待接收包，如果发送成功，则返回0。
	 * 
	 * @param cmdType:   发送数据包类型
	 * @param cmdId:	             发送数据包命令
	 * @param trans:	             数据包
	 * @return	==0:   成功
	 * @return	!=0:   失败
	 */
	public int sendMessage(byte cmdType, byte cmdId, ArqTransceiver trans) {
		// Sends once, with no reply, no resend and no change to the receive flag.
		byte[] sdbuf = trans.buildSendPackage(cmdType, cmdId);

		if (sdbuf == null) {
			Log.e(TAG, "sendMessage with bad argument.");
			return -2;
		}

		int ret = mArqManager.arqSendFrame(sdbuf);

		if (ret != 0) {
			Log.e(TAG, "Send a frame error, Code: " + ret);
		} else {
			Log.i(TAG, "send a frame success.");
		}
		return ret;
	}
    
    /**
     * 透传命令，直接对底层ioctl的封装。
     */
    public int arqIoctl(int cmd, byte[] msg){
    	return mArqManager.arqIoctl(cmd, msg);
    }
    
}
