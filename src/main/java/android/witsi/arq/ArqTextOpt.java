package android.witsi.arq;

import android.content.Context;
import android.util.Log;

/**
 * Wraps the type 0x0C OTA download exchange: request, numbered data frames, then finish. Each call
 * builds its own transceiver with the 3000 ms default timeout.
 */
public class ArqTextOpt extends ArqServerFunction {
	/* Command */	
	private static final byte CMD_TYPE_TEXT = (byte) 0x0C;
		
	private static final byte CMD_OTA_DOWNLOAD = (byte) 0x05;
	private static final byte CMD_OTA_WRITE_DATA = (byte) 0x06;
	private static final byte CMD_OTA_DOWNLOAD_FINISH = (byte) 0x07;
	
	
	private static final short RESPONSE_SUCCESS = (short) 0x0;
	private static final short RESPONSE_CHECK_FILE_FAILED = (short) 0x0C02;
	private static final short RESPONSE_NOT_FOND_PARTITION = (short) 0x0C03;
	private static final short RESPONSE_TYPE_APP_ERROR = (short) 0x0C04;
	private static final short RESPONSE_APP_NOT_EXIST = (short) 0x0C05;
	
	public ArqTextOpt(Context context) {
		super(context);
	}

	/**
	 * Request the start of an OTA download.
	 * @return 0 success, -1 IO error, -2 format error, -3 unknown error.
	 */
	public int 
	OTADownload(){
		String TAG = "ArqTextOpt.OTADownload";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.setArqTimeOut();
		/* Send the OTA download Sub command and receive response */
		ret = sendRecvMessage(CMD_TYPE_TEXT, CMD_OTA_DOWNLOAD, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error !");
			return -1;
		}
		
		Log.i(TAG, "send a frame success");
		/* No info, just check respond */
		respond = trans.getFrameRespond();
		// getFrameRespond gives -1 when no frame came back, so that case ends in the unknown-error
		// branch. Respond words 1 to 7 count as a data format error. Any other nonzero word maps
		// to -3.
		if(respond == RESPONSE_SUCCESS) {
			Log.i(TAG, "request OTA download success.");
			return 0;
		}
		else if ((respond == 1) || (respond == 2) || (respond == 3)
				|| (respond == 4) || (respond == 5) || (respond == 6)
				|| (respond == 7)) {
			Log.e(TAG, "the format of data is error: " + respond);
			return -2;
		}
		else {
			Log.e(TAG, "unknown error: respond = " + respond);
			return -3;
		}
	}
	
	/**
	 * 
	 * @param num frame number
	 * @param data data of the frame
	 * @param frame_id receives the 2 bytes frame id returned by the device
	 * @return 0 success, -1 bad parameter, -2 IO error, -3 format error, else error.
	 */
	public short 
	OTAWrite(int num, byte[] data, byte[] frame_id) {
		String TAG = "ArqTextOpt.OTAWrite";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if (data == null) {
			Log.e(TAG, "Bad args : the data == null");
			return -1;
		}
		// Payloads that with the 2-byte frame number would not fit one frame are refused before
		// anything is sent.
		if (data.length > FRAME_DATALEN_MAX - 2) {
			Log.e(TAG, "Bad args : the data.length > " + (FRAME_DATALEN_MAX - 2));
			return -1;
		}


		// The request is the frame number as 2 BCD bytes, followed by the data bytes.
		trans.setArqTimeOut();
		/* Set the 2 bytes BCD number */
		trans.appendParameterDec2Bcd(num, 2);
		/* Set the data */
		trans.appendParameter(data, data.length);
		
		/* Send the OTA write data Sub command and receive response */
		ret = sendRecvMessage(CMD_TYPE_TEXT, CMD_OTA_WRITE_DATA, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error !");
			return -2;
		}
		
		Log.i(TAG, "send a frame success");
		respond = trans.getFrameRespond();
		if(respond == RESPONSE_SUCCESS) {
			Log.i(TAG, "write the data success.");
			int datalength = trans.getFrameDataLen();
			// Success needs exactly 2 reply data bytes copied into frame_id. If frame_id holds
			// fewer than 2 bytes, getFrameData returns -2 and the call ends with -4.
			if (datalength == 2) {
				ret = trans.getFrameData(frame_id, 0, 2);
				/* got a frame id */
				if (ret == 2) {		
					return 0;
				}
			} else {
				Log.e(TAG, "Got Frame data length failed.");
			}
		}
		else if ((respond == 1) || (respond == 2) || (respond == 3)
				|| (respond == 4) || (respond == 5) || (respond == 6)
				|| (respond == 7)) {
			Log.e(TAG, "the format of data is error" + respond);
			return -3;
		}
				
		Log.e(TAG, "unknown error: respond = " + respond);
		return -4;
	}
	
	/**
	 * Tells the device the download is finished, with total as 2 BCD bytes (four decimal digits).
	 * Returns 0 on success, -1 on IO error, -2 for respond 1..7 and -3 otherwise.
	 */
	public int OTADownloadEnd(int total) {
		String TAG = "ArqTextOpt.OTADownloadEnd";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.setArqTimeOut();
		trans.appendParameterDec2Bcd(total, 2);
		/* Send the OTA download finish Sub command and receive response */
		ret = sendRecvMessage(CMD_TYPE_TEXT, CMD_OTA_DOWNLOAD_FINISH, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error !");
			return -1;
		}
		
		Log.i(TAG, "send a frame success");
		/* No info, just check respond */
		respond = trans.getFrameRespond();
		if(respond == RESPONSE_SUCCESS) {
			Log.i(TAG, "request OTA download success.");
			return 0;
		}
		else if ((respond == 1) || (respond == 2) || (respond == 3)
				|| (respond == 4) || (respond == 5) || (respond == 6)
				|| (respond == 7)) {
			Log.e(TAG, "the format of data is error: " + respond);
			return -2;
		}
		else {
			Log.e(TAG, "unknown error: respond = " + respond);
			return -3;
		
		}
	}
}
