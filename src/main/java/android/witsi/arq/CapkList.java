/*
 * Holds entries made of a 5-byte RID, kept as hex text, and a one-byte index, parsed from a device
 * frame by setCapkList. The entries travel between processes as a Parcelable in the order count,
 * RIDs, indexes.
 */
package android.witsi.arq;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class CapkList implements Parcelable {
	private String TAG = "capkList";
	private boolean D = true;
	
	private String[] ridList = null;
	private int[] indexList = null;
	private int mCapkNum = 0;
	
	public CapkList() {
	}
	
	public CapkList(Parcel source) {
		mCapkNum = source.readInt();
		// A negative count, or one above the remaining parcel bytes, is rejected before any array
		// is allocated; both arrays are sized to the count so the array reads match what
		// writeToParcel wrote.
		if (mCapkNum < 0 || mCapkNum > source.dataAvail()) {
			throw new BadParcelableException("Invalid capk count: " + mCapkNum);
		}
		ridList = new String[mCapkNum];
		indexList = new int[mCapkNum];
		source.readStringArray(ridList);
		source.readIntArray(indexList);
	}
	
	public static final Parcelable.Creator<CapkList> CREATOR
			= new Parcelable.Creator<CapkList>() {
		public CapkList createFromParcel(Parcel in) {
			return new CapkList(in);
		}
		
		public CapkList[] newArray(int size) {
			return new CapkList[size];
		}
	};

	public int describeContents() { return 0; }
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCapkNum);
		dest.writeStringArray(ridList != null ? ridList : new String[mCapkNum]);
		dest.writeIntArray(indexList != null ? indexList : new int[mCapkNum]);
	}
	
	protected void setCapkList(byte[] in, final int pos) {
		int i;
		int offset = pos;
		
		// The frame holds a count byte followed by 6-byte records; for example 01 A0 00 00 00 03
		// 09 gives one entry with RID bytes A0 00 00 00 03 and index 9. A record cut short ends
		// the loop, leaving the remaining slots null and 0.
		if (pos < 0 || pos >= in.length) {
			return;
		}
		this.mCapkNum = in[offset++] & 0xff;

		ridList = new String[mCapkNum];
		indexList = new int[mCapkNum];
		for (i = 0; i < mCapkNum; i++) {
			if (offset + 6 > in.length) {
				break;
			}
			ridList[i] =
					ArqConverts.bytesToHexString(in, offset, 5);
			offset += 5;

			indexList[i] = in[offset++] & 0xff;
		}
	}
	
	public int getCapkNum() {
		return this.mCapkNum;
	}
	
	/**
	 * An out-of-range index returns null here and -1 from getCapkId.
	 */
	public String getCapkRid(int index) {
		if (index < 0 || index >= this.mCapkNum) {
			return null;
		}
		return this.ridList[index];
	}
	
	public String[] getCapkRidList() {
		return this.ridList;
	}
	
	public int getCapkId(int index) {
		if (index < 0 || index >= this.mCapkNum) {
			return -1;
		}
		return this.indexList[index];
	}
	
	public int[] getCapkIdList() {
		return this.indexList;
	}
}
