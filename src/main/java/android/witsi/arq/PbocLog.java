/*
 * Parses a log format first, then splits records by it: setLogFmt turns a tag/length list into
 * parallel arrays, setLogData cuts a record into one value per tag, and getTagValue looks values
 * up. A new format clears the last record, and a failing call returns -1 and keeps the earlier
 * state.
 */
package android.witsi.arq;

import android.util.Log;

import java.util.Arrays;

/**
 * PBOC交易日志：日志格式为数据对象列表（标签，长度），日志数据按该格式拆分为各标签的值。
 */
public class PbocLog {
	private static final String TAG = "PbocLog";

	private ArqEmvCommon.LogType mLogType;
	private EmvParam.TransMode mTransMode;
	private int mLogNum = 0;
	private int[] mTags = null;
	private int[] mLens = null;
	private byte[][] mValues = null;

	public int setLogFmt(ArqEmvCommon.LogType type, EmvParam.TransMode mode, byte logNum,
			byte[] fmt, int fmtLen) {
		// fmtLen bounds the entry count, since each entry takes at least two bytes; the arrays are
		// trimmed to num once parsing ends.
		int[] tags = new int[fmtLen];
		int[] lens = new int[fmtLen];
		int num = 0;
		int offset = 0;
		while (offset < fmtLen) {
			int tag = fmt[offset++] & 0xff;
			// 低5位全为1的标签有第二个字节
			if ((tag & 0x1f) == 0x1f && offset < fmtLen) {
				// So 9F 02 06 yields tag 0x9F02 with length 6, while 9A 03 yields tag 0x9A with
				// length 3.
				tag = (tag << 8) | (fmt[offset++] & 0xff);
			}
			if (offset >= fmtLen) {
				Log.e(TAG, "Bad log format: tag " + Integer.toHexString(tag) + " has no length");
				return -1;
			}
			tags[num] = tag;
			lens[num++] = fmt[offset++] & 0xff;
		}
		mLogType = type;
		mTransMode = mode;
		mLogNum = logNum & 0xff;
		mTags = Arrays.copyOf(tags, num);
		mLens = Arrays.copyOf(lens, num);
		mValues = null;
		return 0;
	}

	/**
	 * 按日志格式拆分一条日志记录，记录长度与格式不符时拒绝。
	 */
	public int setLogData(byte[] data, byte len) {
		int total = 0;
		if (mTags == null) {
			Log.e(TAG, "log format not set");
			return -1;
		}
		for (int l : mLens) {
			total += l;
		}
		// With lengths 3 and 6 the total is 9, so only a 9-byte record is accepted; len is read
		// unsigned, so it can be up to 255.
		if (total != (len & 0xff)) {
			Log.e(TAG, "log data length = " + (len & 0xff) + " != format length " + total);
			return -1;
		}
		byte[][] values = new byte[mTags.length][];
		int offset = 0;
		for (int i = 0; i < mTags.length; i++) {
			values[i] = Arrays.copyOfRange(data, offset, offset + mLens[i]);
			offset += mLens[i];
		}
		mValues = values;
		return 0;
	}

	public ArqEmvCommon.LogType getLogType() {
		return mLogType;
	}

	public EmvParam.TransMode getTransMode() {
		return mTransMode;
	}

	public int getLogNum() {
		return mLogNum;
	}

	/**
	 * 当前记录中某标签的值；格式中没有该标签或尚无记录时为null。
	 */
	public byte[] getTagValue(int tag) {
		if (mValues == null) {
			return null;
		}
		for (int i = 0; i < mTags.length; i++) {
			if (mTags[i] == tag) {
				return mValues[i];
			}
		}
		return null;
	}
}
