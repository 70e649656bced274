package android.witsi.arq;

import android.content.Context;
import android.util.Log;

/*
 * ArqIcc.java - Class used by smart card reader device.
 *
 */
public class ArqIcc extends ArqServerFunction {

   private static final byte CMD_TYPE_ICC = 0x04;

   private static final byte CMD_ICC_PRESENT = 0x01;
   private static final byte CMD_ICC_PWRUP = 0x02;
   private static final byte CMD_ICC_APDU = 0x03;
   private static final byte CMD_ICC_PWRDN = 0x04;

   /**
    * Status codes from the reply frame. ICC_BADARGS maps to -2, the same code as an argument
    * rejected locally.
    */
   private static final short ICC_SUCCESS =         0x0000;
   private static final short ICC_BADARGS =         0x0401;
   private static final short ICC_PWRUP_FAIL =      0x0402;
   private static final short ICC_APDU_FAIL =       0x0403;

   private static final String ARQ_ICC_PERM = "android.permission.ARQ_ICC";

   /**
    * ArqIcc Constructor.
    */
   public ArqIcc(Context context) {
      super(context);
   }

   /**
    * Get the current status of the slots.
    * 
    * @param status
    *           This is the buffer for getting the slot status. The length
    *           must >=5.
    * 
    * @return 0 if success, < 0 if failed.
    *         -1    IO errors
    *         -2    Bad argument
    *         -3    Unknown error code from the ARQ server
    */
   public int iccPresent(byte[] status) {
      final String TAG = "ArqIcc.iccPresent";
      int ret = 0;
      short respond = 0;
      ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

      // check parameters
      if (null == status || status.length < 5) {
         if (null == status) {
            Log.e(TAG, "Bad args: status == null");
         } else {
            Log.e(TAG, "Bad args: status.length = " + status.length + " < 5");
         }
         return -2;
      }

      checkPermission(ARQ_ICC_PERM);

      trans.setArqTimeOut();

      ret = sendRecvMessage(CMD_TYPE_ICC, CMD_ICC_PRESENT, trans); 

      if (ret < 0) {
         Log.e(TAG, "IO Error!");
         return -1;
      }

      // Unlike the file operations, there is no check50TypeRespond step; the status code is read
      // directly.
      respond = trans.getFrameRespond();
      if (respond == ICC_SUCCESS) {
         // Exactly 5 status bytes are copied into status, which is why its length must be at least
         // 5.
         ret = trans.getFrameData(status, 0, 5);
         if (ret == 5) {
            return 0;
         }
      } 

      Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
      return -3;
   }

   /**
    * Power up the ICC.
    * 
    * @param id
    *           Slot number.
    * @param atrbuf
    *           This is the buffer for getting the ATR.
    * 
    * @return >= 0 - ATR length. < 0 - Failed.
    *         -1    IO errors
    *         -2    Bad argument
    *         -3    Power up failed
    *         -4    Unknown error code from the ARQ server
    */
   public int iccPowerUp(int id, byte[] atrbuf) {
      final String TAG = "ArqIcc.iccPowerUp";
      int ret = 0;
      int msglen = 0;
      short respond = 0;
      byte[] bcd = new byte[2];
      ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

      // check parameters
      if (null == atrbuf) {
         Log.e(TAG, "Bad args: atrbuf == null");
         return -2;
      }

      checkPermission(ARQ_ICC_PERM);

      trans.setArqTimeOut();

      // Prepare data
      trans.appendParameter((byte) id);

      ret = sendRecvMessage(CMD_TYPE_ICC, CMD_ICC_PWRUP, trans);
      if (ret < 0) {
         Log.e(TAG, "IO Error!");
         return -1;
      }

      respond = trans.getFrameRespond();
      if (respond == ICC_SUCCESS) {
         // The ATR reply starts with a 2-byte BCD length. The copy below must return exactly that
         // many bytes, or the result is -4.
         ret = trans.getFrameData(bcd, 0, 2);
         if (ret == 2) {
            msglen = (int) ArqConverts.bcd2Dec(bcd, 2);
            ret = trans.getFrameData(atrbuf, 2, msglen);
            if (ret == msglen) {
               return msglen;
            }
         } else {
            Log.e(TAG, "Got 2-Bytes BCD failed.");
         }
      } else { // failed
         // After a failed power-up, slot 4 is powered down before the error is mapped. That
         // power-down makes its own exchange and its result is ignored, so respond is unaffected.
         // Only a non-success status triggers it, not a success reply with bad data.
         if (id == 4 ) {
            iccPowerDown(4);
         }
      }
      if (respond == ICC_BADARGS) {
         Log.e(TAG, "Bad args.");
         return -2;
      }
      if (respond == ICC_PWRUP_FAIL) {
         Log.e(TAG, "Icc power up failed.");
         return -3;
      }

      Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
      return -4;
   }

   /**
    * Send APDU command and get response from ICC.
    * 
    * @param id
    *           Slot number.
    * @param cmdbuf
    *           Buffer of APDU command
    * @param cmdlen
    *           Length of APDU command
    * @param recbuf
    *           Buffer used to receive APDU response.
    * @return >= 0 - Length of APDU response. < 0 - Failed.
    *         -1    IO errors
    *         -2    Bad argument
    *         -3    APDU operation failed
    *         -4    Unknown error code from the ARQ server
    */
   public int iccApdu(int id, byte[] cmdbuf, int cmdlen, byte[] recbuf) {
      final String TAG = "ArqIcc.iccApdu";
      int ret = 0;
      int reclen = 0;
      short respond = 0;
      byte[] bcd = new byte[2];
      ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

      // check parameters
      if (null == cmdbuf || cmdbuf.length < cmdlen) {
         if (null == cmdbuf) {
            Log.e(TAG, "Bad args: cmdbuf == null.");
         } else {
            Log.e(TAG, "Bad args: cmdbuf.length = " + cmdbuf.length + "; cmdlen = " + cmdlen);
         }
         return -2;
      }
      if (null == recbuf) {
         Log.e(TAG, "Bad args: recbuf == null.");
         return -2;
      }

      checkPermission(ARQ_ICC_PERM);

      trans.setArqTimeOut();

      // Prepare data
      trans.appendParameter((byte) id);
      // Request layout: slot byte, 2-byte BCD command length, then the first cmdlen bytes of
      // cmdbuf.
      trans.appendParameterDec2Bcd(cmdlen, 2);
      trans.appendParameter(cmdbuf, cmdlen);


      ret = sendRecvMessage(CMD_TYPE_ICC, CMD_ICC_APDU, trans);
      if (ret < 0) {
         Log.e(TAG, "IO Error!");
         return -1;
      }

      respond = trans.getFrameRespond();
      if (respond == ICC_SUCCESS) {
         ret = trans.getFrameData(bcd, 0, 2);
         if (ret == 2) {
            reclen = (int) ArqConverts.bcd2Dec(bcd, 2);
            ret = trans.getFrameData(recbuf, 2, reclen);
            if (ret == reclen) {
               return reclen;
            }
         } else {
            Log.e(TAG, "Got 2-Bytes BCD failed.");
         }
      } else { // failed
         // As in iccPowerUp(), a failed APDU on slot 4 powers that slot down, and the result of
         // the power-down is ignored.
         if (id == 4 ) {
            iccPowerDown(4); // Power off it because it fails.
         }
      }
      if (respond == ICC_BADARGS) {
         Log.e(TAG, "Bad args.");
         return -2;
      }
      if (respond == ICC_APDU_FAIL) {
         Log.e(TAG, "apdu operation failed.");
         return -3;
      }

      Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
      return -4;
   }

   /**
    * Power off ICC.
    * 
    * @param id
    *           Slot number.
    * @return 0 - Success. < 0 - Failed.
    *         -1    IO errors
    *         -2    Bad argument
    *         -3    Unknown error code from the ARQ server
    */
   public int iccPowerDown(int id) {
      final String TAG = "ArqIcc.iccPowerDown";
      int ret = 0;
      short respond = 0;
      ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

      checkPermission(ARQ_ICC_PERM);

      // Slot 4 gets a longer timeout, 5 * 1000 against 3 * 1000 for the other slots.
      if (id == 4) {
         trans.setArqTimeOut(5 * 1000);
      } else {
         trans.setArqTimeOut(3 * 1000);
      }

      // Prepare data
      trans.appendParameter((byte) id);

      // id is not checked locally; a bad slot number comes back as ICC_BADARGS and returns -2.
      ret = sendRecvMessage(CMD_TYPE_ICC, CMD_ICC_PWRDN, trans);
      if (ret < 0) {
         Log.e(TAG, "IO Error!");
         return -1;
      }

      respond = trans.getFrameRespond();
      if (respond == ICC_SUCCESS) {
         return 0;
      } 
      if (respond == ICC_BADARGS) {
         Log.e(TAG, "Bad args.");
         return -2;
      }

      Log.e(TAG, "unknown error: respond = " + respond);
      return -3;
   }
}
