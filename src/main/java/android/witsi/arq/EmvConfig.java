/*
 * Holds the EMV terminal parameters for a card reader and turns them into, or rebuilds them from,
 * a byte record whose fields always come in the same order. Plain settings live in fields with
 * setters and getters. Text settings are kept as zero-padded GB2312 byte arrays, and the two DOLs
 * are kept as hex-decoded bytes with their own lengths. Four groups of on/off options are stored
 * as small bit arrays: an enum constant's ordinal indexes a parallel short table whose high byte
 * picks the array byte and whose low byte is the bit mask. The constructor fills the bit arrays
 * with defaults, and outEmvConfig and inEmvConfig walk the fields in the same sequence, so a
 * record written by one can be read back by the other.
 */
package android.witsi.arq;

import android.util.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * 配置读卡器的EMV参数的类
 *
 */
public class EmvConfig implements Serializable{
	/* 参数状态 */
	public enum Status implements Serializable{
		/**
		 * getStatusVal writes each constant as a distinct power of two (1, 2, 4, 8, 16, 32), and
		 * getStatusEnum reads it back. The field holds one constant at a time, so only one bit is
		 * ever sent.
		 */
		BCTC_ENB,
		PBOC2_ENB,
		VISA_ENB,
		MASTERCARD_ENB,
		JCB_ENB,
		AMEX_ENB
	};
	
	/**
	 * A constant's ordinal indexes ICS_TABLE, so the constants and the table entries must keep the
	 * same order and count (40 each). Inserting or moving a constant without the matching table
	 * change makes every later option touch the wrong bit.
	 */
	public enum ICS implements Serializable{
		AS_Support_PSE,        			// =0x80
		AS_Support_CardHolder_Confirm,	// =0x40
		AS_Support_Prefferd_Order,	    // =0x20
		AS_Support_Partial_AID,         // =0x10
		AS_Support_Multi_Language,      // =0x08
		AS_Support_Common_Charset,      // =0x04
		/**
		 * These entries move to byte 1 of mIcs. DA_Support_IPKC_Revoc_Check is ordinal 6, and
		 * ICS_TABLE[6] = 0x0180, so icsOptSet ORs 0x80 into mIcs[1].
		 */
		DA_Support_IPKC_Revoc_Check,    // =0x0180
		DA_Support_Default_DDOL,        // =0x0140
		DA_Support_CAPKLoad_Fail_Action,// =0x0120
		DA_Support_CAPK_Checksum,       // =0x0110
		CV_Support_Bypass_PIN,          // =0x0280
		CV_Support_PIN_Try_Counter,     // =0x0240
		CV_Support_Fail_CVM,	        // =0x0220
		CV_Support_Amounts_before_CVM,   // =0x0210 
		CV_Support_Bypass_ALL_PIN,      // =0x0208
		TRM_Support_FloorLimit,         // =0x0380
		TRM_Support_RandomSelect,       // =0x0340
		TRM_Support_VelocityCheck,		// =0x0320 
		TRM_Support_TransLog,           // =0x0310 
		TRM_Support_ExceptionFile,	    // =0x0308 
		TRM_Support_AIPBased,	        // =0x0304 
		TRM_Use_EMV_LogPolicy,          // =0x0302 
		TAA_Support_TAC,	            // =0x0480 
		TAA_Support_DAC_before_1GenAC,  // =0x0440 
		TAA_Support_DAC_after_1GenAC,   // =0x0420 
		TAA_Support_Skip_DAC_OnlineFail,// =0x0410 
		TAA_Support_DAC_OnlineFail,     // =0x0408 
		TAA_Support_CDAFail_Detected,   // =0x0404 
		TAA_Support_CDA_Always_in_ARQC, // =0x0402 
		TAA_Support_CDA_Alawys_in_2TC,  // =0x0401 
		CP_Support_Force_Online,        // =0x0580 
		CP_Support_Force_Accept,        // =0x0540 
		CP_Support_Advices,             // =0x0520 
		CP_Support_Issuer_VoiceRef,	    // =0x0510 
		CP_Support_Batch_Data_Capture,  // =0x0508 
		CP_Support_Online_Data_capture,	// =0x0504 
		CP_Support_Default_TDOL,        // =0x0502 
		MISC_Support_Account_Select,    // =0x0680 
		MISC_Support_ISDL_Greater_than_128,		// =0x0640 
		MISC_Support_Internal_Date_Mana,         // =0x0620 
	};
	/* 高字节为字节下标，低字节为位掩码 */
	private final short[] ICS_TABLE = new short[]{
		0x0080, 0x0040, 0x0020, 0x0010, 0x0008, 0x0004,
		0x0180, 0x0140, 0x0120, 0x0110, 0x0280, 0x0240, 0x0220,
		0x0210, 0x0208, 0x0380, 0x0340, 0x0320, 0x0310, 0x0308,
		0x0304, 0x0302, 0x0480, 0x0440, 0x0420, 0x0410, 0x0408, 0x0404,
		0x0402, 0x0401, 0x0580, 0x0540, 0x0520, 0x0510, 0x0508,
		0x0504, 0x0502, 0x0680, 0x0640, 0x0620,	
	};
	
	/* 终端能力：付款人身份识别手段 */
	public enum CAP implements Serializable{
		/**
		 * Ordinals index CAP_TABLE, with the same ordering rule as ICS and ICS_TABLE.
		 */
		TC_Manual_Key_Entry,   		//=0x0080
		TC_Magnetic_Stripe,	   		//=0x0040
		TC_IC_With_Contacts,   		//=0x0020 
		TC_Plaintext_PIN,      		//=0x0180
		TC_Enciphered_PIN_Online,	//=0x0140 
		TC_Signature_Paper,    		//=0x0120 
		TC_Enciphered_PIN_Offline,	//=0x0110 
		TC_No_CVM_Required,    		//=0x0108 
		TC_Cardholder_Cert,    		//=0x0101 
		TC_SDA,                		//=0x0280 
		TC_DDA,                		//=0x0240 
		TC_Card_Capture,       		//=0x0220 
		TC_CDA,                		//=0x0208 
	};
	/**
	 * Thirteen entries, parallel to CAP by ordinal, whose high bytes 0 to 2 fit the 3-byte mCap.
	 * For example TC_Cardholder_Cert, ordinal 8, maps to 0x0101, which is bit 0x01 of byte 1.
	 */
	private final short[] CAP_TABLE = new short[] {
		0x0080, 0x0040, 0x0020, 0x0180, 0x0140, 0x0120, 0x0110, 
		0x0108, 0x0101, 0x0280, 0x0240, 0x0220, 0x0208
	};
	
	/* 持卡人的输入设备 */
	public enum ADD_CAP implements Serializable{
		/**
		 * Ordinals index ADD_CAP_TABLE, so constants and table entries must stay aligned one to
		 * one (27 each).
		 */
		ATC_Cash,                   //= 0x0080
		ATC_Goods,                  //= 0x0040 
		ATC_Services,              	//= 0x0020 
		ATC_Cashback,               //= 0x0010 
		ATC_Inquiry,               	//= 0x0008 
		ATC_Transfer,               //= 0x0004 
		ATC_Payment,                //= 0x0002
		ATC_Administrative,         //= 0x0001
		ATC_Cash_Deposit,          					//= 0x0180 
		ATC_Numeric_Keys,           //= 0x0280
		ATC_Alphabetic_Special_Keys,//= 0x0240 
		ATC_Command_Keys,           //= 0x0220 
		ATC_Function_Keys,          //= 0x0210 
		ATC_Print_Attendant,        //= 0x0380
		ATC_Print_Cardholder,   	//= 0x0340 
		ATC_Display_Attendant,  	//= 0x0320 
		ATC_Display_Cardholder, 	//= 0x0310 
		ATC_Code_Table_10,          //= 0x0302 
		ATC_Code_Table_9,       	//= 0x0301 
		ATC_Code_Table_8,        	//= 0x0480 
		ATC_Code_Table_7,       	//= 0x0440 
		ATC_Code_Table_6,       	//= 0x0420 
		ATC_Code_Table_5,       	//= 0x0410 
		ATC_Code_Table_4,        	//= 0x0408 
		ATC_Code_Table_3,       	//= 0x0404 
		ATC_Code_Table_2,       	//= 0x0402 
		ATC_Code_Table_1,        	//= 0x0401
	};
	/**
	 * Addresses bytes 0 to 4 of mAddCap. ATC_Code_Table_9, ordinal 18, is 0x0301, which is bit
	 * 0x01 of byte 3; ATC_Code_Table_10 shares byte 3 with mask 0x02.
	 */
	private final short[] ADD_CAP_TABLE = new short[] {
		0x0080, 0x0040, 0x0020, 0x0010, 0x0008, 0x0004, 0x0002,
		0x0001, 0x0180, 0x0280, 0x0240, 0x0220, 0x0210, 0x0380,
		0x0340, 0x0320, 0x0310,	0x0302, 0x0301, 0x0480, 0x0440,
		0x0420, 0x0410, 0x0408, 0x0404, 0x0402, 0x0401
	};
	
	/* 交易属性 */
	public enum TRANS_PROP implements Serializable{
		/**
		 * Ordinals index TRANS_PROP_TABLE, so all ten constants must stay aligned with its ten
		 * entries.
		 */
		EMV_PROP_MSD,       //= 0x0080
		EMV_PROP_PBOCCLSS,	//= 0x0040 
		EMV_PROP_QPBOC,     //= 0x0020
		EMV_PROP_PBOC,      //= 0x0010 	
		EMV_PROP_OFFLINE_ONLY,//= 0x0008
		EMV_PROP_ONLINEPIN, //= 0x0004
		EMV_PROP_SIGNATURE, //= 0x0002 
		EMV_PROP_ONLINEAC,  //= 0x0180
		EMV_PROP_CVM,		//= 0x0140 
		EMV_PROP_FDDA01,	//= 0x0380 
	};
	/**
	 * The high bytes used here are 0, 1 and 3. transPropSet and transPropUnSet therefore never
	 * touch byte 2 of the 4-byte mTransProp; it changes only when inEmvConfig copies a received
	 * record.
	 */
	private final short[] TRANS_PROP_TABLE = new short[] {
		0x0080, 0x0040, 0x0020, 0x0010, 0x0008, 0x0004, 0x0002,
		0x0180, 0x0140, 0x0380
	};

	/* 参数状态 */
	private Status mStatus = Status.BCTC_ENB;
	/* EC支持[0: 不支持；1：支持] */
	private boolean mEcIndicator = true;
	/* 小面额[0：不支持；1：支持] */
	private boolean mSmIndicator = true;
	
	/* 转换因子，默认为0 */
	private long mTransRefConv = 0;
	/* 类型，默认为0x22 */
	private byte mType = 0x22;
	/* 交易货币代码 默认CNY=156*/
	private int mTransCurrCode = 156;
	/* 交易货币指数 默认CNY = 2 */
	private int mTransCurrExp = 2;
	/* 交易参考货币代码 默认CNY=156 */
	private int mTransRefCurrCode = 156;
	/* 交易参考货币指数 默认CNY = 2*/
	private int mTransRefCurrExp = 2;
	/* 终端国家代码 默认CNY = 156 */
	private int mTermCountryCode = 156;
	/* 交易状态检查[0：不执行；1：执行] */
	private boolean mStatusCheck = true;
	/* 默认DDOL数据长度 */
	private int mDefaultDdolLen = 0;
	/* 默认DDOL数据 */
	private byte[] mDefaultDdol = new byte[128];
	/* 缺省TDOL数据长度*/
	private int mDefaultTdolLen = 0;
	/* 缺省TDOL*/
	private byte[] mDefaultTdol = new byte[128];
	
	/* 收单行代码ID */
	private long mAcqId = 0;	
	/* 终端ID 8个字节 */
	private byte[] mTerminalId = new byte[8];
	/* 商户类型 	2字节压缩BCD*/
	private int mMerCategoryCode = 0;
	/* 商户标识 15个字节 */
	private byte[] mMerchantId = new byte[15];
	/* 商户名称长度*/
	private int mMerchantNameLen = 0;
	/* 商户名称 20个字节 */
	private byte[] mMerchantName = new byte[20];
	/* 接口设备序列号 8个字节 */
	private byte[] mIfdSerialNum = new byte[8];
	
	/* 终端支持的功能 7个字节*/ 
	private byte[] mIcs = new byte[7];
	
	/* 终端能力：付款人身份识别手段 3个字节*/
	private byte[] mCap = new byte[3];
	/* 持卡人的输入设备 5个字节*/
	private byte[] mAddCap = new byte[5];

	/* 交易属性 4个字节*/
	private byte[] mTransProp = new byte[4];

	/**
	 * Sent as one byte right after the four bit arrays. outEmvConfig keeps only the low 8 bits, so
	 * values above 0xFF lose their upper bits.
	 */
	private int _pos_entry = 0x05;
	/**
	 * Written as the last byte of the record and also cut to 8 bits; inEmvConfig reads both values
	 * back as unsigned 0 to 255.
	 */
	private int _fallback_posentry = 0x80;

	/**
	 * The four bit arrays start all zero, so the UnSet calls inside these init methods change
	 * nothing here. They clear bits only if an init method is called again later.
	 */
	public EmvConfig(){
		icsInit();
		terminalCapInit();
		addTerminalCapInit();
		transPropInit();
	}
	
	/**
	 * For null, returns -1 and keeps the previous status. Otherwise stores the status and returns
	 * 0, which keeps mStatus a constant that getStatusVal can switch on.
	 */
	public int setStatus(Status status){
		if(status==null) return -1;
		// 保存状态
		mStatus = status;
		return 0;
	}
	
	public Status getStatus(){
		return mStatus;
	}
	
	public void setEcIndicator(boolean config){
		mEcIndicator = config;
	}
	
	public boolean getEcIndicator(){
		return mEcIndicator;
	}
	
	public void setSmIndicator(boolean config){
		mSmIndicator = config;
	}
	
	public boolean getSmIndicator(){
		return mSmIndicator;
	}
	
	/**
	 * No range check is done here; outEmvConfig passes the value to ArqConverts.dec2Bcd with a
	 * 4-byte field width.
	 */
	public void setTransRefConv(long conv){
		mTransRefConv = conv;
	}
	
	public long getTransRefConv(){
		return mTransRefConv;
	}
	
	/**
	 * Copied into the record as one raw byte, not passed through dec2Bcd like the numeric fields
	 * around it.
	 */
	public void setType(byte type){
		mType = type;
	}
	
	public byte getType(){
		return mType;
	}
	
	/**
	 * Stored as given; outEmvConfig encodes it with dec2Bcd into a 2-byte field, and inEmvConfig
	 * decodes it with bcd2Dec.
	 */
	public void setTransCurrCode(int Code){
		mTransCurrCode = Code;
	}
	
	public int getTransCurrCode(){
		return mTransCurrCode;
	}
	
	/**
	 * Encoded into a 1-byte field by dec2Bcd, unlike the 2-byte currency codes.
	 */
	public void setTransCurrExp(int Code){
		mTransCurrExp = Code;
	}
	
	public int getTransCurrExp(){
		return mTransCurrExp;
	}
	
	public void setTransRefCurrCode(int Code){
		mTransRefCurrCode = Code;
	}
	
	public int getTransRefCurrCode(){
		return mTransRefCurrCode;
	}
	
	public void setTransRefCurrExp(int Code){
		mTransRefCurrExp = Code;
	}
	
	public int getTransRefCurrExp(){
		return mTransRefCurrExp;
	}
	
	/**
	 * Encoded into a 2-byte field by dec2Bcd, directly after the reference currency exponent.
	 */
	public void setTermCountryCode(int Code){
		mTermCountryCode = Code;
	}
	
	public int getTermCountryCode(){
		return mTermCountryCode;
	}
		
	/**
	 * Sent as 1 or 0 by getIndicatorVal; the read-back rule is in getIndicatorBoolean.
	 */
	public void setStatusCheck(boolean config){
		mStatusCheck = config;
	}
	
	public boolean getStatusCheck(){
		return mStatusCheck;
	}

	/**
	 * 设置终端默认DOL
	 * @param dol 终端默认DOL，十六进制字符串
	 * @return 0：设置成功；-1：设置失败
	 */
	public int setDefaultDdol(String dol){

		// Rejects null, empty and odd-length strings, and any string longer than 256 characters,
		// because each byte takes two hex digits and the buffer holds 128 bytes. On rejection the
		// old DOL stays. Example: "9F3704" has 6 characters, so the length becomes 3. Only that
		// many bytes are copied, and bytes past them keep older contents that nothing reads,
		// because getDefaultDdol and outEmvConfig stop at mDefaultDdolLen.
		if( dol == null || ((dol.length()%2) != 0) || dol.length() == 0 || dol.length()/2 > mDefaultDdol.length ){
			return -1;
		}
		// 设置DOL的长度 =/2
		mDefaultDdolLen = dol.length()/2;
		// 将字符型的DOL 转换为Byte型
		System.arraycopy(ArqConverts.hexStringToBytes(dol), 0, mDefaultDdol, 0, mDefaultDdolLen);

		return 0;
	}
	/**
	 * 获取终端默认DOL
	 */
	public String getDefaultDdol(){

		// Returns null, not an empty string, when no DOL has been set or inEmvConfig read a zero
		// length. Otherwise returns the first mDefaultDdolLen bytes as hex.
		if( mDefaultDdolLen == 0 ) return null;
		return ArqConverts.bytesToHexString(mDefaultDdol, 0, mDefaultDdolLen);
	}

	/**
	 * 设置缺省TDOL
	 * @param dol 缺省TDOL，十六进制字符串
	 * @return 0：设置成功；-1：设置失败
	 */
	public int setDefaultTdol(String dol){

		// Same rules as setDefaultDdol: an even, non-empty hex string of at most 256 characters
		// for the 128-byte buffer. The length is half the string length.
		if( dol == null || ((dol.length()%2) != 0) || dol.length() == 0 || dol.length()/2 > mDefaultTdol.length ){
			return -1;
		}
		// 设置DOL的长度 =/2
		mDefaultTdolLen = dol.length()/2;
		// 将字符型的DOL 转换为Byte型
		System.arraycopy(ArqConverts.hexStringToBytes(dol), 0, mDefaultTdol, 0, mDefaultTdolLen);

		return 0;
	}
	/**
	 * 获取缺省TDOL
	 * @return 缺省TDOL  十六进制字符串
	 */
	public String getDefaultTdol(){

		// Returns null when the length is zero, as getDefaultDdol does.
		if( mDefaultTdolLen == 0 ) return null;
		return ArqConverts.bytesToHexString(mDefaultTdol, 0, mDefaultTdolLen);
	}

	/**
	 * 设置收单行代码
	 * @param id 收单行代码
	 */
	public void setAcqId(long id){
		mAcqId = id;
	}
	/**
	 * 获取收单行代码
	 * @return 收单行代码
	 */
	public long getAcqId(){
		return mAcqId;
	}

	/**
	 * 设置终端号(GB2312)
	 * @param terminalId 终端号，8Byte
	 * @return 0：成功  -1：失败
	 */
	public int setTerminalId(String terminalId){
		try {
			// The limit counts GB2312 bytes, not characters, and each Chinese character takes two
			// bytes. A four-character Chinese ID encodes to 8 bytes and fits; a five-character one
			// is rejected.
			if(terminalId==null || terminalId.length()==0 || terminalId.getBytes("GB2312").length>8){
				return -1;

			}
			// Clears all 8 bytes first so a shorter new ID does not keep the tail of an older one;
			// getTerminalId finds the end through ArqConverts.strlen on this zero-padded buffer.
			ArqConverts.memset(mTerminalId,0,(byte)0,mTerminalId.length);
			System.arraycopy(terminalId.getBytes("GB2312"), 0, mTerminalId, 0, terminalId.getBytes("GB2312").length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached both after a successful copy and after a caught encoding error.
		return 0;
	}

	/**
	 * 获取终端号
	 * @return 终端号，8Byte
	 */
	public String getTerminalId(){
		try {
			// The decoded length comes from ArqConverts.strlen on the padded buffer rather than
			// from a stored length field.
			return new String(mTerminalId,0,ArqConverts.strlen(mTerminalId),"GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 设置商户类型
	 * @param code 商户类型（2字节压缩BCD码）
	 */
	public void setMerCategoryCode(int code){
		// Stored as given; outEmvConfig encodes it with dec2Bcd into a 2-byte field.
		mMerCategoryCode = code;
	}
	/**
	 * 获取商户类型
	 * @return 商户类型（2字节压缩BCD码）
	 */
	public long getMerCategoryCode(){
		return mMerCategoryCode;
	}

	/**
	 * 设置商户标识（GB2312）
	 * @param MerchantId 商户标识 15 Byte
	 * @return 0：成功  -1：失败
	 */
	public int setMerchantId(String MerchantId){
		try{
			// Same byte-count rule as the terminal ID, with a limit of 15 GB2312 bytes.
			if(MerchantId==null || MerchantId.length()==0 || MerchantId.getBytes("GB2312").length>15){
				return -1;

			}
			// Zero-fills the full 15 bytes so that strlen in getMerchantId stops at the end of the
			// new value.
			ArqConverts.memset(mMerchantId,0,(byte)0,mMerchantId.length);
			System.arraycopy(MerchantId.getBytes("GB2312"), 0, mMerchantId, 0, MerchantId.getBytes("GB2312").length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}


		return 0;
	}
	/**
	 * 获取商户标识
	 * @return 15 Byte
	 */
	public String getMerchantId(){
		try {
			return new String(mMerchantId,0,ArqConverts.strlen(mMerchantId),"GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 设置商户名称
	 * @param name 商户名称，20字节
	 * @return -1：失败  0：成功
	 */
	public int setMerchantName(String name){
		int i=0;
		try{
			if(name==null || name.length()==0 || name.getBytes("GB2312").length>20){
				return -1;
			}
			// Unlike the ID fields, the name keeps an explicit length. outEmvConfig sends a length
			// byte followed by exactly that many name bytes.
			for(i=0;i<mMerchantName.length;i++){
				mMerchantName[i]=0;
			}
			mMerchantNameLen = name.getBytes("GB2312").length;
			System.arraycopy(name.getBytes("GB2312"), 0, mMerchantName, 0, mMerchantNameLen);

		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * 获取商户名称
	 * @return 商户名称
	 */
	public String getMerchantName(){
		try {
			// Decodes by the stored length, so a name that was never set gives an empty string
			// rather than null.
			return new String(mMerchantName,0,mMerchantNameLen,"GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 设置接口设备序列号(8Byte)
	 * @param ifd 序列号
	 * @return 0：成功  -1：失败
	 */
	public int setIfdSerialNum(String ifd){
		try{
			// Same rule and padding as the terminal ID: at most 8 GB2312 bytes, zero-filled before
			// the copy.
			if(ifd==null || ifd.length()==0 || ifd.getBytes("GB2312").length>8){
				return -1;

			}
			ArqConverts.memset(mIfdSerialNum,0,(byte)0,mIfdSerialNum.length);
			System.arraycopy(ifd.getBytes("GB2312"), 0, mIfdSerialNum, 0, ifd.getBytes("GB2312").length);
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * 获取接口设备序列号(8Byte)
	 * @return 接口设备序列号
	 */
	public String getIfdSerialNum(){
		try {
			return new String(mIfdSerialNum,0,ArqConverts.strlen(mIfdSerialNum),"GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 设置终端支持的功能
	 * @param opt 功能码
	 * @return 0：成功 -1：失败
	 */
	public int icsOptSet(ICS opt){
		// Returns -1 only for null. Any constant succeeds, since each of the 40 ordinals has a
		// table entry.
		if(opt==null) return -1;

		// Example: TAA_Support_TAC is ordinal 22 and ICS_TABLE[22] = 0x0480. So nr>>8 = 4 and
		// nr&0xFF = 0x80, and bit 0x80 is ORed into mIcs[4] while the byte's other bits are kept.
		short nr = ICS_TABLE[opt.ordinal()];
		mIcs[nr>>8] |= nr&0xFF;

		return 0;
	}

	/**
	 * 取消终端支持的功能
	 * @param opt 功能码
	 * @return 0：成功 -1：失败
	 */
	public int icsOptUnSet(ICS opt){
		if(opt==null) return -1;

		short nr = ICS_TABLE[opt.ordinal()];
		// Clears only the chosen mask. For CV_Support_Bypass_ALL_PIN (0x0208), mIcs[2] is ANDed
		// with ~0x08, and its other seven bits are kept.
		mIcs[nr>>8] &= ~(nr&0xFF);

		return 0;
	}

	/**
	 * 获取终端某功能是否支持
	 * @param opt 功能码
	 * @return true:支持 false：不支持
	 */
	public boolean icsOptGet(ICS opt){
		if(opt==null)	return (Boolean) null;

		short nr = ICS_TABLE[opt.ordinal()];
		// The byte is sign-extended, but the mask keeps the result between 0 and 0xFF, so a result
		// above 0 means the bit is set. Example: byte 0x80 (-128) & 0x80 = 128, which gives true.
		return ((mIcs[nr>>8]&(nr&0xFF))>0);

	}

	/**
	 * Every ICS constant is listed, so calling this again restores the full default set whatever
	 * earlier set or unset calls did.
	 */
	public void icsInit(){
		icsOptSet(ICS.AS_Support_PSE);
		icsOptSet(ICS.AS_Support_CardHolder_Confirm);
		icsOptSet(ICS.AS_Support_Prefferd_Order);
		icsOptSet(ICS.AS_Support_Partial_AID);
		icsOptUnSet(ICS.AS_Support_Multi_Language);
		icsOptSet(ICS.AS_Support_Common_Charset);

		icsOptSet(ICS.DA_Support_IPKC_Revoc_Check);
		icsOptSet(ICS.DA_Support_Default_DDOL);
		icsOptSet(ICS.DA_Support_CAPKLoad_Fail_Action);
		icsOptSet(ICS.DA_Support_CAPK_Checksum);

		icsOptSet(ICS.CV_Support_Bypass_PIN);
		icsOptSet(ICS.CV_Support_PIN_Try_Counter);
		icsOptSet(ICS.CV_Support_Fail_CVM);
		icsOptSet(ICS.CV_Support_Amounts_before_CVM);
		icsOptUnSet(ICS.CV_Support_Bypass_ALL_PIN);

		icsOptSet(ICS.TRM_Support_FloorLimit );
		icsOptSet(ICS.TRM_Support_RandomSelect );
		icsOptSet(ICS.TRM_Support_VelocityCheck );
		icsOptSet(ICS.TRM_Support_TransLog );
		icsOptSet(ICS.TRM_Support_ExceptionFile );
		icsOptUnSet(ICS.TRM_Support_AIPBased );
		icsOptUnSet(ICS.TRM_Use_EMV_LogPolicy );

		icsOptSet(ICS.TAA_Support_TAC);
		icsOptUnSet(ICS.TAA_Support_DAC_before_1GenAC );
		icsOptSet(ICS.TAA_Support_DAC_after_1GenAC );
		icsOptUnSet(ICS.TAA_Support_Skip_DAC_OnlineFail );
		icsOptSet(ICS.TAA_Support_DAC_OnlineFail );
		icsOptSet(ICS.TAA_Support_CDAFail_Detected );
		icsOptSet(ICS.TAA_Support_CDA_Always_in_ARQC );
		icsOptSet(ICS.TAA_Support_CDA_Alawys_in_2TC );

		icsOptUnSet(ICS.CP_Support_Force_Online);
		icsOptUnSet(ICS.CP_Support_Force_Accept );
		icsOptSet(ICS.CP_Support_Advices );
		icsOptSet(ICS.CP_Support_Issuer_VoiceRef );
		icsOptSet(ICS.CP_Support_Batch_Data_Capture );
		icsOptSet(ICS.CP_Support_Online_Data_capture );
		icsOptSet(ICS.CP_Support_Default_TDOL );

		icsOptUnSet(ICS.MISC_Support_Account_Select );
		icsOptSet(ICS.MISC_Support_ISDL_Greater_than_128 );
		icsOptSet(ICS.MISC_Support_Internal_Date_Mana );
	}

	/**
	 * 设置终端能力-付款人身份识别手段
	 * @param opt  枚举值
	 * @return 0：成功， -1：失败
	 */
	public int terminalCapSet(CAP opt){
		if(opt==null) return -1;

		short nr = CAP_TABLE[opt.ordinal()];
		// Example: TC_Plaintext_PIN is ordinal 3, which maps to 0x0180, so mCap[1] gets bit 0x80.
		mCap[nr>>8] |= nr&0xFF;

		return 0;
	}
	/**
	 * 取消终端能力-付款人身份识别手段
	 * @param opt  枚举值
	 * @return 0：成功， -1：失败
	 */
	public int terminalCapUnSet(CAP opt){
		if(opt==null) return -1;

		short nr = CAP_TABLE[opt.ordinal()];
		mCap[nr>>8] &= ~(nr&0xFF);

		return 0;
	}
	/**
	 * 获取支持的终端能力
	 * @param opt 枚举值
	 * @return True：支持 Flase：不支持
	 */
	public boolean terminalCapGet(CAP opt){
		if(opt==null)	return (Boolean) null;

		short nr = CAP_TABLE[opt.ordinal()];
		// Same sign-safe test as icsOptGet: masking with the low byte keeps the result
		// non-negative.
		return ((mCap[nr>>8]&(nr&0xFF))>0);
	}
	/**
	 * Lists all 13 CAP constants, so a later call resets mCap to exactly these defaults.
	 */
	public void terminalCapInit(){
		terminalCapSet(CAP.TC_Manual_Key_Entry);
		terminalCapSet(CAP.TC_Magnetic_Stripe);
		terminalCapSet(CAP.TC_IC_With_Contacts);
		terminalCapSet(CAP.TC_Plaintext_PIN);
		terminalCapSet(CAP.TC_Enciphered_PIN_Online);
		terminalCapUnSet(CAP.TC_Signature_Paper);
		terminalCapSet(CAP.TC_Enciphered_PIN_Offline);
		terminalCapSet(CAP.TC_No_CVM_Required );
		terminalCapSet(CAP.TC_Cardholder_Cert );
		terminalCapSet(CAP.TC_SDA);
		terminalCapSet(CAP.TC_DDA );
		terminalCapUnSet(CAP.TC_Card_Capture );
		terminalCapSet(CAP.TC_CDA );
	}

	/**
	 * 设置持卡人的输入设备
	 * @param opt 枚举值
	 * @return 0：设置成功；-1：设置失败
	 */
	public int addTerminalCapSet(ADD_CAP opt){
		if(opt==null) return -1;

		short nr = ADD_CAP_TABLE[opt.ordinal()];
		// Example: ATC_Cash_Deposit is ordinal 8, which maps to 0x0180, so mAddCap[1] gets bit
		// 0x80.
		mAddCap[nr>>8] |= nr & 0xFF;

		return 0;
	}
	/**
	 * 取消持卡人的输入设备
	 * @param opt 枚举值
	 * @return 0：设置成功；-1：设置失败
	 */
	public int addTerminalCapUnSet(ADD_CAP opt){
		if(opt==null) return -1;

		short nr = ADD_CAP_TABLE[opt.ordinal()];
		mAddCap[nr>>8] &= ~(nr & 0xFF);

		return 0;
	}
	/**
	 * 获取持卡人的输入设备
	 * @param opt 枚举值
	 * @return True：支持 Flase：不支持
	 */
	public boolean addTerminalCapGet(ADD_CAP opt){
		if(opt==null)	return (Boolean) null;

		short nr = ADD_CAP_TABLE[opt.ordinal()];
		return ((mAddCap[nr>>8]&(nr&0xFF))>0);
	}
	/**
	 * Lists all 27 ADD_CAP constants, so a later call fully resets mAddCap to these defaults.
	 */
	public void addTerminalCapInit(){
		addTerminalCapSet(ADD_CAP.ATC_Cash);
		addTerminalCapSet(ADD_CAP.ATC_Goods);
		addTerminalCapSet(ADD_CAP.ATC_Services);
		addTerminalCapSet(ADD_CAP.ATC_Cashback);
		addTerminalCapSet(ADD_CAP.ATC_Inquiry);
		addTerminalCapSet(ADD_CAP.ATC_Transfer);
		addTerminalCapSet(ADD_CAP.ATC_Payment);
		addTerminalCapSet(ADD_CAP.ATC_Administrative);
		addTerminalCapSet(ADD_CAP.ATC_Cash_Deposit);
		addTerminalCapSet(ADD_CAP.ATC_Numeric_Keys);
		addTerminalCapSet(ADD_CAP.ATC_Alphabetic_Special_Keys);
		addTerminalCapSet(ADD_CAP.ATC_Command_Keys);
		addTerminalCapSet(ADD_CAP.ATC_Function_Keys);
		addTerminalCapUnSet(ADD_CAP.ATC_Print_Attendant);
		addTerminalCapUnSet(ADD_CAP.ATC_Print_Cardholder);
		addTerminalCapSet(ADD_CAP.ATC_Display_Attendant);
		addTerminalCapUnSet(ADD_CAP.ATC_Display_Cardholder);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_10);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_9);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_8);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_7);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_6);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_5);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_4);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_3);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_2);
		addTerminalCapSet(ADD_CAP.ATC_Code_Table_1);
	}


	/**
	 * 设置交易属性
	 * @param opt 枚举值
	 * @return 0：设置成功；-1：设置失败
	 */
	public int transPropSet(TRANS_PROP opt){
		if(opt == null) return -1;
		short nr = TRANS_PROP_TABLE[opt.ordinal()];
		// Example: EMV_PROP_FDDA01 is ordinal 9, which maps to 0x0380, so mTransProp[3] gets bit
		// 0x80.
		mTransProp[nr>>8] |= nr & 0xFF;
		return 0;
	}
	/**
	 * 取消交易属性
	 * @param opt 枚举值
	 * @return 0：设置成功；-1：设置失败
	 */
	public int transPropUnSet(TRANS_PROP opt){
		if(opt == null)return -1;
		short nr = TRANS_PROP_TABLE[opt.ordinal()];
		mTransProp[nr>>8] &= ~(nr & 0xFF);
		return 0;
	}
	/**
	 * 获取交易属性
	 * @param opt 枚举值
	 * @return True：支持； Flase：不支持
	 */
	public boolean transPropGet(TRANS_PROP opt){
		if(opt == null)return (Boolean) null;

		short nr = TRANS_PROP_TABLE[opt.ordinal()];
		return ((mTransProp[nr>>8]&(nr&0xFF))>0);
	}
	/**
	 * EMV_PROP_ONLINEAC and EMV_PROP_CVM are not listed. They start cleared at construction, and a
	 * later call leaves them as they are.
	 */
	public void transPropInit(){
		transPropUnSet(TRANS_PROP.EMV_PROP_MSD);
		transPropUnSet(TRANS_PROP.EMV_PROP_PBOCCLSS);
		transPropSet(TRANS_PROP.EMV_PROP_QPBOC);
		transPropSet(TRANS_PROP.EMV_PROP_PBOC);
		transPropUnSet(TRANS_PROP.EMV_PROP_OFFLINE_ONLY);
		transPropSet(TRANS_PROP.EMV_PROP_ONLINEPIN);
		transPropSet(TRANS_PROP.EMV_PROP_SIGNATURE);
		transPropSet(TRANS_PROP.EMV_PROP_FDDA01);
	}

	/**
	 * Maps the status to its bit. All six constants have cases, so the final return 0 is reached
	 * by no current constant.
	 */
	private byte getStatusVal(Status status){
		switch(status){
			case BCTC_ENB: return 1;
			case PBOC2_ENB: return 2;
			case VISA_ENB: return 4;
			case MASTERCARD_ENB: return 8;
			case JCB_ENB: return 16;
			case AMEX_ENB: return 32;
			default: break;
		}
		return 0;
	}

	private byte getIndicatorVal(boolean indicator){
		return indicator? (byte)1: (byte)0;
	}

	public void setPosEntry(int posEntry) {
		this._pos_entry = posEntry;
	}

	public int getPosEntry() {
		return _pos_entry;
	}

	public void setFallbackPosentry(int fallbackPosentry) {
		this._fallback_posentry = fallbackPosentry;
	}

	public int getFallbackPosentry() {
		return _fallback_posentry;
	}
	/**
	 * 输出EMV 参数
	 * @param out 输出缓冲区
	 * @param pos 偏移量
	 * @return 输出的缓冲区长度
	 */
	protected int outEmvConfig(byte[] out, int pos) {
		// The caller must provide room from pos onward. The fixed fields take 80 bytes, plus both
		// DOL lengths and the merchant-name length, so at most 80 + 128 + 128 + 20 = 356 bytes.
		// The result is the byte count written: with empty DOLs and a 6-byte name it is 86.
		int offset = pos;
		out[offset++] = getStatusVal(this.mStatus);
		out[offset++] = getIndicatorVal(this.mEcIndicator);
		out[offset++] = getIndicatorVal(this.mSmIndicator);
		ArqConverts.dec2Bcd(mTransRefConv, out, offset, 4);
		offset+=4;
		out[offset++] = mType;
		ArqConverts.dec2Bcd(mTransCurrCode, out, offset, 2);
		offset+=2;
		ArqConverts.dec2Bcd(mTransCurrExp, out, offset, 1);
		offset+=1;
		ArqConverts.dec2Bcd(mTransRefCurrCode, out, offset, 2);
		offset+=2;
		ArqConverts.dec2Bcd(mTransRefCurrExp, out, offset, 1);
		offset+=1;
		ArqConverts.dec2Bcd(mTermCountryCode, out, offset, 2);
		offset+=2;
		out[offset++] = getIndicatorVal(this.mStatusCheck);

		// A length byte comes before each DOL; an empty DOL is a single zero byte followed by
		// nothing.
		out[offset++] = (byte)(mDefaultDdolLen&0xff);
		if(mDefaultDdolLen>0) System.arraycopy(mDefaultDdol, 0, out, offset, mDefaultDdolLen);
		offset += mDefaultDdolLen;
		out[offset++] = (byte)(mDefaultTdolLen&0xff);
		if(mDefaultTdolLen>0) System.arraycopy(mDefaultTdol, 0, out, offset, mDefaultTdolLen);
		offset+=mDefaultTdolLen;

		// The acquirer ID goes through dec2Bcd into a 6-byte field.
		ArqConverts.dec2Bcd(mAcqId, out, offset, 6);
		offset+=6;

		// Full fixed-width buffers, zero padding included, unlike the variable-length merchant
		// name further on.
		System.arraycopy(mTerminalId, 0, out, offset, 8);
		offset+=8;
		ArqConverts.dec2Bcd(mMerCategoryCode, out, offset, 2);
		offset+=2;
		System.arraycopy(mMerchantId, 0, out, offset, 15);
		offset+=15;

		// Length byte plus only the used bytes, so this part of the record varies in size with the
		// name.
		out[offset++] = (byte) mMerchantNameLen;
		System.arraycopy(mMerchantName, 0, out, offset, mMerchantNameLen);
		offset += mMerchantNameLen;
		System.arraycopy(mIfdSerialNum, 0, out, offset, 8);
		offset+=8;

		// The four bit arrays are copied raw, in the order ICS, CAP, ADD_CAP, TRANS_PROP.
		System.arraycopy(mIcs, 0, out, offset, 7);
		offset+=7;
		System.arraycopy(mCap, 0, out, offset, 3);
		offset+=3;
		System.arraycopy(mAddCap, 0, out, offset, 5);
		offset+=5;
		System.arraycopy(mTransProp, 0, out, offset, 4);
		offset+=4;

		out[offset++] = (byte)(getPosEntry()&0xff);
		out[offset++] = (byte)(getFallbackPosentry()&0xff);

		return offset-pos;
	}

	/**
	 * The inverse of getStatusVal. Any other value, such as 0 or a byte with several bits set like
	 * 3, gives null.
	 */
	private Status getStatusEnum(int val){
		switch(val){
			case 1: return Status.BCTC_ENB;
			case 2: return Status.PBOC2_ENB;
			case 4: return Status.VISA_ENB;
			case 8: return Status.MASTERCARD_ENB;
			case 16: return Status.JCB_ENB;
			case 32: return Status.AMEX_ENB;
			default: break;
		}
		return null;
	}

	/**
	 * Receives the signed byte widened to int. 0x01 to 0x7F read as true, while 0 and 0x80 to 0xFF
	 * (negative) read as false; outEmvConfig only writes 0 or 1.
	 */
	private boolean getIndicatorBoolean(int val){
		return val>0? true:false;
	}

	private String TAG = "emvConfig";
	/**
	 * When true, inEmvConfig logs the start position and each decoded length under TAG.
	 */
	private boolean D = true;
	/**
	 * 读取EMV参数
	 * @param in 缓冲区
	 * @param pos 偏移量
	 * @return 读取的数据长度
	 */
	protected int inEmvConfig(byte[] in, int pos) {
		// Reads the fields in exactly the order outEmvConfig writes them and returns the bytes
		// consumed, so a caller can keep parsing at pos plus the result.
		if(D) Log.i(TAG, "inEmvConfig  pos = "+pos);
		int offset = pos;
		// An unknown status byte leaves mStatus null, via getStatusEnum.
		this.mStatus = getStatusEnum(in[offset++]);
		this.mEcIndicator = getIndicatorBoolean(in[offset++]);
		this.mSmIndicator = getIndicatorBoolean(in[offset++]);
		this.mTransRefConv = ArqConverts.bcd2Dec(in, offset, 4);
		offset+=4;
		this.mType = in[offset++];
		this.mTransCurrCode = (int) ArqConverts.bcd2Dec(in, offset, 2);
		offset+=2;
		this.mTransCurrExp = (int) ArqConverts.bcd2Dec(in, offset, 1);
		offset+=1;
		this.mTransRefCurrCode = (int) ArqConverts.bcd2Dec(in, offset, 2);
		offset+=2;
		this.mTransRefCurrExp = (int) ArqConverts.bcd2Dec(in, offset, 1);
		offset+=1;
		this.mTermCountryCode = (int) ArqConverts.bcd2Dec(in, offset, 2);
		offset+=2;
		this.mStatusCheck = getIndicatorBoolean(in[offset++]);

		// The mask turns the length byte into 0 to 255. The copy is capped to the 128-byte buffer,
		// but offset moves by the full received length so later fields stay aligned. Example: a
		// length byte of 0x90 (144) stores 128 bytes and skips 144.
		int ddolLen = in[offset++]&0xff;
		mDefaultDdolLen = Math.min(ddolLen, mDefaultDdol.length);
		if(D) Log.i(TAG, "inEmvConfig  mDefaultDdolLen = "+mDefaultDdolLen);
		if(mDefaultDdolLen>0) System.arraycopy(in, offset, mDefaultDdol, 0,mDefaultDdolLen);
		offset += ddolLen;
		int tdolLen = in[offset++]&0xff;
		mDefaultTdolLen = Math.min(tdolLen, mDefaultTdol.length);
		if(D) Log.i(TAG, "inEmvConfig  mDefaultTdolLen = "+mDefaultTdolLen);
		if(mDefaultTdolLen>0) System.arraycopy(in, offset, mDefaultTdol, 0,mDefaultTdolLen);
		offset+=tdolLen;

		this.mAcqId = ArqConverts.bcd2Dec(in, offset, 6);
		offset+=6;

		// Fixed-width copies replace the whole buffer, padding included, so strlen-based getters
		// see whatever terminator the record carries.
		System.arraycopy(in, offset, this.mTerminalId, 0, 8);
		offset+=8;
		this.mMerCategoryCode = (int) ArqConverts.bcd2Dec(in, offset, 2);
		offset+=2;
		System.arraycopy(in, offset, this.mMerchantId, 0, 15);
		offset+=15;

		// Capped to the 20-byte buffer while offset moves by the received length: a length of 25
		// stores 20 bytes and skips 25.
		int merchantNameLen = in[offset++]&0xff;
		mMerchantNameLen = Math.min(merchantNameLen, mMerchantName.length);
		if(D) Log.i(TAG, "inEmvConfig  mMerchantNameLen = "+mMerchantNameLen);
		System.arraycopy(in, offset, this.mMerchantName, 0, mMerchantNameLen);
		offset+=merchantNameLen;
		System.arraycopy(in, offset, this.mIfdSerialNum, 0, 8);
		offset+=8;

		System.arraycopy(in, offset, this.mIcs, 0, 7);
		offset+=7;
		System.arraycopy(in, offset, this.mCap, 0, 3);
		offset+=3;
		System.arraycopy(in, offset, this.mAddCap, 0, 5);
		offset+=5;
		System.arraycopy(in, offset, this.mTransProp, 0, 4);
		offset+=4;

		// Masked to 0 to 255 before storing, matching the single bytes outEmvConfig writes.
		setPosEntry(in[offset++]&0xff);
		setFallbackPosentry(in[offset++]&0xff);
		return offset-pos;
	}

}
