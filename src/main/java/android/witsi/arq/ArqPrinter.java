/*
 * Wraps the printer command set of the ARQ link. Each public method checks the printer permission,
 * packs its arguments into a fresh ArqSimpleTransceiver and sends them as command type 0x09 with
 * its own command ID through sendRecvMessage. It then maps the device's two-byte respond code to a
 * small int. No state is kept between calls, since every call builds and discards its own
 * transceiver. Font, grey level, spacing, underline, text and images are set up by earlier calls,
 * and startPrinter is the call that tells the device to print. A negative result is -1 for a
 * failed exchange, while the other negatives mark bad arguments, the device's own failure code or
 * an unexpected code.
 */
package android.witsi.arq;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ArqPrinter extends ArqServerFunction {
	
	//ARQ打印服务数据包协议定义
	private static final byte CMD_TYPE_PRINTER = 0x09;
	/**
	 * Each command ID goes in the second header byte after CMD_TYPE_PRINTER. Each public method
	 * uses exactly one of these IDs.
	 */
	private static final byte CMD_PRINTER_INIT = (byte) 0x01;
	private static final byte CMD_FONT_INIT = (byte) 0x02;
	private static final byte CMD_GET_STATUS = (byte) 0x03;
	private static final byte CMD_SET_GREY = (byte) 0x04;
	private static final byte CMD_PRINT_DATA = (byte) 0x05;
	private static final byte CMD_PRINT_IMAGE = (byte) 0x06;
	private static final byte CMD_SET_SPACING = (byte)0x07;		//设置行列边距
	private static final byte CMD_SET_UNDERLINE = (byte)0x08;	//设置下划线
	private static final byte CMD_PRINT_SATRT = (byte)0x09;		//开始打印
	private static final byte CMD_PRINT_IMAGE_CONTINUE = (byte)0x0A;
	
	//返回码宏定义
    private static final short PRINTER_SUCCESS = 0x0000; 			//表示数据包发送成功
    /**
     * Most failure codes carry the printer type 0x09 in the high byte and the failing command's ID
     * in the low byte, for example init 0x01 gives 0x0901. Both image commands share 0x0906,
     * spacing and underline share 0x0907, and start printing answers with 0x0908.
     */
    private static final short PRINTER_INIT_FAILED = 0x0901; 		//表示打印机工作状态
    private static final short PRINTER_FONT_FAILED = 0x0902; 		//表示字体设置状态
    private static final short PRINTER_GET_STATE_FAILED = 0x0903; 	//表示打印机状态
    private static final short PRINTER_GREY_FAILED = 0x0904; 		//表示打印灰度等级设置状态
    private static final short PRINTER_PRINT_STRING_FAILED = 0x0905; //表示字符打印状态
    private static final short PRINTER_PRINT_IMAGE_FAILED = 0x0906; //表示位图打印状态
    private static final short PRINTER_FORMAT_FAILED = 0x0907; 		//表示设置打印格式状态
    private static final short PRINTER_START_FAILED = 0x0908; 		//表示开始打印状态
    
	//设备权限宏定义
	private static final String ARQ_PRINTER_PERM = "android.permission.ARQ_PRINTER";

	public ArqPrinter(Context ctx) {
		// Only obtains the shared ARQ manager through the superclass, so no printer-specific state
		// exists.
		super(ctx);
	}

	/***************************************************************************
	 * public int initPrinter();
	 * 初始化打印机。
	 * 
	 * @return ==  0        :初始化成功;
	 * @return <  0        :初始化失败。
	 **************************************************************************/
	public int initPrinter() {
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // A caller without ARQ_PRINTER_PERM gets a SecurityException thrown out of this method
        // rather than a return code, and nothing is sent.
        checkPermission(ARQ_PRINTER_PERM);
		
		// The no-argument form sets the timeout that sendRecvMessage reads back through
		// getArqTimeOut for every send attempt, resends included.
		trans.setArqTimeOut();
		
		// Only a negative result counts as a failed exchange here, and it covers both an oversized
		// frame and a manager error left after the resends inside sendRecvMessage.
		ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_PRINTER_INIT, trans);
		if (ret < 0) {
			Log.e("ArqPrinter.initPrinter", "IO Error!");
			return -1;
		}

		// The respond code is read only after the exchange succeeded. 0x0901 gives -2, 0 gives 0,
		// and any other code gives -3.
		respond = trans.getFrameRespond();
		if (respond == PRINTER_INIT_FAILED) {
			Log.e("ArqPrinter.initPrinter", "printer init failed.");
			return -2;
		} else if (respond == PRINTER_SUCCESS) {
			Log.i("ArqPrinter.initPrinter", "Printer init success.");
		} else {
			Log.e("ArqPrinter.initPrinter", "unknown error: respond = " + respond);
			return -3;
		}

		return 0;
	}

	/***************************************************************************
	 * public int setPrintFont(int hzFont, int ascFont);
	 * 设置打印机打印字体。
	 * 
	 * @param hzFont[IN]        :中文点阵大小；
	 * @param ascFont[IN]       :英文点阵大小；
	 * @return ==  0        :成功；
	 * @return <  0        :失败。
	 **************************************************************************/
	public int setPrintFont(int hzFont, int ascFont) {
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        checkPermission(ARQ_PRINTER_PERM);
		
		trans.setArqTimeOut();

		// Each size is cut to its low 8 bits, so 300 would go out as 44. The two bytes make up the
		// whole data domain, with the Chinese size first.
		trans.appendParameter((byte) hzFont);
		trans.appendParameter((byte) ascFont);

		ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_FONT_INIT, trans);
		if (ret < 0) {
			Log.e("ArqPrinter.setPrintFont","IO Error!");
			return -1;
		}

		// Same mapping as initPrinter but with failure code 0x0902. The empty success branch just
		// falls through to return 0.
		respond = trans.getFrameRespond();
		if (respond == PRINTER_FONT_FAILED) {
			Log.e("ArqPrinter.setPrintFont","printer font err.");
			return -2;
		} else if (respond == PRINTER_SUCCESS) {

		} else {
			Log.e("ArqPrinter.setPrintFont","unknown error: respond = " + respond
					+ "; ret = " + ret);
			return -3;
		}

		return 0;
	}

	/***************************************************************************
	 * public int getStatus(byte[] stabuf);
	 * 获取打印机的状态。
	 * 
	 * @param stabuf[OUT]    :大小为1字节的状态值；
	 * @return ==  0        :成功；
	 * @return <  0        :失败。
	 **************************************************************************/
	public int getStatus(byte[] stabuf) {
		int ret = 0;
		int msglen = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // This check comes before the permission check, so a null buffer returns -2 even for a
        // caller without permission.
        if(stabuf == null){
            Log.e("ArqPrinter.getStatus","Bad args: stabuf == null.");
            return -2;
        }

        checkPermission(ARQ_PRINTER_PERM);
		
		trans.setArqTimeOut();

		ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_GET_STATUS, trans);
		if (ret < 0) {
			Log.e("ArqPrinter.getStatus", "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (respond == PRINTER_SUCCESS) {

			// Success needs both a zero respond code and a data domain of exactly one byte, which
			// is copied into stabuf[0], so stabuf must hold at least one byte.
			msglen = trans.getFrameDataLen();
			if (msglen == 1) {
				ret = trans.getFrameData(stabuf, 0, 1);
				if (ret == 1) {
					return 0;
				}
			}else{
				Log.e("ArqPrinter.getStatus", "Got Frame data length failed.");
			}
		}
		
		// Reached when the respond was not success or the success reply was unusable. For example,
		// respond 0 with a 2-byte data domain logs the length error and then, since 0 is not
		// 0x0903, returns -4.
		if (respond == PRINTER_GET_STATE_FAILED) {
			Log.e("ArqPrinter.getStatus", "printer get state err.");
			return -3;
		} else {
			Log.e("ArqPrinter.getStatus", "unknown error: respond = " + respond
					+ "; ret = " + ret);
			return -4;
		}
	}

	/***************************************************************************
	 * public int setGrey(int grey);
	 * 设置灰度等级；
	 * 
	 * 
	 * @param grey[IN]        :灰度等级；
	 * @return ==  0        :成功；
	 * @return <  0        :失败。
	 **************************************************************************/
	public int setGrey(int grey) {
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        checkPermission(ARQ_PRINTER_PERM);
		
		trans.setArqTimeOut();

		// Only the low byte of grey is sent, as the single parameter.
		trans.appendParameter((byte) grey);

		ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_SET_GREY, trans);
		if (ret < 0) {
			Log.e("ArqPrinter.setHeatTime", "IO Error!");
			return -1;
		}

		// 0x0904 gives -2, 0 gives 0, and any other code gives -3.
		respond = trans.getFrameRespond();
		if (respond == PRINTER_GREY_FAILED) {
			Log.e("ArqPrinter.setHeatTime", "printer set grey err.");
			return -2;
		} else if (respond == PRINTER_SUCCESS) {
			Log.i("ArqPrinter.setHeatTime", "set heat time success.");
		} else {
			Log.e("ArqPrinter.setHeatTime", "unknown error: respond = "
					+ respond);
			return -3;
		}

		return 0;
	}

	/***************************************************************************
	 * public int printData(String data);
	 * 打印汉字， data 按GBK编码后不超过1022字节
	 * 
	 * 
	 * @param data[IN]		打印数据。
	 * @return ==  0        :成功；
	 * @return <  0        :失败。
	 **************************************************************************/
	public int printData(String data) {
		int ret = 0;
		short respond = 0;
		byte[] asc = null;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // The length is measured in GBK bytes because those are the bytes sent. The limit is
        // FRAME_DATALEN_MAX - 2 because a two-byte BCD length precedes the text in the data
        // domain. For example, 511 Chinese characters encode to 1022 bytes and pass, making a
        // 1024-byte domain, while 512 characters give 1024 bytes and return -2.
        try {
            if (data == null) {
                Log.e("ArqPrinter.printData", "Bad args: data == null.");
                return -2;
            } else if (data.getBytes("GBK").length > FRAME_DATALEN_MAX - 2) {
                Log.e("ArqPrinter.printData", "Bad args: data.length > "+(FRAME_DATALEN_MAX - 2));
                return -2;
            }
        } catch (UnsupportedEncodingException e1) {
            // If GBK is unsupported, the exception is only printed and execution goes on to the
            // permission check.
            e1.printStackTrace();
        }
		checkPermission(ARQ_PRINTER_PERM);
		
		trans.setArqTimeOut();

		try {
			// The text is encoded a second time here to get the bytes that are actually appended.
			asc = data.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The data domain is the text length as two BCD bytes followed by the raw GBK bytes.
		trans.appendParameterDec2Bcd(asc.length, 2);
		trans.appendParameter(asc, asc.length);

		ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_PRINT_DATA, trans);
		if (ret < 0) {
			Log.e("ArqPrinter.printData", "IO Error!");
			return -1;
		}

		// Argument errors were already returned as -2. Here 0x0905 gives -3 and any other non-zero
		// code gives -4.
		respond = trans.getFrameRespond();
		if (respond == PRINTER_PRINT_STRING_FAILED) {
			Log.e("ArqPrinter.printData", "printer data failed.");
			return -3;
		} else if (respond == PRINTER_SUCCESS) {

		} else {
			Log.e("ArqPrinter.printData", "unknown error: respond = " + respond
					+ "; ret = " + ret);
			return -4;
		}

		return 0;
	}

	/***************************************************************************
	 * public int printImage(int xsize, int ysize, int xpos, int num, byte[] img);
	 * 打印位图，位图数据长度最大为1024字节。
	 * 
	 * 
	 * @param xsize[IN]			图片宽度。
	 * @param ysize[IN]			图片高度。
	 * @param xpos[IN]			X方向偏移。
	 * @param num[IN]			Y方向像素次数。
	 * @param img[IN]			图片数据。
	 * @return ==  0        	:成功；
	 * @return <  0        		:失败。
	 **************************************************************************/
	public int printImage(int xsize, int ysize, int xpos, int num, byte[] img) {
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // A null image or one over FRAME_DATALEN_MAX bytes returns -2 before any permission check
        // or send.
        if(img == null){
            Log.e("ArqPrinter.printImage","Bad args: img == null.");
            return -2;
        }else if(img.length > FRAME_DATALEN_MAX){
            Log.e("ArqPrinter.printImage","Bad args: img.length > "+FRAME_DATALEN_MAX);
            return -2;
        }

        checkPermission(ARQ_PRINTER_PERM);
		
		trans.setArqTimeOut();

		// Parameter layout is width and height as two BCD bytes each, then x offset and count as
		// single low bytes, then the image length as two BCD bytes, then the image. Eight bytes
		// therefore precede the image, so a 100-byte image makes a 108-byte data domain. Two BCD
		// bytes hold at most four digits (BCD_2BYTES_MAX, 9999).
		trans.appendParameterDec2Bcd(xsize, 2);
		trans.appendParameterDec2Bcd(ysize, 2);
		trans.appendParameter((byte)xpos);
		trans.appendParameter((byte)num);
		trans.appendParameterDec2Bcd(img.length, 2);
		trans.appendParameter(img, img.length);

		ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_PRINT_IMAGE, trans);
		if (ret < 0) {
			Log.e("ArqPrinter.printImage", "IO Error!");
			return -1;
		}

		// 0x0906 gives -3 and any other non-zero code gives -4.
		respond = trans.getFrameRespond();
		if (respond == PRINTER_PRINT_IMAGE_FAILED) {
			Log.e("ArqPrinter.printImage", "printer image failed.");
			return -3;
		} else if (respond == PRINTER_SUCCESS) {
			Log.i("ArqPrinter.printImage", "Close printer success.");
		} else {
			Log.e("ArqPrinter.printImage", "unknown error: respond = "
					+ respond);
			return -4;
		}

		return 0;
	}

	/***************************************************************************
	 * public int printImageContinue(int no, byte[] img);
	 * 打印连续位图，位图数据长度最大为1000字节。
	 * 
	 * 
	 * @param no[IN]			图片序号			
	 * @param img[IN]			图片数据。
	 * @return ==  0        	:成功；
	 * @return <  0        		:失败。
	 **************************************************************************/
	public int printImageContinue(int no, byte[] img) {
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if(img == null){
            Log.e("ArqPrinter.printImageContinue","Bad args: img == null.");
            return -2;
        }else if(img.length > 1000){
            Log.e("ArqPrinter.printImageContinue","Bad args: img.length > 1000");
            return -2;
        }

        checkPermission(ARQ_PRINTER_PERM);
        
		trans.setArqTimeOut();

		// The sequence number goes out as its low byte only, so it wraps after 255, and 256 is
		// sent as 0.
		trans.appendParameter((byte)no);
		trans.appendParameterDec2Bcd(img.length, 2);
		trans.appendParameter(img, img.length);

		ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_PRINT_IMAGE_CONTINUE, trans);
		if (ret < 0) {
			Log.e("ArqPrinter.printImageContinue", "IO Error!");
			return -1;
		}

		// This shares failure code 0x0906 with printImage, so the two can't be told apart by code
		// alone.
		respond = trans.getFrameRespond();
		if (respond == PRINTER_PRINT_IMAGE_FAILED) {
			Log.e("ArqPrinter.printImageContinue", "printer image failed.");
			return -3;
		} else if (respond == PRINTER_SUCCESS) {
			Log.i("ArqPrinter.printImageContinue", "Close printer success.");
		} else {
			Log.e("ArqPrinter.printImageContinue", "unknown error: respond = "
					+ respond);
			return -4;
		}

		return 0;
	}
	
	
	/***************************************************************************
	 * public int setSpacing(int border, int column, int row);
	 * 设置打印边距。
	 * 
	 * 
	 * @param border[IN]		打印机左边界
	 * @param column[IN]		字符间距（从左到右）
	 * @param row[IN]			字符行距	
	 * @return ==  0        	:成功；
	 * @return <  0        		:失败。
	 **************************************************************************/
	public int setSpacing(int border, int column, int row) {
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        checkPermission(ARQ_PRINTER_PERM);
		
		trans.setArqTimeOut();

		// Three single low bytes are sent in the order left border, column gap, row gap.
		trans.appendParameter((byte)border);
		trans.appendParameter((byte)column);
		trans.appendParameter((byte)row);

		ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_SET_SPACING, trans);
		if (ret < 0) {
			Log.e("ArqPrinter.printImage", "IO Error!");
			return -1;
		}

		// 0x0907 is the formatting failure code that setUnderline checks as well. It gives -2
		// here, and other non-zero codes give -3.
		respond = trans.getFrameRespond();
		if (respond == PRINTER_FORMAT_FAILED) {
			Log.e("ArqPrinter.printImage", "printer set format err.");
			return -2;
		} else if (respond == PRINTER_SUCCESS) {
			Log.i("ArqPrinter.printImage", "Close printer success.");
		} else {
			Log.e("ArqPrinter.printImage", "unknown error: respond = "
					+ respond);
			return -3;
		}

		return 0;
	}
	
	/***************************************************************************
	 * public int setUnderline(boolean isOpen);
	 * 设置打印机是否有下划线。
	 * 
	 * 
	 * @param isOpen[IN]		true:有下划线 false:没有下划线
	 * @return ==  0        	:成功；
	 * @return <  0        	:失败。
	 **************************************************************************/
	public int setUnderline(boolean isOpen) {
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        checkPermission(ARQ_PRINTER_PERM);
		
		trans.setArqTimeOut();

		// The flag travels as a single byte, 1 for on and 0 for off.
		if (isOpen) {
			trans.appendParameter((byte) 1);
		} else {
			trans.appendParameter((byte)0);
		}

		ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_SET_UNDERLINE, trans);
		if (ret < 0) {
			Log.e("ArqPrinter.printImage", "IO Error!");
			return -1;
		}

		// Same mapping as setSpacing, because both share failure code 0x0907.
		respond = trans.getFrameRespond();
		if (respond == PRINTER_FORMAT_FAILED) {
			Log.e("ArqPrinter.printImage", "printer set format err.");
			return -2;
		} else if (respond == PRINTER_SUCCESS) {
			Log.i("ArqPrinter.printImage", "Close printer success.");
		} else {
			Log.e("ArqPrinter.printImage", "unknown error: respond = "
					+ respond);
			return -3;
		}

		return 0;
	}
	
	/***************************************************************************
	 * public int startPrinter();
	 * 当所有数据设置完成之后，开始打印
	 * 
	 * @return ==  0        	:成功；
	 * @return <  0        		:失败。
	 **************************************************************************/
	public int startPrinter() {
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        checkPermission(ARQ_PRINTER_PERM);
		
		trans.setArqTimeOut();

		// No parameters are appended, so the frame carries an empty data domain.
		ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_PRINT_SATRT, trans);
		if (ret < 0) {
			Log.e("ArqPrinter.printImage", "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		// 0x0908 gives -2, 0 gives 0, and any other code gives -3.
		if (respond == PRINTER_START_FAILED) {
			Log.e("ArqPrinter.printImage", "printer start print err.");
			return -2;
		} else if (respond == PRINTER_SUCCESS) {
			Log.i("ArqPrinter.printImage", "Close printer success.");
		} else {
			Log.e("ArqPrinter.printImage", "unknown error: respond = "
					+ respond);
			return -3;
		}

		return 0;
	}
	
}
