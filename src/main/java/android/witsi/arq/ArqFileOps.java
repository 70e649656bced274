package android.witsi.arq;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * ArqFileOps.java - Class used for the file operations.
 *
 */
public class ArqFileOps extends ArqServerFunction {

    /**
     * Command type shared by every request in this class; the CMD_FILEOPS_* values select the
     * operation within it.
     */
    private static final byte  CMD_TYPE_FILEOPS     = (byte)0x08;

    private static final byte  CMD_FILEOPS_OPEN     = 0x01;
    private static final byte  CMD_FILEOPS_CLOSE    = 0x02;
    private static final byte  CMD_FILEOPS_READ     = 0x03;
    private static final byte  CMD_FILEOPS_WRITE    = 0x04;
    private static final byte  CMD_FILEOPS_LSEEK    = 0x05;
    private static final byte  CMD_FILEOPS_UNLINK   = 0x06;
    private static final byte  CMD_FILEOPS_GETSIZE  = 0x07;

    /**
     * Status codes read from the reply frame. Each failure code is matched only by the operation
     * of the same name, and GETSIZE has no failure code of its own.
     */
    private static final short FILEOPS_SUCCESS      = 0x0000;
    private static final short FILEOPS_OPEN_FAILED  = (short) 0x0801;
    private static final short FILEOPS_CLOSE_FAILED = (short) 0x0802;
    private static final short FILEOPS_READ_FAILED  = (short) 0x0803;
    private static final short FILEOPS_WRITE_FAILED = (short) 0x0804;
    private static final short FILEOPS_LSEEK_FAILED = (short) 0x0805;
    private static final short FILEOPS_UNLINK_FAILED= (short) 0x0806;

    private static final String ARQ_FILEOPS_PERM    = "android.permission.ARQ_FILEOPS";

    public ArqFileOps(Context context) {
        super(context);
    }

    /** 
     * Open or create the file.
     * 
     * @param filename  File name to be opened or created. The max length is 13.
     * @param mode      Open mode, passed to the ARQ server.
     * @return >=0      If the operation succeeds. Return the file handle.
     *         <0       If the operation failed. Return the error code,
     *                  -1       IO error
     *                  -2       Bad arguments
     *                  -3       Open or create file failed
     *                  -4       Unknow error returned from the ARQ server
     */
    public int open(String filename, int mode) {
        final String TAG = "ArqFileOps.open";
        int ret = 0;
        short respond = 0;
        byte[] buf;
        byte[] bcd = new byte[4];
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // The limit counts characters. US-ASCII encodes one byte per character, so the name stays
        // within 13 bytes and its length fits the single length byte sent below.
        if (null == filename || filename.length() > 13) {

            if (null == filename) {
                Log.e(TAG, "Bad args: filename == null.");
            } else {
                Log.e(TAG, "Bad args: filename.length = " + filename.length() 
                    + " > 13");
            }

            return -2;
        }

        // Permission is checked only after the arguments pass, so bad arguments return -2 without
        // any permission check.
        checkPermission(ARQ_FILEOPS_PERM);

        trans.setArqTimeOut();

        try {
            // US-ASCII must be supported by every Java platform, so the catch below is not
            // expected to run.
            buf = filename.getBytes("US-ASCII");

            // Request layout: one mode byte (only the low 8 bits of mode are sent), one
            // name-length byte, then the name bytes.
            trans.appendParameter((byte)mode);  //1 
            trans.appendParameter((byte)buf.length);    //2
            trans.appendParameter(buf, buf.length);

        } catch(UnsupportedEncodingException e){
            Log.e(TAG, "Unsupported character set, bad args");
            return -2;
        }

        ret = sendRecvMessage(CMD_TYPE_FILEOPS, CMD_FILEOPS_OPEN, trans);

        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        // A non-zero result here is returned unchanged, so callers can get codes other than those
        // listed in the method comment.
        ret = trans.check50TypeRespond();
        if (ret != 0) {
            return ret;
        }

        respond = trans.getFrameRespond();
        // On success the reply must carry exactly 4 data bytes, the handle in BCD. Any other
        // length falls through to the -4 path, with ret holding that length for the log.
        if (respond == FILEOPS_SUCCESS) {
            ret = trans.getFrameDataLen();
            if (ret == 4) {
                ret = trans.getFrameData(bcd, 0, 4);
                if (ret == 4) {
                    return (int)ArqConverts.bcd2Dec(bcd, 4);
                }
            } else {
                Log.e(TAG, "Frame data length = " + ret + " != 4");
            }

        } 
        if (respond == FILEOPS_OPEN_FAILED) {
            Log.e(TAG, "open or create file failed.");
            return -3;
        }

        Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
        return -4;
    }

    /** 
     * Close the file.
     * 
     * @param handle    File handle returned from the open().
     * @return 0        If the operation succeeds. 
     *         <0       If the operation failed. Return the error code,
     *                  -1       IO errror
     *                  -2       Bad arguments
     *                  -3       File close failed
     *                  -4       Unknow error returned from the ARQ server
     */
    public int close(int handle) {
        final String TAG = "ArqFileOps.close";
        int ret = 0;
        short respond = 0;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // Only a negative handle is rejected here; any other value is passed on to the server.
        if ( handle < 0) {
            Log.e(TAG, "Bad args.");
            return -2;
        }

        checkPermission(ARQ_FILEOPS_PERM);

        trans.setArqTimeOut();

        // The handle is sent as 4 BCD bytes, the same width open() reads it back in.
        trans.appendParameterDec2Bcd(handle, 4);    //1-4

        ret = sendRecvMessage(CMD_TYPE_FILEOPS, CMD_FILEOPS_CLOSE, trans);

        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        ret = trans.check50TypeRespond();
        if (ret != 0) {
            return ret;
        }

        respond = trans.getFrameRespond();
        if (respond == FILEOPS_SUCCESS) {
            Log.i(TAG, "file close success.");
            return 0;
        }
        if (respond == FILEOPS_CLOSE_FAILED) {
            Log.e(TAG, "file close failed.");
            return -3;
        }

        Log.e(TAG, "unknown error: respond = " + respond);
        return -4;
    }

    /** 
     * Reading byte from the file.
     * 
     * @param handle    File handle returned from the open().
     * @param rbuf      Output buffer.
     * @param rlen      Request bytes will be read.
     * @return   >=0    Number of read bytes.
     *           <0     If the operation failed. Return the error code,
     *                  -1       IO error
     *                  -2       Bad arguments
     *                  -3       Reading failed
     *                  -4       Unknow error returned from the ARQ server
     */
    public int read(int handle, byte[] rbuf, int rlen) {
        final String TAG = "ArqFileOps.read";
        int ret = 0;
        short respond = 0;
        byte[] bcd = new byte[2];
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if (handle < 0) {
            Log.e(TAG, "Bad args: handle = " + handle);
            return -2;
        }
        // 1020 is the largest count one request may ask for, so longer reads must be split by the
        // caller. A count of 0 is accepted.
        if (rlen > 1020 || rlen < 0) {
            Log.e(TAG, "Bad args: rlen = " + rlen);
            return -2;
        }
        if (null == rbuf || rbuf.length < rlen) {
            if (null == rbuf) {
                Log.e(TAG, "Bad args: rbuf == null.");
            } else {
                Log.e(TAG, "Bad args: rbuf.length = " + rbuf.length + "; rlen = " + rlen);
            }
            return -2;
        }

        checkPermission(ARQ_FILEOPS_PERM);

        trans.setArqTimeOut();

        trans.appendParameterDec2Bcd(handle, 4);    // 1-4
        trans.appendParameterDec2Bcd(rlen, 2);      // 5-6

        ret = sendRecvMessage(CMD_TYPE_FILEOPS, CMD_FILEOPS_READ, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        ret = trans.check50TypeRespond();
        if (ret != 0) {
            return ret;
        }

        respond = trans.getFrameRespond();
        if (respond == FILEOPS_SUCCESS) {
            // The reply starts with a 2-byte BCD byte count. The copy below must return exactly
            // that many bytes, or the read is reported as -4.
            ret = trans.getFrameData(bcd, 0, 2);
            if (ret == 2) {
                int msglen = (int)ArqConverts.bcd2Dec(bcd, 2);
                ret = trans.getFrameData(rbuf, 2, msglen);
                // A short copy is not returned as a partial read; it falls through and ends in -4.
                if (ret == msglen) {
                    return msglen;
                }
            } else {
                Log.e(TAG, "Got 2-Bytes BCD failed.");
            }
        }
        if (respond == FILEOPS_READ_FAILED) {
            Log.e(TAG, "read file failed.");
            return -3;
        }

        Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
        return -4;
    }

    /** 
     * Writing byte to the file.
     * 
     * @param handle    File handle returned from the open().
     * @param wbuf      Input buffer.
     * @param wlen      Request bytes will be written.
     * @return >=0      Number of bytes were written.
     *         <0       If the operation failed. Return the error code,
     *                  -1       IO error
     *                  -2       Bad arguments
     *                  -3       Writing failed
     *                  -4       Unknow error returned from the ARQ server
     */
    public int write(int handle, byte[] wbuf, int wlen) {
        final String TAG = "ArqFileOps.write";
        int ret = 0;
        short respond = 0;
        byte[] bcd = new byte[2];
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        
        if (handle < 0) {
            Log.e(TAG, "Bad args: handle = " + handle);
            return -2;
        }
        // 1018 data bytes plus the 4-byte handle and 2-byte length give at most 1024 parameter
        // bytes per request. Larger writes must be split by the caller.
        if (wlen > 1018 || wlen < 0) {
            Log.e(TAG, "Bad args: wlen = " + wlen);
            return -2;
        }
        if (null == wbuf || wbuf.length < wlen) {
            if (null == wbuf) {
                Log.e(TAG, "Bad args: wbuf == null.");
            } else {
                Log.e(TAG, "Bad args: wbuf.length = " + wbuf.length + "; wlen = " + wlen);
            }
            return -2;
        }

        checkPermission(ARQ_FILEOPS_PERM);

        trans.setArqTimeOut();

        trans.appendParameterDec2Bcd(handle, 4);    // 1-4
        trans.appendParameterDec2Bcd(wlen, 2);      // 5-6
        // Only the first wlen bytes of wbuf are sent.
        trans.appendParameter(wbuf, wlen);

        ret = sendRecvMessage(CMD_TYPE_FILEOPS, CMD_FILEOPS_WRITE, trans);

        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        ret = trans.check50TypeRespond();
        if (ret != 0) {
            return ret;
        }

        respond = trans.getFrameRespond();
        if (respond == FILEOPS_SUCCESS) {

            // The first 2 reply bytes are the BCD count the server reports as written, and that
            // count is returned as is.
            ret = trans.getFrameData(bcd, 0, 2);
            if (ret == 2) {
                return (int)ArqConverts.bcd2Dec(bcd, 2);
            }
        } 
        if (respond == FILEOPS_WRITE_FAILED) {
            Log.e(TAG, "write file failed.");
            return -3;
        }

        Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
        return -4;
    }

    /** 
     * Change file pointer position to the indicated location.
     * 
     * @param handle    File handle returned from the open().
     * @param offset    Offset to file pointer.
     * @param mode      Seek mode, passed to the ARQ server.
     * @return  >=0     Value returned from the ARQ server.
     *          <0      If the operation failed. Return the error code,
     *                  -1       IO error
     *                  -2       Bad arguments
     *                  -3       File lseek failed
     *                  -4       Unknow error returned from the ARQ server
     */
    public int lseek(int handle, int offset, int mode) {
        final String TAG = "ArqFileOps.lseek";
        int ret = 0;
        short respond = 0;
        byte[] bcd = new byte[4];
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if (handle < 0) {
            Log.e(TAG, "Bad args: handle = " + handle);
            return -2;
        }

        checkPermission(ARQ_FILEOPS_PERM);

        trans.setArqTimeOut();

        trans.appendParameterDec2Bcd(handle, 4);    // 1-4
        // The offset is sent as 4 BCD bytes, and the following mode byte carries only the low 8
        // bits of mode.
        trans.appendParameterDec2Bcd(offset, 4);    // 5-8
        trans.appendParameter((byte)mode);          // 9

        ret = sendRecvMessage(CMD_TYPE_FILEOPS, CMD_FILEOPS_LSEEK, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        ret = trans.check50TypeRespond();
        if (ret != 0) {
            return ret;
        }

        respond = trans.getFrameRespond();
        if (respond == FILEOPS_SUCCESS) {
            // Unlike open(), the reply length is not checked here; only the first 4 bytes are read
            // as the BCD result.
            ret = trans.getFrameData(bcd, 0, 4);
            if (ret == 4) {
                return (int)ArqConverts.bcd2Dec(bcd, 4);
            }
        }
        if (respond == FILEOPS_LSEEK_FAILED) {
            Log.e(TAG, "lseek file failed.");
            return -3;
        }

        Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
        return -4;
    }

    /** 
     * Unlink the file.
     * 
     * @param filename  File name to be unlinked.
     * @return  0       If the operation succeeds.
     *          <0      If the operation failed. Return the error operator, 
     *                  -1       IO error
     *                  -2       Bad arguments
     *                  -3       File unlink failed
     *                  -4       Unknow error returned from the ARQ server
     */
    public int unlink(String filename) {
        final String TAG = "ArqFileOps.unlink";
        int ret = 0;
        short respond = 0;
        byte[] buf;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if (null == filename || filename.length() > 13) {

            if (null == filename) {
                Log.e(TAG, "Bad args: filename == null.");
            } else {
                Log.e(TAG, "Bad args: filename.length = " + filename.length() 
                    + " > 13");
            }

            return -2;
        }

        checkPermission(ARQ_FILEOPS_PERM);

        trans.setArqTimeOut();

        try {
            buf = filename.getBytes("US-ASCII");

            // Unlike open(), this request has no mode byte, only the name length and the name.
            trans.appendParameter((byte)buf.length);
            trans.appendParameter(buf, buf.length);

        } catch(UnsupportedEncodingException e){
            Log.e(TAG, "Unsupported character set, bad args");
            return -2;
        }

        ret = sendRecvMessage(CMD_TYPE_FILEOPS, CMD_FILEOPS_UNLINK, trans);

        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        }

        ret = trans.check50TypeRespond();
        if (ret != 0) {
            return ret;
        }

        respond = trans.getFrameRespond();
        // A successful unlink carries no data; only the status code is checked.
        if (respond == FILEOPS_SUCCESS) {
            Log.i(TAG, "unlink file success.");
            return 0;
        }
        if (respond == FILEOPS_UNLINK_FAILED) {
            Log.e(TAG, "unlink file failed.");
            return -3;
        }

        Log.e(TAG, "unknown error: respond = " + respond);
        return -4;
    }

   /**
    * Get the file size.
    *
    * @param filename  File name to be get the file size.
    * @return  >=0     File size, if the operation succeeds.
    *          <0      If the operation failed.
    *                  -1       IO error
    *                  -2       Bad arguments
    *                  -3       Unknow error returned from the ARQ server
    */
   public int getFileSize(String filename) {
      final String TAG = "ArqFileOps.getFileSize";
      int ret = 0;
      short respond = 0;
      byte[] buf;
      byte[] bcd = new byte[4];
      ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

      if (null == filename || filename.length() > 13) {

         if (null == filename) {
            Log.e(TAG, "Bad args: filename == null.");
         } else {
            Log.e(TAG, "Bad args: filename.length = " + filename.length() 
                  + " > 13");
         }

         return -2;
      }

      checkPermission(ARQ_FILEOPS_PERM);

      trans.setArqTimeOut();

      try {
         buf = filename.getBytes("US-ASCII");

         trans.appendParameter((byte)buf.length);
         trans.appendParameter(buf, buf.length);

      } catch(UnsupportedEncodingException e){
         Log.e(TAG, "Unsupported character set, bad args");
         return -2;
      }

      ret = sendRecvMessage(CMD_TYPE_FILEOPS, CMD_FILEOPS_GETSIZE, trans);

      if (ret < 0) {
         Log.e(TAG, "IO Error!");
         return -1;
      }

      ret = trans.check50TypeRespond();
      if (ret != 0) {
         return ret;
      }

      respond = trans.getFrameRespond();
      // There is no getsize failure code, so every failed or malformed reply ends in -3. Here -3
      // means an unknown error, not a specific failure.
      if (respond == FILEOPS_SUCCESS) {
         ret = trans.getFrameDataLen();
         if (ret == 4) {
            ret = trans.getFrameData(bcd, 0, 4);
            if (ret == 4) {
               return (int)ArqConverts.bcd2Dec(bcd, 4);                  
            }
         } else {
            Log.e(TAG, "Frame data length = " + ret + " != 4");
         }
      } 

      Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
      return -3;
   }

}
